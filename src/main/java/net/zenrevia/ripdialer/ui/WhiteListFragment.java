/*
 * Shows the white list of contacts and lets the user add one from the phone's contact picker,
 * delete the checked ones after a confirmation, or toggle all checks. Changes go to
 * CallerIdListsRepository. The shown list is reloaded from that repository only when a
 * white_list_changed event arrives through EventAggregator; neither the add path nor the delete
 * path refills the adapter itself. The subscription lasts from view creation to onDestroyView.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.common.EventSubscriber;
import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.PhoneContactsRepository;
import net.zenrevia.ripdialer.data.model.DialerContact;

public class WhiteListFragment extends ActionBarFragment {

    /**
     * Request code that onActivityResult checks to know the result came from the contact picker.
     */
    private static final int CONTACT_PICKER_REQUEST = 1;

    private PhoneContactsRepository mPhoneContactsRepo;
    private CallerIdListsRepository mCallerIdListRepo;
    private WhiteListAdapter mAdapter;
    private EventSubscriber mSubscriber;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(getString(R.string.app_name), "WhiteListFragment: onCreateView");
        // set the title of the action bar
        getActionBar().setTitle(R.string.white_list);
        // Both repositories are built from the container's context, so container must not be null.
        mPhoneContactsRepo = new PhoneContactsRepository(container.getContext());

        View currentView = inflater.inflate(R.layout.fragment_white_list, container, false);

        mCallerIdListRepo = new CallerIdListsRepository(container.getContext());
        // The adapter starts with the white list as it was read at view creation.
        mAdapter = new WhiteListAdapter(mCallerIdListRepo.getWhiteList(), getLayoutInflater(savedInstanceState));

        final ListView whiteListList = (ListView) currentView.findViewById(R.id.whitelist_list);
        whiteListList.setAdapter(mAdapter);

        final ImageButton addButton = (ImageButton) currentView.findViewById(R.id.add_contact_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchContactPicker();
            }
        });

        final ImageButton deleteButton = (ImageButton) currentView.findViewById(R.id.delete_contact_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog confirmDialog = new ConfirmDialog(container.getContext());
                confirmDialog.show(R.string.delete,
                        R.string.delete_confirmation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selected keys are collected when this listener runs, not
                                // when the delete button was tapped.
                                mCallerIdListRepo.deleteAllFromWhiteList(mAdapter.getSelectedKeys());
                            }
                        });
            }
        });

        final ImageButton toggleButton = (ImageButton) currentView.findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.toggleAll();
            }
        });

        // A new subscriber is added each time the view is created, and removed when the view goes.
        EventAggregator.getInstance().subscribe("white_list_changed", mSubscriber = new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object publisher, Bundle data) {
                mAdapter.refill(mCallerIdListRepo.getWhiteList());
            }
        });

        return currentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventAggregator.getInstance().unsubscribe("white_list_changed", mSubscriber);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Log.d(getString(R.string.app_name), "WhiteListFragment: onActivityResult");
        super.onActivityResult(reqCode, resultCode, data);
        // Cancelled picks, other request codes, a null intent and a uri with no matching contact
        // are all ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case CONTACT_PICKER_REQUEST:
                    if (data != null) {
                        Uri result = data.getData();
                        DialerContact dialerContact = mPhoneContactsRepo.getByUri(result);
                        if (dialerContact != null) {
                            // Only the contact's key is stored; the screen changes only if a
                            // white_list_changed event follows.
                            mCallerIdListRepo.insertInOrUpdateWhiteList(dialerContact.getKey());
                        }
                    }
            }
        }
    }

    private void launchContactPicker() {
        Log.d(getString(R.string.app_name), "WhiteListFragment: launchContactPicker");
        // ACTION_PICK on the contacts content URI opens the system contact picker, and the chosen
        // contact's uri comes back in onActivityResult.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_REQUEST);
    }
}
