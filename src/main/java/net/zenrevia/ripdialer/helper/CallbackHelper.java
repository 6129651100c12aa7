/*
 * Drives one outgoing call to a destination held as a two-entry array indexed by
 * PhoneNumberHelper.ORIGINAL and NORMALIZED. sendCallDetails posts the user's country code,
 * number, IMSI, formatted destination and caller id through CallbackRequestTask, and
 * mInternalListener stores the returned access number before passing the result on.
 * startAccessNumberCall then dials that access number, while the two bypass methods dial the
 * normalized destination directly. Each of these three records the dialed number, launches the
 * system dialer and publishes an "operation_feedback" event that describes the caller id and
 * destination. Once a started call goes off-hook and then back to idle, the credit is fetched
 * again and saved to preferences.
 */
package net.zenrevia.ripdialer.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallbackRequest;
import net.zenrevia.ripdialer.client.CallbackRequestResult;
import net.zenrevia.ripdialer.client.GetCreditRequest;
import net.zenrevia.ripdialer.client.GetCreditResult;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.RipDialerCallLog;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.observer.CallLogCleaner;
import net.zenrevia.ripdialer.task.CallbackRequestTask;
import net.zenrevia.ripdialer.task.GetCreditTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;
import net.zenrevia.ripdialer.ui.SetupWizardActivity;

public class CallbackHelper {

    public static final String CALLERID = "callerId";
    public static final String PHONENUMBER = "phoneNumber";
    public static final String CALLBACK = "callback";

    private final Context mContext;
    private final PhoneNumberHelper mPhoneNumberHelper;
    private final RipDialerCallLog mLog;
    /**
     * Read at PhoneNumberHelper.ORIGINAL for the server request, the call log cleaner and the
     * description, and at NORMALIZED for bypass dialing, so the array needs at least two entries.
     */
    private final String[] mDestination;
    private final TaskFinishedListener<CallbackRequestResult> mListener;
    private final SimHelper mSimHelper;
    private final LocalUserPreferences mPreferences;
    private CallbackRequestTask mCallbackRequestTask;
    /**
     * Set by the second constructor or by a non-null server result; it must hold a number before
     * startAccessNumberCall runs.
     */
    private String mAccessNumber;
    /**
     * -2 and -1 select fixed descriptions, 0 selects the SIM's own number, and any other value is
     * looked up in CallerIdCacheRepository.
     */
    private int mIdCallerId;

    /**
     * A null result leaves mAccessNumber unchanged but is still forwarded. mListener is invoked
     * without a check, so sendCallDetails is for instances built with the listener constructor.
     */
    private TaskFinishedListener<CallbackRequestResult> mInternalListener = new TaskFinishedListener<CallbackRequestResult>() {
        @Override
        public void onTaskFinished(CallbackRequestResult result) {
            if (result != null) {
                mAccessNumber = result.getAccessNumber();
            }
            mListener.onTaskFinished(result);
        }
    };

    /**
     * Used for the request flow, where the access number stays unset until the result of
     * sendCallDetails arrives. Only the application context is kept, so the helper does not hold
     * on to the caller's activity.
     */
    public CallbackHelper(Context context, int idCallerId, String[] destination,
                          TaskFinishedListener<CallbackRequestResult> listener) {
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
     * Used when the access number is already known, so no listener is kept.
     */
    public CallbackHelper(Context context, int idCallerId, String[] destination, String accessNumber) {
        mContext = context.getApplicationContext();
        mIdCallerId = idCallerId;
        mDestination = destination;
        mAccessNumber = accessNumber;
        mPhoneNumberHelper = new PhoneNumberHelper(mContext);
        mLog = new RipDialerCallLog(mContext);
        mSimHelper = new SimHelper(mContext);
        mPreferences = new LocalUserPreferences(mContext);
        mListener = null;
    }

    /**
     * Creates a new task on every call and replaces the reference that cancelCallDetailsTask uses.
     * The discreet flag is only handed to the task.
     */
    public void sendCallDetails(boolean discreet) {
        mCallbackRequestTask = new CallbackRequestTask(discreet, mContext, mInternalListener);
        String imsi = mSimHelper.getImsi();
        String countryCode = mPreferences.getCountryCode();

        String sourceNumber = mPreferences.getOriginalNumber();
        // The original destination is sent in the country-prefixed, stripped form, so a local
        // number reaches the server with the country code in front.
        String destination = getFormattedDestination(mDestination[PhoneNumberHelper.ORIGINAL]);

        mCallbackRequestTask.execute(new CallbackRequest(countryCode, sourceNumber, imsi, destination, mIdCallerId));
    }

    /**
     * Skips the access number, and the bypass text forms the first line of the feedback.
     * startInternalBypassCall below differs only in that text.
     */
    public void startBypassCall() {
        startNativeCallActivity(mDestination[PhoneNumberHelper.NORMALIZED]);

        Bundle bundle = new Bundle();
        String operationDesc = getCidAndDestDescription();
        operationDesc = mContext.getString(R.string.bypassing_rip_dialer) + "\n" + operationDesc;
        bundle.putString("operation_desc", operationDesc);
        EventAggregator.getInstance().publish("operation_feedback", this, bundle);
    }

    public void startInternalBypassCall() {
        startNativeCallActivity(mDestination[PhoneNumberHelper.NORMALIZED]);

        Bundle bundle = new Bundle();
        String operationDesc = getCidAndDestDescription();
        operationDesc = mContext.getString(R.string.bypassing_for_internal_dest) + "\n" + operationDesc;
        bundle.putString("operation_desc", operationDesc);
        EventAggregator.getInstance().publish("operation_feedback", this, bundle);
    }

    /**
     * The CallLogCleaner is registered on the call log, including descendant URIs, before dialing
     * so that it is already observing when the call's entry is written. The feedback here has no
     * prefix line.
     */
    public void startAccessNumberCall() {
        mLog.setLastCalledNumber(mAccessNumber);
        CallLogCleaner cleaner = new CallLogCleaner(mContext, mAccessNumber, mDestination[PhoneNumberHelper.ORIGINAL]);
        mContext.getContentResolver()
                .registerContentObserver(
                        CallLog.Calls.CONTENT_URI, true, cleaner);

        startNativeCallActivity(mAccessNumber);

        Bundle bundle = new Bundle();
        String operationDesc = getCidAndDestDescription();
        bundle.putString("operation_desc", operationDesc);
        EventAggregator.getInstance().publish("operation_feedback", this, bundle);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because an application context, not an activity, starts
     * the wizard.
     */
    public void startSetupWizardActivity() {
        Intent intent = new Intent(mContext, SetupWizardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Interrupts the request from the most recent sendCallDetails, and does nothing if none was
     * started.
     */
    public void cancelCallDetailsTask() {
        if (mCallbackRequestTask != null) {
            mCallbackRequestTask.cancel(true);
        }
    }

    /**
     * ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE permission. Every
     * call through here registers its own state listener.
     */
    private void startNativeCallActivity(String number) {
        Uri uri = Uri.parse("tel:" + number);
        Intent i = new Intent(Intent.ACTION_CALL, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

        mLog.setLastCalledNumber(number);

        mContext.startActivity(i);

        TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Reload the credit once the call has ended
        PhoneStateListener phoneStateListener = new PhoneStateListener() {

            // Without this flag the IDLE state that a new listener receives on registration would
            // reload the credit at once; the reload waits for a call that actually went off-hook.
            private boolean offhook = false;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    offhook = true;
                }

                if (state == TelephonyManager.CALL_STATE_IDLE && offhook) {
                    loadCredit();
                    // Unregisters after the first completed call so that later calls do not
                    // trigger this listener again.
                    tManager.listen(this, PhoneStateListener.LISTEN_NONE);
                }
            }
        };
        tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * With country code "33", "06 12 34 56 78" counts as local and becomes "336 12 34 56 78", then
     * is stripped to "33612345678". "+44 20" is not local and is only stripped, giving "4420".
     */
    private String getFormattedDestination(String destination) {
        String formattedDestination = mPhoneNumberHelper.isLocal(destination) ? mPhoneNumberHelper.prefixLocalNumber(destination) : destination;
        return PhoneNumberHelper.getStrippedNumber(formattedDestination);
    }

    /**
     * Builds two lines, "<caller id label>: name" and "<destination label>: original destination",
     * and uses the ORIGINAL entry rather than the dialed form.
     */
    private String getCidAndDestDescription() {
        String callerName;
        switch (mIdCallerId) {
            case -2:
                callerName = mContext.getString(R.string.rip_dialer_auto_dial_description);
                break;
            case -1:
                callerName = mContext.getString(R.string.hide_your_number);
                break;
            case 0:
                DialerCallerId callerId = mSimHelper.getCallerId();
                callerName = callerId.getName();
                break;
            default:
                CallerIdCacheRepository repo = new CallerIdCacheRepository(mContext);
                callerId = repo.getById(mIdCallerId);
                callerName = callerId.getName();
                break;
        }

        return String.format(mContext.getString(R.string.caller_id) + ": %s\n" + "%s: %s",
                callerName,
                mContext.getString(R.string.destination),
                mDestination[PhoneNumberHelper.ORIGINAL]);
    }

    /**
     * Overwrites the four cached credit values only on a non-null result; a null result leaves the
     * previous values in place.
     */
    private TaskFinishedListener<GetCreditResult> mGetCreditFinishedListener = new TaskFinishedListener<GetCreditResult>() {
        @Override
        public void onTaskFinished(GetCreditResult result) {
            if (result != null) {
                mPreferences.setRipDialerCredit(result.getCredit());
                mPreferences.setRipDialerTopupUrl(result.getTopupUrl());
                mPreferences.setRipDialerCanCall(result.getCanCall());
                mPreferences.setRipDialerRatesUrl(result.getRatesUrl());
            }
        }
    };

    /**
     * The account is identified by the country code and number joined with no separator, so "33"
     * and "612345678" give "33612345678", together with the IMSI, which may be null.
     */
    private void loadCredit() {
        GetCreditTask task = new GetCreditTask(mContext, mGetCreditFinishedListener);
        LocalUserPreferences preferences = new LocalUserPreferences(mContext);
        SimHelper simHelper = new SimHelper(mContext);
        task.execute(new GetCreditRequest(preferences.getCountryCode() + preferences.getOriginalNumber(), simHelper.getImsi()));
    }

}
