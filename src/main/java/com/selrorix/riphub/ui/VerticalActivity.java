/*
 * Builds a kiosk-style calling screen from stored preferences and custom branding: a head box
 * showing a room number and note, one of three button templates, a banner image and a vertical
 * logo. Startup runs in stages: onCreate may first launch RetrieveCustomBrandingActivity,
 * chooseWhenToInit may then run EnableVoipTask, and only after those steps does init build the
 * views. init is also rerun from the options dialog whenever the app is enabled or disabled, so it
 * must be able to rebuild a screen that is already filled. Button taps end in callExtension, which
 * adds the SIM user id to the extension before dialling, and long taps open a dialog that edits
 * the saved contacts.
 */
package com.selrorix.riphub.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrorix.android.iaxclient.IAX2Service;
import com.selrorix.riphub.data.model.RipHubContact;
import com.selrorix.riphub.helper.BrandingHelper;
import com.selrorix.riphub.helper.ExtensionHelper;
import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.helper.ToastHelper;
import com.selrorix.riphub.helper.ViewsHelper;
import com.selrorix.riphub.helper.VoIPServiceHelper;
import com.selrorix.riphub.task.EnableVoipTask;
import com.squareup.picasso.Picasso;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.DialerApiClient;
import net.zenrevia.ripdialer.client.GetConfigRequest;
import net.zenrevia.ripdialer.client.GetConfigResult;
import net.zenrevia.ripdialer.data.CustomBrandingRepository;
import net.zenrevia.ripdialer.data.DialerDbHelper;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.CustomBranding;
import net.zenrevia.ripdialer.helper.PackageHelper;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.GetConfigTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;
import net.zenrevia.ripdialer.ui.RetrieveCustomBrandingActivity;
import net.zenrevia.ripdialer.ui.SetupWizardActivity;

public class VerticalActivity extends ActionBarActivity
{
    /**
     * Assigned in onCreate and read by onDestroy's log call.
     */
    private static String TAG;
    /**
     * Lets the anonymous listeners below pass this activity without writing VerticalActivity.this
     * each time.
     */
    private VerticalActivity mThis;
    /**
     * The one visible template chosen in init; every button, contact and extension lookup searches
     * inside this view.
     */
    private View mTemplate;
    private FragmentManager mFragmentManager;
    private PreferencesHelper mPreferencesHelper;
    private LocalUserPreferences mLocalUserPreferences;
    /**
     * Stays null until branding is known, either at once or when RetrieveCustomBrandingActivity
     * reports back, so onDestroy checks for null.
     */
    private BrandingHelper brandingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = VerticalActivity.class.getSimpleName();
        Log.d(TAG, "onCreate");

        mThis = this;


        getSupportActionBar().hide();

        setContentView(R.layout.roaming_call_vertical);

        mLocalUserPreferences = new LocalUserPreferences(this);

        // If we haven't done this yet
        if (!mLocalUserPreferences.getRipDialerCustomBrandingRetrieved()) {
            // Retrieve the custom branding info
            Intent intent = new Intent(this, RetrieveCustomBrandingActivity.class);
            // The finished listener is registered after the activity starts, so init is deferred
            // until the branding retrieval calls back, and the branding helper is created there
            // too.
            startActivity(intent);
            // When that activity finishes, initialize this activity
            RetrieveCustomBrandingActivity.setFinishedListener(new TaskFinishedListener<Boolean>() {
                @Override
                public void onTaskFinished(Boolean result) {
                    brandingHelper = new BrandingHelper(mThis);
                    chooseWhenToInit();
                }
            });
        }
        else {
            brandingHelper = new BrandingHelper(this);
            chooseWhenToInit();
        }

        // Check if we need to set VoIP
        if (mLocalUserPreferences.getRipDialerEnabled() &&
                ( IAX2Service.getInstance() == null ||
                        !IAX2Service.getInstance().isRegistered() ) )
        {
            // This check runs whether init happens now or later: an enabled app with no service
            // instance, or with an unregistered one, gets a forced refresh.
            VoIPServiceHelper voipHelper = new VoIPServiceHelper(this);
            voipHelper.forceRefresh();
        }
    }


    /**
     * Decides whether VoIP mode must be switched on before the views are built. When the app is
     * enabled but VoIP mode is off, init waits for EnableVoipTask to finish; every other case
     * calls init at once.
     */
    private void chooseWhenToInit() {
        if(mLocalUserPreferences.getRipDialerEnabled()) {
            // If VoIP mode isn't currently enabled
            if(!mLocalUserPreferences.getRipDialerVoipMode()) {
                // Enable it
                EnableVoipTask enableVoipTask = new EnableVoipTask(mThis);
                enableVoipTask.execute(new com.selrorix.riphub.task.TaskFinishedListener() {
                    @Override
                    public void onTaskFinished(Object data) {
                        init();
                    }
                });
            }
            else {
                // If VoIP is already enabled, init
                init();
            }
        }
        else {
            // If the app is not enabled, init the screen views
            init();
        }
    }


    /**
     *  Build our screen's views programmatically
     *
     *  <p>...and based on available preferences data, of course...
     *
     *  <p>...and based on Custom Branding data retrieved from the server before this method is called
     */
    private void init() {

        // Kept in a field because the contact long-click dialog is shown through it later.
        mFragmentManager = getSupportFragmentManager();

        mPreferencesHelper = new PreferencesHelper(this);
        // Read again because preferences may have changed since onCreate, for example after the
        // options dialog toggles the enabled flag.
        mLocalUserPreferences = new LocalUserPreferences(this);

        // Roaming user
        String room = mPreferencesHelper.mRoamingUser;
        // A null roaming user leaves the "unset" text in place.
        String roomNumber = getString(R.string.unset);

        // Check if the roaming user is initialized
        if (room != null) {
                // The room is the roaming user after the SIM user id prefix, with its last digit
                // shown as a confirmation digit. Example: SIM id "4410" and roaming user
                // "44102053" give "2053", shown as "205 (3)". An empty SIM id or a roaming user
                // with another prefix shows "unknown".
                if (!mLocalUserPreferences.getSimUserId().isEmpty() && room.startsWith(mLocalUserPreferences.getSimUserId())) {
                    // Put the confirmation digit in parentheses
                    roomNumber = room.substring(mLocalUserPreferences.getSimUserId().length());
                    String subNum = roomNumber.substring(roomNumber.length() - 1);
                    roomNumber = roomNumber.substring(0, roomNumber.length() - 1) + " (" + subNum + ")";
                } else {
                    roomNumber = getString(R.string.unknown);
                }
        }

        // Room field info
        TextView roomTV = (TextView) findViewById(R.id.vertical_head_box_text3);
        roomTV.setText(getString(R.string.room) + " " + roomNumber);

        // Note field info
        TextView noteTV = (TextView) findViewById(R.id.vertical_head_box_text2);
        String note = getString(R.string.unset);

        if (!mLocalUserPreferences.getSimNote().isEmpty()) {
            note = mLocalUserPreferences.getSimNote();
        }
        noteTV.setText(note);

        View headBoxView = findViewById(R.id.vertical_head_box_layout);
        // The head box is always enabled and clickable, even when the app is disabled, because it
        // is the only way to reach the options dialog that turns the app back on.
        ViewsHelper.enableViewsRecursively((ViewGroup) headBoxView);
        ViewsHelper.addOnclickListenerRecursively((ViewGroup) headBoxView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        // Template "14" and "10" pick their own layouts; any other value, including an empty
        // string, falls back to template 07. Only the chosen template is made visible.
        switch (mLocalUserPreferences.getVerticalTemplate()) {
            case "14":
                mTemplate = findViewById(R.id.vertical_t14);
                break;
            case "10":
                mTemplate = findViewById(R.id.vertical_t10);
                break;
            default:
                mTemplate = findViewById(R.id.vertical_t07);
        }
        mTemplate.setVisibility(View.VISIBLE);


        CustomBranding branding = new CustomBrandingRepository(this).getSingle();
        // A stored branding bitmap is shown here first, and the Picasso load further down can
        // replace it.
        if (branding.getVerticalLogo() != null) {
            ImageView verticalLogo = (ImageView) findViewById(R.id.vertical_head_imageview);
            verticalLogo.setImageDrawable(new BitmapDrawable(getResources(), branding.getVerticalLogo()));
        }

        // Each stored button string is comma-separated as label, extension and drawable name, and
        // entry i is bound to the layout named after DialerApiClient.mAllButtonList[i]. Example:
        // "Reception,100,ic_desk" labels the button Reception and dials 100 with the ic_desk
        // drawable.
        String[] buttonArray = mLocalUserPreferences.getVerticalButtons();
        int layoutID;
        for (int i = 0; i < buttonArray.length; i++) {
            layoutID = getResources().getIdentifier("vertical_"+ DialerApiClient.mAllButtonList[i]+"_layout", "id", getPackageName());
            try {
                String button = buttonArray[i];
                String[] splitted = button.split(",");
                // getIdentifier returns 0 for a drawable name it cannot find.
                int drawableID = getResources().getIdentifier(splitted[2], "drawable", getPackageName());
                setupButton(layoutID, splitted[0], splitted[1], drawableID);
            }
            catch (Exception e) {
                // Any failure while parsing or binding, such as a string with fewer than three
                // comma parts, turns that slot into an editable contact button at index i.
                setCustomButton(layoutID,i);
            }
        }

        /** Custom extension layout */
        final View vertical_custom_extension_layout = mTemplate.findViewById(R.id.vertical_custom_extension_layout);
        ((ImageButton) vertical_custom_extension_layout.findViewById(R.id.vertical_extension_ib)).setEnabled(true);
        ((ImageButton) vertical_custom_extension_layout.findViewById(R.id.vertical_extension_ib)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ext = ((TextView) vertical_custom_extension_layout.findViewById(R.id.vertical_extension_tv)).getText().toString();
                callExtension(ext);
                ((TextView) vertical_custom_extension_layout.findViewById(R.id.vertical_extension_tv)).setText("");
            }
        });


        final ImageView eventIv = (ImageView) findViewById(R.id.vertical_banner_iv);

        // An empty cached event image means the config was never fetched. The request sends the
        // SIM IMSI and the country code joined to the original number; on a non-null result the
        // heading, the image URL (a fixed server base plus the returned file name) and the link
        // are stored, and only then is the banner loaded.
        if (this.mLocalUserPreferences.getEventImage().isEmpty()) {

            GetConfigTask getConfigTask = new GetConfigTask(this, new TaskFinishedListener<GetConfigResult>() {
                @Override
                public void onTaskFinished(GetConfigResult data) {
                    if (data != null) {
                        mLocalUserPreferences.setHeading(data.getHeading());
                        mLocalUserPreferences.setEventImage("https://dialer.service.example:42089/v13/" + data.getEventImage());
                        mLocalUserPreferences.setEventLink(data.getEventLink());
                        Picasso.with(VerticalActivity.this)
                                .load(mLocalUserPreferences.getEventImage())
                                .into(eventIv);
                    }
                }
            });

            getConfigTask.execute(new GetConfigRequest(new SimHelper(this).getImsi(),
                    mLocalUserPreferences.getCountryCode() + mLocalUserPreferences.getOriginalNumber()));
        }

        else {
            // A cached image URL is loaded directly, so the config request is made only while no
            // image is stored.
            Picasso.with(this)
                    .load(mLocalUserPreferences.getEventImage())
                    .into(eventIv);
        }

        if (this.mLocalUserPreferences.getVerticalLogo().isEmpty()) {

            // With no stored logo URL, one is built from the server base plus the IMSI and full
            // number as query parameters and saved; it is loaded into the head image view in the
            // else branch on a later init.
            this.mLocalUserPreferences.setVerticalLogo(
                String.format("%s/customverticallogo?imsi=%s&number=%s",
                        "https://dialer.service.example:42089/v13",
                        new SimHelper(this).getImsi(),
                        mLocalUserPreferences.getCountryCode() + mLocalUserPreferences.getOriginalNumber()));
        }

        else {
            final ImageView logoIv = (ImageView) findViewById(R.id.vertical_head_imageview);
            Picasso.with(this)
                    .load(mLocalUserPreferences.getVerticalLogo())
                    .into(logoIv);
        }

        ((ImageView) findViewById(R.id.vertical_banner_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = mLocalUserPreferences.getEventLink();

                // An empty link makes the banner tap do nothing.
                if (!link.isEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            }
        });


        // If the RIPDialer app is not enabled...
        if (!mLocalUserPreferences.getRipDialerEnabled()) {
            // Disable the screen views' touch focus
            ViewsHelper.disableViewsRecursively((ViewGroup) mTemplate);
            // Remove the "Tap here to..." line
            findViewById(R.id.vertical_head_box_text1).setVisibility(View.GONE);
            // Replace the note field text with the "App disabled" message
            noteTV.setText(R.string.app_disabled);
            // Set the room # field text to "Tap for options"
            roomTV.setText(R.string.tap_for_options);
        }
        else {
            // Enable the screen views' touch focus
            ViewsHelper.enableViewsRecursively((ViewGroup) mTemplate);
            // Display the "Tap here to..." line
            findViewById(R.id.vertical_head_box_text1).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Binds a preset button inside the current template: label, enabled image button, drawable and
     * a tap that dials ext2Call. A layout id missing from the template leaves the call with no
     * effect.
     */
    private void setupButton(int layoutId, String text, final String ext2Call, int resId) {
        final View vertical_button_layout = mTemplate.findViewById(layoutId);
        if (vertical_button_layout != null) {
            ((TextView) vertical_button_layout.findViewById(R.id.vertical_extension_tv)).setText(text);
            ((ImageButton) vertical_button_layout.findViewById(R.id.vertical_extension_ib)).setEnabled(true);
            ((ImageButton) vertical_button_layout.findViewById(R.id.vertical_extension_ib)).setImageDrawable(getResources().getDrawable(resId));
            ((ImageButton) vertical_button_layout.findViewById(R.id.vertical_extension_ib)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callExtension(ext2Call);
                }
            });
        }
    }


    private void callExtension(String ext2Call) {
        // Null, empty and "0" are rejected, so contact slots whose extension is still 0 do nothing
        // when tapped.
        if (ext2Call != null && !ext2Call.isEmpty() && !ext2Call.equals("0")) {
            String[] destination = new String[]{ext2Call, ext2Call};
            // Only the NORMALIZED slot is prefixed; the other keeps the bare extension. Example:
            // SIM user id "4410" and extension "205" give "205" and "4410205".
            destination[PhoneNumberHelper.NORMALIZED] = mLocalUserPreferences.getSimUserId() + ext2Call;
            ExtensionHelper.callExtension(mThis, destination);
        }
    }


    /**
     * contactId indexes the array returned by getRipHubContacts and is the same index as the
     * button slot in init's loop.
     */
    private void setCustomButton(int layoutId, final int contactId) {
        View vertical_button_layout = mTemplate.findViewById(layoutId);
        if (vertical_button_layout != null) {

            // Save our contact with the button for later retrieval
            ImageButton ib = (ImageButton) vertical_button_layout.findViewById(R.id.vertical_extension_ib);
            // The tag carries the contact to the long-click listener, which reads it back with
            // getTag.
            ib.setTag(mPreferencesHelper.getRipHubContacts()[contactId]);

            // Add text to the contact button
            showContact(layoutId, contactId);
        }
    }


    /**
     * Reads the whole contact array, changes one entry and writes the array back, so the saved
     * preferences and the button text stay in step.
     */
    void updateContact(int layoutId, int contactId, long ext, String name) {
        // Save the extension/name data entered in the contact dialog to our preferences, for later retrieval
        RipHubContact[] array = mPreferencesHelper.getRipHubContacts();
        array[contactId].setExt(ext);
        array[contactId].setName(name);
        mPreferencesHelper.setRipHubContacts(array);
        // Add the data to the appropriate contact button
        showContact(layoutId, contactId);
    }


    /** Add the name of the contact to a contact button and wire up its click handlers. */
    void showContact(int layoutId, final int contactId) {
        // Rebuilds the button from the stored contact on every call, so it is safe to run again
        // after updateContact.
        String text;
        text = mPreferencesHelper.getRipHubContacts()[contactId].toString();
        // Text that starts with "0 -" is shown as "contact unset". Text with a trailing " - " has
        // that separator removed, so "205 - " becomes "205". The replace removes every " - " in
        // the string.
        if (text.startsWith("0 -"))
            text = getString(R.string.contact_unset);
        if (text.endsWith(" - "))
            text = text.replace(" - ", "");

        View contact = mTemplate.findViewById(layoutId);
        TextView tv = (TextView) contact.findViewById(R.id.vertical_extension_tv);
        tv.setText(text);

        ImageButton ib = (ImageButton) contact.findViewById(R.id.vertical_extension_ib);
        // The tag is set again here because updateContact calls this method without going through
        // setCustomButton.
        ib.setTag(mPreferencesHelper.getRipHubContacts()[contactId]);
        ib.setOnLongClickListener(mContactLongClickListener);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact is read again at tap time rather than captured, so an edit made
                // since the button was bound is the one dialled.
                callExtension("" + mPreferencesHelper.getRipHubContacts()[contactId].getExt());
            }
        });
        ib.setImageResource(R.drawable.vertical_hotkey);
    }

    /**
     * One listener is shared by all contact buttons; mContact and mDialog are overwritten on each
     * long click, and the OK callback reads them back.
     */
    View.OnLongClickListener mContactLongClickListener = new View.OnLongClickListener() {
        RipHubContact mContact;
        EditContactFragment mDialog;
        @Override
        public boolean onLongClick(final View v) {
            mDialog = new EditContactFragment();

            mContact = (RipHubContact) v.getTag();
            mDialog.setName(mContact.getName());
            mDialog.setExt(mContact.getExt());
            mDialog.setOkListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface,
                                    int i) {
                    if (mDialog.getName().equals("") && mDialog.getExt() == 0) {
                        // The layout id passed on is that of the button's parent view, which is
                        // the slot layout that showContact finds again in the template; the
                        // contact's id is used as the array index.
                        updateContact(((View) v.getParent()).getId(), mContact.getId(),
                                mDialog.getExt(), mDialog.getName());
                    }
                    else if( mDialog.getExt() == 0 ) {
                        // Rule kept: an empty name with extension 0 clears the contact, a name
                        // with extension 0 is refused with a toast, and any nonzero extension is
                        // saved.
                        ToastHelper.showToast(mThis, mThis.getString(R.string.update_contact_fail));
                    }
                    else
                        updateContact(((View)v.getParent()).getId(), mContact.getId(),
                                mDialog.getExt(), mDialog.getName());

                }
            });
            mDialog.show(mFragmentManager, "tag");
            // Returning true consumes the long press, so the button's ordinary tap does not also
            // dial.
            return true;
        }
    };


    void showHelp() {
        Toast my_toast = Toast.makeText(mThis, "TODO", Toast.LENGTH_LONG);
        my_toast.setGravity(Gravity.CENTER, 0, 0);
        my_toast.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_ripport, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_settings: {
                goToMainActivity();
                return true;
            }

            case R.id.action_help: {
                showHelp();
                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }


    private void goToMainActivity() {
        Intent activityIntentIncall;
        activityIntentIncall = new Intent(this, net.zenrevia.ripdialer.ui.MainActivity.class);
        // Starts MainActivity as a new task and finishes this one, so Back does not return to this
        // screen.
        activityIntentIncall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_FROM_BACKGROUND);
        this.startActivity(activityIntentIncall);
        this.finish();
    }


    /**
     * Options dialog opened from the head box: it shows the room extension and offers enable or
     * disable and a full reset.
     */
    private void showDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        final View dialogView = getLayoutInflater().inflate(R.layout.hotel_options_dialog, null);
        dialogBuilder.setView(dialogView);

        // The roaming user less the SIM user id, "unset" with no roaming user,
        // and "unknown" for one that does not start with the SIM user id.
        String room = mPreferencesHelper.mRoamingUser;
        // Unlike init, this shows the extension without splitting off the confirmation digit, and
        // it does not check for an empty SIM user id.
        String ext = room == null ? getString(R.string.unset)
                : room.startsWith(mLocalUserPreferences.getSimUserId()) ? room.substring(mLocalUserPreferences.getSimUserId().length())
                : getString(R.string.unknown);

        TextView tv = (TextView) dialogView.findViewById(R.id.hotel_options_text);
        tv.setText(tv.getText() + " " + ext);

        final AlertDialog alertDialog = dialogBuilder.create();

        Button toggle = (Button) dialogView.findViewById(R.id.hotel_options_toggle_enabled);
        if(mLocalUserPreferences.getRipDialerEnabled())
            toggle.setText("Disable app");
        else
            toggle.setText("Enable app");
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling clears the flag, stops VoIP mode and its service, then rebuilds the
                // screen through init so the disabled layout appears right away.
                if(mLocalUserPreferences.getRipDialerEnabled()){
                    mLocalUserPreferences.setRipDialerEnabled(false);

                    VoIPServiceHelper voipHelper = new VoIPServiceHelper(mThis);
                    voipHelper.disableVoIPModeAndService();

                    init();
                    alertDialog.dismiss();
                }
                else{
                    // Enabling sets the flag first and redraws only after EnableVoipTask finishes,
                    // which keeps the dialog open until VoIP mode is on.
                    mLocalUserPreferences.setRipDialerEnabled(true);

                    EnableVoipTask task = new EnableVoipTask(mThis);
                    task.execute(new com.selrorix.riphub.task.TaskFinishedListener() {
                        @Override
                        public void onTaskFinished(Object data) {
                            init();
                            alertDialog.dismiss();
                        }
                    });

                }
            }
        });

        Button reset = (Button) dialogView.findViewById(R.id.hotel_options_reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The options dialog is dismissed as soon as the confirmation dialog opens, so
                // Cancel there returns straight to this screen.
                showResetDialog();

                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }


    private void showResetDialog() {

        new AlertDialog.Builder(mThis)

                .setTitle(getString(R.string.reset_and_verify))

                .setMessage("This will clear local settings. Are you sure you want to continue?")

                .setPositiveButton(getString(R.string.continue_term), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clears local preferences and every database table except the greylist,
                        // closes the database, then opens the setup wizard with the "reset" extra.
                        mLocalUserPreferences.clear();
                        DialerDbHelper helper = new DialerDbHelper(mThis);
                        SQLiteDatabase db = helper.getWritableDatabase();
                        helper.deleteTablesExceptGreylist(db);
                        db.close();

                        Intent newIntent = new Intent(mThis, SetupWizardActivity.class);
                        newIntent.putExtra("reset", true);
                        startActivity(newIntent);

                        PackageHelper packageHelper = new PackageHelper(mThis);

                        // If the RIPHub package is installed, its background processes are killed
                        // so it does not keep state from before the reset.
                        if( packageHelper.appInstalled("com.selrorix.riphub") ) {
                            Log.d(getString(R.string.app_name), "AppSettingsFragment: stop RIPHub since reset");
                            ActivityManager manager = (ActivityManager) mThis.getSystemService(Context.ACTIVITY_SERVICE);
                            manager.killBackgroundProcesses("com.selrorix.riphub");
                        }

                        // Finishing removes this screen, which was built from the settings just
                        // cleared.
                        mThis.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        // brandingHelper is null when branding retrieval never called back, so it is only released
        // when it exists.
        if (brandingHelper != null)
            brandingHelper.onDestroy();

        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        // Strips drawables from the whole view tree and asks for a garbage collection, releasing
        // the branding and banner bitmaps before the activity is torn down.
        ViewsHelper.removeDrawablesRecursively(root);
        System.gc();

        super.onDestroy();
    }
}
