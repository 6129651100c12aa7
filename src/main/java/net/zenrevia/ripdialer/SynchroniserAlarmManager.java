/*
 * Schedules two repeating wake-up broadcasts. One goes to a caller-ID sync receiver every 30
 * minutes, the other to a queued-calls sync receiver every minute. Each first fires one second
 * after startRepeating is called.
 */
package net.zenrevia.ripdialer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.util.Calendar;

import net.zenrevia.ripdialer.receiver.CallerIdAlarmReceiver;
import net.zenrevia.ripdialer.receiver.QueuedCallsReceiver;

public class SynchroniserAlarmManager {
	private final Context mContext;
	
	public SynchroniserAlarmManager(Context context) {
    	mContext = context;
    }
	
	// Start all repeating alarms
	public void startRepeating() {
		startCallerIdSync();
		startQueuedCallsSync();
	}
	
	private void startCallerIdSync() {
		Intent intent = new Intent(mContext, CallerIdAlarmReceiver.class);
		intent.setAction("com.selrorix.comtelcommunications.CALLER_ID_SYNCHRONISE");
		// Both alarms use request code 0, but their different receiver classes and actions keep
		// the PendingIntents distinct. FLAG_UPDATE_CURRENT reuses an existing one, so a repeated
		// setRepeating replaces the earlier alarm rather than adding a second.
		PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager service = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		
		long interval = 30 * DateUtils.MINUTE_IN_MILLIS;
		// Example: started at time T, this alarm fires at T+1000 ms, then every 1,800,000 ms.
		service.setRepeating(AlarmManager.RTC_WAKEUP, (getCalendar().getTimeInMillis() + 1000), interval, pending);
	}
	
	private void startQueuedCallsSync() {
		Intent intent = new Intent(mContext, QueuedCallsReceiver.class);
		intent.setAction("com.selrorix.comtelcommunications.QUEUED_CALLS_SYNCHRONISE");
		PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager service = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		
		long interval = 1 * DateUtils.MINUTE_IN_MILLIS;
		// Example: started at time T, this alarm fires at T+1000 ms, then every 60,000 ms.
		service.setRepeating(AlarmManager.RTC_WAKEUP, (getCalendar().getTimeInMillis() + 1000), interval, pending);
	}
	
    /**
     * Returns a calendar set to the current wall-clock time; only its millisecond value is read.
     */
    private Calendar getCalendar() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
    	return calendar;
    }
	
}
