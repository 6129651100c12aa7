/*
 * Robolectric tests that turn VoIP mode on from the settings screen and check the result against a
 * stub server and its PBX. Each test launches MainActivity and clicks the voip_mode toggle. It
 * waits until the roaming credentials are stored, then starts RoamingRegisterService itself from
 * the first service intent the app queued. Helpers read the service's latest foreground
 * notification for its icon and text, fake connectivity with a shadow network plus a broadcast,
 * and pick the re-registration alarms out of the alarm manager's schedule. setUp rebuilds the
 * shared fields, and tearDown shuts the service down only when a test started one.
 */
package com.selrorix.riphub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selrorix.riphub.helper.EncryptionHelper;
import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.receiver.ReregAlarmReceiver;
import com.selrorix.riphub.ui.NotificationClickService;
import com.selrorix.riphub.ui.RoamingRegisterService;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 27: VoIP mode on and off, registration with the PBX, its status notification and upkeep. */
@RunWith(RobolectricTestRunner.class)
public class VoipModeTest {
    private Application app;
    private StubServer server;
    private LocalUserPreferences prefs;
    /**
     * Set only by start(); tearDown checks it for null, so a test that never starts the service
     * skips the shutdown.
     */
    private RoamingRegisterService service;
    /**
     * A field rather than a local because the first test assigns it inside a waitFor lambda, and a
     * lambda cannot assign a local variable.
     */
    private Intent stop;

    @Before
    public void setUp() throws Exception {
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = PhoneHost.verifiedNumber(server, "600000001");
        // These flags are set on the same preferences object before any screen opens, so
        // MainActivity starts with the reset done, the branding already retrieved and the template
        // "ripport"; anUnsetTemplateIsNoVerticalTemplate depends on that template being set.
        prefs.setDoneEnforcedReset(true);
        prefs.setRipDialerCustomBrandingRetrieved(true);
        prefs.setVerticalTemplate("ripport");
    }

    @After
    public void tearDown() {
        if (service != null) {
            // onDestroy is called after stop() because the test created the service itself and the
            // system will not destroy it; the settle gives the shutdown time before the next
            // test's setUp builds a new server.
            service.stop();
            service.onDestroy();
            PhoneHost.settle(200);
        }
    }

    /** The settings screen as RipPort's menu opens it; the screen's own refresh is not followed. */
    private Activity openSettings() {
        Activity settings = PhoneHost.launch(new Intent(app, MainActivity.class));
        PhoneHost.settle(300);
        // getNextStartedActivity removes what it returns, so the empty loop drains every start
        // queued while the screen opened; later checks see only starts caused by the test's
        // clicks.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return settings;
    }

    /** Clicks the VoIP toggle; returns the first start of the register service it asked for. */
    private Intent switchVoipOn(Activity settings) {
        settings.findViewById(R.id.voip_mode).performClick();
        // A non-empty roaming host shows the server's answer was stored; the extra settle lets the
        // service starts that follow be queued before they are drained.
        assertTrue(PhoneHost.waitFor(() -> !prefs.getRipDialerRoamingHost().isEmpty()));
        PhoneHost.settle(500);
        List<Intent> started = new ArrayList<>();
        // Drains all queued service starts so none is left for a later getNextStartedService
        // check; only the first is asserted to be RoamingRegisterService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        assertEquals(RoamingRegisterService.class.getName(), started.get(0).getComponent().getClassName());
        return started.get(0);
    }

    /** Starts the register service as the system would (once) and lets activities bind to it. */
    private void start(Intent intent) {
        // Robolectric only records startService calls, so the service instance is created here
        // from the app's intent; registering its binder makes later bindService calls from
        // activities connect to this same instance.
        service = (RoamingRegisterService) PhoneHost.startService(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RoamingRegisterService.class), service.onBind(intent));
    }

    private int statusIcon() {
        // The last foreground notification is the status the service posted most recently, so
        // repeated calls follow its changes.
        return shadowOf(service).getLastForegroundNotification().icon;
    }

    private String statusText() {
        return shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected installs a CONNECTED mobile network as the active one; disconnected installs
        // no active network at all.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow notifies no receiver, so the connectivity broadcast is sent by hand
        // for the app to see the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PhoneHost.settle(300);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> reregAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are matched by the component of the PendingIntent's saved intent, which
            // leaves out alarms scheduled for any other receiver.
            if (ReregAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(a);
            }
        }
        return found;
    }

    @Test
    public void voipModeRegistersTheExtensionAndTheNotificationStopsIt() {
        start(switchVoipOn(openSettings()));
        String ext = server.account(PhoneHost.IMSI).extension;

        assertTrue(PhoneHost.waitFor(() -> prefs.isRipHubGreen()));
        assertTrue(server.pbx.isRegistered(ext));
        assertEquals(R.drawable.rh_wifi_bw_green, statusIcon());
        assertEquals(app.getString(R.string.status_registered), statusText());
        // Exactly one re-registration alarm must exist, repeating every 10000 ms; firing it must
        // start RoamingRegisterService again.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = reregAlarms();
        assertEquals(1, alarms.size());
        assertEquals(10000, alarms.get(0).interval);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms.get(0));
        PhoneHost.settle(100);
        assertEquals(RoamingRegisterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The notification's content intent targets NotificationClickService; launching it shows a
        // confirm dialog, and its positive button starts riphub's own MainActivity, not the
        // ripdialer one imported above.
        Intent click = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(NotificationClickService.class.getName(), click.getComponent().getClassName());
        PhoneHost.launch(click);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PhoneHost.waitFor(() -> (stop = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(com.selrorix.riphub.ui.MainActivity.class.getName(), stop.getComponent().getClassName());
        // Launching that MainActivity intent is the step that turns VoIP off, so the checks below
        // wait for its effects.
        PhoneHost.launch(stop);

        // After the stop, the extension is no longer registered, the service stopped itself and
        // the VoIP preference is false.
        assertTrue(PhoneHost.waitFor(() -> !server.pbx.isRegistered(ext)));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getRipDialerVoipMode());
    }

    /** The template decides the VoIP wording and whether roaming mode comes with VoIP mode. */
    @Test
    public void anUnsetTemplateIsNoVerticalTemplate() {
        // True for the "ripport" template set in setUp, false once the template is the empty
        // string.
        assertTrue(new PreferencesHelper(app).isVerticalTemplate());
        prefs.setVerticalTemplate("");
        assertFalse(new PreferencesHelper(app).isVerticalTemplate());
    }

    @Test
    public void credentialsAreStoredEncodedOnlyFromTheServersAnswer() {
        // The screen opens while the account still exists; server.reset afterwards makes only the
        // toggle's request find no data.
        Activity settings = openSettings();
        // An unknown SIM gets no data: nothing is stored and VoIP mode goes back off.
        server.reset();
        settings.findViewById(R.id.voip_mode).performClick();
        assertTrue(PhoneHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.rh_no_sip_data).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        PhoneHost.settle(500);
        assertEquals("", prefs.getRipDialerRoamingHost());
        assertFalse(prefs.getRipDialerVoipMode());
        // No service start is queued, because the failed request never turned VoIP on.
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Verifying the SIM again gives the server an account, so the same screen can now turn
        // VoIP on.
        server.verifySim(PhoneHost.IMSI, "34", "600000001");
        start(switchVoipOn(settings));
        StubServer.Account account = server.account(PhoneHost.IMSI);
        // The stored password differs from the plain one, yet decoding each stored field gives
        // back exactly the server's values.
        assertNotEquals(account.password, prefs.getRipDialerRoamingPassword());
        assertEquals("127.0.0.1", EncryptionHelper.decode(prefs.getRipDialerRoamingHost()));
        assertEquals("4569", EncryptionHelper.decode(prefs.getRipDialerRoamingPort()));
        assertEquals(account.extension, EncryptionHelper.decode(prefs.getRipDialerRoamingUser()));
        assertEquals(account.password, EncryptionHelper.decode(prefs.getRipDialerRoamingPassword()));
        assertEquals(account.vmPassword, EncryptionHelper.decode(prefs.getRipDialerRoamingVmPassword()));
        assertTrue(PhoneHost.waitFor(() -> server.pbx.isRegistered(account.extension) && prefs.isRipHubGreen()));
    }

    @Test
    public void watchdogRegistersAgainWhenRedAndConnected() {
        Activity settings = openSettings();
        Intent start = switchVoipOn(settings);
        String ext = server.account(PhoneHost.IMSI).extension;
        // The PBX refuses the password at first: red.
        server.pbx.addAccount(ext, "changed");
        // Started offline: red at once, and the first register attempt comes with the connection.
        setConnected(false);
        start(start);
        assertEquals(R.drawable.rh_wifi_bw_red, statusIcon());
        setConnected(true);
        // Once connected, the refused attempt shows as the unregistered text, with the icon still
        // red and isRipHubGreen still false.
        assertTrue(PhoneHost.waitFor(() -> statusText().equals(app.getString(R.string.status_unregistered))));
        assertEquals(R.drawable.rh_wifi_bw_red, statusIcon());
        assertFalse(prefs.isRipHubGreen());

        // Offline, the watchdog makes no register attempt although the PBX would now accept.
        setConnected(false);
        // With the real password back, any register attempt would now succeed, so the log check
        // below is what proves none was made.
        server.pbx.addAccount(ext, server.account(PhoneHost.IMSI).password);
        // Clearing the log first limits the check to the 4000 ms offline window; no "Service
        // doRegister" entry may appear under the service's tag.
        ShadowLog.clear();
        PhoneHost.settle(4000);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RoamingRegisterService")) {
            assertNotEquals("Service doRegister", item.msg);
        }

        setConnected(true);
        // Reconnecting alone must bring back green and a registered extension, with no other step
        // by the test.
        assertTrue(PhoneHost.waitFor(() -> prefs.isRipHubGreen() && server.pbx.isRegistered(ext)));
        assertEquals(R.drawable.rh_wifi_bw_green, statusIcon());

        // VoIP off in the settings: the alarm is cancelled and the watchdog stops the service.
        settings.findViewById(R.id.voip_mode).performClick();
        // Checked right after the click with no wait, so the alarm must be cancelled during the
        // click itself; the stop and the unregister are waited for.
        assertTrue(reregAlarms().isEmpty());
        assertTrue(PhoneHost.waitFor(() -> shadowOf(service).isStoppedBySelf() && !server.pbx.isRegistered(ext)));
    }
}
