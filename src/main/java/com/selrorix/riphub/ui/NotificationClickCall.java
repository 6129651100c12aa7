/*
 * Reopens whichever call screen is running when the call notification is tapped, going by the
 * static mIsRunning flags of the three call activities, and then finishes without showing anything
 * itself.
 */
package com.selrorix.riphub.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;

public class NotificationClickCall extends Activity {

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
        Log.d(this.getString(R.string.app_name), "NotificationClickCall: onCreate");
		super.onCreate(savedInstanceState);	
		
		Class<?> classToStart = null;
		
		if (RoamingIncomingCallActivity.mIsRunning) {
	        Log.d(this.getString(R.string.app_name), "NotificationClickCall: RoamingIncomingCallActivity running");
			classToStart = RoamingIncomingCallActivity.class;
		}
		// The checks run in sequence and later matches overwrite earlier ones, so when several
		// flags are set, in-call wins over outgoing, and outgoing wins over incoming.
		if (RoamingOutgoingCallActivity.mIsRunning) {
	        Log.d(this.getString(R.string.app_name), "NotificationClickCall: RoamingOutgoingCallActivity running");
			classToStart = RoamingOutgoingCallActivity.class;
		}
		if (RoamingInCallActivity.mIsRunning) {
	        Log.d(this.getString(R.string.app_name), "NotificationClickCall: RoamingInCallActivity running");		
			classToStart = RoamingInCallActivity.class;
		}

		// When no call screen is running, this activity just finishes.
		if (classToStart == null) {
	        Log.e(this.getString(R.string.app_name), "NotificationClickCall: no class running");
	        this.finish();
		} else {
	        Intent i = new Intent(this, classToStart);
	        // The explicit class picks the screen; the main action and launcher category make the
	        // start look like a launcher start.
	        i.setAction(Intent.ACTION_MAIN);
	        i.addCategory(Intent.CATEGORY_LAUNCHER);       
	        startActivity(i);
	        this.finish();
		}
	}
}
