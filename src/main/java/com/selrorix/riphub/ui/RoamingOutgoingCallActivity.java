/*
 * Shows the screen for an outgoing call with only the end-call control enabled. It keeps a static
 * self reference and a running flag so RoamingInCallActivity can finish it once the call connects.
 */
package com.selrorix.riphub.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.selrorix.riphub.helper.ViewsHelper;

import net.zenrevia.ripdialer.R;

public class RoamingOutgoingCallActivity extends RoamingCallScreen {

	public static RoamingOutgoingCallActivity mThis;
	public static boolean mIsRunning = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(getString(R.string.app_name), "RoamingOutgoingCallActivity: onCreate");
		super.onCreate(savedInstanceState);
		showButtons();
		mIsRunning = true;
		mThis = this;
	}
	
	@Override
	protected void showButtons() {
		ViewsHelper.enableViewsRecursively((ViewGroup)mEndView);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), "RoamingOutgoingCallActivity: onDestroy");		
		// A call still in progress is ended here unless the in-call screen is running, since in
		// that case closing this screen is part of the hand-over.
		if (mCallManager != null && mCallManager.isCallInProgress()) {
			if (!RoamingInCallActivity.mIsRunning) {
				Log.d(getString(R.string.app_name), "RoamingOutgoingCallActivity: mVoipService.isCallInProgress() && !RoamingInCallActivity.mIsRunning");
				// we are away from call screen
				endCall();
			}
		}
		
		mIsRunning = false;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		Log.d(getString(R.string.app_name), "RoamingOutgoingCallActivity: onResume");
		super.onResume();
		mIsRunning = true;
	}
	
	@Override
	public void onPause() {
		Log.d(getString(R.string.app_name), "RoamingOutgoingCallActivity: onPause");
		super.onPause();
		mIsRunning = true;
	}
}
