/*
 * Presents a contact screen for a chosen phone contact group, with a search filter, a side pane of
 * action buttons (keypad, do-not-disturb, voicemail, news) and an optional credit widget. onCreate
 * inflates the layout and calls showScreen, which enables the wanted views and wires their
 * listeners. onResume then reads stored preferences to load branding, send the user to the main
 * screen when the dialer is off, show contacts and credit, and restart the contact status updates.
 * Several actions first make sure VoIP mode is on through EnableVoipTask and run their work in a
 * callback. A notifications event subscription keeps the news icon and any popup dialog current
 * until onDestroy removes it.
 */
package com.selrorix.riphub.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorix.riphub.client.PostStatusRequest;
import com.selrorix.riphub.client.PostStatusResult;
import com.selrorix.riphub.data.model.PhoneContact;
import com.selrorix.riphub.helper.BrandingHelper;
import com.selrorix.riphub.helper.ExtensionHelper;
import com.selrorix.riphub.helper.PhoneContactHelper;
import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.helper.RightContactsHelper;
import com.selrorix.riphub.helper.ToastHelper;
import com.selrorix.riphub.helper.ViewsHelper;
import com.selrorix.riphub.helper.VoIPServiceHelper;
import com.selrorix.riphub.task.EnableVoipTask;
import com.selrorix.riphub.task.PostExtensionStatusTask;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetCreditRequest;
import net.zenrevia.ripdialer.client.GetCreditResult;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.common.EventSubscriber;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.NotificationsRepository;
import net.zenrevia.ripdialer.data.model.Notification;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.GetCreditTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;
import net.zenrevia.ripdialer.ui.ConfirmDialog;
import net.zenrevia.ripdialer.ui.NewsActivity;
import net.zenrevia.ripdialer.ui.RetrieveCustomBrandingActivity;
import net.zenrevia.ripdialer.ui.TopUpActivity;

public class RipPortActivity extends ActionBarActivity {

    private static final String TAG = "RipPortActivity";
    /**
     * Holds this activity so anonymous listeners and tasks can pass it as a Context without
     * qualifying the outer class.
     */
    private RipPortActivity mThis;
    private VoIPServiceHelper mVoipServiceHelper;
    private TextView mNumberView;
    private String mPhoneContactGroupName;
    private PhoneContactsListAdapter mAdapter;
    private EditText mSearchBoxView;
    /**
     * Created once in onResume and null before that, so the DND button and the status listeners
     * check it before reading mSelfDnd or mSelfUnread.
     */
    private RightContactsHelper mRightContactsHelper;
    private ImageButton mKeypadButton;
    private ImageButton mDndButton;
    private ImageButton mVmButton;
    private ImageButton mNewsButton;
    /**
     * The news dialog most recently built by showNewsDialog; kept so a newer popup can dismiss the
     * one still showing and so the dialog's buttons can close it.
     */
    private AlertDialog alertDialog;
    private BrandingHelper brandingHelper;
    private LocalUserPreferences mLocalUserPreferences;
    /**
     * Set by enableVoipForCall only when it had to switch VoIP on; onStart reads and clears it to
     * turn VoIP back off once the user returns.
     */
    private boolean wasEnabledForCall = false;
    /**
     * The current subscriber to "notifications_changed"; kept so showScreen can replace it and
     * onDestroy can remove it.
     */
    private EventSubscriber mNotificationsSubscriber;

    /**
     * Receives fresh credit data from the GetCreditTask started in showCredit; a null result
     * leaves the cached preferences and the displayed credit unchanged.
     */
    private TaskFinishedListener<GetCreditResult> mGetCreditFinishedListener = new TaskFinishedListener<GetCreditResult>() {
        @Override
        public void onTaskFinished(GetCreditResult currentCredit) {
            if ((currentCredit != null)) {
                // Every returned field is stored, so the top-up button, which reads the address
                // when tapped, and later screens see the latest values.
                mLocalUserPreferences.setRipDialerCredit(currentCredit.getCredit());
                mLocalUserPreferences.setRipDialerTopupUrl(currentCredit.getTopupUrl());
                mLocalUserPreferences.setRipDialerCanCall(currentCredit.getCanCall());
                mLocalUserPreferences.setRipDialerRatesUrl(currentCredit.getRatesUrl());

                TextView creditText = (TextView) RipPortActivity.this.findViewById(R.id.credit_text);
                creditText.setText(currentCredit.getCredit());
            }
        }
    };

    /**
     * Runs when PostExtensionStatusTask answers a DND toggle; on success it redraws the DND icon
     * from the helper's mSelfDnd flag, not from the value that was requested.
     */
    com.selrorix.riphub.task.TaskFinishedListener<PostStatusResult> postStatusListener = new com.selrorix.riphub.task.TaskFinishedListener<PostStatusResult>() {
        @Override
        public void onTaskFinished(PostStatusResult result) {
            if ((mRightContactsHelper != null) && (result.isSuccess())) {
                int source;
                source = (mRightContactsHelper.mSelfDnd) ? R.drawable.dnd_on : R.drawable.dnd_off;
                mDndButton.setImageResource(source);
            }
        }
    };
    /**
     * Opens the contact group picker; showScreen attaches it to every view inside the information
     * header, and onResume shows the chosen group name on return.
     */
    View.OnClickListener mPickGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intent intent = new Intent(mThis, PickContactGroupActivity.class);
            mThis.startActivity(intent);
        }
    };
    TextWatcher mSearchBoxListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Each text change reloads the group's contacts and reapplies the filter through
            // showGroupContacts.
            showGroupContacts();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    View.OnClickListener mClearButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Setting the text fires the search watcher, so the unfiltered group list is shown
            // again.
            mSearchBoxView.setText("");
        }
    };
    /**
     * Linked to the RightContactsHelper in onResume; when the helper reports a status update it
     * sets the DND icon from mSelfDnd and the voicemail icon from mSelfUnread.
     */
    private com.selrorix.riphub.task.TaskFinishedListener<Void> statusUpdatedListener = new com.selrorix.riphub.task.TaskFinishedListener<Void>() {
        @Override
        public void onTaskFinished(Void result) {
            if (mRightContactsHelper != null) {
                {
                    int src;
                    src = (mRightContactsHelper.mSelfDnd) ? R.drawable.dnd_on : R.drawable.dnd_off;
                    mDndButton.setImageResource(src);
                }
                {
                    int src = (mRightContactsHelper.mSelfUnread) ? R.drawable.rh_voicemail_alert : R.drawable.rh_voicemail;
                    mVmButton.setImageResource(src);
                }
            }
        }
    };
    /**
     * Turns off the stored show-help flag and rebuilds the screen through showScreen.
     */
    View.OnClickListener mHelpClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            mLocalUserPreferences.setMainShowHelp(false);
            showScreen();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the helpers below are created, since they and every listener take mThis as
        // their Context.
        mThis = this;
        mVoipServiceHelper = new VoIPServiceHelper(mThis);
        mLocalUserPreferences = new LocalUserPreferences(mThis);
        setContentView(R.layout.roaming_call_ripport);

        mSearchBoxView = (EditText) findViewById(R.id.contact_search_box);
        // The watcher is added once here, while showScreen may run again later without adding it a
        // second time.
        mSearchBoxView.addTextChangedListener(mSearchBoxListener);

        showScreen();

    }

    void showHelp() {

    }

    void showScreen() {
        // Leaves full-screen mode and shows the action bar, so the screen looks the same whichever
        // state it is rebuilt from.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().show();

        View mInformationView = findViewById(R.id.roaming_call_information);
        TextView mCallerNameView = (TextView) mInformationView.findViewById(R.id.information_name_text);
        mCallerNameView.setText(getString(R.string.ripport));


        mNumberView = (TextView) mInformationView.findViewById(R.id.information_number_text);
        mNumberView.setText("");

        // Everything in the content view is disabled first, then only the header, right pane,
        // search box, clear button and side buttons are turned back on; a view not re-enabled
        // below stays disabled.
        ViewsHelper.disableViewsRecursively((ViewGroup) findViewById(android.R.id.content));

        ViewsHelper.enableViewsRecursively((ViewGroup) mInformationView);
        // Every view in the header gets the group picker listener, so a tap anywhere on the name
        // or number opens it.
        ViewsHelper.addOnclickListenerRecursively((ViewGroup) mInformationView, mPickGroupListener);

        ViewsHelper.enableViewsRecursively((ViewGroup) findViewById(R.id.linear_right));
        mSearchBoxView.setEnabled(true);
        View clearView = findViewById(R.id.clear_contact_search_box);
        clearView.setEnabled(true);
        clearView.setOnClickListener(mClearButtonListener);


        mKeypadButton = (ImageButton) findViewById(R.id.keypad);
        mKeypadButton.setEnabled(true);
        // Alpha 255 is full opacity on the 0 to 255 scale of ImageView.setAlpha(int), so the
        // button draws fully opaque.
        mKeypadButton.setAlpha(255);
        mKeypadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showCallExtensionDialog();
            }
        });

        mDndButton = (ImageButton) findViewById(R.id.toggle_dnd);
        mDndButton.setEnabled(true);
        mDndButton.setAlpha(255);
        mDndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Does nothing until onResume has created the helper, because the new state is
                // derived from its mSelfDnd.
                if (mRightContactsHelper != null) {
                    // The requested state is the opposite of the current one: when mSelfDnd is
                    // true the request carries false.
                    final boolean dnd = !mRightContactsHelper.mSelfDnd;
                    showVoipDialog(new com.selrorix.riphub.task.TaskFinishedListener<String>() {
                        @Override
                        public void onTaskFinished(String result) {
                            // The request carries the SIM's IMSI with the roaming host and user
                            // from PreferencesHelper, read when the callback runs, after VoIP may
                            // have been set up.
                            String imsi = new SimHelper(mThis).getImsi();
                            PreferencesHelper h = new PreferencesHelper(mThis);
                            String host = h.mRoamingHost;
                            String ext = h.mRoamingUser;
                            PostStatusRequest request = new PostStatusRequest(imsi, host, ext, dnd);
                            PostExtensionStatusTask task = new PostExtensionStatusTask(mThis, postStatusListener);
                            task.execute(request);
                        }
                    });
                }
            }
        });
        mVmButton = (ImageButton) findViewById(R.id.vm);
        mVmButton.setEnabled(true);
        mVmButton.setAlpha(255);
        mVmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Makes sure VoIP is on, then shows the stored voicemail password in a toast and
                // dials *97 through ExtensionHelper.callExtensionSilent.
                enableVoipForCall(new com.selrorix.riphub.task.TaskFinishedListener<String>() {
                    @Override
                    public void onTaskFinished(String result) {
                        {
                            String message = "Voicemail Password: " + new PreferencesHelper(mThis).mRoamingVmPassword;
                            ToastHelper.showToast(mThis, message);
                        }
                        ExtensionHelper.callExtensionSilent(RipPortActivity.this, "*97");
                    }
                });
            }
        });

        mNewsButton = (ImageButton) findViewById(R.id.news);
        mNewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // With no unread notifications a toast is shown instead of opening the news
                // screen.
                NotificationsRepository repo = new NotificationsRepository(mThis);
                if (repo.getUnread().isEmpty()) {
                    ToastHelper.showToast(mThis, mThis.getString(R.string.no_unread_messages));
                } else {
                    Intent intent = new Intent(mThis, NewsActivity.class);
                    startActivity(intent);
                }


            }
        });

        // Subscriber callbacks may come from other threads, so the ticker refresh is posted to the
        // UI thread. A second showScreen replaces the subscriber; onDestroy removes it.
        EventAggregator.getInstance().unsubscribe("notifications_changed", mNotificationsSubscriber);
        EventAggregator.getInstance().subscribe("notifications_changed", mNotificationsSubscriber = new EventSubscriber() {
            @Override
            public void onEventTriggered(String eventName, Object publisher, Bundle data) {
                RipPortActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshTicker();
                    }
                });
            }
        });

        // Sets the news icon right away instead of waiting for the next notifications event.
        refreshTicker();
    }

    /**
     * Called from showScreen, onResume and, on the UI thread, the notifications subscriber. It
     * shows news_on when any unread notification exists and news_off otherwise, then opens a
     * dialog for the repository's popup notification if there is one.
     */
    void refreshTicker() {
        mNewsButton.setAlpha(255);
        mNewsButton.setEnabled(true);
        NotificationsRepository repo = new NotificationsRepository(this);
        if (repo.getUnread().isEmpty()) {
            mNewsButton.setImageResource(R.drawable.news_off);
        } else {
            mNewsButton.setImageResource(R.drawable.news_on);
        }

        final Notification popup = repo.getPopup();
        if (popup != null) {
            showNewsDialog(repo, popup);

        }
    }

    /**
     * Builds and shows a dialog for one notification: date, title, body and an optional image,
     * with buttons to mark it read or close it.
     */
    private void showNewsDialog(final NotificationsRepository repo, final Notification notification) {
        // Only one news dialog is kept: a dialog still showing from an earlier refresh is
        // dismissed before the field is replaced.
        if ((alertDialog != null) && (alertDialog.isShowing())) {

            alertDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.news_item_dialog, null);
        dialogBuilder.setView(dialogView);

        // The notification time is treated as epoch milliseconds and shown as day/month and
        // 24-hour time, without a year.
        String date = new SimpleDateFormat("dd/MM HH:mm").format(new Date(notification.getTime()));
        TextView dateText = (TextView) dialogView.findViewById(R.id.news_item_dialog_date);
        dateText.setText(date);
        TextView titleText = (TextView) dialogView.findViewById(R.id.news_item_dialog_title);
        titleText.setText(notification.getValue("title"));
        TextView bodyText = (TextView) dialogView.findViewById(R.id.news_item_dialog_body);
        bodyText.setText(notification.getValue("body"));
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.news_item_dialog_image);
        String image = notification.getValue("image");
        // An empty image value hides the image view; otherwise Picasso loads the image, and
        // tapping it opens image_link in a browser only when that link is non-empty.
        if (!image.isEmpty()) {
            final String imageLink = notification.getValue("image_link");
            if (!imageLink.isEmpty()) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(imageLink));
                        startActivity(intent);
                    }
                });
            }
            Picasso.with(dialogView.getContext()).load(image).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }


        // The button listeners below dismiss the dialog through the alertDialog field, which they
        // read when a button is tapped.
        alertDialog = dialogBuilder.create();

        Button markButton = (Button) dialogView.findViewById(R.id.news_item_dialog_mark);
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ConfirmDialog dialog = new ConfirmDialog(RipPortActivity.this);
                // After the user confirms, this notification alone is marked read by id and the
                // news dialog is closed.
                dialog.show(R.string.mark_as_read, R.string.mark_item_read, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        repo.markSingleAsRead(notification.getId());
                        alertDialog.dismiss();

                    }
                });
            }
        });
        Button closeButton = (Button) dialogView.findViewById(R.id.news_item_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Closing dismisses the dialog and clears the repository's popups, which the mark
                // button does not do.
                alertDialog.dismiss();
                repo.clearPopups();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the extension entry fragment; pressing OK passes its entered text to tryMakeCall.
     */
    void showCallExtensionDialog() {
        final CallExtensionFragment dialog = new CallExtensionFragment();
        dialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                tryMakeCall(dialog.getExt());
            }
        });

        dialog.show(getSupportFragmentManager(), "tag");
    }

    /**
     * Accepts an extension or a valid phone number and picks the route: extensions go through
     * ExtensionHelper and need VoIP mode, while numbers go through ExtensionHelper in roaming mode
     * and otherwise through the system dialer with a tel: URI. Anything else shows an
     * invalid-extension toast.
     */
    private void tryMakeCall(String dest) {
        if ((PhoneNumberHelper.isAnExtension(dest)) || (PhoneNumberHelper.isValid(dest))) {

            // Both the typed form and the PhoneNumberHelper.normalize form are passed on, the
            // typed one first.
            final String[] destination = {dest, PhoneNumberHelper.normalize(dest)};

            if (PhoneNumberHelper.isAnExtension(dest)) {
                if (new LocalUserPreferences(mThis).getRipDialerVoipMode()) {
                    ExtensionHelper.callExtension(mThis, destination);
                } else {
                    // With VoIP mode off the user is asked first: Yes runs EnableVoipTask and
                    // places the call in its callback, No does nothing, and the dialog cannot be
                    // cancelled any other way.
                    new android.app.AlertDialog.Builder(mThis)
                            .setTitle(mThis.getString(R.string.app_name))
                            .setMessage(mThis.getString(R.string.enable_voip_mode))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new EnableVoipTask(mThis, false).execute(new com.selrorix.riphub.task.TaskFinishedListener() {
                                        @Override
                                        public void onTaskFinished(Object result) {
                                            ExtensionHelper.callExtension(mThis, destination);
                                        }
                                    });

                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .show();
                }
            } else {
                if (new LocalUserPreferences(mThis).getRipDialerRoamingMode()) {
                    ExtensionHelper.callExtension(mThis, destination);
                } else {
                    // ACTION_CALL places the call directly instead of only opening the dialer.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + dest));
                    mThis.startActivity(intent);
                }
            }
        } else {

            ToastHelper.showToast(mThis, mThis.getString(R.string.invalid_extension_to_call));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The outer layout is used only for its window token when hiding the keyboard.
        View v = findViewById(R.id.outer_layout);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mSearchBoxView.isFocused()) {
                Rect outRect = new Rect();
                mSearchBoxView.getGlobalVisibleRect(outRect);
                // Raw screen coordinates are compared with the search box's on-screen rectangle:
                // with the box at (0,100)-(720,200), a tap at (360,500) lies outside, so focus is
                // dropped and the keyboard hidden.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    mSearchBoxView.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap that hides the keyboard still reaches the view
        // under it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // voip mode was switched on only for a voicemail call; switch it off again on return
        if (wasEnabledForCall) {
            wasEnabledForCall = false;
            new VoIPServiceHelper(mThis).disableVoIPMode();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until custom branding has been fetched once, the fetch screen is started and the
        // BrandingHelper is made in its finished callback; after that it is made at once.
        if (!mLocalUserPreferences.getRipDialerCustomBrandingRetrieved()) {
            Intent intent = new Intent(this, RetrieveCustomBrandingActivity.class);
            startActivity(intent);
            RetrieveCustomBrandingActivity.setFinishedListener(new TaskFinishedListener<Boolean>() {
                @Override
                public void onTaskFinished(Boolean result) {

                    brandingHelper = new BrandingHelper(mThis);
                }
            });
        } else {
            brandingHelper = new BrandingHelper(this);
        }

        // A disabled dialer sends the user to the main screen in a new task and closes this one,
        // skipping the rest of the setup.
        if (!mLocalUserPreferences.getRipDialerEnabled()) {
            Intent activityIntentIncall = new Intent(this, net.zenrevia.ripdialer.ui.MainActivity.class);
            activityIntentIncall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_FROM_BACKGROUND);
            startActivity(activityIntentIncall);
            finish();
        } else {
            View rhs = findViewById(R.id.linear_right);
            // The right pane of buttons is shown only for ripport users; otherwise it is removed
            // from the layout.
            rhs.setVisibility(new PreferencesHelper(this).isRipport() ? View.VISIBLE : View.GONE);

            // Show the credit widget only for Mivmo users
            if (mLocalUserPreferences.getIsMivmo()) {
                showCredit();
            } else {
                hideCredit();
            }
            // The helper is made once per activity instance and linked to statusUpdatedListener so
            // its updates redraw the DND and voicemail icons.
            if (mRightContactsHelper == null) {
                mRightContactsHelper = new RightContactsHelper(this);
                mRightContactsHelper.enableButtons();
                mRightContactsHelper.statusUpdatedListener = statusUpdatedListener;
            }

            if (mRightContactsHelper != null) {
                // Stopping before starting leaves a single update thread even if one is still
                // running; onPause, onStop and onDestroy stop it again.
                mRightContactsHelper.stopUpdateThread();
                mRightContactsHelper.startUpdateThread();
            }

            mPhoneContactGroupName = mLocalUserPreferences.getPhoneContactGroup();
            mNumberView.setText(mPhoneContactGroupName);
            showGroupContacts();
            // Reset after loading, so a filter typed before leaving is dropped and the watcher
            // reloads the unfiltered list.
            mSearchBoxView.setText("");

            mVoipServiceHelper.refresh();
            refreshTicker();
        }
    }

    private void hideCredit() {

        findViewById(R.id.layout_credit_widget).setVisibility(View.GONE);
    }

    /**
     * Shows the cached credit at once, wires the account and call-list buttons, then starts
     * GetCreditTask, whose listener updates the preferences and the credit text when it answers.
     */
    private void showCredit() {
        Log.d(getString(R.string.app_name), "RipPortActivity: showCredit");

        View creditLayout = findViewById(R.id.layout_credit_widget);
        creditLayout.setVisibility(View.VISIBLE);
        ViewsHelper.enableViewsRecursively((ViewGroup) creditLayout);

        TextView creditText = (TextView) findViewById(R.id.credit_text);
        creditText.setText(mLocalUserPreferences.getRipDialerCredit());

        Button accountButton = (Button) findViewById(R.id.account_button);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(RipPortActivity.this, TopUpActivity.class);
                // Read at the tap: on the first showing the address comes with the credit fetch below.
                intent.putExtra("topupurl", mLocalUserPreferences.getRipDialerTopupUrl());
                startActivity(intent);
            }
        });

        Button callsButton = (Button) findViewById(R.id.calllist_button);
        callsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(RipPortActivity.this, net.zenrevia.ripdialer.ui.MainActivity.class);
                // The call-list layout id is sent to MainActivity as the extra named "fragment".
                intent.putExtra("fragment", R.layout.fragment_call_list);
                startActivity(intent);

            }
        });

        GetCreditTask task = new GetCreditTask(this, mGetCreditFinishedListener);
        SimHelper helper = new SimHelper(this);
        // The number sent is the country code and the original number joined as strings, so "44"
        // and "123456" become "44123456", along with the SIM's IMSI.
        task.execute(new GetCreditRequest(mLocalUserPreferences.getCountryCode() + mLocalUserPreferences.getOriginalNumber(), helper.getImsi()));
    }

    /**
     * Loads the selected group's contacts, or every contact when the stored group equals the
     * localized all-groups string, filters them by the search text and sets a new adapter on the
     * list.
     */
    private void showGroupContacts() {
        // run() is called directly rather than start(), so the body runs on the calling thread,
        // which is what lets it set the list adapter.
        new Thread() {
            public void run() {
                List<PhoneContact> phoneContactList;
                mPhoneContactGroupName = mLocalUserPreferences.getPhoneContactGroup();
                if (mPhoneContactGroupName.equals(getString(R.string.all_phone_contact_groups))) {
                    phoneContactList = PhoneContactHelper.getAllContacts(mThis);
                } else {
                    phoneContactList = PhoneContactHelper.getAllContactsFromGroup(mThis, mPhoneContactGroupName, true);
                }

                // The trimmed text decides whether to filter, but the untrimmed text is the query:
                // "  " shows all contacts, while " ann" keeps its leading space when matching.
                if (mSearchBoxView.getText().toString().trim().length() > 0) {
                    phoneContactList = filterContacts(mSearchBoxView.getText().toString(), phoneContactList);
                }

                mAdapter = new PhoneContactsListAdapter(phoneContactList, mThis);
                ListView ContactList = (ListView) findViewById(R.id.phone_contact_list);
                ContactList.setAdapter(mAdapter);
            }
        }.run();
    }

    /**
     * Returns a new list of the contacts whose name contains the query, ignoring case, in input
     * order; "an" matches "Joanne" and "ANNA", and an empty contact list gives an empty result.
     */
    private List<PhoneContact> filterContacts(String query, List<PhoneContact> contacts) {

        List<PhoneContact> filtered = new ArrayList<PhoneContact>();
        for (PhoneContact contact : contacts) {
            if (contact.getName().toLowerCase().contains(query.toLowerCase())) {
                filtered.add(contact);
            }
        }
        return filtered;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_ripport, menu);
        // The item at index 1 of the inflated menu is shown only while the dialer is enabled.
        menu.getItem(1).setVisible(mLocalUserPreferences.getRipDialerEnabled());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection

        switch (item.getItemId()) {

            // the RipHub Settings Fragment is only accessible from within MainActivity
            case R.id.action_settings:
                Intent activityIntentIncall = new Intent(this, net.zenrevia.ripdialer.ui.MainActivity.class);
                activityIntentIncall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_FROM_BACKGROUND);
                startActivity(activityIntentIncall);
                return true;

            case R.id.action_help:
                return true;

            case R.id.action_toggle_voip:
                // Flips VoIP mode based on the stored flag, then forces the helper to refresh so
                // the change takes effect at once.
                VoIPServiceHelper h = new VoIPServiceHelper(mThis);

                if (mLocalUserPreferences.getRipDialerVoipMode()) {

                    h.disableVoIPMode();
                } else {
                    h.enableVoIPMode();
                }
                h.forceRefresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        Log.d("RipPortActivity", "onPause");
        super.onPause();
        if (mRightContactsHelper != null) {
            // The update thread is stopped in onPause, onStop and onDestroy, and onResume starts
            // it again.
            mRightContactsHelper.stopUpdateThread();
        }
    }

    @Override
    protected void onStop() {
        Log.d("RipPortActivity", "onStop");
        super.onStop();
        if (mRightContactsHelper != null) {
            mRightContactsHelper.stopUpdateThread();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("RipPortActivity", "onDestroy");
        if (mRightContactsHelper != null) {
            mRightContactsHelper.stopUpdateThread();
        }
        if (brandingHelper != null) {
            brandingHelper.onDestroy();
        }
        // Removes the subscriber added in showScreen, so notification events no longer reach this
        // activity.
        EventAggregator.getInstance().unsubscribe("notifications_changed", mNotificationsSubscriber);

        // Drawables are detached from every view in the window before super.onDestroy, followed by
        // a garbage collection request.
        ViewsHelper.removeDrawablesRecursively((ViewGroup) getWindow().getDecorView());
        System.gc();

        super.onDestroy();
    }

    /**
     * Runs the callback at once when VoIP mode is on or a roaming host is stored. Otherwise it
     * enables VoIP through EnableVoipTask, runs the callback, and turns VoIP off again right after
     * the callback returns.
     */
    void showVoipDialog(final com.selrorix.riphub.task.TaskFinishedListener<String> taskFinishedListener) {
        Boolean wasEnabled = mLocalUserPreferences.getRipDialerVoipMode();
        if (wasEnabled || !mLocalUserPreferences.getRipDialerRoamingHost().isEmpty()) {
            taskFinishedListener.onTaskFinished("");
        } else {
            new EnableVoipTask(mThis, false).execute(new com.selrorix.riphub.task.TaskFinishedListener() {
                @Override
                public void onTaskFinished(Object result) {
                    taskFinishedListener.onTaskFinished("");
                    new VoIPServiceHelper(mThis).disableVoIPMode();
                }
            });
        }
    }

    /**
     * Unlike showVoipDialog, this leaves VoIP on after the callback; wasEnabledForCall is set
     * first so onStart turns VoIP off when the user returns to this screen.
     */
    void enableVoipForCall(final com.selrorix.riphub.task.TaskFinishedListener<String> taskFinishedListener) {
        Boolean wasEnabled = mLocalUserPreferences.getRipDialerVoipMode();
        if (wasEnabled) {
            taskFinishedListener.onTaskFinished("");
        } else {
            wasEnabledForCall = true;
            new EnableVoipTask(mThis, false).execute(new com.selrorix.riphub.task.TaskFinishedListener() {
                @Override
                public void onTaskFinished(Object result) {
                    taskFinishedListener.onTaskFinished("");

                }
            });
        }
    }

}
