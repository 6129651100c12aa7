/*
 * Shows the group grey list screen. It sets the action bar title and fills a ListView from a
 * GreyGroupsAdapter, whose groups come from the repository when the view is created.
 */
package net.zenrevia.ripdialer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CallerIdListsRepository;

public class GroupGreyListFragment extends ActionBarFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActionBar().setTitle(R.string.group_grey_list);

        // container must be non-null here, since its context builds the repository. The adapter
        // inflates its rows with the fragment's own inflater.
        CallerIdListsRepository cidListsRepo = new CallerIdListsRepository(container.getContext());
        GreyGroupsAdapter groupsAdapter = new GreyGroupsAdapter(cidListsRepo, getLayoutInflater(savedInstanceState));

        View view = inflater.inflate(R.layout.fragment_group_grey_list, container, false);
        ListView groupsList = (ListView)view.findViewById(R.id.grey_list_groups_list);

        groupsList.setAdapter(groupsAdapter);

        return view;
    }
}
