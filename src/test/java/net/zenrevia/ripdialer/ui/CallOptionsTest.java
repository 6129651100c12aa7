/*
 * Tests CallOptionsActivity, the screen that a call held back by the receiver opens. Each test
 * dials the same number, which belongs to a stored contact, on a verified phone. It then presses
 * one option and follows the intents it starts. Tests check the resulting direct call, auto dial
 * or RIPHub hand-off, and any change to the white or blue list. Later steps in a test reuse
 * preferences and list entries from earlier ones, so entries that would change routing are removed
 * once checked.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.helper.CallHelper;
import net.zenrevia.ripdialer.receiver.OutgoingCallTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.phone.ContactsProviderStub;
import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 13: the call-options screen that a held-back call opens. */
@RunWith(RobolectricTestRunner.class)
public class CallOptionsTest {
    private static final String NUMBER = "612 345 678";
    private StubServer server;
    private Application app;
    private LocalUserPreferences prefs;
    private String contactKey;

    @Before
    public void setUp() throws Exception {
        server = OutgoingCallTest.verifiedPhone("34");
        app = RuntimeEnvironment.getApplication();
        prefs = new LocalUserPreferences(app);
        // The contact's name lets the screen show "Ann Smith". Its key is used to check the white
        // and blue lists.
        contactKey = ContactsProviderStub.addContact(app, "Ann Smith", NUMBER, Phone.TYPE_MOBILE);
    }

    /** The user dials; the interception opens the call options. */
    private Activity openOptions() {
        // The broadcast's result is not checked here. Only the screen it started is launched.
        OutgoingCallTest.dial(app, NUMBER);
        return PhoneHost.launch(shadowOf(app).getNextStartedActivity());
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Presses the positive button of the latest dialog, then idles the main looper so the
     * handler's posted work runs.
     */
    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "dial via the service", runs the dial screen it opens and hands its result back. */
    private void dialViaService(Activity options) {
        options.findViewById(R.id.dial_using_rip_dialer_layout).findViewById(R.id.dial_using_rip_dialer_button).performClick();
        Intent dialIntent = next();
        assertEquals(DialActivity.class.getName(), dialIntent.getComponent().getClassName());
        Activity dial = PhoneHost.launch(dialIntent);
        assertTrue(PhoneHost.waitFor(dial::isFinishing));
        // The dial screen's result code and intent are handed back to the options screen by hand,
        // which then acts on them.
        shadowOf(options).receiveResult(dialIntent, shadowOf(dial).getResultCode(), shadowOf(dial).getResultIntent());
    }

    @Test
    public void dialViaTheServiceCallsTheAccessNumberOrTheExtension() {
        Activity options = openOptions();
        assertTrue(PhoneHost.visibleTexts(options).contains("Ann Smith\n" + NUMBER));

        dialViaService(options);

        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // A call through the service dials the access number, and the server records the
        // destination with "34" before the digits.
        assertEquals("tel:34910000100", call.getDataString());
        assertEquals("34612345678", server.calls.get(0).destination);
        assertTrue(options.isFinishing());

        // roaming mode with VoIP ready: the call goes to the account's RIPHub extension
        prefs.setRipDialerRoamingMode(true);
        // With roaming mode on, RIPHub green and an extension on the account, dialling through the
        // service goes to RIPHub instead.
        prefs.setRipHubGreen(true);
        server.account(PhoneHost.IMSI).extension = "34201";
        dialViaService(openOptions());

        Intent voip = next();
        assertEquals(com.selrorix.riphub.ui.MainActivity.class.getName(), voip.getComponent().getClassName());
        // RIPHub receives the extension in both number slots.
        assertArrayEquals(new String[] {"34201", "34201"}, voip.getStringArrayExtra(CallHelper.PHONENUMBER));
    }

    @Test
    public void bypassAndHideNumberOptions() {
        CallerIdListsRepository lists = new CallerIdListsRepository(app);

        // bypass: a direct call that the interception then lets through
        Activity options = openOptions();
        // Bypass asks for confirmation, then places a direct call to the digits-only number.
        options.findViewById(R.id.bypass_button).performClick();
        confirm();
        assertEquals("tel:612345678", next().getDataString());
        // The receiver lets that direct call through unchanged.
        assertEquals(NUMBER, OutgoingCallTest.dial(app, NUMBER));
        assertTrue(options.isFinishing());

        // always bypass: white list, then the direct call
        openOptions().findViewById(R.id.whitelist_always_select).performClick();
        // Always-bypass also asks for confirmation and puts the contact on the white list before
        // the direct call.
        confirm();
        assertTrue(lists.contactIsInWhiteList(contactKey));
        assertEquals("tel:612345678", next().getDataString());
        assertEquals(NUMBER, OutgoingCallTest.dial(app, NUMBER));
        // The contact is taken off the white list so that the later dials are held back again.
        lists.deleteFromWhiteList(contactKey);

        // hide number once: auto dial with caller ID -1
        openOptions().findViewById(R.id.hide_number_button).performClick();
        // Hiding the number once starts AutoDialActivity with caller ID -1.
        Intent hidden = next();
        assertEquals(AutoDialActivity.class.getName(), hidden.getComponent().getClassName());
        assertEquals(-1, hidden.getIntExtra(CallHelper.CALLERID, 0));

        // always hide: the contact goes to the blue list under -1; dialled again, straight to auto dial
        openOptions().findViewById(R.id.hide_number_always_select).performClick();
        // Always-hide stores the contact in the blue list under -1 and starts auto dial with -1.
        assertEquals(-1, lists.getByContactKeyFromBlueList(contactKey).getId());
        assertEquals(-1, next().getIntExtra(CallHelper.CALLERID, 0));
        // Dialled again, the blue-listed contact goes straight to AutoDialActivity. When run, it
        // sends caller ID -1 to the server.
        assertNull(OutgoingCallTest.dial(app, NUMBER));
        Intent again = next();
        assertEquals(AutoDialActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(PhoneHost.waitFor(PhoneHost.launch(again)::isFinishing));
        assertEquals(-1, server.calls.get(0).callerId);
    }

    @Test
    public void callerIdChoiceVoipAndCredit() {
        // The cache holds caller ID 7 named "Office". Biz mode makes the options list it at
        // adapter position 1, and the credit text is shown as stored.
        new CallerIdCacheRepository(app).replaceAll(Collections.singletonList(new DialerCallerId(7, "Office", "34910000777", false)));
        prefs.setRipDialerBizMode(true);
        prefs.setIsMivmo(true);
        prefs.setRipDialerCredit("Credit: EUR 4.95");

        Activity options = openOptions();
        assertTrue(PhoneHost.visibleTexts(options).contains("Credit: EUR 4.95"));
        ListView list = options.findViewById(R.id.caller_id_list);
        View office = list.getAdapter().getView(1, null, list);
        assertEquals("Office", ((TextView) office.findViewById(R.id.callerid_name)).getText().toString());
        // One-time selection starts auto dial with caller ID 7 but leaves the blue list without an
        // entry for the contact.
        office.findViewById(R.id.one_time_select).performClick();
        assertEquals(7, next().getIntExtra(CallHelper.CALLERID, 0));
        assertNull(new CallerIdListsRepository(app).getByContactKeyFromBlueList(contactKey));

        options = openOptions();
        list = options.findViewById(R.id.caller_id_list);
        // Always-select starts auto dial with 7 and stores 7 for the contact in the blue list. The
        // entry is deleted afterwards so that the VoIP step is not routed by it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.always_select).performClick();
        assertEquals(7, next().getIntExtra(CallHelper.CALLERID, 0));
        assertEquals(7, new CallerIdListsRepository(app).getByContactKeyFromBlueList(contactKey).getId());
        new CallerIdListsRepository(app).deleteFromBlueList(contactKey);

        // VoIP mode outside roaming: the no-extension prompt's OK opens the options, whose VoIP row
        // hands the number to RIPHub
        prefs.setRipDialerVoipMode(true);
        // In VoIP mode outside roaming, the screen that opens first shows a prompt as a dialog
        // fragment tagged "tag".
        Activity prompt = openOptions();
        // The prompt's first option starts another call-options screen. That screen's VoIP row
        // hands the number to RIPHub in both its dialled and digits-only forms.
        PhoneHost.waitFor(() -> ((android.support.v4.app.FragmentActivity) prompt).getSupportFragmentManager().findFragmentByTag("tag") != null);
        ((android.support.v4.app.DialogFragment) ((android.support.v4.app.FragmentActivity) prompt).getSupportFragmentManager()
                .findFragmentByTag("tag")).getDialog().findViewById(R.id.dialog_option1).findViewById(R.id.option_ib).performClick();
        PhoneHost.launch(next()).findViewById(R.id.dial_using_voip_layout).findViewById(R.id.dial_using_rip_dialer_button).performClick();
        Intent voip = next();
        assertEquals(com.selrorix.riphub.ui.MainActivity.class.getName(), voip.getComponent().getClassName());
        assertArrayEquals(new String[] {NUMBER, "612345678"}, voip.getStringArrayExtra(CallHelper.PHONENUMBER));
    }
}
