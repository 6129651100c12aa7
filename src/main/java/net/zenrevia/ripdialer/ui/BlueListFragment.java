/*
 * Shows the blue list, with each cached caller ID as a group and the blue-list contacts assigned
 * to it as children. The user can add a contact from the system contact picker or delete one. The
 * add button stores the group's caller ID and launches the picker; onActivityResult then saves the
 * picked contact under that id, refills the list and expands the group. While the view exists,
 * getBlueList rebuilds the list whenever a blue_list_changed or caller_ids_changed event arrives.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.common.EventSubscriber;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.PhoneContactsRepository;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.data.model.DialerContact;

public class BlueListFragment extends ActionBarFragment {
    private static final int CONTACT_PICKER_REQUEST = 1;
    private ExpandableListView mListView;
    private BlueListAdapter mAdapter;
    private CallerIdListsRepository mCallerIdListsRepo;
    private PhoneContactsRepository mPhoneContactsRepo;
    private Context mContext;
    /**
     * Remembers the caller ID of the group whose add button was pressed, so the contact picker
     * result is attached to it even if the list changed or the fragment was recreated meanwhile.
     */
    private int mSelectedCallerId;
    private EventSubscriber mSubscriber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.getActionBar().setTitle(R.string.blue_list);
        // mContext and mCallerIdListsRepo must both be set before getBlueList runs below, because
        // it reads both.
        mContext = container.getContext();
        mPhoneContactsRepo = new PhoneContactsRepository(container.getContext());
        View view = inflater.inflate(R.layout.fragment_blue_list, container, false);

        mCallerIdListsRepo = new CallerIdListsRepository(container.getContext());
        // Restores the pending caller ID after recreation; on a fresh start it stays 0.
        if (savedInstanceState != null) {
            mSelectedCallerId = savedInstanceState.getInt("selected_caller_id");
        }
        mAdapter = new BlueListAdapter(getBlueList(), getLayoutInflater(savedInstanceState));
        mAdapter.setAddContactButtonClickedListener(new BluelistButtonClickedListener() {

            @Override
            public void onBluelistButtonClicked(int groupPosition) {
                // Stores the id rather than the position before the picker opens.
                mSelectedCallerId = mAdapter.getGroup(groupPosition).getId();
                launchContactPicker();
            }
        });
        mAdapter.setDeleteRequestListener(new DeleteRequestListener<BlueListContact>() {
            @Override
            public void onDeleteRequest(BlueListContact entity) {
                // Deletes by contact key only. Nothing is refilled here; the adapter is rebuilt
                // only by the event subscriber.
                mCallerIdListsRepo.deleteFromBlueList(entity.getContact().getKey());
            }
        });
        mAdapter.setExpandButtonClickedListener(new BluelistButtonClickedListener() {
            @Override
            public void onBluelistButtonClicked(int groupPosition) {
                // mListView is assigned further down, before any click can reach this listener.
                if (mListView.isGroupExpanded(groupPosition)) {
                    mListView.collapseGroup(groupPosition);
                } else {
                    mListView.expandGroup(groupPosition);
                }
            }
        });
        mListView = (ExpandableListView)view.findViewById(R.id.bluelist_list);
        // A null group indicator hides the default arrow, so expanding and collapsing go through
        // the box's own button instead.
        mListView.setGroupIndicator(null);
        mListView.setAdapter(mAdapter);

        mSubscriber = new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object publisher, Bundle data) {
                mAdapter.refill(getBlueList());
            }
        };

        // One subscriber rebuilds the list on both events; it is unsubscribed when the view goes.
        EventAggregator.getInstance().subscribe("blue_list_changed", mSubscriber);
        EventAggregator.getInstance().subscribe("caller_ids_changed", mSubscriber);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes from both events so the subscriber, which refills this fragment's adapter,
        // is not called after the view is gone.
        super.onDestroyView();
        EventAggregator.getInstance().unsubscribe("blue_list_changed", mSubscriber);
        EventAggregator.getInstance().unsubscribe("caller_ids_changed", mSubscriber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check whether the result is ok
        if (resultCode == Activity.RESULT_OK && requestCode == CONTACT_PICKER_REQUEST && data != null) {
            // Handle contact picker result...
            DialerContact contact = mPhoneContactsRepo.getByUri(data.getData());
            if (contact != null) {
                // The caller ID is kept by id, as its position may have changed while the picker
                // was open.
                mCallerIdListsRepo.insertInOrUpdateBlueList(
                        mSelectedCallerId,
                        contact.getKey());
                mAdapter.refill(getBlueList());
                // Expands each group whose id matches. If the id is no longer in the list, nothing
                // expands.
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    if (mAdapter.getGroup(i).getId() == mSelectedCallerId) {
                        mListView.expandGroup(i);
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a picker result arriving after recreation still knows which caller ID it
        // belongs to.
        outState.putInt("selected_caller_id", mSelectedCallerId);
    }

    private void launchContactPicker() {
        // Opens the system contact picker, whose result comes back to onActivityResult under
        // CONTACT_PICKER_REQUEST.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
    }


    /**
     * Merges two sources: the cached caller IDs define the groups and their order, and each
     * blue-list entry with the same id adds its contacts to that group. Example: the cache holds
     * ids 3 and 5 and the blue list holds id 5 with contacts A and B. Group 5 gains A and B, group
     * 3 keeps only what the cache gave it, and blue-list ids missing from the cache are dropped.
     */
    private List<DialerCallerId> getBlueList()
    {
        CallerIdCacheRepository repo = new CallerIdCacheRepository(mContext);
        List<DialerCallerId> callerIds =  repo.getAllForBlueList();
        List<DialerCallerId> blueList = mCallerIdListsRepo.getBlueList();
        for (DialerCallerId callerId : callerIds) {
            for (DialerCallerId blueListCallerId : blueList) {
                if (blueListCallerId.getId() == callerId.getId()) {
                    callerId.getContacts().addAll(blueListCallerId.getContacts());
                }
            }
        }
        return callerIds;
    }
}
