/*
 * Runs a foreground service that keeps the roaming VoIP account registered and shows the
 * registration state as its notification. On creation it records connectivity, creates the IAX2
 * VoipService, tries to register, and listens for local registration-state broadcasts. Each
 * broadcast state maps to a notification text and a coloured icon. A watchdog thread wakes every
 * 3000 ms, registers again when the status is red and the device is connected, and turns a status
 * stuck at yellow to red. The icon resource id doubles as the state in static mNotificationStatus,
 * shared by the receiver, the thread and showNotification.
 */
package com.selrorix.riphub.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selrorix.android.iaxclient.IAX2Service;
import com.selrorix.riphub.helper.ConnectivityHelper;
import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.receiver.ConnectivityChangeReceiver;
import com.selrorix.riphub.receiver.ReregAlarmReceiverManager;
import com.selrorix.voipclient.VoipService;
import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;

public class RoamingRegisterService extends Service {
		
	private static final String TAG = "RoamingRegisterService";
	/**
	 * Fixed id, so each startForeground call replaces the same notification; it is also the
	 * PendingIntent request code.
	 */
	public static final int mNotificationId = 1;
	/**
	 * Holds the icon resource id last shown, with 0 meaning none; the watchdog compares it with
	 * the red and yellow ids.
	 */
	public static int mNotificationStatus = 0;
	/**
	 * Set from current connectivity in onCreate; the watchdog registers only while it is true.
	 */
	public static boolean mIsConnected = false;
	private static final int mThreadWait = 3000; //ms
	
	public class LocalBinder extends Binder {
		RoamingRegisterService getService() {
			Log.v(TAG, "getService");
			return RoamingRegisterService.this;
		}
	}
	
	private boolean mStop;
	/**
	 * Assigned only in register's enabled branch, so onBind returns null when VoIP is disabled or
	 * an existing registration was found.
	 */
	private IBinder mBinder;
	/**
	 * onCreate replaces this each time, while getVoipService creates one only when it is null.
	 */
	private static VoipService mVoipService;
	private String mAppName;
	private PreferencesHelper mPreferencesHelper;
	private BroadcastReceiver mSipBroadCastRecv;
	private BroadcastReceiver mConnectivityRecv = new ConnectivityChangeReceiver();
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
    	FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    	FlurryAgent.onStartSession(this);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		super.onCreate();
		
		mAppName = getString(R.string.app_name);
		mIsConnected = ConnectivityHelper.isConnected(this);
		mVoipService = new IAX2Service(this);
		register();
		
		// registration state receiver
		mSipBroadCastRecv = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// State names not listed below leave the notification unchanged.
				String regStatus = intent.getStringExtra("androidiaxclient.intent.extra.STATE");
				String msgText = "";
				int icon = -1;
				switch (regStatus) {
					case "IN_PROGRESS":
						msgText = getString(R.string.status_registration_in_progress);
						icon = R.drawable.rh_wifi_bw_yellow;
						showNotification(mAppName, msgText, icon);
						break;
						
					case "OK":
						icon = R.drawable.rh_wifi_bw_green;
						msgText = getString(R.string.status_registered);
						showNotification(mAppName, msgText, icon);
						break;
						
					case "FAILED":
						icon = R.drawable.rh_wifi_bw_red;
						msgText = getString(R.string.status_registration_failed);
						showNotification(mAppName, msgText, icon);
						break;
						
					case "UNREGISTRATION_IN_PROGRESS":
						icon = R.drawable.rh_wifi_bw_yellow;
						msgText = getString(R.string.status_unregistration_in_progress);
						showNotification(mAppName, msgText, icon);
						break;
						
					case "UNREGISTRATION_OK":
						icon = R.drawable.rh_wifi_bw_red;
						msgText = getString(R.string.status_unregistered);
						showNotification(mAppName, msgText, icon);
						break;
						
					case "UNREGISTRATION_FAILED":
						Log.d(TAG, "RoamingRegisterService: unregistration failed, stopping...");
						msgText = getString(R.string.status_unregistration_failed);
						showNotification(mAppName, msgText, R.drawable.rh_wifi_bw_red);
						// A failed unregistration also shuts the service down.
						stop();
						break;
				}
			}
		};
		
		IntentFilter regFilter = new IntentFilter("REGISTRATION_STATE_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(mSipBroadCastRecv, regFilter);
		registerReceiver(mConnectivityRecv, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				int yellowCounter = 0;
				while (!mStop) {
					Log.v(TAG, "Service thread iteration starts");
					
					PreferencesHelper pHelper = new PreferencesHelper(RoamingRegisterService.this);
					// A new PreferencesHelper is built on each pass instead of reusing one; when
					// VoIP is off the service stops and the loop ends.
					if (pHelper.mVoipEnabled) {
						if (mNotificationStatus == R.drawable.rh_wifi_bw_red) {
							if (mIsConnected) {
								if (getVoipService() != null) {
									Log.d(TAG, "Trying to doRegister...");
									doRegister();
								}
							}
						}
						// Example: three passes in a row that see yellow push the counter to 3, so
						// after two 3000 ms sleeps the status turns red and the next pass calls
						// doRegister if connected. Any non-yellow pass resets the count.
						if (mNotificationStatus == R.drawable.rh_wifi_bw_yellow) {
							yellowCounter++;
							if (yellowCounter > 2) {
								Log.d(TAG, "Registration timed out, marking as red to re-register");
								showNotification(mAppName, getString(R.string.status_not_registered), R.drawable.rh_wifi_bw_red);
								yellowCounter = 0;
							}
						} else {
							yellowCounter = 0;
						}
						
						try {
							Thread.sleep(mThreadWait);
						} catch (InterruptedException e) {
							Log.e(TAG, "local thread error", e);
						}
					} else {
						Log.d(TAG, "VoIP off, service ends");
						RoamingRegisterService.this.stop();
						break;
					}		
				}
			}
		};
		
		thread.start();
		
	}
	
	@Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy");
        
        // Reset so a later instance does not start from a stale status.
        mNotificationStatus = 0;

        if (mSipBroadCastRecv != null) {
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(mSipBroadCastRecv);
        	mSipBroadCastRecv = null;
        }
        unregisterReceiver(mConnectivityRecv);
        
        super.onDestroy();
    }
    
	private void register() {
		// Registration is skipped when the service already reports being registered.
		if (getVoipService() == null || !getVoipService().isRegistered()) {
			Log.d(TAG, "register(): registering - mVoipService == null || !mVoipService.isRegistered()");
			
			mPreferencesHelper = new PreferencesHelper(this);
			if (!mPreferencesHelper.mVoipEnabled) {
				Log.d(TAG, "RoamingRegisterService: roaming disabled, stopping...");
				stop();
			} else {
					
				mBinder = new LocalBinder();
				mStop = false;
				
				// Red is shown before any attempt, so the watchdog retries if no attempt starts
				// now. This only works because mPreferencesHelper was assigned just above.
				showNotification(mAppName, getString(R.string.status_not_registered), R.drawable.rh_wifi_bw_red);
				new ReregAlarmReceiverManager(this).startRepeating();
				
				// Offline, the status stays red and the watchdog registers once connected.
				if (!mIsConnected) {
					Log.d(TAG, "register(): no register attempt - !mIsConnected");
				} else {
					doRegister();
				}
			}
		} else {
			Log.d(TAG, "register(): early exit - mVoipService.isRegistered() == true");
		}
	}
	
	protected void doRegister() {
		Log.d(TAG, "Service doRegister");
		
		if (getVoipService() != null) {
			showNotification(mAppName, getString(R.string.status_registration_in_progress), R.drawable.rh_wifi_bw_yellow);
			PreferencesHelper h = new PreferencesHelper(this);
			int port = 4569;
			// An unparsable port keeps the default: "abc" leaves 4569.
			try {
				port = Integer.parseInt(h.mRoamingPort);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			getVoipService().register(h.mRoamingHost, port, h.mRoamingUser, h.mRoamingPassword);
		}
	}
	
	public void showNotification(String title, String text, int icon) {
        
		// Does nothing until register has assigned mPreferencesHelper, so the status and
		// notification stay unchanged before then.
		if (mPreferencesHelper != null) {
			
			switch (icon) {
				case R.drawable.rh_wifi_bw_green:
					Log.d(TAG, "notification icon green");
					mPreferencesHelper.setRipHubGreen(true);
					break;
				case R.drawable.rh_wifi_bw_red:
					Log.d(TAG, "notification icon red");
					mPreferencesHelper.setRipHubGreen(false);
					break;
				case R.drawable.rh_wifi_bw_yellow:
					Log.d(TAG, "notification icon yellow");
					mPreferencesHelper.setRipHubGreen(false);
					break;
				default:
					Log.e(TAG, "unknown notification icon");
					mPreferencesHelper.setRipHubGreen(false);
					break;
			}
			
			// The icon id stored here is what the watchdog reads as the registration state.
			mNotificationStatus = icon;
			
	        NotificationCompat.Builder  builder = new NotificationCompat.Builder(this);
	        builder.setSmallIcon(icon);
	        builder.setContentTitle(title);
	        builder.setContentText(text);
	        
	        Intent myIntent = new Intent(this, NotificationClickService.class);
	        PendingIntent contentIntent = PendingIntent.getActivity(this, mNotificationId, 
	                myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        builder.setContentIntent(contentIntent);
	        
	        Notification notification = builder.getNotification();
	        // Moves the service to the foreground, or updates its notification if it is already
	        // there.
	        startForeground(mNotificationId, notification);
		}
    }
	
	public VoipService getVoipService() {
		if (mVoipService == null) {
			mVoipService = new IAX2Service(this);
		}
		return mVoipService;
	}
	    
    public void stop() {
    	// mStop makes repeat calls do nothing, and it also ends the watchdog loop on its next
    	// check.
    	if (!mStop) {
    		Log.d(TAG, "Service stopping...");
    		if (FlurryAgent.isSessionActive()) {
    			FlurryAgent.onEndSession(this);
    		}
    		if (getVoipService() != null) {
    			getVoipService().unregister();
			}
    		mStop = true;
    		stopSelf();
		}
    }
}
