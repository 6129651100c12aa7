/*
 * Turns on VoIP mode and holds the screen with a non-cancelable progress dialog. Meanwhile a
 * background loop polls every 100 ms until the helper shows no dialog and the preferences report
 * the green state, or until the wait runs out. onPreExecute creates the helper and the progress
 * dialog that doInBackground relies on. On completion the dialogs are closed, and then either a
 * timeout alert appears or the listener is called with null.
 */
package com.selrorix.riphub.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.helper.VoIPServiceHelper;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

public class EnableVoipTask extends AsyncTask<TaskFinishedListener, Void, TaskFinishedListener> {
	
	private static final int INITIAL_WAIT = 500;
	/**
	 * Together with INITIAL_WAIT this caps the wait at 500 + 50 × 100 = 5500 ms, counting only
	 * polls made while no helper dialog is open.
	 */
	private static final int TIMEOUT = 50; // x100ms plus initial wait
	
	Activity mThis;
	ProgressDialog mProgressDialog;
	VoIPServiceHelper mVoipHelper;
	LocalUserPreferences mLocalUserPreferences;
	boolean perm;
	/**
	 * Cleared once the helper has shown an alert dialog, which suppresses the timeout message.
	 */
	boolean mShowTimeout;
	
	public EnableVoipTask(Activity act, boolean perm) {
		super();
		this.mThis = act;
		this.mLocalUserPreferences = new LocalUserPreferences(this.mThis);
		this.perm = perm;
	}
	
	public EnableVoipTask(Activity act) {
		super();
		this.mThis = act;
		this.mLocalUserPreferences = new LocalUserPreferences(this.mThis);
		this.perm = true;
	}

	@Override
	protected TaskFinishedListener doInBackground(TaskFinishedListener... params) {
		mShowTimeout = true;
		// Initial wait
		try {
			Thread.sleep(INITIAL_WAIT);
		} catch (Exception e) {}
		for(int secondsWaiting = 0; (mVoipHelper.isShowingAnyDialog() || !mLocalUserPreferences.isRipHubGreen()) && secondsWaiting < TIMEOUT; secondsWaiting++) {
			if(mVoipHelper.isShowingAnyDialog()) {
				try {
					mProgressDialog.dismiss();
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				}
				// Cancels out the loop increment, so a poll spent with a helper dialog open does
				// not count toward TIMEOUT.
				secondsWaiting--; // Waiting for dialogs to dismiss, so don't increase.
			}
			if(mVoipHelper.isShowingAlertDialog()) {
				mShowTimeout = false;
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
		// execute must be given at least one listener, and the first one is handed to
		// onPostExecute.
		return params[0];
	}
	
	@Override
	protected void onPostExecute(TaskFinishedListener result) {
		mVoipHelper.dismissDialogs();
		if(mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		// The listener runs if the green state was reached or an alert dialog was seen. Only a
		// timeout with no alert shows the message instead.
		if(!mLocalUserPreferences.isRipHubGreen() && mShowTimeout) {
			AlertDialog.Builder builder = 
				new AlertDialog.Builder(mThis)
					.setTitle(mThis.getString(R.string.app_name))
					.setMessage(mThis.getString(R.string.voip_timeout))
					.setNeutralButton(android.R.string.ok, null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(false);
			builder.show();
		}
		else {
			result.onTaskFinished(null);
		}
	}

	@Override
	protected void onPreExecute() {
		mVoipHelper = new VoIPServiceHelper(mThis);
		mVoipHelper.enableVoIPMode();
		if(!new PreferencesHelper(mThis).isVerticalTemplate())
			mLocalUserPreferences.setRipDialerRoamingMode(true);
		
		if(perm) {
			mProgressDialog = ProgressDialog.show(mThis, 
				mThis.getString(R.string.app_name),
				mThis.getString(R.string.enabling_voip));
		}
		else {
			mProgressDialog = ProgressDialog.show(mThis, 
					mThis.getString(R.string.app_name),
					mThis.getString(R.string.please_wait));
		}
		mProgressDialog.setCancelable(false);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	

}
