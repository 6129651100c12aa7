/*
 * Turns GSM phone-state and outgoing-call broadcasts, plus VoIP state broadcasts from the IAX
 * client, into one call state and call type, and reacts to each change. onReceive maps the intent
 * through getCallState and getCallType, drops repeats, checks the user's settings, then updates
 * the shared static fields that the getters expose. VoIP incoming, outgoing and connected states
 * launch the matching roaming call screen unless the caller is a white-listed contact, through a
 * posted IntentRunnable that only fires if the state is still the same. Incoming GSM calls can
 * instead start a channel lookup whose listener opens the call notification screen, and HUNGUP
 * clears every per-call field.
 */
package com.selrorix.riphub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selrorix.android.iaxclient.IAX2Service;
import com.selrorix.riphub.client.GetChannelRequest;
import com.selrorix.riphub.client.GetChannelResult;
import com.selrorix.riphub.helper.GsmCallManager;
import com.selrorix.riphub.task.GetChannelTask;
import com.selrorix.riphub.task.TaskFinishedListener;
import com.selrorix.riphub.ui.CallNotificationActivity;
import com.selrorix.riphub.ui.RoamingCallScreen;
import com.selrorix.riphub.ui.RoamingInCallActivity;
import com.selrorix.riphub.ui.RoamingIncomingCallActivity;
import com.selrorix.riphub.ui.RoamingOutgoingCallActivity;

import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.PhoneContactsRepository;
import net.zenrevia.ripdialer.data.model.DialerContact;
import net.zenrevia.ripdialer.helper.CallHelper;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;

public class CallReceiver extends BroadcastReceiver
{
    private final static String TAG = "CallReceiver";

    /**
     * Static so the values persist between broadcasts, since each broadcast may be handled by a
     * new receiver instance; callType is GSM, VOIP or NONE, and callState normally holds INCOMING,
     * OUTGOING, CONNECTED, HUNGUP or the new-outgoing-call action string.
     */
    private static String callType     = "NONE";
    private static String callState    = "HUNGUP";
    private static String lastCallType = "NONE";
    /**
     * Starts null, so the first broadcast never matches the duplicate check in onReceive.
     */
    private static String lastCallState;

    /**
     * The other party's number for the current call; GSM outgoing calls store it stripped by
     * PhoneNumberHelper, and HUNGUP resets these three fields to empty.
     */
    private static String callerNumber = "";
    private static String destination  = "";
    private static String direction    = "";

    /**
     * Reset to false on each incoming call and set by the channel lookup listener to whether a
     * channel name came back.
     */
    private static boolean handledIncoming = false;

    public static String getCallState()
    {
        return callState;
    }

    public static String getCallType()
    {
        return callType;
    }

    public static String getCallerNumber()
    {
        return callerNumber;
    }

    public static String getDestination()
    {
        return destination;
    }

    public static String getDirection()
    {
        return direction;
    }

    @Override
    public void onReceive(final Context context , Intent intent)
    {
        Log.d(TAG, "onReceive");
        // callState is overwritten before the duplicate check, so it already holds the new state
        // even when this broadcast is skipped or the settings check returns early.
        callState = getCallState(intent);
        // Example: two PHONE_STATE_CHANGED broadcasts with RINGING both map to INCOMING and GSM,
        // so the second is dropped; NEW_OUTGOING_CALL is exempt because its repeats are filtered
        // by number just below.
        if (callState.equals(lastCallState) && getCallType(intent).equals(lastCallType) && !callState.equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            // execute only once per call type state change
            Log.d(TAG, "same callState");
        }
        else
        {
            // a repeated NEW_OUTGOING_CALL for the number already handled is skipped
            if (callState.equals(Intent.ACTION_NEW_OUTGOING_CALL))
            {
                String n = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                if (n.equals(callerNumber))
                {
                    // initial call would've already ran, skipping second call
                    lastCallState = callState;
                    return;
                }
            }
            callType = getCallType(intent);

            LocalUserPreferences lup = new LocalUserPreferences(context);
            // The no-argument getCallType() here reads the callType assigned just above; returning
            // at this point leaves lastCallState and lastCallType unchanged, so an identical later
            // broadcast is processed again.
            if (!lup.getRipDialerEnabled() ||
                    ((lup.getVerticalTemplate().equals("7") ||
                    lup.getVerticalTemplate().equals("10") ||
                    lup.getVerticalTemplate().equals("14")) &&
                    !getCallType().equals("VOIP")))
            {
                Log.d(TAG, "disabled or no pro");
                return;
            }
            lastCallState = callState;
            lastCallType = callType;

            Intent activityIntent = null;
            // Stays 0 in every case below, so the posted runnable runs once the current work on
            // this thread finishes rather than after a timed wait.
            long delay = 0;

            switch (callState)
            {
                case Intent.ACTION_NEW_OUTGOING_CALL:
                    Log.d(TAG, "Outgoing GSM call");
                    String n = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    // A number equal to CallHelper.lastAccessNumber marks a call placed by the app
                    // itself, so the stored call details are left as they are.
                    if (!n.equals(CallHelper.lastAccessNumber))
                    {
                        // start outgoing call from system dialer screen
                        callerNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                        callerNumber = PhoneNumberHelper.getStrippedNumber(callerNumber);
                        destination = callerNumber;
                        direction = "OUTGOING";
                    }
                    // start outgoing call from RIPDialer - nothing to do here
                    break;

                case "INCOMING":
                    Log.d(TAG, "Incoming call");
                    handledIncoming = false;
                    if (callType.equals("GSM"))
                    {
                        callerNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        // For incoming GSM calls the destination is the user's own number: country
                        // code followed by the original number.
                        destination = lup.getCountryCode() + lup.getOriginalNumber();
                        direction = "INCOMING";
                        if (lup.getIncomingScreen())
                        {
                            // The lookup runs asynchronously; when it finds a channel name, the
                            // listener from getChannelHandler opens CallNotificationActivity with
                            // the caller details.
                            new GetChannelTask(context,
                                    getChannelHandler(context))
                                    .execute(new GetChannelRequest(lup.getOriginalNumber()));
                        }
                    }
                    else
                    {
                        // The VoIP caller, for the white-list check below.
                        callerNumber = IAX2Service.getInstance().getCallerNumber();
                        activityIntent = new Intent(context, RoamingIncomingCallActivity.class);
                        activityIntent.setAction("android.intent.action.ANSWER");
                    }
                    break;

                case "OUTGOING":
                    Log.d(TAG, "Outgoing VoIP call");
                    activityIntent = new Intent(context, RoamingOutgoingCallActivity.class);
                    break;

                case "CONNECTED":
                    Log.d(TAG, "Call connected");
                    if (callType.equals("GSM"))
                    {
                        // Only for incoming GSM calls handled by the incoming screen: the
                        // notification is closed and, 750 ms later, the DTMF digit 1 is sent on
                        // the call.
                        if (direction.equals("INCOMING") && lup.getIncomingScreen())
                        {
                            // Any exception, such as mThis being null, skips the rest of this
                            // block, so the DTMF is then never scheduled.
                            try
                            {
                                CallNotificationActivity.mThis.finish();
                                final Handler h = new Handler();
                                h.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        new GsmCallManager(context).sendDTMF("1");
                                    }
                                }, 750);
                            }
                            catch (Exception e) { }
                        }
                    }
                    else
                    {
                        activityIntent = new Intent(context, RoamingInCallActivity.class);
                        // Records when the VoIP call connected in the static
                        // GsmCallManager.startTime.
                        GsmCallManager.startTime = System.currentTimeMillis();
                    }
                    break;

                case "HUNGUP":
                    Log.d(TAG, "Call terminated");
                    // Clears all per-call fields, so a pending IntentRunnable from an earlier
                    // state sees the change and does not start its activity.
                    callType = "NONE";
                    callState = "HUNGUP";
                    callerNumber = "";
                    destination = "";
                    direction = "";
                    // Both calls share one try, so if endCall throws, CallNotificationActivity is
                    // not finished.
                    try
                    {
                        RoamingCallScreen.endCall();
                        CallNotificationActivity.mThis.finish();
                    }
                    catch (Exception e) { }
                    break;
            }


            // Only the VoIP INCOMING, OUTGOING and CONNECTED cases set an intent; every GSM state
            // and any unrecognised VoIP state end here.
            if (activityIntent == null)
            {
                Log.d(TAG, "activityIntent null");
                return;
            }
            else if (!callerNumber.isEmpty())
            {
                // The white-list check needs a matching phone contact; a number with no contact
                // still gets the call screen.
                PhoneContactsRepository phoneContactsRepository = new PhoneContactsRepository(context);
                DialerContact contact = phoneContactsRepository.getByNumber(callerNumber);
                CallerIdListsRepository callerIdListsRepository = new CallerIdListsRepository(context);
                if (contact != null && callerIdListsRepository.contactIsInWhiteList(contact.getKey()))
                {
                    Log.d(TAG, "contact in greylist");
                    return;
                }
            }

            // NEW_TASK is needed because the receiver's context is not an activity; the other
            // flags bring an existing instance of the screen forward instead of stacking another
            // copy.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);

            // start the activity later, only if the call state hasn't changed by then
            final Handler h = new Handler();
            // The state captured here is compared again with the shared callState when the
            // runnable runs.
            h.postDelayed(new IntentRunnable(context, callState, activityIntent), delay);
        }
    }

    /**
     * Defers startActivity until the handler runs it; if the shared callState has moved on by
     * then, for example a VoIP call went from INCOMING to HUNGUP, the launch is dropped.
     */
    private class IntentRunnable implements Runnable
    {
        private final String currentState;
        private final Context context;
        private final Intent intent;

        public IntentRunnable(Context context, String currentState, Intent intent)
        {
            this.context = context;
            this.currentState = currentState;
            this.intent = intent;
        }

        @Override
        public void run()
        {
            Log.d(TAG, "delayedIntent starts");
            if (!callState.equals(currentState))
            {
                Log.d(TAG, "delayedIntent cancelled");
            }
            else
            {
                context.startActivity(intent);
            }
        }
    }

    private String getCallType(Intent intent)
    {
        return isGSM(intent) ? "GSM" : "VOIP";
    }

    /**
     * For GSM, the new-outgoing-call action comes first, then RINGING maps to INCOMING, OFFHOOK to
     * CONNECTED and anything else, such as IDLE, to HUNGUP; VoIP states are taken as sent in the
     * IAX state extra.
     */
    private String getCallState(Intent intent)
    {
        String callState;
        if (getCallType(intent).equals("GSM"))
        {
            // Checked first because only phone-state broadcasts carry EXTRA_STATE, which isRinging
            // and isOffHook call equals on.
            if (isOutgoing(intent))
            {
                callState = Intent.ACTION_NEW_OUTGOING_CALL;
            }
            else if (isRinging(intent))
            {
                callState = "INCOMING";
            }
            else if (isOffHook(intent))
            {
                callState = "CONNECTED";
            }
            else
            {
                callState = "HUNGUP";
            }
        }
        else
        {
            callState = intent.getStringExtra("androidiaxclient.intent.extra.STATE");
        }
        return callState;
    }

    private boolean isGSM(Intent intent)
    {
        String action = intent.getAction();
        // Any action other than these two is treated as a VoIP broadcast.
        return action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) ||
                action.equals(Intent.ACTION_NEW_OUTGOING_CALL);
    }


    private boolean isOutgoing(Intent intent)
    {
        String action = intent.getAction();
        return action.equals(Intent.ACTION_NEW_OUTGOING_CALL);
    }

    private boolean isRinging(Intent intent)
    {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        return state.equals(TelephonyManager.EXTRA_STATE_RINGING);
    }

    private boolean isOffHook(Intent intent)
    {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        return state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK);
    }

    /**
     * Builds the listener for the GetChannelTask started on an incoming GSM call.
     */
    private TaskFinishedListener<GetChannelResult> getChannelHandler(final Context context)
    {
        return new TaskFinishedListener<GetChannelResult>()
        {
            @Override
            public void onTaskFinished(GetChannelResult result)
            {
                // Without a channel name the call is not shown on the notification screen.
                if (result == null || result.getName() == null || result.getName().isEmpty())
                {
                    handledIncoming = false;
                    return;
                }
                handledIncoming = true;

                // Default label when the result carries no prefix.
                String callerIdPrefix = "Business Call";
                if (!result.getCallerIdPrefix().isEmpty())
                {
                    callerIdPrefix = result.getCallerIdPrefix().trim();

                    // strip trailing : or -
                    if (callerIdPrefix.endsWith(":") || callerIdPrefix.endsWith("-"))
                    {
                        // Only one trailing character is removed: " Sales: " trims to "Sales:" and
                        // becomes "Sales", but "Sales:-" becomes "Sales:".
                        callerIdPrefix = callerIdPrefix.substring(0, callerIdPrefix.length() - 1);
                    }
                }

                // callerNumber is read when the task finishes, so it is whatever the shared field
                // holds at that moment, not when the request was made.
                String[] callInfo = new String[] {
                        callerIdPrefix,
                        result.getNumber(),
                        callerNumber
                };

                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from this non-activity
                // context.
                Intent intent = new Intent(context, CallNotificationActivity.class)
                        .setAction("android.intent.action.ANSWER")
                        .setFlags(Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("callInfo", callInfo);

                context.startActivity(intent);
            }
        };
    }
}
