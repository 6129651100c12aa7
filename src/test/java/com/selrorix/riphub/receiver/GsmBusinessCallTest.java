/*
 * Robolectric tests for the notice shown on a GSM call to the user's business line. setUp adds a
 * business channel for the verified number and a contact for the caller, and each test plays the
 * call by sending phone state broadcasts by hand: RINGING, then OFFHOOK, then IDLE. A RINGING
 * broadcast must queue a CallNotificationActivity start; notice() builds that activity from the
 * queued intent. Answering while the notice is open must record one DTMF action on the stub
 * server, and tearDown sends IDLE so no call is left in progress.
 */
package com.selrorix.riphub.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selrorix.riphub.ui.CallNotificationActivity;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stub.phone.ContactsProviderStub;
import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 30: a GSM call on the user's business line shows its line and caller; answering sends "1". */
@RunWith(RobolectricTestRunner.class)
public class GsmBusinessCallTest {
    /**
     * Stored in international form with a plus; the notice shows it without the plus, as the first
     * test checks.
     */
    private static final String CALLER = "+34655000111";

    private Application app;
    private StubServer server;
    private LocalUserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PhoneHost.verifiedNumber(server, "600000001");
        prefs.setVerticalTemplate("ripport");
        // The channel pairs the verified number with a label, a line number and a prefix; the
        // notice's line text is the prefix followed by the line number, "Sales: 34910000000".
        server.addChannel("600000001", "Sales line", "34910000000", "Sales: ");
        ContactsProviderStub.addContact(app, "Ana Garcia", CALLER, Phone.TYPE_MOBILE);
    }

    @After
    public void tearDown() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    /** The phone's call-state broadcast, with the caller's number as the phone sends it. */
    private void phoneState(String state) {
        // Every state, IDLE and OFFHOOK included, carries the same caller number.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, CALLER));
        PhoneHost.settle(200);
    }

    /** Answers the ringing call; the app's "1" goes 750 ms after the notice closes. */
    private void answer() {
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Idling the main looper for 800 ms covers the 750 ms delay before the "1" is sent; the
        // settle afterwards gives the resulting request time to reach the stub server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        PhoneHost.settle(1000);
    }

    private ActivityController<CallNotificationActivity> notice() {
        // A one-element array lets the waitFor lambda hand back the intent it found, since a
        // lambda cannot assign a local.
        Intent[] next = new Intent[1];
        assertTrue(PhoneHost.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(CallNotificationActivity.class.getName(), next[0].getComponent().getClassName());
        // Robolectric only queues started activities, so the notice is built from the captured
        // intent and taken through setup by the test.
        return Robolectric.buildActivity(CallNotificationActivity.class, next[0]).setup();
    }

    @Test
    public void businessCallShowsLineAndCallerAndAnsweringSendsOne() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        ActivityController<CallNotificationActivity> notice = notice();
        Activity screen = notice.get();
        assertEquals("Sales: 34910000000", ((TextView) screen.findViewById(R.id.cn_ddi_text)).getText().toString());
        // The caller line quotes the contact's name and puts the number, without its plus, in
        // angle brackets.
        assertEquals("\"Ana Garcia\" <34655000111>", ((TextView) screen.findViewById(R.id.cn_cid_text)).getText().toString());

        answer();
        assertTrue(screen.isFinishing());
        // The notice finishes as the call is answered, so it is torn down; one DTMF "1" must then
        // have gone out on the INBOUND channel for the number with its 34 prefix.
        notice.pause().stop().destroy();
        assertEquals(1, server.channelActions.size());
        StubServer.ChannelAction dtmf = server.channelActions.get(0);
        assertEquals("34600000001", dtmf.number);
        assertEquals("INBOUND", dtmf.direction);
        assertEquals("DTMF", dtmf.action);
        assertEquals("1", dtmf.data);
    }

    @Test
    public void noDtmfAfterHideNorWithoutNoticeOrChannel() {
        // Hide closes the notice; once it is gone, answering sends nothing.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        ActivityController<CallNotificationActivity> notice = notice();
        // The hide button has no id lookup here; it is taken as the third child of the line text's
        // parent, and its label is checked so a change in layout order fails clearly.
        Button hide = (Button) ((ViewGroup) notice.get().findViewById(R.id.cn_ddi_text).getParent()).getChildAt(2);
        assertEquals("Hide", hide.getText().toString());
        hide.performClick();
        assertTrue(notice.get().isFinishing());
        notice.pause().stop().destroy();
        // Answering after Hide must send nothing; the empty channelActions check further down
        // covers this answer.
        answer();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        // The incoming-call screen turned off in the settings: no lookup, no notice.
        prefs.setIncomingScreen(false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        PhoneHost.settle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        answer();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // This one check covers both answers above: the one after Hide and the one with the screen
        // turned off.
        assertTrue(server.channelActions.isEmpty());

        // A line that is no business channel: no notice.
        prefs.setIncomingScreen(true);
        // The incoming screen is on again, and server.reset removes the channel, so the missing
        // channel is the only reason no notice may appear.
        server.reset();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        PhoneHost.settle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
