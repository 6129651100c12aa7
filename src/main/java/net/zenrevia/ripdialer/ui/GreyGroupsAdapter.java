/*
 * Shows contact groups as check boxes and writes each toggle straight to the repository, adding
 * the group id to the group grey list or removing it. The list is loaded once in the constructor.
 * Toggles update each ContactGroup's selected flag in place, so getSelectedIds reflects them
 * without a reload.
 */
package net.zenrevia.ripdialer.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.model.ContactGroup;

public class GreyGroupsAdapter extends BaseAdapter {

    private final CallerIdListsRepository cidListsRepo;
    private final List<ContactGroup> groups;

    private final LayoutInflater inflater;

    public GreyGroupsAdapter(CallerIdListsRepository cidListsRepo, LayoutInflater inflater) {
        this.cidListsRepo = cidListsRepo;
        // Loaded once; groups changed elsewhere do not appear until a new adapter is built.
        this.groups = cidListsRepo.getGroupGreyList();
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null ) {
            convertView = this.inflater.inflate(R.layout.list_item_grey_group, parent, false);
        }
        CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.grey_group_check_box);
        ContactGroup group = this.groups.get(position);
        checkBox.setText(group.getTitle());
        checkBox.setChecked(group.isSelected());
        // The listener reads the group back from the tag, so a recycled view acts on the row it
        // now shows and not on the row it was inflated for.
        checkBox.setTag(group);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactGroup group = (ContactGroup)v.getTag();
                // The flag is set from the box's new state before the repository write, so the
                // in-memory list and the stored grey list move together.
                group.setSelected(((CheckBox)v).isChecked());
                if (group.isSelected()) {
                    cidListsRepo.insertInOrUpdateGroupGreyList(group.getId());
                }
                else {
                    cidListsRepo.deleteFromGroupGreyList(group.getId());
                }
            }
        });
        return convertView;
    }

    /**
     * Keeps list order: with groups A selected, B not and C selected, it returns the ids of A and
     * C.
     */
    public List<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (ContactGroup group : this.groups) {
            if (group.isSelected()) {
                ids.add(group.getId());
            }
        }
        return ids;
    }
}
