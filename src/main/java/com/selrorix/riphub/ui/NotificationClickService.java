/*
 * Asks, when the service notification is tapped, whether to turn off VoIP mode (vertical template)
 * or roaming mode. On "yes" it shuts things down in three steps. First, MainActivity is started
 * with the "stop" extra so it binds to and stops RoamingRegisterService. Then the main package's
 * background processes are killed. Finally, the VoIP-mode preference and the repeating
 * re-registration alarm are turned off. "No" just finishes.
 */
package com.selrorix.riphub.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.helper.ToastHelper;
import com.selrorix.riphub.receiver.ReregAlarmReceiverManager;
import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;

public class NotificationClickService extends Activity {

	/**
	 * Read once in onCreate; it chooses both the dialog text and the closing toast.
	 */
	boolean isVertical=false;

    @Override
    protected void onStart() {
        super.onStart();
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
        Log.d(this.getString(R.string.app_name), "notification icon click");
		super.onCreate(savedInstanceState);
		
		isVertical=new PreferencesHelper(this).isVerticalTemplate();
		
		new AlertDialog.Builder(this)
		.setTitle(this.getString(R.string.app_name))
		.setMessage(this.getString(isVertical?R.string.disable_voip_mode:R.string.disable_roaming_mode))
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	disableVoipMode();
		    	NotificationClickService.this.finish();
		    }
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) { 
		    	NotificationClickService.this.finish();
		    }
		})
		.setIcon(android.R.drawable.ic_dialog_info)
		.setCancelable(false)
		.show();
	}
	
	public void disableVoipMode() {
        Log.d(this.getString(R.string.app_name), "NotificationClick: roaming disabled");		        
        stopService();
        stopMainPackage();
        disableVoipModePref();
		ToastHelper.showToast(this, this.getString(isVertical ? R.string.voip_disabled : R.string.roaming_disabled));
		NotificationClickService.this.finish();
	}
	
	public void stopService() {
	    Log.d(NotificationClickService.this.getString(R.string.app_name), "NotificationClick: stop service");
        Intent i = new Intent();
		i.setClass(NotificationClickService.this, MainActivity.class);
		// MainActivity sees extras with "stop" set and no number, so it only stops the service.
		i.putExtra("stop", true);
		startActivity(i);		
	}
	
	public void disableVoipModePref() {
	    Log.d(NotificationClickService.this.getString(R.string.app_name), "NotificationClick: disableVoipModePref");
		PreferencesHelper preferencesHelper = new PreferencesHelper(this);
		preferencesHelper.setRipDialerVoipMode(false);
		new ReregAlarmReceiverManager(this).stopRepeating();
	}

	public void stopMainPackage() {
		PreferencesHelper preferencesHelper = new PreferencesHelper(this);
		
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// killBackgroundProcesses affects only processes in the background and needs the
		// KILL_BACKGROUND_PROCESSES permission.
		activityManager.killBackgroundProcesses(preferencesHelper.getMainPackage());
	}
}
