/*
 * Shows the screen for a connected call, full-screen and over the lock screen. On creation it
 * marks itself running, clears the running flags of the incoming and outgoing screens, and
 * finishes whichever of them still exists. It then enables the call controls, or opens
 * FirstActivity when the call manager reports no call. A background task appends an
 * hours:minutes:seconds clock to the number label once a second while the call lasts. onResume
 * starts a fresh copy of that task, and onPause, onStop and onDestroy cancel it.
 */
package com.selrorix.riphub.ui;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.helper.ViewsHelper;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.ui.FirstActivity;

public class RoamingInCallActivity extends RoamingCallScreen implements SensorEventListener {

	private static final String TAG = "RoamingInCallScreen";
	/**
	 * Static so the other call screens can read it; RoamingOutgoingCallActivity checks it before
	 * ending the call when it is destroyed.
	 */
	public static boolean mIsRunning = false;
	private AsyncTask mDurationUpdateTask; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		mIsRunning = true;
		
		// close the other call screens
		RoamingIncomingCallActivity.mIsRunning = false;
		RoamingOutgoingCallActivity.mIsRunning = false;
		
		// Each finish sits in its own try because the other screen's static instance may be null;
		// any exception is ignored so the second screen is still handled.
		try  { RoamingOutgoingCallActivity.mThis.finish(); } catch (Exception e) {  }
        try  { RoamingIncomingCallActivity.mThis.finish(); } catch (Exception e) {  }
        
		showButtons();
	}
	
	@Override
	protected void showButtons() {
		Log.d(TAG, "showButtons");
		// Controls are enabled only while a call is active; with no call or no manager, the user
		// is sent to FirstActivity instead.
		if (mCallManager != null && mCallManager.isInCall()) {
			if (mKeypadButton != null) {
				mKeypadButton.setEnabled(true);
			}
			ViewsHelper.enableViewsRecursively((ViewGroup)mEndView);
			mKeypadText.setVisibility(View.GONE);
			ViewsHelper.enableIB(mMuteButton);
			ViewsHelper.enableIB(mSpeakerButton);
			ViewsHelper.enableIB(mHoldButton);
			ViewsHelper.enableIB(mKeypadButton);
			mKeypadButton.setEnabled(true);
			
			PreferencesHelper pHelper = new PreferencesHelper(this);
			// Transfer controls need both the preference and the call manager to allow transfers.
			if (pHelper.isRipport() && mCallManager.transfersEnabled()) {
				ViewsHelper.enableViewsRecursively((ViewGroup)mTransferView);
				mRightContactsHelper.enableButtons();
			}
			// The show-keypad flag is cleared as soon as it is read, so the keypad opens once. The
			// click waits 500 ms on a worker thread and is then posted to the UI thread, because
			// views may only be touched there.
			if (mLocalUserPreferences.getShowKeypad()) {
			   	mLocalUserPreferences.setShowKeypad(false);
            	Thread showKeyboard = new Thread() {
                	public void run() {
                		try {
                			sleep(500);
                		} catch (Exception e) {
                			Log.d(TAG, "sleep exception: " + e);
                		}
                		runOnUiThread(new Runnable() {
							@Override
							public void run() {
	                        	mKeypadButton.performClick();
							}
                		});
                	}
            	};
            	showKeyboard.start();
            }
			
			// This only builds the timer task; onResume is what executes it.
			createDurationUpdateTask();
			
		} else {						
			Intent activityIntent = new Intent(this, FirstActivity.class);
	        startActivity(activityIntent);
		}
        
	}

	/**
	 * The label text is captured once, so each tick writes that text plus the current clock
	 * instead of appending to the last clock. The loop ends when the call ends, the manager is
	 * null, or the task is cancelled. cancel(true) interrupts the sleep, the catch swallows it,
	 * and the loop check then sees the cancellation.
	 */
	private void createDurationUpdateTask() {
		// create duration task
		final String originalText = ((TextView)mInformationView.findViewById(R.id.information_number_text)).getText().toString();
		final TextView field = (TextView)mInformationView.findViewById(R.id.information_number_text);
		mDurationUpdateTask = new AsyncTask<Object, Void, Void>() {
		    @Override protected Void doInBackground(Object... id) {
		        while (mCallManager != null && mCallManager.isInCall() && !isCancelled()) {
		            try {
		                final int totalSecs = mCallManager.getCallDurationSecs();
		                // Example: 3725 seconds gives 1 hour, 3725 % 3600 = 125 seconds giving 2
		                // minutes, and 3725 % 60 = 5 seconds, shown as 01:02:05.
		                final int hours = totalSecs / 3600;
		                final int minutes = (totalSecs % 3600) / 60;
		                final int seconds = totalSecs % 60;

		                final String clock = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		                
		                runOnUiThread(new Runnable() {
							@Override
							public void run() {
								field.setText(originalText + " - " + clock);
							}
		                });
		                
		                Thread.sleep(1000);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		        }
		        return null;
		    }
		};
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// endCall runs before the running flag is cleared and the timer cancelled.
		endCall();
		mIsRunning = false;
		if (mDurationUpdateTask != null) {
			mDurationUpdateTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		if (mIsRunning) {
			mIsRunning = true;
			// A new task is built each time because an AsyncTask instance can be executed only
			// once. The null check means nothing starts until showButtons has built the first
			// task.
			if (mDurationUpdateTask != null && mDurationUpdateTask.getStatus() != AsyncTask.Status.RUNNING) {
				createDurationUpdateTask();
				mDurationUpdateTask.execute(new Object());
			}
		}
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		mIsRunning = true;
		if (mDurationUpdateTask != null) {
			mDurationUpdateTask.cancel(true);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mDurationUpdateTask != null) {
			mDurationUpdateTask.cancel(true);
		}
	}
}
