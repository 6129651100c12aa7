/*
 * Routes a launch to the right place. With no intent extras, it opens the screen that matches the
 * user's vertical template. With extras, it binds to RoamingRegisterService to call the passed
 * number, stop the service, or both. getExtras fills the destination and stop flags first;
 * onCreate then either starts another activity or binds, and the callbacks in mConnection run
 * prepareCall and makeCall once the service arrives. The destination and the service are held in
 * static fields so that static makeCall can reach them. The activity sets no content view and
 * finishes once it has started a screen, placed the call, stopped the service or hit an error.
 */
package com.selrorix.riphub.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.helper.ToastHelper;
import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;

public class MainActivity extends Activity {
	
	/**
	 * Log tag taken from the app name in onCreate; being static, makeCall logs with the value the
	 * last created instance set.
	 */
	private static String tag;
    /**
     * Static so that static makeCall can reach the VoIP service; it is set in onServiceConnected
     * and not cleared on unbind, so it still points at the service after prepareCall unbinds.
     */
    private static RoamingRegisterService mService; // Variable for storing Service object.	
    private LocalUserPreferences mLocalUserPreferences;
	private PreferencesHelper mPreferencesHelper;

	/**
	 * Number pair from the "phoneNumber" extra, indexed by PhoneNumberHelper.ORIGINAL and
	 * NORMALIZED; getExtras, prepareCall and makeCall rewrite the NORMALIZED entry in place. Null
	 * when no number was passed.
	 */
	private static String []  mDestination;
	/**
	 * True when the launching intent carries "stop"; the service is then stopped after any call.
	 */
	private boolean mStopService;
	/**
	 * True only when the intent has no extras at all, which selects the plain-launch path.
	 */
	private boolean mNoParameters;
	/**
	 * Tracks whether mConnection is bound, so that prepareCall and the stop branch unbind only
	 * once between them.
	 */
	private boolean mBound;

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session for the visible period; onStop ends it.
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        tag=this.getString(R.string.app_name);
		Log.d(tag, "MainActivity: onCreate");		

		mBound = false;
		mPreferencesHelper = new PreferencesHelper(this);
        mLocalUserPreferences = new LocalUserPreferences(this);
		
	    // A value of -1 means no main package was found; nothing else can work, so the activity
	    // exits before reading extras.
	    if (mPreferencesHelper.mInstalledPackage == -1) {
	    	Log.d(tag, "MainActivity: no main package installed");
	    	ToastHelper.showToast(this, getString(R.string.no_main_app));
			MainActivity.this.finish();
	    	return;
	    }

		getExtras();
		// With no extras, the launch only opens a screen and never touches the service.
		if (mNoParameters) {     
			if (!mLocalUserPreferences.getRipDialerEnabled()) {
				Log.e(tag, "MainActivity: app not enabled");
		        ToastHelper.showToast(this, getString(R.string.not_enabled));
				MainActivity.this.finish();
				return;
			}

			Intent intent;
			
			// See which activity to start (based on vertical template)
	        switch (mLocalUserPreferences.getVerticalTemplate()) {
		        // "ripport" or "ripportq" opens RipPortActivity, and "7", "10" or "14" open
		        // VerticalActivity. Any other template starts nothing, but the activity still
		        // finishes.
		        case "ripportq":
		        case "ripport":
		        	Log.d(tag, "MainActivity: ripport");
		        	intent = new Intent(this, RipPortActivity.class);
		        	break;
		        case "7":
		        case "10":
		        case "14":
		        	Log.d(tag, "MainActivity: vertical");
		        	intent = new Intent(this, VerticalActivity.class);
		        	break;
		        default:
		        	Log.d(tag, "MainActivity: none");
		        	intent = null;
		        	break;
	        }
	        
	        // Start chosen activity, and finish MainActivity
            if (intent != null) {
    	        // The new-task flags let the target run in its own task even though this activity
    	        // finishes right after.
    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_FROM_BACKGROUND);
    	        startActivity(intent);
            }
	        MainActivity.this.finish();
	        
		} else {
			// Extras holding neither a number nor a stop flag leave nothing to do.
			if (mStopService || mDestination != null) {
		    	Log.d(tag, "MainActivity: stopping or calling");

				// Bind to the register service
				Intent bindIntent = new Intent(this, RoamingRegisterService.class);
				// BIND_AUTO_CREATE creates the service if needed; the work continues in
				// onServiceConnected once the binder arrives.
				bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Once bound, the connection callbacks finish the activity.
				MainActivity.this.finish();
			}
		}
	}
		
    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

        	Log.d(tag, "MainActivity service bound");

        	// Cast the IBinder and get the service instance
            RoamingRegisterService.LocalBinder binder = (RoamingRegisterService.LocalBinder) service;
            // The local binder hands back the service object itself, so the calls below are plain
            // method calls.
            mService = binder.getService();
            mBound = true;
            
            // Calls RipDialer
    		if (mDestination != null) {
    			Log.d(tag, "MainActivity calls");
    			prepareCall();
    		}
    		
    		//and finish main activity after that
    		if (mStopService) {
    			Log.d(tag, "MainActivity stops service");
    			// prepareCall has already unbound when there was a destination as well.
    			if (mBound) {
    				unbindService(mConnection);
    			}
    			mBound = false;
    			// The service is stopped through the reference kept after unbinding, so this still
    			// works when prepareCall has already released the binding.
    			mService.stop();
    			MainActivity.this.finish();
    		}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Runs when the service's process dies unexpectedly; only the bound flag is reset, and
            // mService keeps its old value.
            mBound = false;
        }

        @Override
        public void onNullBinding(ComponentName arg0) {
            // No service to call or stop through: nothing is left to wait for.
            MainActivity.this.finish();
        }
    };


	/**
	 * Releases the binding, then checks in order that the VoIP service is registered, that the
	 * notification icon shows the green Wi-Fi state, and that a normalized destination exists. The
	 * first failed check shows its toast, turns off the keypad preference and finishes. When every
	 * check passes, the number is prepared and makeCall places the call.
	 */
	public void prepareCall() {
		if (!mBound) {
	    	Log.e(tag, "MainActivity: Service not bound");
	        ToastHelper.showToast(this, getString(R.string.error_no_service));
        	mLocalUserPreferences.setShowKeypad(false);
			MainActivity.this.finish();
		} else {
			unbindService(mConnection);
			mBound = false;
			// mService stays set after unbinding, so the checks and the call below still reach the
			// service.
			if (!mService.getVoipService().isRegistered()) {
				Log.d(tag, "MainActivity: Not registered");
		        ToastHelper.showToast(this, getString(R.string.error_unregistered));
	        	mLocalUserPreferences.setShowKeypad(false);
				MainActivity.this.finish();
			
			} else if (RoamingRegisterService.mNotificationStatus != R.drawable.rh_wifi_bw_green) {
				Log.d(tag, "MainActivity: Not green");
				ToastHelper.showToast(this, getString(R.string.error_not_green));
				mLocalUserPreferences.setShowKeypad(false);
				MainActivity.this.finish();
								
			} else if (mDestination != null && !mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED].equals("")) {
				
				// A number not in international form (no leading "+" or "00") gets its normalized
				// form stripped, while an international one is dialled as typed. For example,
				// ORIGINAL "+4412" makes NORMALIZED "+4412", which makeCall then turns into
				// "004412".
				if (!mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.ORIGINAL].startsWith("+") && !mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.ORIGINAL].startsWith("00"))
					mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED] = net.zenrevia.ripdialer.helper.PhoneNumberHelper.getStrippedNumber(mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED]);
				else
					mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED] = mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.ORIGINAL];

				Log.d(tag, "MainActivity: calling: number/extension " + mPreferencesHelper.mRoamingUser + " calls " + mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED]);					
				makeCall();
				MainActivity.this.finish();
				
	    	} else {
	    		Log.e(tag, "MainActivity: Invalid destination");
		        ToastHelper.showToast(this, getString(R.string.error_invalid_uri));
	        	mLocalUserPreferences.setShowKeypad(false);
	    		MainActivity.this.finish();
	    	}
		}
	}
	
	/**
	 * Reads the launch extras. When extras are present but lack "stop", the flag is false; when
	 * they lack "phoneNumber", the destination is null.
	 */
	private void getExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mDestination = getIntent().getExtras().getStringArray("phoneNumber");
			mStopService = getIntent().getExtras().getBoolean("stop");
			mNoParameters = false;
		} else {
			mDestination = null;
			mStopService = false;
			mNoParameters = true;
		}
		
		// Unless the normalized number is exactly the SIM user id followed by the original, it is
		// rebuilt from the original with PhoneNumberHelper.removeHash.
		if (mDestination != null && !mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED].equals(mLocalUserPreferences.getSimUserId()+mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.ORIGINAL])) {
			mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED] = net.zenrevia.ripdialer.helper.PhoneNumberHelper.removeHash(mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.ORIGINAL]);
			Log.d(tag, "MainActivity: mDestination=" + mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED]);
		}

		Log.d(tag, "MainActivity: mStopService:" + mStopService + " mNoParameters:" + mNoParameters);
	}
	
	/**
	 * Calls the normalized number through the VoIP service after turning "+" into "00".
	 * String.replace changes every "+", not only a leading one. It needs mService set and
	 * mDestination non-null, which the prepareCall branch that calls it provides.
	 */
	public static void makeCall() {
		Log.d(tag, "MainActivity: makeCall to " + mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED]);
		if (mDestination != null && !mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED].equals(""))
		{
			if (mDestination != null && mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED].startsWith("+"))
				mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED] = mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED].replace("+", "00");
	
            mService.getVoipService().call(mDestination[net.zenrevia.ripdialer.helper.PhoneNumberHelper.NORMALIZED]);
            
		} else {
			Log.e(tag, "MainActivity: variables not defined to call!");
		}
	}
    
	@Override
	public void onDestroy() {        
        Log.d(tag, "MainActivity: onDestroy");
        try {
        	// Unbinding a connection that is no longer bound throws IllegalArgumentException, as
        	// happens after prepareCall or the stop branch, so any exception here is ignored.
        	unbindService(mConnection);
        } catch (Exception e) {
        	
        }
        mBound = false;
		super.onDestroy();
	}

}
