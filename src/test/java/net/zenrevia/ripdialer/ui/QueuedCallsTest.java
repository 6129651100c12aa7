/*
 * Robolectric tests of queued calls. A repeating alarm targets QueuedCallsReceiver, which fills
 * the static QueuedCallsReceiver.queuedCalls with this number's calls from the stub server and
 * posts notification 3. QueuedCallsActivity lists those calls, and its per-call dialog reserves a
 * call, calls back or marks it handled through the server. Tests add calls on the stub server,
 * fire the alarm, then check the notification, the list, the server's queue and the static list.
 */
package net.zenrevia.ripdialer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.receiver.QueuedCallsReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** Job 21: the queued-calls alarm, its notification and the queued-calls screen. */
@RunWith(RobolectricTestRunner.class)
public class QueuedCallsTest {
    private Application app;
    private StubServer server;
    /**
     * Used to read notification id 3, which carries the queued-call count.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = PhoneHost.setUp();
        PhoneHost.verifiedNumber(server, "600000001");
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new process starts with an empty list; the tests share one.
        QueuedCallsReceiver.queuedCalls.clear();
    }

    /** Fires the repeating alarm the app set for the queued calls, as the system would each minute. */
    private void fireQueueAlarm(int expectedCalls) throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scans every scheduled alarm for the one whose saved intent targets QueuedCallsReceiver,
        // checks its 60000 ms interval and sends its PendingIntent at once rather than advancing
        // the clock. Throws AssertionError when no such alarm exists.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(QueuedCallsReceiver.class.getName())) {
                assertEquals(60000, alarm.getIntervalMs());
                alarm.operation.send();
                // Waits until the static list holds expectedCalls entries (0 works for an emptied
                // queue), then settles so the notification and any open screen catch up.
                assertTrue(PhoneHost.waitFor(() -> QueuedCallsReceiver.queuedCalls.size() == expectedCalls));
                PhoneHost.settle(200);
                return;
            }
        }
        throw new AssertionError("no queued-calls alarm");
    }

    private static AlertDialog openCall(ListView list, int position) {
        // Assumes a row click opens a dialog; returns the latest alert.
        shadowOf(list).performItemClick(position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alarmFetchesTheQueueAndTheScreenReservesCallsBackAndMarksHandled() throws Exception {
        // Per the third test, only calls whose first argument is this phone's number 34600000001
        // are fetched.
        server.addQueuedCall("34600000001", "Ann", "34611111111", "Sales", "34910000200");

        fireQueueAlarm(1);
        Notification notification = shadowOf(notifications).getNotification(3);
        // The content text is the count of calls fetched.
        assertEquals("1 queued call(s)", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(QueuedCallsActivity.class.getName(), open.getComponent().getClassName());

        QueuedCallsActivity screen = (QueuedCallsActivity) PhoneHost.launch(open);
        String texts = PhoneHost.visibleTexts(screen);
        // A caller is shown as "Name" <number>; with an empty name, as in the third test, only the
        // number is shown.
        assertTrue(texts, texts.contains("Sales") && texts.contains("From: \"Ann\" <34611111111>"));

        ListView list = screen.findViewById(R.id.queued_call_list);
        AlertDialog dialog = openCall(list, 0);
        assertEquals("\"Sales\" <34910000200>", ((TextView) dialog.findViewById(R.id.queued_call_dialog_to)).getText().toString());
        // The toggle asks the server to reserve the call; the dialog closes when the answer
        // arrives.
        dialog.findViewById(R.id.queued_call_dialog_toggle).performClick();
        assertTrue(PhoneHost.waitFor(() -> !dialog.isShowing()));
        assertTrue(server.queuedCalls.get(0).reserved);
        assertTrue(PhoneHost.visibleTexts(screen).contains("\uD83D\uDD12"));

        // Calling back a reserved call asks first, then dials the caller.
        AlertDialog reserved = openCall(list, 0);
        reserved.findViewById(R.id.queued_call_dialog_call).performClick();
        // Calling a reserved call first shows a confirmation; its positive button dials the
        // caller's number as tel:.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.settle(100);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:34611111111", call.getDataString());

        // Handled removes the call from the server, from the static list and from the screen's
        // adapter.
        reserved.findViewById(R.id.queued_call_dialog_handled).performClick();
        assertTrue(PhoneHost.waitFor(() -> !reserved.isShowing()));
        assertTrue(server.queuedCalls.isEmpty());
        assertTrue(QueuedCallsReceiver.queuedCalls.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void refusedReserveAndHandledChangeNothingAndAClosedScreenStopsListening() throws Exception {
        server.addQueuedCall("34600000001", "Ann", "34611111111", "Sales", "34910000200");
        fireQueueAlarm(1);
        // Count taken before the screen subscribes, so destroy can be checked to give its
        // subscription back.
        int listening = PhoneHost.subscribers("queued_calls_changed");
        ActivityController<QueuedCallsActivity> screen = Robolectric.buildActivity(QueuedCallsActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.queued_call_list);

        // handled on another phone meanwhile: the server refuses both requests
        server.queuedCalls.clear();
        AlertDialog dialog = openCall(list, 0);
        dialog.findViewById(R.id.queued_call_dialog_toggle).performClick();
        // The dialog still closes after a refusal, and the call stays unreserved.
        assertTrue(PhoneHost.waitFor(() -> !dialog.isShowing()));
        assertFalse(QueuedCallsReceiver.queuedCalls.get(0).isReserved());
        AlertDialog again = openCall(list, 0);
        again.findViewById(R.id.queued_call_dialog_handled).performClick();
        assertTrue(PhoneHost.waitFor(() -> !again.isShowing()));
        // The refused handled request leaves the one call in the list.
        assertEquals(1, QueuedCallsReceiver.queuedCalls.size());

        screen.pause().stop().destroy();
        assertEquals(listening, PhoneHost.subscribers("queued_calls_changed"));
    }

    @Test
    public void notificationFollowsTheServerQueueAndGoesWhenItIsEmpty() throws Exception {
        // Empty caller name, empty target name, and a third call that belongs to another number
        // and must not appear.
        server.addQueuedCall("34600000001", "", "34611111111", "Sales", "34910000200");
        server.addQueuedCall("34600000001", "Bob", "34622222222", "", "34910000201");
        server.addQueuedCall("34699999999", "Eve", "34633333333", "Other", "34910000202");

        fireQueueAlarm(2);
        assertEquals("2 queued call(s)", shadowOf(shadowOf(notifications).getNotification(3)).getContentText().toString());
        QueuedCallsActivity screen = (QueuedCallsActivity) PhoneHost.launch(new Intent(app, QueuedCallsActivity.class));
        String texts = PhoneHost.visibleTexts(screen);
        assertTrue(texts, texts.contains("From: 34611111111") && texts.contains("From: \"Bob\" <34622222222>"));
        assertFalse(texts, texts.contains("Eve"));

        // Handled elsewhere: the next alarm empties the list on screen and takes the notification away.
        server.queuedCalls.removeIf(c -> c.number.equals("34600000001"));
        // fireQueueAlarm(0) waits for the emptied list; notification 3 is then gone and the open
        // screen's adapter is empty.
        fireQueueAlarm(0);
        assertNull(shadowOf(notifications).getNotification(3));
        ListView list = screen.findViewById(R.id.queued_call_list);
        assertEquals(0, list.getAdapter().getCount());
    }
}
