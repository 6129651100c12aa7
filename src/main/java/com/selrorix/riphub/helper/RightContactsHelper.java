/*
 * Drives the right-hand contact panel of an activity: five contact slots, an extension button and
 * a conference button. The constructor fills each slot from the stored vertical-button entries, or
 * from the saved contact if an entry can't be read. It then wires the click handlers and starts a
 * background poller. Every seven seconds the poller sends the user's own extension plus each
 * custom contact's extension in one status request. The result listener recolors matching slot
 * icons and records the user's own DND and unread flags. Clicks call an extension, or transfer the
 * current call when attached to a call screen in transfer mode; with VoIP mode off, each action
 * first asks to enable it.
 */
package com.selrorix.riphub.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrorix.riphub.client.GetExtensionExistsRequest;
import com.selrorix.riphub.client.GetExtensionExistsResult;
import com.selrorix.riphub.client.GetExtensionStatusRequest;
import com.selrorix.riphub.client.GetExtensionStatusResult;
import com.selrorix.riphub.data.model.RipHubContact;
import com.selrorix.riphub.task.EnableVoipTask;
import com.selrorix.riphub.task.GetExtensionExistsTask;
import com.selrorix.riphub.task.GetExtensionStatusTask;
import com.selrorix.riphub.task.TaskFinishedListener;
import com.selrorix.riphub.ui.CallExtensionFragment;
import com.selrorix.riphub.ui.EditConferenceFragment;
import com.selrorix.riphub.ui.EditContactFragment;
import com.selrorix.riphub.ui.RoamingCallScreen;

import java.util.Arrays;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.DialerApiClient;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

public class RightContactsHelper {
    private static final String TAG = "RightContactsHelper";
    private PreferencesHelper mPreferencesHelper;
    /**
     * Layout ids of the slot containers, indexed like the port button list; each container holds a
     * text view and an image button.
     */
    private int[] mContactTextArray;
    /**
     * Slot image buttons; each tag is the slot's RipHubContact, which the click handlers and the
     * poller read.
     */
    public ImageButton[] mContactArray;
    public ImageButton mExtensionButton;
    public ImageButton mConferenceButton;
    private ActionBarActivity mThis;
    private FragmentManager mFragmentManager;
    /**
     * Static, so one reference is shared by every instance; the constructor resets it to null.
     */
    private static Thread mContactUpdateThread;
    public static final int RUNNING = 0;
    public static final int STOPPING = 1;
    public static final int STOPPED = 2;
    /**
     * Written by the poller thread and the UI thread, so volatile; the loop only stops once it
     * reads a value other than RUNNING.
     */
    public volatile int mContactUpdateThreadStatus;
    /**
     * Poll interval in milliseconds; the poller sleeps before each request, so the first status
     * arrives about seven seconds after start.
     */
    private final int mThreadSleepTime = 7000;
    private LocalUserPreferences mLocalUserPreferences;
    /**
     * Set from the status result for the user's own extension; statusUpdatedListener is told after
     * each update.
     */
    public boolean mSelfDnd;
    public boolean mSelfUnread;
    /**
     * When true and attached to a call screen, contact and conference clicks transfer the active
     * call instead of doing nothing.
     */
    public boolean mTransfer;
    public TaskFinishedListener<Void> statusUpdatedListener;
    /**
     * Null unless built through the call-screen constructor; handlers use it to choose between
     * calling and transferring.
     */
    private RoamingCallScreen mThisRCS;

    public RightContactsHelper(ActionBarActivity act){
        mThis = act;
        mFragmentManager = mThis.getSupportFragmentManager();
        mContactUpdateThread = null;
        mTransfer = false;
        mThisRCS = null;
        this.mContactUpdateThreadStatus = STOPPED;
        getPreferences();
        mContactArray = new ImageButton[DialerApiClient.mRIPPortButtonList.length];
        mContactTextArray = new int[DialerApiClient.mRIPPortButtonList.length];
        //Contacts View
        mContactTextArray[0] = R.id.roaming_call_contact1;
        mContactTextArray[1] = R.id.roaming_call_contact2;
        mContactTextArray[2] = R.id.roaming_call_contact3;
        mContactTextArray[3] = R.id.roaming_call_contact4;
        mContactTextArray[4] = R.id.roaming_call_contact5;

        String[] buttonArray = mLocalUserPreferences.getVerticalButtons();

        for(int i = 0; i < DialerApiClient.mRIPPortButtonList.length; i++)
            try{
                // binarySearch needs mAllButtonList sorted; a missing button gives a negative
                // index, which throws and falls to the default slot.
                int arrayPosition = Arrays.binarySearch(DialerApiClient.mAllButtonList, DialerApiClient.mRIPPortButtonList[i]);
                // An entry is "name,extension,drawableName", e.g. "Reception,201,ic_rec" gives
                // name Reception, extension 201 and the drawable looked up by ic_rec.
                String[] splitted = buttonArray[arrayPosition].split(",");
                int drawableID = mThis.getResources().getIdentifier(splitted[2], "drawable", mThis.getPackageName());
                this.updateContact(i, splitted[0], splitted[1], drawableID);
            }catch(Exception e){
                this.updateContact(i); //sets default if the button can't be read
            }

        // Started before the buttons are wired, but the first poll waits a full interval, so the
        // slot tags are set by then.
        startUpdateThread();

        this.mExtensionButton = (ImageButton) mThis.findViewById(R.id.roaming_call_extension_button);
        if(this.mExtensionButton != null) {
            this.mExtensionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!mLocalUserPreferences.getRipDialerVoipMode()){
                        showVoipDialog(new TaskFinishedListener<String>() {
                            @Override
                            public void onTaskFinished(String result) {
                                showCallExtensionDialog();
                            }
                        });
                    } else {
                        showCallExtensionDialog();
                    }
                }
            });
        }

        this.mConferenceButton = (ImageButton) mThis.findViewById(R.id.roaming_call_conference_button);
        // The tag is a Long extension; 0 means no conference is set, which the click and
        // long-click handlers check.
        this.mConferenceButton.setTag(new PreferencesHelper(mThis).getRipHubConference());
        this.mConferenceButton.setOnLongClickListener(mConferenceLongClickListener);
        this.mConferenceButton.setOnClickListener(new View.OnClickListener(){
            public void onClick( final View v ) {
                if(!mLocalUserPreferences.getRipDialerVoipMode()){
                    showVoipDialog(new TaskFinishedListener<String>() {
                        @Override
                        public void onTaskFinished(String result) {
                            // After VoIP is enabled, a call is placed only off the call screen; on
                            // it, nothing happens.
                            if(mThisRCS==null) {
                                mLocalUserPreferences.setShowKeypad(true);
                                ExtensionHelper.callExtension(mThis, v.getTag() + "");
                            }
                        }
                    });
                } else
                {
                    // On the call screen without transfer mode, none of these branches runs and
                    // the click does nothing.
                    if((Long)v.getTag()==0)
                        ToastHelper.showToast(mThis, mThis.getString(R.string.invalid_extension_to_call));
                    else if(mThisRCS != null && mTransfer){
                        String returnText = v.getTag().toString();
                        mThisRCS.mCallManager.transfer(returnText);
                        mThisRCS.transferMode(false);
                        ToastHelper.showToast(mThis, mThis.getString(R.string.call_transfered_to) + " " + returnText);
                        Log.d(TAG, "call transfered");
                    } else if(mThisRCS==null) {
                        mLocalUserPreferences.setShowKeypad(true);
                        ExtensionHelper.callExtension(mThis, v.getTag() + "");
                    }
                }
            }
        });
    }

    public RightContactsHelper(RoamingCallScreen act){
        this((ActionBarActivity) act);
        // Set after the chained constructor returns; handlers read it at click time, so they see
        // the call screen.
        mThisRCS = act;
    }

    private void getPreferences(){
        mPreferencesHelper = new PreferencesHelper(mThis);
        mLocalUserPreferences = new LocalUserPreferences(mThis);
    }

    public void enableButtons(){
        if(this.mExtensionButton != null)
            ViewsHelper.enableIB(this.mExtensionButton);
        ViewsHelper.enableIB(this.mContactArray[0]);
        ViewsHelper.enableIB(this.mContactArray[1]);
        ViewsHelper.enableIB(this.mContactArray[2]);
        ViewsHelper.enableIB(this.mContactArray[3]);
        ViewsHelper.enableIB(this.mContactArray[4]);
        ViewsHelper.enableIB(this.mConferenceButton);
        // Also enables every view under the right-hand panel, covering any not held in these
        // fields.
        ViewsHelper.enableViewsRecursively((ViewGroup) mThis.findViewById(R.id.linear_right));
    }

    /**
     * Long-click on the conference button edits its extension; 0 is rejected, anything else is
     * saved and becomes the new tag.
     */
    View.OnLongClickListener mConferenceLongClickListener = new View.OnLongClickListener() {
        EditConferenceFragment mDialog;
        @Override
        public boolean onLongClick(View v) {
            mDialog = new EditConferenceFragment();
            mDialog.setExt((Long) v.getTag());
            mDialog.setOkListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (mDialog.getExt() == 0) {
                        ToastHelper.showToast(mThis, mThis.getString(R.string.update_contact_fail));
                    } else {
                        updateConference(mDialog.getExt());
                        ToastHelper.showToast(mThis, mThis.getString(R.string.update_conference_ok));
                    }
                }
            });
            if(!mLocalUserPreferences.getRipDialerVoipMode()) {
                showVoipDialog(new TaskFinishedListener<String>() {
                    @Override
                    public void onTaskFinished(String result) {
                        mDialog.show(mFragmentManager, "tag");
                    }
                });
            } else
                mDialog.show(mFragmentManager, "tag");
            return true;
        };
    };

    /**
     * Receives the poll result: each entry's extension is parsed as a long, so a non-numeric one
     * throws out of the loop.
     */
    private TaskFinishedListener<List<GetExtensionStatusResult>> mGetExtensionStatusFinishedListener = new TaskFinishedListener<List<GetExtensionStatusResult>>() {
        public void onTaskFinished(List<GetExtensionStatusResult> input) {
            if (input != null) {
                for (GetExtensionStatusResult result : input) {
                    long ext = Long.parseLong(result.getExt());
                    // The user's own extension is compared as a string against the stored roaming
                    // user; it is polled only for these flags.
                    if(result.getExt().equals(new PreferencesHelper(mThis).mRoamingUser)){
                        mSelfDnd = result.isDnd();
                        mSelfUnread = result.hasUnread();
                        if(statusUpdatedListener != null) statusUpdatedListener.onTaskFinished(null);
                    }
                    // Available means registered and not busy; for example, registered but busy
                    // shows the unavailable icon.
                    if (result.isRegistered() && !result.isBusy()) {
                        updateContact(ext, R.drawable.rh_contact_available);
                    } else {
                        updateContact(ext, R.drawable.rh_contact_unavailable);
                    }
                }
            }
        }
    };

    /**
     * Long-click on a contact slot opens an editor; only slots filled by updateContact(int) have
     * this listener.
     */
    View.OnLongClickListener mContactLongClickListener = new View.OnLongClickListener() {
        RipHubContact mContact;
        EditContactFragment mDialog;
        // Applies the edit only if the server says the extension exists; it reads mDialog and
        // mContact when the check returns, so they must still refer to the edited slot.
        private TaskFinishedListener<GetExtensionExistsResult> mGetExtensionExistsFinishedListener = new TaskFinishedListener<GetExtensionExistsResult>() {
            @Override
            public void onTaskFinished(GetExtensionExistsResult input) {
                if (input == null) {
                    ToastHelper.showToast(mThis, mThis.getString(R.string.update_contact_fail));
                } else if (input.exists()) {
                    RipHubContact[] contactArray = mPreferencesHelper.getRipHubContacts();
                    contactArray[mContact.getId()].setName(mDialog.getName());
                    contactArray[mContact.getId()].setExt(mDialog.getExt());
                    // Marking the contact custom adds it to the poller's list and lets status
                    // icons apply to it.
                    contactArray[mContact.getId()].setCustom(true);
                    mPreferencesHelper.setRipHubContacts(contactArray);
                    // Redraws the slot with the default icon; the status icon returns on the next
                    // poll.
                    updateContact(mContact.getId());
                    ToastHelper.showToast(mThis, mThis.getString(R.string.update_contact_ok));
                } else {
                    ToastHelper.showToast(mThis, mThis.getString(R.string.update_contact_fail));
                }
            }
        };

        @Override
        public boolean onLongClick(View v) {
            mDialog = new EditContactFragment();
            mContact = (RipHubContact) v.getTag();
            mDialog.setName(mContact.getName());
            mDialog.setExt(mContact.getExt());
            mDialog.setOkListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An empty name with extension 0 clears the slot; extension 0 with a name is
                    // rejected; any other edit is checked with the server first.
                    if (mDialog.getName().equals("") && mDialog.getExt() == 0) {
                        //delete contact
                        RipHubContact[] contactArray = mPreferencesHelper.getRipHubContacts();
                        contactArray[mContact.getId()].setName("");
                        contactArray[mContact.getId()].setExt(0l);
                        // Cleared slots are no longer custom, so the poller stops asking for them.
                        contactArray[mContact.getId()].setCustom(false);
                        mPreferencesHelper.setRipHubContacts(contactArray);
                        updateContact(mContact.getId());
                        ToastHelper.showToast(mThis, mThis.getString(R.string.update_contact_ok));
                    } else if (mDialog.getExt() == 0) {
                        ToastHelper.showToast(mThis, mThis.getString(R.string.update_contact_fail));
                    } else {
                        long ext = mDialog.getExt();
                        checkExtension(ext);
                    }
                }
            });
            if(!mLocalUserPreferences.getRipDialerVoipMode()) {
                showVoipDialog(new TaskFinishedListener<String>() {
                    @Override
                    public void onTaskFinished(String result) {
                        mDialog.show(mFragmentManager, "tag");
                    }
                });
            } else
                mDialog.show(mFragmentManager, "tag");
            return true;
        }

        public void checkExtension(long ext){
            GetExtensionExistsTask task = new GetExtensionExistsTask(mThis, mGetExtensionExistsFinishedListener);
            // The host is read afresh: VoIP may have been turned on just before this edit.
            task.execute(new GetExtensionExistsRequest(new PreferencesHelper(mThis).mRoamingHost, ext));
        }
    };

    /**
     * Tapping a slot calls its extension, or transfers to it when on the call screen in transfer
     * mode; extension 0 is rejected, except after enabling VoIP, where it opens the call-extension
     * dialog.
     */
    View.OnClickListener mContactClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            if(!mLocalUserPreferences.getRipDialerVoipMode()){
                showVoipDialog(new TaskFinishedListener<String>() {
                    @Override
                    public void onTaskFinished(String result) {
                        if (((RipHubContact) v.getTag()).getExt() == 0)
                            showCallExtensionDialog();
                        else
                            ExtensionHelper.callExtension(mThis, ((RipHubContact) v.getTag()).getExt() + "");

                    }
                });
            } else if(((RipHubContact) v.getTag()).getExt() == 0)
                ToastHelper.showToast(mThis, mThis.getString(R.string.invalid_extension_to_call));
            else if(mThisRCS != null && mTransfer){
                String returnText = String.valueOf(((RipHubContact) v.getTag()).getExt());
                mThisRCS.mCallManager.transfer(returnText);
                mThisRCS.transferMode(false);
                ToastHelper.showToast(mThis, mThis.getString(R.string.call_transfered_to) + " " + returnText);
                Log.d(TAG, "call transfered");
            } else if(mThisRCS==null) {
                ExtensionHelper.callExtension(mThis, ((RipHubContact) v.getTag()).getExt() + "");
            }
        }
    };

    /**
     * Prompts for an extension as a string; "0" is rejected, on the call screen the call is
     * transferred even without transfer mode, and elsewhere the extension is called.
     */
    void showCallExtensionDialog(){
        final CallExtensionFragment dialog = new CallExtensionFragment();
        dialog.setOkListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog2, int whichButton) {
                if ("0".equals(dialog.getExt())) {
                    ToastHelper.showToast(mThis, mThis.getString(R.string.invalid_extension_to_call));
                    if(mTransfer) mThisRCS.transferMode(false);
                } else if(mThisRCS != null){
                    String returnText = dialog.getExt();
                    mThisRCS.mCallManager.transfer(returnText);
                    mThisRCS.transferMode(false);
                    ToastHelper.showToast(mThis, mThis.getString(R.string.call_transfered_to) + " " + returnText);
                    Log.d(TAG, "call transfered");
                } else if(mThisRCS==null) {
                    ExtensionHelper.callExtension(mThis, dialog.getExt());
                }
            }
        });
        dialog.show(mFragmentManager, "tag");
    }

    private void getExtensionStatus(String extensions) {
        // No roaming host means there is nothing to query, so the poll is skipped.
        if(mPreferencesHelper.mRoamingHost==null || mPreferencesHelper.mRoamingHost.isEmpty() ) return;
            Log.d(TAG, "getExtensionStatus("+extensions+")");
            GetExtensionStatusTask task = new GetExtensionStatusTask(mThis, mGetExtensionStatusFinishedListener);
            task.execute(new GetExtensionStatusRequest(mPreferencesHelper.mRoamingHost, extensions));
    }

    void updateConference(long ext){
        PreferencesHelper ph = new PreferencesHelper(mThis);
        ph.setRipHubConference( ext );
        // Updating the tag makes the next click and long-click use the new extension at once.
        mConferenceButton.setTag(ext);
    }

    void updateContact(int i){
        View s = mThis.findViewById(mContactTextArray[i]);
        String text = mPreferencesHelper.getRipHubContacts()[i].toString();
        // RipHubContact text starting with "0 -" is taken as an unset slot, e.g. extension 0, and
        // shown as the unset label.
        if (text.startsWith("0 -")) {
            text = mThis.getString(R.string.contact_unset);
        }
        ((TextView) s.findViewById(R.id.call_contact_text)).setText(text);
        ((ImageButton) s.findViewById(R.id.call_contact_image)).setImageDrawable(mThis.getApplication().getResources().getDrawable(R.drawable.rh_contact_default));
        this.mContactArray[i] = (ImageButton) s.findViewById(R.id.call_contact_image);
        this.mContactArray[i].setTag(mPreferencesHelper.getRipHubContacts()[i]);
        this.mContactArray[i].setOnClickListener(mContactClickListener);
        this.mContactArray[i].setOnLongClickListener(mContactLongClickListener);
    } //for Rip HUB Contacts only

    /**
     * Sets the icon of the first custom slot whose extension matches; preset and cleared slots
     * keep their icons.
     */
    void updateContact(long ext, int drawable){
        for(int i = 0; i < DialerApiClient.mRIPPortButtonList.length; i++) {
            RipHubContact rhc = (RipHubContact) this.mContactArray[i].getTag();
            if(rhc != null && rhc.getExt() == ext && rhc.isCustom()) {
                this.mContactArray[i].setImageDrawable(mThis.getApplication().getResources().getDrawable(drawable));
                break;
            }
        }
    }; //updates drawable of Rip HUB Contact only

    /**
     * Fills a slot from a stored vertical-button entry; the contact is saved as non-custom, so it
     * is not polled.
     */
    void updateContact(int contactId, String name, String extString, int drawableId){
        RipHubContact[] contactArray = mPreferencesHelper.getRipHubContacts();
        contactArray[contactId].setName(name);
        // A non-numeric extension throws here, before anything is saved, letting the constructor
        // fall back to the default slot.
        long extLong = Long.parseLong(extString);
        contactArray[contactId].setExt(extLong);
        contactArray[contactId].setCustom(false);
        mPreferencesHelper.setRipHubContacts(contactArray);

        View s = mThis.findViewById(mContactTextArray[contactId]);
        ((TextView) s.findViewById(R.id.call_contact_text)).setText(name);

        this.mContactArray[contactId] = (ImageButton) s.findViewById(R.id.call_contact_image);
        this.mContactArray[contactId].setImageDrawable(mThis.getApplication().getResources().getDrawable(drawableId));
        this.mContactArray[contactId].setTag(contactArray[contactId]);
        this.mContactArray[contactId].setOnClickListener(mContactClickListener);
        // Preset slots get no long-click editor.
        this.mContactArray[contactId].setOnLongClickListener(null);
    } //for Rip HUB Contacts only

    /**
     * Shown when VoIP mode is off; Yes runs EnableVoipTask with the continuation, No drops the
     * action, and the dialog can't be dismissed any other way.
     */
    void showVoipDialog(final TaskFinishedListener<String> taskFinishedListener){
        new AlertDialog.Builder(mThis)
                .setTitle(mThis.getString(R.string.app_name))
                .setMessage(mThis.getString(R.string.enable_voip_mode))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new EnableVoipTask(mThis).execute(taskFinishedListener);
                    }})
                .setNegativeButton(R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false)
                .show();
    }

    public void stopUpdateThread() {
        Log.d(TAG, "stopUpdateThread");
        // Interrupting wakes the poller from its sleep, but the loop still finishes that iteration
        // before it sees STOPPING.
        if (mContactUpdateThread != null)
            mContactUpdateThread.interrupt();
        mContactUpdateThreadStatus = STOPPING;
        // Clearing the reference makes isUpdateThreadRunning false at once, even while the old
        // thread is still finishing.
        mContactUpdateThread = null;
    }

    private Thread getUpdateThread() {
        return new Thread() {
            public void run() {
                // RUNNING is set by startUpdateThread before start, so a stop that comes before run
                // is not overwritten here.
                Log.d(TAG, "Contact status thread starts");
                while (mContactUpdateThreadStatus == RUNNING) {
                    try {
                        Thread.sleep(mThreadSleepTime);
                    } catch (Exception e1) {
                        Log.d(TAG, "sleep exception1: " + e1);
                    }
                    // Preferences are reloaded each pass, so a changed roaming host or contact
                    // list applies on the next poll.
                    getPreferences();
                    try {
                        Log.d(TAG, "Contact status thread iteration starts");
                        // The own extension always comes first; for user 100 with custom contacts
                        // 201 and 305 this builds "100,201,305,".
                        String extensions = new PreferencesHelper(mThis).mRoamingUser + ",";
                        for(int i = 0; i < DialerApiClient.mRIPPortButtonList.length; i++)
                        {
                            RipHubContact rhc = (RipHubContact) mContactArray[i].getTag();
                            if(rhc != null && rhc.getExt() != 0 && rhc.isCustom())
                                extensions += rhc.getExt() + ",";
                        }
                        // Drops the trailing comma, e.g. "100,201,305," becomes "100,201,305".
                        extensions = extensions.substring(0, extensions.length()-1);
                        getExtensionStatus( extensions );
                    } catch (Exception e1) {
                        Log.d(TAG, " contactUpdate exception: " + e1);
                    }
                }
                Log.d(TAG, "Contact status thread ends");
                mContactUpdateThreadStatus = STOPPED;
                try {
                    finalize();
                } catch (Throwable t) {
                    Log.e(TAG, "Error at finalize: " + t);
                }
            }
            @Override
            public void interrupt() {
                super.interrupt();
                // Any interrupt also sets STOPPING, so the loop exits after its current pass.
                mContactUpdateThreadStatus = STOPPING;
            }
        };
    }

    public void startUpdateThread() {
        Log.d(TAG, "startUpdateThread");
        if (!isUpdateThreadRunning()) {
            // Clears any stale reference, such as a thread still stopping, before a new one
            // replaces it.
            stopUpdateThread();
            mContactUpdateThread = getUpdateThread();
            mContactUpdateThreadStatus = RUNNING;
            try {
                mContactUpdateThread.start();
            } catch (Exception e) {
                Log.e(TAG, "exception at mContactUpdateThread.start: " + e);
            }
        }
    }

    public boolean isUpdateThreadRunning() {
        // Both are needed: a reference with STOPPING status, or RUNNING with no reference, counts
        // as not running.
        return (mContactUpdateThread != null && mContactUpdateThreadStatus == RUNNING) ? true : false;
    }
}
