/*
 * Schedules and cancels a repeating wakeup alarm that broadcasts the keep-registered action to
 * ReregAlarmReceiver. Both methods build the same intent, action and request code 0, so the
 * PendingIntent passed to cancel matches the one scheduled.
 */
package com.selrorix.riphub.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ReregAlarmReceiverManager
{
    private final Context context;

    public ReregAlarmReceiverManager(final Context context)
    {
        this.context = context;
    }

    public void startRepeating()
    {
        // The calendar only supplies the current time, which becomes the first trigger, so the
        // first alarm fires right away.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        Intent intent;
        PendingIntent pendingIntent;

        intent = new Intent(context, ReregAlarmReceiver.class);
        intent.setAction("com.selrorix.riphub.VOIP_KEEP_REGISTERED");
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long m = calendar.getTimeInMillis();
        // 10000 ms between alarms; RTC_WAKEUP wakes the device for each one, and calling
        // startRepeating again replaces the alarm for this same PendingIntent.
        long i = 10000; // 10sec
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, m, i, pendingIntent);
    }

    public void stopRepeating()
    {
        Intent intent = new Intent(context, ReregAlarmReceiver.class);
        intent.setAction("com.selrorix.riphub.VOIP_KEEP_REGISTERED");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
