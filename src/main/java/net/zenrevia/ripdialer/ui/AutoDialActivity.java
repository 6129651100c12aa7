/*
 * Handles one outgoing call with no user input up front. onCreate reads the caller ID, the
 * destination numbers and the callback flag from the intent, then sends either a call request
 * through CallHelper or a callback request through CallbackHelper. Each helper reports back
 * through its TaskFinishedListener, which branches on the result. A missing result offers retry or
 * cancel, an unverified user is sent to the setup wizard, and a rejected request falls back to a
 * bypass call. Otherwise the activity dials, requests a callback or shows a toast. Pressing back
 * or leaving through home cancels a pending call request.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallRequestResult;
import net.zenrevia.ripdialer.client.CallbackRequestResult;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.helper.CallHelper;
import net.zenrevia.ripdialer.helper.CallbackHelper;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

public class AutoDialActivity extends BrandedActivityBase {
    private int mIdCallerId;
    /**
     * Destination is passed as a string array under the phoneNumber extra and handed unchanged to
     * both helpers.
     */
    private String[] mDestination;
    /**
     * True when the intent asked for a callback, in which case sendCallRequest skips the call
     * request entirely.
     */
    private boolean mCallback;
    private CallHelper mCallHelper;
    private CallbackHelper mCallbackHelper;
    private LocalUserPreferences mLocalUserPreferences;

    /**
     * Handles CallHelper's result. The checks run in a fixed order and each one returns, so a null
     * result never reaches the verified, accepted or access-number checks.
     */
    private TaskFinishedListener<CallRequestResult> mCallRequestTaskFinishedListener
            = new TaskFinishedListener<CallRequestResult>() {
        @Override
        public void onTaskFinished(CallRequestResult result) {
            if (result == null) {
                new AlertDialog.Builder(AutoDialActivity.this)
                        .setTitle(getString(R.string.unable_to_connect))
                        .setMessage(getString(R.string.unable_to_connect_please_check))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendCallRequest();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .show();
                return;
            }

            if (!result.isVerified()) {
                mCallHelper.startSetupWizardActivity();
                AutoDialActivity.this.finish();
                return;
            }

            if (!result.isAccepted()) {
                mCallHelper.startInternalBypassCall();
                AutoDialActivity.this.finish();
                return;
            }

            // A verified, accepted result with no access number leaves nothing to dial. If
            // callback mode is stored as on, a callback is requested straight away; otherwise the
            // user is asked first, and Cancel finishes the activity.
            if (result.getAccessNumber() == null) {
                if (mLocalUserPreferences.getCallbackMode()) {
                    doCallback();
                } else {
                    new AlertDialog.Builder(AutoDialActivity.this)
                            .setTitle(getString(R.string.service_temporarily_unavailable))
                            .setMessage(getString(R.string.request_callback_text))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // perform the "OK" action
                                    doCallback();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                return;
            }

            // The access number is only tested for null; the call itself is started from the
            // result's RIP extension.
            mCallHelper.startAccessNumberCall(result.getRipExt());

            AutoDialActivity.this.finish();
        }
    };
    /*
        Requests a callback for the current destination.
    */
    void doCallback (){
        mCallbackHelper = new CallbackHelper(this, mIdCallerId, mDestination, mCallbackRequestTaskFinishedListener);
        mCallbackHelper.sendCallDetails( false);
    }

    /**
     * Handles CallbackHelper's result with the same null, verified and accepted checks as the call
     * listener. Retry goes through sendCallRequest, which sends another callback request only when
     * the intent's callback flag is set and otherwise sends a call request.
     */
    private TaskFinishedListener<CallbackRequestResult> mCallbackRequestTaskFinishedListener
            = new TaskFinishedListener<CallbackRequestResult>() {
        @Override
        public void onTaskFinished(CallbackRequestResult result) {
            if (result == null) {
                new AlertDialog.Builder(AutoDialActivity.this)
                        .setTitle(getString(R.string.unable_to_connect))
                        .setMessage(getString(R.string.unable_to_connect_please_check))
                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // perform the "Retry" action
                                sendCallRequest();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .show();
                return;
            }

            // mCallHelper does not exist when the intent asked for a callback, so the callback
            // helper that sent this request is used.
            if (!result.isVerified()) {
                mCallbackHelper.startSetupWizardActivity();
                AutoDialActivity.this.finish();
                return;
            }

            if (!result.isAccepted()) {
                mCallbackHelper.startInternalBypassCall();
                AutoDialActivity.this.finish();
                return;
            }

            // For a callback request, a missing access number counts as success and a present one
            // as failure. Either way a centred toast is shown and the activity finishes.
            if (result.getAccessNumber() == null) {
                // callback offer successful.
                final Toast my_toast = Toast.makeText(AutoDialActivity.this, "callback on the way", Toast.LENGTH_LONG  );
                my_toast.setGravity(Gravity.CENTER, 0, 0);
                my_toast.show();
                AutoDialActivity.this.finish();
                return;
            } else {
                final Toast my_toast= Toast.makeText(AutoDialActivity.this, "callback failed", Toast.LENGTH_LONG);
                my_toast.setGravity(Gravity.CENTER, 0, 0);
                my_toast.show();
                AutoDialActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(getString(R.string.app_name), "AutoDialActivity: onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_dial);
        setOnlyTitle();

        // getExtras() must not be null here. Absent keys give 0 for callerId, null for phoneNumber
        // and false for callback.
        mIdCallerId = getIntent().getExtras().getInt("callerId");
        mDestination = getIntent().getExtras().getStringArray("phoneNumber");
        mCallback = getIntent().getExtras().getBoolean("callback");
        mLocalUserPreferences = new LocalUserPreferences(this);

        // The request is sent as soon as the activity is created, with no screen interaction
        // before it.
        sendCallRequest();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back and home both cancel the CallHelper task if one was started.
        cancel();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        cancel();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Flurry is initialised and a session opened on every start, and onStop closes the
        // session, so the two calls stay paired.
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Single entry point for the first send and for Retry. Callback mode from the intent goes to
     * doCallback; otherwise a new CallHelper replaces any previous one and sends the call details.
     */
    private void sendCallRequest() {
        if(mCallback == true) {
            doCallback();
            return;
        }
        mCallHelper = new CallHelper(this, mIdCallerId, mDestination, mCallRequestTaskFinishedListener);
        mCallHelper.sendCallDetails(false);
    }

    private void cancel() {
        // Only the call helper is cancelled. It stays null until a call request has been sent,
        // hence the check.
        if (mCallHelper != null) {
            mCallHelper.cancelCallDetailsTask();
        }
    }
}
