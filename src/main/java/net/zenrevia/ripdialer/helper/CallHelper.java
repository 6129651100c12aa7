/*
 * Starts outgoing calls to one destination, either by dialling it directly or by first asking the
 * server through CallRequestTask for an access number and dialling that. The expected order is
 * sendCallDetails, after which the internal listener stores the returned access number in the
 * static lastAccessNumber and hands the result to the caller's listener, which can then call
 * startAccessNumberCall. Each native dial records the number in RipDialerCallLog, and once the
 * call has gone off-hook and back to idle, it fetches credit through GetCreditTask into
 * LocalUserPreferences. The three dialling start methods publish an "operation_feedback" event
 * naming the caller ID and destination.
 */
package net.zenrevia.ripdialer.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.selrorix.riphub.ui.MainActivity;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallRequest;
import net.zenrevia.ripdialer.client.CallRequestResult;
import net.zenrevia.ripdialer.client.GetCreditRequest;
import net.zenrevia.ripdialer.client.GetCreditResult;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.RipDialerCallLog;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.observer.CallLogCleaner;
import net.zenrevia.ripdialer.task.CallRequestTask;
import net.zenrevia.ripdialer.task.GetCreditTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;
import net.zenrevia.ripdialer.ui.SetupWizardActivity;

public class CallHelper {

    public static final String CALLBACK = "callback";
    public static final String PHONENUMBER = "phoneNumber";
    public static final String CALLERID = "callerId";

    /**
     * Static so it outlives this instance: it is set by the first constructor or by a call request
     * result, and read when the access number is dialled.
     */
    public static String lastAccessNumber;
    /**
     * Static flag set on each native dial: true for the direct bypass dials and false for the
     * access number dial.
     */
    public static boolean isBypass = false;

    private CallRequestTask mCallRequestTask;
    private final Context mContext;
    /**
     * Caller ID choice: -1 and -2 select fixed descriptions, 0 selects the SIM's own caller ID,
     * and any other value is an id in CallerIdCacheRepository.
     */
    private int mIdCallerId;
    private final String[] mDestination;
    private final RipDialerCallLog mLog;
    private final PhoneNumberHelper mPhoneNumberHelper;
    private final SimHelper mSimHelper;
    private final LocalUserPreferences mPreferences;
    private final TaskFinishedListener<CallRequestResult> mListener;

    /**
     * Saves the access number before the caller's listener runs, so a startAccessNumberCall made
     * from that listener dials the new number; a null result keeps the previous number.
     */
    private TaskFinishedListener<CallRequestResult> mInternalListener = new TaskFinishedListener<CallRequestResult>() {
        @Override
        public void onTaskFinished(CallRequestResult result) {

            if (result != null) {
                CallHelper.lastAccessNumber = result.getAccessNumber();
            }

            mListener.onTaskFinished(result);
        }
    };

    /**
     * Runs after a finished call; a null result leaves the stored credit, URLs and can-call flag
     * as they were.
     */
    private TaskFinishedListener<GetCreditResult> mGetCreditFinishedListener = new TaskFinishedListener<GetCreditResult>() {
        @Override
        public void onTaskFinished(GetCreditResult t) {
            if (t != null) {
                // Save credit
                mPreferences.setRipDialerCredit(t.getCredit());

                // Save topup and rates url
                mPreferences.setRipDialerTopupUrl(t.getTopupUrl());
                mPreferences.setRipDialerCanCall(t.getCanCall());
                mPreferences.setRipDialerRatesUrl(t.getRatesUrl());
            }
        }
    };

    /**
     * For an access number that is already known: it goes straight into the static field, and no
     * call request listener is set.
     */
    public CallHelper(Context context,
                      int idCallerId,
                      String[] destination,
                      String accessNumber) {

        mContext = context.getApplicationContext();
        mIdCallerId = idCallerId;
        mDestination = destination;
        lastAccessNumber = accessNumber;

        mPhoneNumberHelper = new PhoneNumberHelper(mContext);
        mLog = new RipDialerCallLog(mContext);
        mSimHelper = new SimHelper(mContext);
        mPreferences = new LocalUserPreferences(mContext);
        mListener = null;
    }

    /**
     * Leaves the static lastAccessNumber from earlier use in place until a call request result
     * replaces it.
     */
    public CallHelper(Context context,
                      int idCallerId,
                      String[] destination,
                      TaskFinishedListener<CallRequestResult> listener) {

        mContext = context.getApplicationContext();
        mIdCallerId = idCallerId;
        mDestination = destination;

        mPhoneNumberHelper = new PhoneNumberHelper(mContext);
        mLog = new RipDialerCallLog(mContext);
        mSimHelper = new SimHelper(mContext);
        mPreferences = new LocalUserPreferences(mContext);
        mListener = listener;
    }

    /**
     * Each call creates a new task and replaces any earlier one in mCallRequestTask, so
     * cancelCallDetailsTask only reaches the latest; discreet is passed to the task unchanged.
     */
    public void sendCallDetails(boolean discreet) {

        mCallRequestTask = new CallRequestTask(discreet, mContext, mInternalListener);

        String imsi = mSimHelper.getImsi();
        String countryCode = mPreferences.getCountryCode();
        String countryId = mPreferences.getCountryID();
        String sourceNumber = mPreferences.getOriginalNumber();
        // Destination array holds [ORIGINAL, NORMALIZED] forms; the request uses the original
        // one, whose "+" or "00" tells local numbers (prefixed) from international ones (stripped).
        String destination = getFormattedDestination(mDestination[PhoneNumberHelper.ORIGINAL]);

        mCallRequestTask.execute(new CallRequest(countryCode, countryId, sourceNumber, imsi, destination, mIdCallerId));
    }

    /**
     * Dials the normalized destination directly and reports the call with the bypass text.
     */
    public void startBypassCall() {

        startNativeCallActivity(mDestination[PhoneNumberHelper.NORMALIZED], true);

        Bundle bundle = new Bundle();
        String operationDesc = getCidAndDestDescription();
        operationDesc = mContext.getString(R.string.bypassing_rip_dialer) + "\n" + operationDesc;
        bundle.putString("operation_desc", operationDesc);
        EventAggregator.getInstance().publish("operation_feedback", this, bundle);
    }


    /**
     * Places the same dial as startBypassCall; only the feedback text differs, naming the internal
     * destination case.
     */
    public void startInternalBypassCall() {

        startNativeCallActivity(mDestination[PhoneNumberHelper.NORMALIZED], true);

        Bundle bundle = new Bundle();
        String operationDesc = getCidAndDestDescription();
        operationDesc = mContext.getString(R.string.bypassing_for_internal_dest) + "\n" + operationDesc;
        bundle.putString("operation_desc", operationDesc);
        EventAggregator.getInstance().publish("operation_feedback", this, bundle);
    }

    public void startAccessNumberCall(String ripExt) {

        // Recorded here as well, so the access number is the last called number even in roaming
        // mode, where no native dial follows.
        mLog.setLastCalledNumber(lastAccessNumber);

        // Registered before dialling so the call log changes from this call reach the observer;
        // notifyForDescendants also covers row URIs below the call log URI.
        CallLogCleaner cleaner = new CallLogCleaner(mContext,
                lastAccessNumber,
                mDestination[PhoneNumberHelper.ORIGINAL]);
        mContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI,
                true,
                cleaner);

        // In roaming mode no native call is placed here; MainActivity opens with ripExt in both
        // slots of the two-element number extra, and ripExt is used nowhere else.
        if (mPreferences.getRipDialerRoamingMode()) {
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra(PHONENUMBER, new String[]{ripExt, ripExt});
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
            mContext.startActivity(intent);
        }
        else {
            startNativeCallActivity(lastAccessNumber, false);
        }

        Bundle bundle = new Bundle();
        String operationDesc = getCidAndDestDescription();
        bundle.putString("operation_desc", operationDesc);
        EventAggregator.getInstance().publish("operation_feedback", this, bundle);
    }

    public void startSetupWizardActivity() {
        Intent setupIntent = new Intent(mContext, SetupWizardActivity.class);
        setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(setupIntent);
    }

    /**
     * Cancels with interruption; before the first sendCallDetails there is no task, and nothing
     * happens.
     */
    public void cancelCallDetailsTask() {
        if (mCallRequestTask != null) {
            mCallRequestTask.cancel(true);
        }
    }

    /**
     * ACTION_CALL dials without a further confirmation screen and needs the CALL_PHONE permission.
     */
    private void startNativeCallActivity(String number, boolean bypass) {

        isBypass = bypass;
        Uri uri = Uri.parse("tel:" + number);
        Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
        // mContext is the application context, not an Activity, so FLAG_ACTIVITY_NEW_TASK is
        // required for startActivity.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
        mLog.setLastCalledNumber(number);
        mContext.startActivity(callIntent);


        final TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener stateListener = new PhoneStateListener() {
            // listen delivers the current state right after registration, usually idle, so only an
            // idle that follows an off-hook state counts as the end of the call.
            private boolean offhook = false;
            public void onCallStateChanged(int state, String incomingNumber) {

                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    offhook = true;
                }
                if (state == TelephonyManager.CALL_STATE_IDLE && offhook) {

                    loadCredit();
                    // Unregisters itself so credit is loaded once per call.
                    tManager.listen(this, PhoneStateListener.LISTEN_NONE);
                }
            }
        };

        tManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Local numbers get the helper's local prefix before being stripped; other numbers are only
     * stripped.
     */
    private String getFormattedDestination(String destination) {

        String result = destination;
        if (mPhoneNumberHelper.isLocal(destination)) {
            result = mPhoneNumberHelper.prefixLocalNumber(result);
        }

        result = PhoneNumberHelper.getStrippedNumber(result);
        return result;
    }

    /**
     * Builds two lines, "<caller_id>: name" and "<destination>: number", using the original form
     * of the number; for -1 and -2 the name is a fixed string resource.
     */
    private String getCidAndDestDescription() {

        String callerName;
        switch (mIdCallerId) {
            case -1:
                callerName = mContext.getString(R.string.hide_your_number);
                break;
            case -2:
                callerName = mContext.getString(R.string.rip_dialer_auto_dial_description);
                break;
            case 0:
                DialerCallerId callerId = mSimHelper.getCallerId();
                callerName = callerId.getName();
                break;
            // Looks the id up in the cached caller IDs; the entry must exist, because its name is
            // read straight away.
            default:
                CallerIdCacheRepository repo = new CallerIdCacheRepository(mContext);
                DialerCallerId dialerCallerId = repo.getById(mIdCallerId);
                callerName = dialerCallerId.getName();
        }

        String result = String.format(mContext.getString(R.string.caller_id) + ": %s\n%s: %s",
                callerName,
                mContext.getString(R.string.destination),
                mDestination[PhoneNumberHelper.ORIGINAL]);
        return result;
    }

    /**
     * The request identifies the user by country code and original number joined with no
     * separator, so "1" and "5550100" give "15550100", together with the SIM's IMSI.
     */
    private void loadCredit() {

        GetCreditTask task = new GetCreditTask(mContext, mGetCreditFinishedListener);
        LocalUserPreferences prefs = new LocalUserPreferences(mContext);
        SimHelper helper = new SimHelper(mContext);
        task.execute(new GetCreditRequest(prefs.getCountryCode() + prefs.getOriginalNumber(),
                helper.getImsi()));
    }
}
