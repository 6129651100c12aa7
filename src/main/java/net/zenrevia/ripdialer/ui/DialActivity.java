/*
 * Sends the caller id and destination from the launching intent to the call service through
 * CallHelper, then turns the reply into this activity's result. onCreate reads the extras and
 * starts the request at once. The anonymous TaskFinishedListener gets the CallRequestResult and
 * takes one of four paths: a retry dialog, the setup wizard, a callback path, or finishing with an
 * intent that carries the CALL_REQUEST_* extras. Leaving by Back or by a user leave hint cancels
 * the pending request held in mCallHelper. Analytics sessions open in onStart and close in onStop.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallRequestResult;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.helper.CallHelper;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

public class DialActivity extends BrandedActivityBase {

	public static final int CALL_REQUEST_RESULT = 13;
	public static final String CALL_REQUEST_ACCEPTED = "com.selrorix.comtelcommunications.call_request_accepted";
	public static final String CALL_REQUEST_VERIFIED = "com.selrorix.comtelcommunications.call_request_verified";
	public static final String CALL_REQUEST_ACCESS_NUMBER = "com.selrorix.comtelcommunications.call_request_access_number";
	public static final String CALL_REQUEST_RIP_EXT = "com.selrorix.comtelcommunications.call_request_rip_ext";
	
	private int mIdCallerId;
	private String[] mDestination;
	private LocalUserPreferences mLocalUserPreferences;
	private CallHelper mCallHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final String tag = getString(R.string.app_name);
		Log.d(tag, "DialActivity: onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dial);
		setTitleAndIcon();
		// Both extras are read without a guard, so the launching intent must carry an int
		// "callerId" and a String array "phoneNumber"; getExtras() returning null would throw
		// here.
		mIdCallerId = getIntent().getExtras().getInt("callerId");
		mDestination = getIntent().getExtras().getStringArray("phoneNumber");
		mLocalUserPreferences = new LocalUserPreferences(this);
		// The request is sent from onCreate, so it goes out again whenever the activity is
		// recreated.
		sendCallDetails();
	}
	
	@Override
	public void onBackPressed() {
		final String tag = getString(R.string.app_name);
		Log.d(tag, "DialActivity: onBackPressed");
		// super.onBackPressed() finishes the activity by default; the pending request is then
		// cancelled through cancel().
		super.onBackPressed();
		cancel();
	}
	
	@Override
	protected void onUserLeaveHint() {
		final String tag = getString(R.string.app_name);
		Log.d(tag, "DialActivity: onUserLeaveHint");
		super.onUserLeaveHint();
		// A leave hint, such as pressing Home, does not finish the activity, but the request is
		// still cancelled. Coming back does not resend it, because sendCallDetails runs only from
		// onCreate and from the retry button.
		cancel();
	}
	
	@Override
	protected void onStart() {
		final String tag = getString(R.string.app_name);
		Log.d(tag, "DialActivity: onStart");
		super.onStart();
		FlurryAgent.init(this, "FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		final String tag = getString(R.string.app_name);
		Log.d(tag, "DialActivity: onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public void sendCallDetails() {
		final String tag = getString(R.string.app_name);
		Log.d(tag, "DialActivity: sendCallDetails");
		// Each call builds a fresh CallHelper and replaces mCallHelper, so after a retry cancel()
		// targets the newest request.
		mCallHelper = new CallHelper(this, mIdCallerId, mDestination, mCallRequestTaskFinishedListener);
		mCallHelper.sendCallDetails(false);
	}

	private TaskFinishedListener<CallRequestResult> mCallRequestTaskFinishedListener = 
		new TaskFinishedListener<CallRequestResult>() {
		@Override
		public void onTaskFinished(CallRequestResult result) {
			final String tag = getString(R.string.app_name);
			Log.d(tag, "DialActivity: TaskFinishedListener");
			// A null result is treated as a connection failure. The dialog cannot be dismissed, so
			// the user must choose: retry calls sendCallDetails again, and cancel finishes with
			// RESULT_CANCELED.
			if (result == null) {
				new AlertDialog.Builder(DialActivity.this)
				.setTitle(getString(R.string.unable_to_connect))
				.setMessage(getString(R.string.unable_to_connect_please_check))
				.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendCallDetails();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}) 
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.show();
			}
			else if (!result.isVerified()) {
				// Call ID not verified
				mCallHelper.startSetupWizardActivity();
				// No result is set on this path, so the caller gets the default RESULT_CANCELED
				// after the setup wizard has been started.
				finish();
			}
			else if (!result.isAccepted()) {
				// Call request not accepted
				Intent activityResult = new Intent();
				activityResult.putExtra(CALL_REQUEST_ACCEPTED, result.isAccepted());
				activityResult.putExtra(CALL_REQUEST_VERIFIED, result.isVerified());
				activityResult.putExtra(CALL_REQUEST_ACCESS_NUMBER, result.getAccessNumber());
				// A refusal still returns RESULT_OK, so callers must read CALL_REQUEST_ACCEPTED,
				// which is false here, to tell it apart; CALL_REQUEST_RIP_EXT is not set on this
				// path.
				setResult(RESULT_OK, activityResult);
				finish();
			}
			else if (result.getAccessNumber() == null) {
				// No access number available - call back directly if configured,
				// otherwise ask the user whether to request a callback
				if (mLocalUserPreferences.getCallbackMode()) {
					doCallback();
				}
				else {
					new AlertDialog.Builder(DialActivity.this)
					.setTitle(getString(R.string.service_temporarily_unavailable))
					.setMessage(getString(R.string.request_callback_text))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doCallback();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling finishes without calling setResult, so the caller sees
							// RESULT_CANCELED.
							finish();
						}
					}) 
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
				}
			}
			else {
				// Got access number
				Intent activityResult = new Intent();
				activityResult.putExtra(CALL_REQUEST_ACCEPTED, result.isAccepted());
				activityResult.putExtra(CALL_REQUEST_VERIFIED, result.isVerified());
				activityResult.putExtra(CALL_REQUEST_ACCESS_NUMBER, result.getAccessNumber());
				// Only this path adds CALL_REQUEST_RIP_EXT; here the result is verified and
				// accepted and has a non-null access number.
				activityResult.putExtra(CALL_REQUEST_RIP_EXT, result.getRipExt());
				setResult(RESULT_OK, activityResult);
				finish();
			}
		}
	};

	private void cancel() {
		final String tag = getString(R.string.app_name);
		Log.d(tag, "DialActivity: cancel");
		// mCallHelper is set only by sendCallDetails, so this guard covers a cancel that arrives
		// before any request exists.
		if (mCallHelper != null) {
			mCallHelper.cancelCallDetailsTask();
		}
	}
	
	void doCallback() {
		// TODO - get this working
		Toast my_toast = Toast.makeText(this, "TODO: request callback with callerid", Toast.LENGTH_LONG);
    	my_toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
    	my_toast.show();
		finish();
	}

}
