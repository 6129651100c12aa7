/*
 * Tests AutoDialActivity and the screens that lead to it, as they ask the server for a call or a
 * callback. Each test prepares a verified phone, sets the preferences it needs, then dials through
 * OutgoingCallTest.dial. It launches the screen that the held-back call started and runs it until
 * it finishes or shows a question. Requests recorded on the server show the destination and caller
 * ID that were sent. Started intents then show whether the access number, a direct call or the
 * setup wizard followed.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.math.BigDecimal;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallerIdsRequest;
import net.zenrevia.ripdialer.client.DialerApiClient;
import net.zenrevia.ripdialer.client.RequestCallerIdCodeRequest;
import net.zenrevia.ripdialer.client.VerifyCallerIdCodeRequest;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.receiver.OutgoingCallTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 14: auto dial asks the server for the call (POST /calls) or a callback (POST /callbacks). */
@RunWith(RobolectricTestRunner.class)
public class AutoDialTest {
    private static final String NUMBER = "612 345 678";
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalUserPreferences prefs = new LocalUserPreferences(app);

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The user dials; the screen the interception opens runs until it closes (or shows a dialog). */
    private Activity dialAndRun() {
        return dialAndRun(NUMBER);
    }

    private Activity dialAndRun(String number) {
        // Every number dialled here must be held back. The screen it started is launched and run
        // until it finishes or shows a question.
        assertNull(OutgoingCallTest.dial(app, number));
        Activity screen = PhoneHost.launch(next());
        // The result of waitFor is not checked here. Each test asserts the state it expects
        // afterwards.
        PhoneHost.waitFor(() -> screen.isFinishing() || asking() != null);
        return screen;
    }

    /** The question the screen shows (not its progress dialog), or null. */
    private static AlertDialog asking() {
        Dialog d = ShadowAlertDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded by name. Only a dialog that
        // is still showing counts as a question.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    private void click(int button) {
        asking().getButton(button).performClick();
        // Idling the main looper runs the work that the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenCallerIdCallGoesThroughTheAccessNumber() throws Exception {
        server = OutgoingCallTest.verifiedPhone("34");
        // Biz mode makes the call options list the caller IDs, so one can be chosen below.
        prefs.setRipDialerBizMode(true);
        // a verified caller ID on the server, synced into the app's cache
        DialerApiClient client = new DialerApiClient();
        // A caller ID is registered in three steps: ask for a code, verify it with the code the
        // server sent by SMS to 34910000777, then copy the server's caller-ID list into the cache.
        client.execute(new RequestCallerIdCodeRequest(PhoneHost.IMSI, "34", "600000001", "34", "910000777"));
        client.execute(new VerifyCallerIdCodeRequest(server.smsCodes("34910000777").get(0), PhoneHost.IMSI, "34", "600000001", "34", "910000777"));
        new CallerIdCacheRepository(app).replaceAll(client.execute(new CallerIdsRequest(PhoneHost.IMSI)));
        int office = server.account(PhoneHost.IMSI).callerIds.get(0).id;

        ListView list = dialAndRun().findViewById(R.id.caller_id_list);
        // Adapter position 1 is the caller ID registered above. Its one-time button starts
        // AutoDialActivity.
        list.getAdapter().getView(1, null, list).findViewById(R.id.one_time_select).performClick();
        Activity autoDial = PhoneHost.launch(next());
        assertTrue(PhoneHost.waitFor(autoDial::isFinishing));

        // After the server accepts the call, the phone dials the access number. The destination
        // sent is the country code plus the digits: "612 345 678" becomes "34612345678".
        assertEquals("tel:34910000100", next().getDataString());
        assertEquals(office, server.calls.get(0).callerId);
        assertEquals("34612345678", server.calls.get(0).destination);
        assertEquals("Caller ID: +34910000777\nDestination: " + NUMBER, ShadowToast.getTextOfLatestToast());
        // the access-number call that follows goes through the interception
        assertEquals("34910000100", OutgoingCallTest.dial(app, "34910000100"));
    }

    @Test
    public void callbackWhenTheCountryHasNoAccessNumber() throws Exception {
        server = OutgoingCallTest.verifiedPhone("33");
        prefs.setRipDialerAutoDial(true);

        // France, with code "33", has no access number, so the call request fails and the screen
        // offers a callback under this title.
        Activity autoDial = dialAndRun();
        assertEquals("Service temporarily unavailable", shadowOf(asking()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PhoneHost.waitFor(autoDial::isFinishing));

        assertEquals("callback on the way", ShadowToast.getTextOfLatestToast());
        assertEquals("callback", server.calls.get(0).kind);
        assertEquals("33612345678", server.calls.get(0).destination);
        // With auto dial and no list entry, the callback carries caller ID -1. No call intent
        // follows it.
        assertEquals(-1, server.calls.get(0).callerId);
        assertNull(next());
    }

    @Test
    public void numbersAbroadReachTheServerWithTheirOwnCountryCode() throws Exception {
        server = OutgoingCallTest.verifiedPhone("34");

        // through call options (hide the number) from Spain: a call request
        assertNull(OutgoingCallTest.dial(app, "+44 20 7946 0018"));
        // Hiding the number starts AutoDialActivity, which is launched and run to the end on the
        // next line.
        PhoneHost.launch(next()).findViewById(R.id.hide_number_button).performClick();
        assertTrue(PhoneHost.waitFor(PhoneHost.launch(next())::isFinishing));
        // An international number keeps its own country code: "+44 20 7946 0018" becomes
        // "442079460018", with no "34" added.
        assertEquals("442079460018", server.calls.get(0).destination);

        // through auto dial from France, which has no access number: a callback request
        server.verifySim(PhoneHost.IMSI, "33", "600000001");
        // The server and the preferences both move the SIM to country "33", so auto dial gets the
        // no-access-number answer.
        prefs.setCountryCode("33");
        prefs.setRipDialerAutoDial(true);
        Activity autoDial = dialAndRun("0049 30 901820");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PhoneHost.waitFor(autoDial::isFinishing));
        assertEquals("callback", server.calls.get(1).kind);
        // A leading "00" is dropped: "0049 30 901820" becomes "4930901820".
        assertEquals("4930901820", server.calls.get(1).destination);
    }

    @Test
    public void callRequestOutcomes() throws Exception {
        server = OutgoingCallTest.verifiedPhone("34");
        prefs.setRipDialerAutoDial(true);

        // 400 (not enough credit): the call goes out directly and the interception lets it through
        server.account(PhoneHost.IMSI).credit = BigDecimal.ZERO;
        // With zero credit, the screen finishes on its own and places a direct call to the
        // digits-only number.
        assertTrue(dialAndRun().isFinishing());
        assertEquals("tel:612345678", next().getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Internal destination: calling directly\n"));
        // The direct call is then passed through unchanged by the receiver.
        assertEquals(NUMBER, OutgoingCallTest.dial(app, NUMBER));

        // 503 (no access number in the country), the user declines the callback: no call at all
        server.verifySim(PhoneHost.IMSI, "33", "600000001");
        // Declining the callback finishes the screen without starting any intent.
        prefs.setCountryCode("33");
        Activity autoDial = dialAndRun();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(autoDial.isFinishing());
        assertNull(next());

        // 401 (the server no longer knows the SIM): the setup wizard opens
        server.reset();
        // After server.reset the SIM is unknown, so the request is refused. The screen opens
        // SetupWizardActivity, and the server records no call.
        assertTrue(dialAndRun().isFinishing());
        assertEquals(SetupWizardActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(server.calls.isEmpty());

        // the same for a callback that the intent asks for
        Activity callback = PhoneHost.launch(new Intent(app, AutoDialActivity.class).putExtra("callerId", 0)
                .putExtra("phoneNumber", new String[] {NUMBER, "612345678"}).putExtra("callback", true));
        // The intent launched above asks AutoDialActivity for a callback directly, with caller ID
        // 0 and the number in both forms. It also ends in the setup wizard.
        assertTrue(PhoneHost.waitFor(callback::isFinishing));
        assertEquals(SetupWizardActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(server.calls.isEmpty());
    }
}
