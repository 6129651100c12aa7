/*
 * Controls a cellular call through the generic CallManager interface. Call state, number,
 * direction and destination come from CallReceiver's static getters, and audio toggles go straight
 * to AudioManager. Transfer and DTMF are posted through PostChannelActionTask, both using the same
 * INBOUND/OUTBOUND mapping. Answering simulates a headset-hook press and then sends DTMF "1" two
 * seconds later; rejecting calls endCall through reflection. Hold is kept on the microphone mute
 * flag, so hold and mute read and write the same state.
 */
package com.selrorix.riphub.helper;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.selrorix.riphub.client.PostChannelRequest;
import com.selrorix.riphub.client.PostChannelResult;
import com.selrorix.riphub.receiver.CallReceiver;
import com.selrorix.riphub.task.PostChannelActionTask;
import com.selrorix.riphub.task.TaskFinishedListener;

import java.io.IOException;
import java.lang.reflect.Method;

import net.zenrevia.ripdialer.R;

/**
 * Manager for a GSM call.
 */
public class GsmCallManager extends CallManager {
    private final AudioManager audioManager;
    private final Context context;
    /**
     * Call start time in System.currentTimeMillis terms; this class only reads it, so while it is
     * left at 0 the duration is measured from the epoch.
     */
    public static long startTime;

    public GsmCallManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Both capabilities are switched on for every GSM manager.
        setCallsLogged(true);
        setTransfersEnabled(true);
    }

    @Override
    public boolean isOnMute() {
        return audioManager.isMicrophoneMute();
    }

    @Override
    public boolean isOnSpeakerphone() {
        return audioManager.isSpeakerphoneOn();
    }

    @Override
    public boolean isOnHold() {
        // Hold is read from the microphone mute flag, exactly as isOnMute does.
        return audioManager.isMicrophoneMute();
    }

    @Override
    public boolean isCallInProgress() {
        // In progress means ringing or dialling: "INCOMING" or the outgoing-call action string.
        // "CONNECTED" is left out here but is included in isInCall.
        return
                CallReceiver.getCallState().equals("INCOMING") ||
                        CallReceiver.getCallState().equals(Intent.ACTION_NEW_OUTGOING_CALL);
    }

    @Override
    public boolean isInCall() {
        return
                CallReceiver.getCallState().equals("CONNECTED") ||
                        CallReceiver.getCallState().equals("INCOMING") ||
                        CallReceiver.getCallState().equals(Intent.ACTION_NEW_OUTGOING_CALL);
    }

    @Override
    public String getCallerNumber() {
        String callerNumber = CallReceiver.getCallerNumber();
        return callerNumber;
    }

    /**
     * Get call duration in seconds.
     * This method gets the local current time and subtracts the time when the call started.
     * If the phone's clock is changed during the call, the duration will be wrong.
     *
     * @return Call duration [seconds]
     */
    @Override
    public int getCallDurationSecs() {
        // Whole seconds by integer division; 125400 ms after startTime gives 125.
        long endTime = System.currentTimeMillis();
        long timeElapsed = endTime - startTime;
        return (int) (timeElapsed / 1000);
    }

    @Override
    public void accept() {
        // The hook press runs on its own thread, so the two-second wait below starts without
        // waiting for it to finish.
        pushHeadsetHook();

        // After a short delay, send DTMF "1" off the UI thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                sendDTMF("1");
                return null;
            }
        };
        // Running on the thread pool keeps the sleep from holding up other AsyncTasks queued on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void reject() {
        try {
            TelephonyManager telephony =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getITelephony is looked up on the runtime class of the telephony service and made
            // accessible, then endCall is invoked on the object it returns; any failure is only
            // printed.
            Class c = Class.forName(telephony.getClass().getName());

            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(telephony);
            c = Class.forName(telephonyService.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.invoke(telephonyService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void transfer(String destination) {
        TaskFinishedListener<PostChannelResult> onPostChannelFinished =
                new TaskFinishedListener<PostChannelResult>() {
                    @Override
                    public void onTaskFinished(PostChannelResult result) {
                        // Handle feedback from the POST.
                        if (result == null) {
                            // A null result is treated as a connection failure, and an
                            // unsuccessful result as an action refused for this call.
                            ToastHelper.showToast(context, context.getString(R.string.unable_to_connect_please_check));
                        } else if (!result.isSuccess()) {
                            ToastHelper.showToast(context, "Error: Cannot perform this action on private GSM calls");
                        }
                    }
                };

        PostChannelActionTask postTask = new PostChannelActionTask(context, onPostChannelFinished);

        String otherUserId = CallReceiver.getDestination();
        String direction;
        // Only "INCOMING" maps to INBOUND; every other direction value is sent as OUTBOUND.
        if (CallReceiver.getDirection().equals("INCOMING")) {
            direction = "INBOUND";
        } else {
            direction = "OUTBOUND";
        }

        String action = "TRANSFER";

        // The destination goes in the request's extra data, together with the other party, the
        // direction and the TRANSFER action.
        postTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new PostChannelRequest(otherUserId, direction, action, destination));
    }

    @Override
    public void toggleMute() {
        boolean isMuteOn = isOnMute();
        isMuteOn = !isMuteOn;
        // Flips the current mute state; muting goes through muteMic, which may also press the
        // headset hook.
        muteMic(isMuteOn);
    }

    @Override
    public void toggleSpeakerphone() {
        boolean isSpeakerOn = isOnSpeakerphone();
        isSpeakerOn = !isSpeakerOn;
        audioManager.setSpeakerphoneOn(isSpeakerOn);
    }

    @Override
    public void toggleHold() {
        boolean isHoldOn = isOnHold();
        isHoldOn = !isHoldOn;
        // Toggles the same mute flag as toggleMute, so putting a call on hold also mutes it, and
        // the reverse.
        muteMic(isHoldOn);
    }

    @Override
    public void sendDTMF(String digits) {
        TaskFinishedListener<PostChannelResult> onPostChannelFinished =
                new TaskFinishedListener<PostChannelResult>() {
                    @Override
                    public void onTaskFinished(PostChannelResult result) {
                        // Handle feedback from the POST.
                        if (result == null) {
                            ToastHelper.showToast(context, context.getString(R.string.unable_to_connect_please_check));
                        } else if (!result.isSuccess()) {
                            ToastHelper.showToast(context, "Error: Cannot perform this action on private GSM calls");
                        }
                    }
                };

        PostChannelActionTask postTask = new PostChannelActionTask(context, onPostChannelFinished);

        String otherUserId = CallReceiver.getDestination();
        String direction;
        if (CallReceiver.getDirection().equals("INCOMING")) {
            direction = "INBOUND";
        } else {
            direction = "OUTBOUND";
        }

        String action = "DTMF";
        String extraData = "";
        // Joins the digits with commas: "123" becomes "1,2,3,", and the trailing comma is cut
        // below to give "1,2,3".
        for (int i = 0; i < digits.length(); i++) {
            extraData += digits.charAt(i) + ",";
        }
        // This check skips trimming when digits is empty, leaving extraData as ""; a single digit
        // "5" becomes "5," and then "5".
        if (extraData.length() >= 2) {
            extraData = extraData.substring(0, extraData.length() - 1);
        }
        postTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new PostChannelRequest(otherUserId, direction, action, extraData));
    }

    /**
     * Simulates a press of KEYCODE_HEADSETHOOK, falling back to media button broadcasts
     * if the key event cannot be injected.
     */
    private void pushHeadsetHook() {
        // The key is injected on a new thread through the shell's input command; only an
        // IOException from exec leads to the broadcast fallback.
        Thread headsetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Simulate MEDIA_BUTTON key presses:
                try {
                    // Note: Called in a separate thread to stop UI getting blocked.
                    Runtime.getRuntime().exec("input keyevent "
                            + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
                } catch (IOException io) {
                    io.printStackTrace();

                    // Simulate MEDIA_BUTTON intents:
                    String enforcedPerm = "android.permission.CALL_PRIVILEGED";
                    // The fallback sends a button-down, then a button-up, then a headset-unplug
                    // (state 0) broadcast, each one ordered and delivered only to receivers
                    // holding CALL_PRIVILEGED.
                    Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    Intent headsetPlug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)
                            .putExtra("name", "Headset");
                    try {
                        // Send the ordered broadcasts
                        context.sendOrderedBroadcast(btnDown, enforcedPerm);
                        context.sendOrderedBroadcast(btnUp, enforcedPerm);
                        context.sendOrderedBroadcast(headsetPlug, enforcedPerm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        headsetThread.start();
    }

    /**
     * Set microphone mute state.
     *
     * @param muteMic
     */
    private void muteMic(boolean muteMic) {
        // The mute state is set first and then read back. The headset hook is pressed only when
        // muting was requested and the read-back still shows the microphone unmuted, so unmuting
        // never triggers it.
        audioManager.setMicrophoneMute(muteMic);

        // Fall back to the headset hook if muting did not take effect.
        if (muteMic && !audioManager.isMicrophoneMute()) {
            pushHeadsetHook();
        }
    }
}
