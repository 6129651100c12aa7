/*
 * Checks what happens around an auto-dialled call through the access number. Dialling a local
 * number starts a tel: intent to the access number. While the phone is off hook, the call-log row
 * for that call is rewritten to the dialled number. When the call goes idle, the credit fields are
 * fetched again. Rows are inserted into the call log directly with logCall. The TelephonyManager
 * shadow's call state drives the off-hook and idle steps.
 */
package net.zenrevia.ripdialer.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.receiver.OutgoingCallTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.start.PhoneHost;

/** Job 15: after an access-number call the call log shows the real destination and the credit is refreshed. */
@RunWith(RobolectricTestRunner.class)
public class CallLogCleanerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone logs a call it placed. */
    private Uri logCall(String number) {
        // Logs an outgoing 60-second call dated now and returns the new row's URI, for reading
        // back later.
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        row.put(CallLog.Calls.DURATION, 60);
        return app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /**
     * Reads one row's number, asserting that the row exists.
     */
    private String loggedNumber(Uri row) {
        try (Cursor c = app.getContentResolver().query(row, new String[] {CallLog.Calls.NUMBER}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void accessNumberIsReplacedInTheCallLogAndCreditRefreshedAfterTheCall() throws Exception {
        OutgoingCallTest.verifiedPhone("34");
        LocalUserPreferences prefs = new LocalUserPreferences(app);
        prefs.setRipDialerAutoDial(true);
        // A row with the access number logged before the call; it must stay as it is.
        Uri earlier = logCall("34910000100");

        // The auto-dial activity finishes and starts a call to the access number 34910000100
        // rather than the dialled number.
        OutgoingCallTest.dial(app, "612 345 678");
        Activity autoDial = PhoneHost.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(PhoneHost.waitFor(autoDial::isFinishing));
        assertEquals("tel:34910000100", shadowOf(app).getNextStartedActivity().getDataString());

        // the phone places the access-number call and logs it
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Uri unrelated = logCall("699999999");
        Uri call = logCall("34910000100");
        // Only the access-number row logged during the call gets the dialled number. The unrelated
        // row and the earlier row keep theirs.
        assertEquals("612 345 678", loggedNumber(call));
        assertEquals("699999999", loggedNumber(unrelated));
        assertEquals("34910000100", loggedNumber(earlier));
        // the cleaner stops watching once it has replaced the number
        Uri later = logCall("34910000100");
        assertEquals("34910000100", loggedNumber(later));

        // the call ends: GET /credit stores the credit left after the call's charge
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The credit is polled because it is refreshed after the idle state, and the top-up link
        // carries 34 plus 600000001. The can-call flag is stored as the string "true".
        assertTrue(PhoneHost.waitFor(() -> prefs.getRipDialerCredit().equals("Credit: EUR 4.95")));
        assertEquals("https://api.dialer.example:42089/v13/topup?number=34600000001", prefs.getRipDialerTopupUrl());
        assertEquals("true", prefs.getRipDialerCanCall());
    }
}
