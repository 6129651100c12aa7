/*
 * On each broadcast, builds the user's full number and sends it, with the SIM's IMSI, in a
 * queued-calls request. A non-null result replaces the contents of the static list, the change is
 * announced, and the notification is redrawn or cancelled from that list. The list is the shared
 * state, so event subscribers must read it only after it has been refilled.
 */
package net.zenrevia.ripdialer.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.QueuedCallsRequest;
import net.zenrevia.ripdialer.common.AppEvents;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.QueuedCall;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.GetQueuedCallsTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;
import net.zenrevia.ripdialer.ui.QueuedCallsActivity;

/**
 * Queued-calls sync (one-minute alarm): refills the shared list, publishes
 * "queued_calls_changed", and keeps a notification up while calls are queued; tapping it opens
 * QueuedCallsActivity. A failed fetch (null) leaves the list as it is.
 */
public class QueuedCallsReceiver extends BroadcastReceiver {
    /**
     * Serves as both the notification id and the PendingIntent request code, so cancel and notify
     * address the same notification.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * Shared with QueuedCallsActivity's adapter; refilled in place, never replaced.
     */
    public static List<QueuedCall> queuedCalls = new ArrayList<>();

    @Override
    public void onReceive(final Context context, Intent intent) {
        LocalUserPreferences prefs = new LocalUserPreferences(context);
        // The two parts are joined as plain strings: country code "34" and number "600000001" give
        // "34600000001".
        String number = prefs.getCountryCode() + prefs.getOriginalNumber();

        GetQueuedCallsTask task = new GetQueuedCallsTask(true, context, new TaskFinishedListener<List<QueuedCall>>() {
            @Override
            public void onTaskFinished(List<QueuedCall> result) {
                if (result == null) {
                    return;
                }
                // Clearing and adding keeps the same list object, so an adapter that holds a
                // reference to it sees the new items.
                queuedCalls.clear();
                queuedCalls.addAll(result);
                // The event is published after the refill, so subscribers read the new contents.
                EventAggregator.getInstance().publish(AppEvents.QUEUED_CALLS_CHANGED, QueuedCallsReceiver.this, null);
                updateNotification(context);
            }
        });
        task.execute(new QueuedCallsRequest(new SimHelper(context).getImsi(), number));
    }

    private void updateNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty result removes any notification left from an earlier run.
        if (queuedCalls.isEmpty()) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Intent intent = new Intent(context, QueuedCallsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses the pending intent across runs and replaces its extras rather
        // than creating a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(context.getString(R.string.app_name));
        // With two calls queued, the text reads "2 queued call(s)".
        builder.setContentText(queuedCalls.size() + " queued call(s)");
        builder.setContentIntent(contentIntent);
        manager.notify(NOTIFICATION_ID, builder.getNotification());
    }
}
