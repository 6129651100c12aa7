/*
 * Runs VoIP calls end to end under Robolectric against the server from PhoneHost. That server's
 * PBX records each call's parties, answer, hold, DTMF, transfer and which side hung up. setUp
 * stores the PBX host, port, extension and password in the encoded form the app reads, and turns
 * VoIP mode on. register then creates the account on the PBX, starts the register service and
 * waits for the green status icon. Screens are followed through next, and incoming calls come from
 * a second client registered as "102" through ring. tearDown ends any live call, then unregisters
 * the second client and then the app, waiting on the PBX after each step.
 */
package com.selrorix.riphub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import com.selrorix.android.iaxclient.IAX2Service;
import com.selrorix.riphub.ui.EndCallNoConnectionDialog;
import com.selrorix.riphub.ui.MainActivity;
import com.selrorix.riphub.ui.NotificationClickCall;
import com.selrorix.riphub.ui.RoamingInCallActivity;
import com.selrorix.riphub.ui.RoamingIncomingCallActivity;
import com.selrorix.riphub.ui.RoamingOutgoingCallActivity;
import com.selrorix.riphub.ui.RoamingRegisterService;
import com.welsalia.corraleta.protocol.Call;
import com.welsalia.corraleta.protocol.Friend;
import com.welsalia.corraleta.protocol.ProtocolEventListener;
import com.welsalia.corraleta.protocol.netse.BinderSE;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CallerIdListsRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.helper.Encryption;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.phone.ContactsProviderStub;
import stub.server.Pbx;
import stub.server.StubServer;
import stub.start.PhoneHost;

/** Jobs 28, 29 and 31: VoIP calls out and in through the PBX, and a call cut by lost data. */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {
    /**
     * The app registers with this pair. register creates the PBX account with the same pair, and a
     * different stored password makes registration fail.
     */
    private static final String EXT = "2013", PW = "pw2013";

    private Application app;
    private StubServer server;
    private LocalUserPreferences prefs;
    private RoamingRegisterService service;
    private BinderSE callerBinder;
    /**
     * Holds the last intent that next took from the app's started-activity queue.
     */
    private Intent started;
    /**
     * Every screen built by next is kept here so tearDown can destroy it.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The second extension, "102", as a desk phone on the PBX. */
    private static class Caller implements ProtocolEventListener {
        /**
         * Set from the protocol callback and polled by ring through waitFor; volatile makes that
         * write visible to the polling thread.
         */
        volatile Friend friend;

        public void registered(Friend f, boolean success) {
            // A failed registration leaves friend null, so ring goes on waiting.
            if (success) friend = f;
        }

        public void newCall(Call call) {
        }

        public void hungUp(Call call) {
        }

        public void ringing(Call call) {
        }

        public void answered(Call call) {
        }

        public void setHostReachable(Friend f, boolean reachable, int value) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server must exist before verifiedNumber, which takes it as an argument.
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PhoneHost.verifiedNumber(server, "600000001");
        prefs.setVerticalTemplate("ripport");
        // What VoIP mode stores from /pbxdata.
        prefs.setRipDialerRoamingHost(Encryption.encode("127.0.0.1"));
        prefs.setRipDialerRoamingPort(Encryption.encode("4569"));
        prefs.setRipDialerRoamingUser(Encryption.encode(EXT));
        prefs.setRipDialerRoamingModePassword(Encryption.encode(PW));
        prefs.setRipDialerVoipMode(true);
    }

    @After
    public void tearDown() {
        // The system destroys the screens the app finished; Robolectric leaves that to the test.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Hangs up a call that is still live and waits until the client reports it ended, before
        // any unregistering.
        if (IAX2Service.getInstance() != null && IAX2Service.getInstance().isInCall()) {
            IAX2Service.getInstance().hangup();
            PhoneHost.waitFor(() -> !IAX2Service.getInstance().isInCall());
        }
        if (callerBinder != null) {
            // Unregisters "102" and waits until the PBX no longer lists it, then stops that
            // client's binder.
            callerBinder.unregister(null);
            PhoneHost.waitFor(() -> !server.pbx.isRegistered("102"));
            callerBinder.stop();
        }
        // The service is stopped and destroyed first; only after the PBX has dropped EXT is the
        // client's binder stopped.
        if (service != null) {
            service.stop();
            service.onDestroy();
            PhoneHost.waitFor(() -> !server.pbx.isRegistered(EXT));
            // The library stand-in keeps retrying a refused registration; end it with the test.
            BinderSE binder = ReflectionHelpers.getField(IAX2Service.getInstance(), "iaxBinder");
            binder.stop();
        }
    }

    /** Starts the register service as VoIP mode does, and lets activities bind to it. */
    private void startService() {
        Intent intent = new Intent(app, RoamingRegisterService.class).setAction("ACTION.STARTFOREGROUND_ACTION");
        service = (RoamingRegisterService) PhoneHost.startService(intent);
        // Robolectric performs no real bind, so the service's own binder is registered for its
        // component, and activities that bind receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RoamingRegisterService.class), service.onBind(intent));
    }

    private void register() {
        server.pbx.addAccount(EXT, PW);
        startService();
        // The green notification icon is the sign of a completed registration.
        // callIsRefusedWhileNotRegistered waits for the red icon instead.
        assertTrue(PhoneHost.waitFor(() -> RoamingRegisterService.mNotificationStatus == R.drawable.rh_wifi_bw_green));
    }

    /** Waits for the app to start an activity of that class and starts it. */
    private ActivityController<? extends Activity> next(Class<? extends Activity> cls) {
        // The assignment inside the lambda keeps the intent found by the poll, for the class check
        // and the build that follow.
        assertTrue(PhoneHost.waitFor(() -> (started = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // Builds the activity from the intent the app actually sent, so its extras are the app's
        // own, and takes it through setup.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, started).setup();
        screens.add(screen);
        return screen;
    }

    /** Dials +34 910 000 001 as the RIPHub screens do, up to the in-call screen. */
    private Activity callOut() {
        // Order is {as dialed, normalized}. The outgoing screen is expected to show
        // "0034910000001", the leading "+" turned into "00".
        String[] number = {"+34910000001", "34910000001"};
        PhoneHost.launch(new Intent(app, MainActivity.class).putExtra("phoneNumber", number));
        Activity outgoing = next(RoamingOutgoingCallActivity.class).get();
        assertTrue(PhoneHost.visibleTexts(outgoing).startsWith("Unknown\n0034910000001\n"));
        Activity inCall = next(RoamingInCallActivity.class).get();
        // The outgoing screen must be finishing once the in-call screen has been opened.
        assertTrue(outgoing.isFinishing());
        return inCall;
    }

    private Call ring() throws Exception {
        // A second PBX account, registered by a separate client at the loopback address.
        server.pbx.addAccount("102", "pw");
        Caller caller = new Caller();
        callerBinder = new BinderSE("127.0.0.1", BinderSE.IAX2SOC, null);
        callerBinder.register("102", "pw", caller, false);
        assertTrue(PhoneHost.waitFor(() -> caller.friend != null));
        // Places a call from "102" to EXT; the result is kept so a test can hang it up from the
        // desk side.
        return caller.friend.newCall("102", "pw", EXT, "", "");
    }

    @Test
    public void outgoingCallConnectsAndTheInCallControlsReachThePbx() {
        register();
        Activity inCall = callOut();
        Pbx.Call call = server.pbx.lastCall(EXT);
        // The PBX saw the call to the "00" form of the number, and it was answered.
        assertEquals("0034910000001", call.to);
        assertTrue(call.answered);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        inCall.findViewById(R.id.mute_button).performClick();
        assertTrue(inCall.findViewById(R.id.mute_button).isSelected());
        // Mute must both select the button and mute the microphone through AudioManager.
        assertTrue(audio.isMicrophoneMute());
        inCall.findViewById(R.id.speaker_button).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        inCall.findViewById(R.id.hold_button).performClick();
        // Hold reaches the PBX asynchronously, so the test polls for it.
        assertTrue(PhoneHost.waitFor(() -> call.held));
        inCall.findViewById(R.id.keypad_button).performClick();
        ((EditText) inCall.findViewById(R.id.keypad_text)).append("12");
        assertTrue(PhoneHost.waitFor(() -> call.dtmf.equals("12")));

        inCall.findViewById(R.id.end_button).performClick();
        // hung up on hold: the next call starts off hold, with the far end heard. The client's thread
        // drops the call before it gives the hold back, so the test waits for both.
        assertTrue(PhoneHost.waitFor(() -> call.ended && !IAX2Service.getInstance().isInCall()
                && !IAX2Service.getInstance().isOnHold() && !audio.isStreamMute(AudioManager.STREAM_VOICE_CALL)));
        // EXT as hungUpBy means the app, not the far end, ended the call.
        assertEquals(EXT, call.hungUpBy);
        assertTrue(inCall.isFinishing());
    }

    @Test
    public void transferHandsTheCallToTheConferenceExtension() {
        // 103 is the extension expected below as the transfer target.
        prefs.setRipHubConference(103);
        register();
        Activity inCall = callOut();
        assertTrue(inCall.findViewById(R.id.transfer_button).isEnabled());

        inCall.findViewById(R.id.transfer_button).performClick();
        inCall.findViewById(R.id.roaming_call_conference_button).performClick();

        Pbx.Call call = server.pbx.lastCall(EXT);
        // The transfer counts as done once the PBX records 103 and the app is no longer in the
        // call.
        assertTrue(PhoneHost.waitFor(() -> "103".equals(call.transferTo) && !IAX2Service.getInstance().isInCall()));
        // Expected text is the resource string, a space, then the extension.
        assertEquals(app.getString(R.string.call_transfered_to) + " 103", ShadowToast.getTextOfLatestToast());
        assertTrue(inCall.isFinishing());
    }

    @Test
    public void callIsRefusedWhileNotRegistered() {
        server.pbx.addAccount(EXT, PW);
        // Only the password differs from the PBX account, so the PBX refuses registration and the
        // status turns red.
        prefs.setRipDialerRoamingModePassword(Encryption.encode("wrong"));
        startService();
        assertTrue(PhoneHost.waitFor(() -> RoamingRegisterService.mNotificationStatus == R.drawable.rh_wifi_bw_red));
        // No wake lock may be held while unregistered.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        Pbx.Call before = server.pbx.lastCall(EXT);
        PhoneHost.launch(new Intent(app, MainActivity.class).putExtra("phoneNumber", new String[] {"101", "101"}));
        assertTrue(PhoneHost.waitFor(() -> app.getString(R.string.error_unregistered).equals(ShadowToast.getTextOfLatestToast())));
        // The PBX's last-call object is unchanged, so no call attempt reached the PBX.
        assertSame(before, server.pbx.lastCall(EXT));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A call and a stop in one request: the connection is unbound once, and the service stops.
        PhoneHost.launch(new Intent(app, MainActivity.class).putExtra("phoneNumber", new String[] {"101", "101"}).putExtra("stop", true));
        assertTrue(PhoneHost.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        // Counts unbinds from both launches: one from the first request and the single one from
        // the call-and-stop request.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void whiteListedCallerGetsNoIncomingScreen() throws Exception {
        // Desk phone "102" is saved as a white-listed contact before any call arrives.
        new CallerIdListsRepository(app).insertInOrUpdateWhiteList(ContactsProviderStub.addContact(app, "Desk", "102", Phone.TYPE_WORK));
        register();
        ring();
        assertTrue(PhoneHost.waitFor(() -> IAX2Service.getInstance().isInCall()));
        // Allows the app time to start an incoming screen before checking that none was started.
        PhoneHost.settle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void incomingCallShowsTheBusinessLabelAndIsAccepted() throws Exception {
        register();
        // Adds a channel for the user's number with label "Sales: ". The incoming screen is
        // expected to show "Sales" above the caller's number.
        server.addChannel("600000001", "Sales line", "34910000000", "Sales: ");
        Call desk = ring();

        Activity incoming = next(RoamingIncomingCallActivity.class).get();
        assertTrue(PhoneHost.waitFor(() -> PhoneHost.visibleTexts(incoming).startsWith("Sales\n102\n")));
        incoming.findViewById(R.id.accept_button).performClick();

        Activity inCall = next(RoamingInCallActivity.class).get();
        Pbx.Call call = server.pbx.lastCall(EXT);
        assertEquals("102", call.from);
        assertTrue(call.answered);
        // After the call is accepted, the PBX must receive the digit "1" from the app.
        assertTrue(PhoneHost.waitFor(() -> call.dtmf.equals("1")));

        // The far end hangs up, and the in-call screen must then close by itself.
        desk.hangup();
        assertTrue(PhoneHost.waitFor(() -> inCall.isFinishing()));
        assertEquals("102", call.hungUpBy);
    }

    @Test
    public void declinedCallIsHungUpAndItsNotificationLeadsBackToTheRingingScreen() throws Exception {
        register();
        ring();
        ActivityController<? extends Activity> incoming = next(RoamingIncomingCallActivity.class);

        // Sends the ringing screen to the background before the notification is checked.
        incoming.pause().stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent is read from the pending intent of the notification with id 2.
        Intent click = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(NotificationClickCall.class.getName(), click.getComponent().getClassName());
        PhoneHost.launch(click);
        ActivityController<? extends Activity> back = next(RoamingIncomingCallActivity.class);

        back.get().findViewById(R.id.decline_button).performClick();
        Pbx.Call call = server.pbx.lastCall(EXT);
        assertTrue(PhoneHost.waitFor(() -> call.ended));
        // Declining ends the call unanswered, with EXT recorded as the side that hung up.
        assertFalse(call.answered);
        assertEquals(EXT, call.hungUpBy);
        assertTrue(PhoneHost.waitFor(() -> !IAX2Service.getInstance().isCallInProgress()));
        assertTrue(back.get().isFinishing());
    }

    @Test
    public void lostDataConnectionEndsTheCall() {
        register();
        callOut();
        Pbx.Call call = server.pbx.lastCall(EXT);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast simulate losing data during the
        // call.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Activity dialog = next(EndCallNoConnectionDialog.class).get();
        assertTrue(PhoneHost.waitFor(() -> call.ended));
        assertEquals(EXT, call.hungUpBy);
        // The call has already ended; OK only has to close the dialog.
        dialog.findViewById(R.id.end_call_no_connection_ok).performClick();
        assertTrue(dialog.isFinishing());
    }
}
