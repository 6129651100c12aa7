/*
 * Shows the screen for an incoming call over the lock screen, with the accept and decline controls
 * enabled. It keeps a static reference to itself and a running flag so RoamingInCallActivity can
 * finish it when the call connects. On creation it starts a background channel lookup for the
 * stored original number. When a channel comes back, the caller line shows the channel's caller ID
 * prefix, or "Business Call" if the prefix is empty, and the number line shows the caller's
 * number.
 */
package com.selrorix.riphub.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrorix.riphub.client.GetChannelRequest;
import com.selrorix.riphub.client.GetChannelResult;
import com.selrorix.riphub.helper.BackgroundNotificationHelper;
import com.selrorix.riphub.helper.ViewsHelper;
import com.selrorix.riphub.task.GetChannelTask;
import com.selrorix.riphub.task.TaskFinishedListener;

import net.zenrevia.ripdialer.R;

public class RoamingIncomingCallActivity extends RoamingCallScreen {
	
	private static final String TAG = "RoamingIncomingCall";
	
	public static RoamingIncomingCallActivity mThis;
	public static boolean mIsRunning = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		
		ViewsHelper.enableViewsRecursively((ViewGroup)mAcceptView);
		ViewsHelper.enableViewsRecursively((ViewGroup)mDeclineView);
		
		mIsRunning = true;
		mThis = this;
		
		getChannel();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		mIsRunning = false;
		super.onDestroy();
		// The reference is cleared only if it still points at this instance, so a newer screen
		// created before this one is destroyed keeps its reference.
		if (mThis == this) {
			mThis = null;
		}
	}
	
	@Override
	public void backgroundMode(boolean mode) {
		Log.d(TAG, "backgroundMode:" + mode);
		if (mode) {			
			BackgroundNotificationHelper.showNotification(mThis, "title", "text", R.drawable.rh_phone_icon);
		} else {
			BackgroundNotificationHelper.removeNotification(mThis);
		}
	}
	
	private void getChannel() {
		Log.d(TAG, "getChannel()");
		// mThis was set in onCreate before this call, so the task receives this activity.
		GetChannelTask task = new GetChannelTask(mThis, onGetChannelFinished);
		String destination = mLocalUserPreferences.getOriginalNumber();
		task.execute(new GetChannelRequest(destination));
	}
	
	private TaskFinishedListener<GetChannelResult> onGetChannelFinished = new TaskFinishedListener<GetChannelResult>() {
		
		@Override
		public void onTaskFinished(GetChannelResult result) {
			
			// With no channel, the caller and number lines keep what the base screen showed.
			if (result == null) {
				
				Log.d(TAG, "No channel found!");
				
			} else {
				
				Log.d(TAG, "Channel found: " + result);
				
				// The caller line is read before it is overwritten. If it shows the unknown text,
				// the number from the information line is used instead, so the number is not lost.
				String number = mCallerNameView.getText().toString();
				if (number.equals(getString(R.string.unknown))) {
					number = ((TextView)mInformationView.findViewById(R.id.information_number_text)).getText().toString();
				}
	            
	            String name = "Business Call";
	            if (!result.getCallerIdPrefix().isEmpty()) {
	            	name = result.getCallerIdPrefix();
	            	name = name.trim();
	            	// The prefix is trimmed first, then one trailing colon or dash is dropped:
	            	// "Sales: " becomes "Sales:" and then "Sales".
	            	if (name.endsWith(":") || name.endsWith("-")) {
	            		name = name.substring(0, name.length()-1); // remove trailing colon or dash
	            	}
	            	
	            }
	            
	            mCallerNameView.setText(name);
	            ((TextView)mInformationView.findViewById(R.id.information_number_text)).setText(number);
			}
		}
	};
}
