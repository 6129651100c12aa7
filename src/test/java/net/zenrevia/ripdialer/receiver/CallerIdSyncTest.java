/*
 * Checks the caller-ID cache sync. Caller IDs are added on the stub server with the same code
 * request and code check the app uses. A sync is then triggered, either by firing the caller-ID
 * alarm or by moving the setup wizard to its last step. The local cache is compared with the
 * server's list afterwards. A subscriber on "caller_ids_changed", registered before any sync,
 * counts publications across a test. The syncs finish asynchronously, so every check waits on the
 * cache size first.
 */
package net.zenrevia.ripdialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.zenrevia.ripdialer.client.DefaultCallerIdRequest;
import net.zenrevia.ripdialer.client.DialerApiClient;
import net.zenrevia.ripdialer.client.RequestCallerIdCodeRequest;
import net.zenrevia.ripdialer.client.VerifyCallerIdCodeRequest;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.ui.FirstActivity;
import net.zenrevia.ripdialer.ui.SetupWizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 22: the caller-ID sync from the 30-minute alarm and from the end of the setup wizard. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdSyncTest {
    private Application app;
    private StubServer server;
    /**
     * Incremented once for each "caller_ids_changed" event seen during a test.
     */
    private final AtomicInteger published = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = PhoneHost.setUp();
        app = RuntimeEnvironment.getApplication();
        PhoneHost.verifiedNumber(server, "600000001");
        EventAggregator.getInstance().subscribe("caller_ids_changed", (name, publisher, data) -> published.incrementAndGet());
    }

    /** Adds a caller ID on the server as the caller-ID screen does: code request, then the code from the log. */
    private void addOnServer(String number) {
        DialerApiClient client = new DialerApiClient();
        client.execute(new RequestCallerIdCodeRequest(PhoneHost.IMSI, "34", "600000001", "34", number));
        // The code verified is the first one the stub server recorded for the full number, 34 plus
        // the local number.
        client.execute(new VerifyCallerIdCodeRequest(server.smsCodes("34" + number).get(0), PhoneHost.IMSI, "34", "600000001", "34", number));
    }

    /** The cache as the app reads it, without the SIM's own entry: "name number [default]". */
    private List<String> cache() {
        List<String> out = new ArrayList<>();
        List<DialerCallerId> all = new CallerIdCacheRepository(app).getAll();
        // Skips the first entry, the SIM's own. getAll must return at least that entry, since
        // subList(1, 0) on an empty list throws.
        for (DialerCallerId c : all.subList(1, all.size())) {
            // For example "+34611111111 34611111111", with " default" added for the default caller
            // ID.
            out.add(c.getName() + " " + c.getNumber() + (c.getDefault() ? " default" : ""));
        }
        return out;
    }

    private void fireSyncAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires only the first scheduled alarm whose saved intent targets CallerIdAlarmReceiver.
        // It checks that this alarm repeats every 30 minutes, which is 1,800,000 ms. With no such
        // alarm the test fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(CallerIdAlarmReceiver.class.getName())) {
                assertEquals(30 * DateUtils.MINUTE_IN_MILLIS, alarm.interval);
                alarms.fireAlarm(alarm);
                return;
            }
        }
        throw new AssertionError("no caller-ID alarm");
    }

    @Test
    public void theAlarmCachesTheServersCallerIdsAndPublishesTheChange() {
        addOnServer("611111111");
        addOnServer("622222222");

        fireSyncAlarm();

        assertTrue(PhoneHost.waitFor(() -> cache().size() == 2));
        assertEquals(List.of("+34611111111 34611111111", "+34622222222 34622222222"), cache());
        assertEquals(1, published.get());
    }

    @Test
    public void theWizardsEndSendsTheSync() {
        addOnServer("611111111");
        LocalUserPreferences prefs = new LocalUserPreferences(app);
        prefs.setShownTerms(true);
        prefs.setRipDialerFirstCall(false);
        ActivityController<SetupWizardActivity> wizard = Robolectric.buildActivity(SetupWizardActivity.class).setup();

        // what the number check's "verification finished" does
        wizard.get().moveCurrentItem(5);

        assertTrue(PhoneHost.waitFor(() -> cache().size() == 1));
        assertEquals(FirstActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Closing the controller takes the wizard through the rest of its lifecycle.
        wizard.close();
    }

    @Test
    public void eachSyncReplacesTheCacheWithTheServersList() {
        addOnServer("611111111");
        addOnServer("622222222");
        // Making 622222222 the default on the server marks the second cached entry as default
        // after the sync.
        new DialerApiClient().execute(new DefaultCallerIdRequest("34622222222", PhoneHost.IMSI));
        fireSyncAlarm();
        assertTrue(PhoneHost.waitFor(() -> cache().size() == 2));
        assertEquals("+34622222222 34622222222 default", cache().get(1));

        // Removing one ID on the server removes it from the cache on the next sync, so each sync
        // replaces the cache rather than merging into it.
        server.account(PhoneHost.IMSI).callerIds.remove(0);
        fireSyncAlarm();
        assertTrue(PhoneHost.waitFor(() -> cache().size() == 1));
        assertEquals(List.of("+34622222222 34622222222 default"), cache());

        // a SIM that the server no longer knows is left with no caller IDs
        server.reset();
        fireSyncAlarm();
        assertTrue(PhoneHost.waitFor(() -> cache().isEmpty()));
        // Three syncs ran in this test, and each one published a change, the last one included
        // even though it left the cache empty.
        assertEquals(3, published.get());
    }
}
