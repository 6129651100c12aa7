/*
 * Sets up process-wide behaviour when the app starts. A crash handler sends device and SIM details
 * with the stack trace to a remote endpoint, then ends the process. Each operation_feedback event
 * is shown as a toast, the repeating sync alarms are started, and one call receiver is registered
 * for local and system call broadcasts. onTerminate removes both kinds of receiver registration.
 */
package net.zenrevia.ripdialer;

import android.app.Application;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selrorix.riphub.receiver.CallReceiver;
import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.common.EventSubscriber;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.ui.ToastManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ComtelCommunicationsApplication extends Application {
	private final ToastManager mToastManager = new ToastManager(this);
	private final SynchroniserAlarmManager mAlarmManager = new SynchroniserAlarmManager(this);
	private final CallReceiver callReceiver = new CallReceiver();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Installed first so that a crash later in onCreate is reported; the handler field is set
		// at construction, before onCreate runs, so it is not null here.
		Thread.setDefaultUncaughtExceptionHandler(handler);

		EventSubscriber subscriber = new EventSubscriber() {

			@Override
			public void onEventTriggered(String eventName, Object sender,
					Bundle values) {
				// Only the operation_desc string of the bundle is used; the event name and sender
				// are ignored.
				String message = values.getString("operation_desc");
				mToastManager.show(message);
			}

		};
		EventAggregator.getInstance().subscribe("operation_feedback", subscriber);
		mAlarmManager.startRepeating();
		
		// The same receiver instance gets in-app CALL_STATE_CHANGED broadcasts and the two system
		// call broadcasts registered below, so it must handle all three actions.
		LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, new IntentFilter("CALL_STATE_CHANGED"));

		registerReceiver(callReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
		IntentFilter outgoingFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
		// NEW_OUTGOING_CALL is an ordered broadcast, so priority 980 puts this receiver ahead of
		// lower-priority receivers.
		outgoingFilter.setPriority(980);
		registerReceiver(callReceiver, outgoingFilter);
		
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEnabled(true);
	}
	
	@Override
	public void onTerminate(){
		unregisterReceiver(callReceiver);
		// Each registration from onCreate is undone with its own matching unregister call, global
		// and local.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
		super.onTerminate();
	}
	
	// Send exception stack trace
	private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable exception) {
			
			String model = Build.MODEL;
			String device = Build.DEVICE;
			String manufacturer = Build.MANUFACTURER;
			String os_version = android.os.Build.VERSION.RELEASE;
			String sdk_level =  String.valueOf(Build.VERSION.SDK_INT);
			
			SimHelper helper = new SimHelper(ComtelCommunicationsApplication.this);
			String imsi = helper.getImsi();
			String number = helper.getCallerId().getNumber();
			String version = "5.6-170316";
			
			// Builds a labelled header of Device, OS, IMSI, Num and Ver lines that comes before
			// the stack trace in the report.
			String debug = String.format("Device:\t\t %s %s (%s)\nOS:\t\t %s (%s)\nIMSI:\t\t %s\nNum:\t\t %s\nVer:\t\t %s", 
					model,
					device,
					manufacturer,
					os_version, sdk_level,
					imsi,
					number,
					version);
			
			String stacktrace = Log.getStackTraceString(exception);
			String error = String.format("%s\n\n%s", debug, stacktrace);
			// postError blocks until the upload finishes or fails, so the report is attempted
			// before the exit below ends the process.
			postError(error);
						
			Runtime.getRuntime().exit(1);
		}
	};
	
	// Post the error report over HTTPS and wait until it has left (its timeouts bound the wait)
	private void postError(final String data) {
		AsyncTask<Void, Void, Void> postTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost httppost = new HttpPost("https://crash-report.example:5000");
					StringEntity se = new StringEntity(data);
					httppost.setEntity(se);
					httpclient.execute(httppost);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		try {
			// execute() runs the upload on a background thread and get() waits for it; an
			// interruption or execution failure is only logged, and the handler still goes on to
			// exit.
			postTask.execute().get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
