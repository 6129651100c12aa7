/*
 * Runs a chain of three server requests: configuration, then the custom app name, then the custom
 * app images, each started from the previous one's completion listener. Configuration values go
 * into LocalUserPreferences. A name of "none" ends the chain early with branding marked as
 * retrieved; any other name is kept until the images arrive, then both are saved and FirstActivity
 * is started. A null result at any step shows a retry or cancel dialog that re-sends only the step
 * that failed. Leaving through Back or the Home key cancels all started tasks and finishes the
 * activity.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetConfigRequest;
import net.zenrevia.ripdialer.client.GetConfigResult;
import net.zenrevia.ripdialer.client.GetCustomAppImagesRequest;
import net.zenrevia.ripdialer.client.GetCustomAppImagesResult;
import net.zenrevia.ripdialer.client.GetCustomAppNameRequest;
import net.zenrevia.ripdialer.data.CustomBrandingRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.CustomBranding;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.GetConfigTask;
import net.zenrevia.ripdialer.task.GetCustomAppImagesTask;
import net.zenrevia.ripdialer.task.GetCustomAppNameTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

public class RetrieveCustomBrandingActivity extends Activity {
	public static final int RETRIEVE_CUSTOM_BRANDING_RESULT = 14;
	
	private LocalUserPreferences mLocalUserPreferences; 
	/**
	 * The application context outlives this activity and is used for the repository and for
	 * starting FirstActivity.
	 */
	private Context mAppContext;
	/**
	 * Holds the name from the second step until the third step can save it together with the
	 * images.
	 */
	private String mName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: onCreate");
		super.onCreate(savedInstanceState);
		// The chain starts only while mAppContext is still null, which also marks that preferences
		// have been set up.
		if (mAppContext == null){
			mLocalUserPreferences = new LocalUserPreferences(this);
			mAppContext = getApplicationContext();
			sendConfigRequest();
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: onBackPressed");
		super.onBackPressed();
		cancelAndFinish();
	}

	@Override
	protected void onUserLeaveHint() {
		Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: onUserLeaveHint");
		super.onUserLeaveHint();
		cancelAndFinish();		
	}

	@Override
	protected void onStart() {
		Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: onStart");
		super.onStart();
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY"); 
		// The analytics session is opened in onStart and closed in onStop, so it spans only the
		// time the activity is visible.
		FlurryAgent.onStartSession(this);		
	}
	
	@Override
	protected void onStop() {
		Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private GetConfigTask mGetConfigTask;
	private GetCustomAppNameTask mGetCustomAppNameTask;
	private GetCustomAppImagesTask mGetCustomAppImagesTask;
	
	/**
	 * The listener is static, so it has to be set before the activity starts, outlives any
	 * instance and is not cleared after use.
	 */
	public static void setFinishedListener(TaskFinishedListener<Boolean> listener) {
		mListener = listener;
	}
	private static TaskFinishedListener<Boolean> mListener;
	
	private void sendConfigRequest() {
		mGetConfigTask = new GetConfigTask(RetrieveCustomBrandingActivity.this, mGetConfigFinishedListener);
		// Each request identifies the device by its IMSI plus the full number, the country code
		// followed by the original number.
		mGetConfigTask.execute(new GetConfigRequest(
				new SimHelper(this).getImsi(),
				mLocalUserPreferences.getCountryCode()
						+ mLocalUserPreferences.getOriginalNumber()));
	}
	
	private void sendAppNameRequest() {
		mGetCustomAppNameTask = new GetCustomAppNameTask(RetrieveCustomBrandingActivity.this, mGetAppNameFinishedListener);
		mGetCustomAppNameTask.execute(new GetCustomAppNameRequest(
				new SimHelper(this).getImsi(),
				mLocalUserPreferences.getCountryCode()
						+ mLocalUserPreferences.getOriginalNumber()));		
	}
	
	private void sendAppIconRequest() {
		mGetCustomAppImagesTask = new GetCustomAppImagesTask(RetrieveCustomBrandingActivity.this, mGetAppIconFinishedListener);
		mGetCustomAppImagesTask.execute(new GetCustomAppImagesRequest(
				new SimHelper(this).getImsi(),
				mLocalUserPreferences.getCountryCode()
						+ mLocalUserPreferences.getOriginalNumber()));
	}
	
	private final TaskFinishedListener<GetConfigResult> mGetConfigFinishedListener = new TaskFinishedListener<GetConfigResult>() {
		@Override
		public void onTaskFinished(GetConfigResult result) {
			Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: TaskFinishedListener mGetConfigFinishedListener");
			if (result == null) {
				// The failure dialog is skipped when the activity is already finishing, for
				// example after a cancel.
				if (!RetrieveCustomBrandingActivity.this.isFinishing()) {
					new AlertDialog.Builder(RetrieveCustomBrandingActivity.this)
							.setTitle(getString(R.string.unable_to_connect))
							.setMessage(getString(R.string.unable_to_connect_please_check))
							.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									sendConfigRequest();
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									cancelAndFinish();
								}
							}).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
				}
		    } else {
				// All configuration fields are stored before the name is requested; the vertical
				// logo URL is built from the IMSI and number rather than taken from the result.
				mLocalUserPreferences.setSimUserId(result.getUserId());
				mLocalUserPreferences.setSimNote(result.getNote());
				mLocalUserPreferences.setVerticalTemplate(result.getTemplate());
				mLocalUserPreferences.setVerticalButtons(result.getButtonArray());
				mLocalUserPreferences.setIsMivmo(result.getIsMivmo());
				mLocalUserPreferences.setVerticalLogo(String.format("%s/customverticallogo?imsi=%s&number=%s",
						 "https://api.example:42089/v13",
						 new SimHelper(RetrieveCustomBrandingActivity.this).getImsi(),
						 mLocalUserPreferences.getCountryCode() + mLocalUserPreferences.getOriginalNumber()));
				  // The event image from the result is stored as a path appended to the API base.
				  mLocalUserPreferences.setEventImage("https://api.example:42089/v13/" + result.getEventImage());
				  mLocalUserPreferences.setEventLink(result.getEventLink());
				sendAppNameRequest();
			}
		}
	};
	
	private final TaskFinishedListener<String> mGetAppNameFinishedListener = new TaskFinishedListener<String>() {
		@Override
		public void onTaskFinished(String result) {
			Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: TaskFinishedListener mGetAppNameFinishedListener");
			if (result == null){
				new AlertDialog.Builder(RetrieveCustomBrandingActivity.this)
						.setTitle(getString(R.string.unable_to_connect))
						.setMessage(getString(R.string.unable_to_connect_please_check))
						.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								sendAppNameRequest();
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								cancelAndFinish();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
		    } else if (!result.equals("none")) { 
		    		mName = result;
					sendAppIconRequest();
		    } else {
		    		new LocalUserPreferences(RetrieveCustomBrandingActivity.this).setRipDialerCustomBrandingRetrieved(true);
		    		finishWithOkResult();
		        }
		}
	};
	
	private final TaskFinishedListener<GetCustomAppImagesResult> mGetAppIconFinishedListener = new TaskFinishedListener<GetCustomAppImagesResult>() {
		@Override
		public void onTaskFinished(GetCustomAppImagesResult result) {
			Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: TaskFinishedListener mGetAppIconFinishedListener");
			if (result == null){
				new AlertDialog.Builder(RetrieveCustomBrandingActivity.this)
						.setTitle(getString(R.string.unable_to_connect))
						.setMessage(getString(R.string.unable_to_connect_please_check))
						.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								sendAppIconRequest();
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								cancelAndFinish();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
		    } else {
		    		saveImages(mName, result);
		    		// saveImages has already called finish(), which only schedules the close, so
		    		// closing the main screen and starting FirstActivity afterwards still runs.
		    		if(MainActivity.mThis != null) {
		    			MainActivity.mThis.finish();
		    		}
					Intent intentMain = new Intent(mAppContext, FirstActivity.class);
					startActivity(intentMain);		    		
			}
		}
	};	
	
	private void saveImages(String name, GetCustomAppImagesResult appImages){
		// The name and all three images are stored together as one CustomBranding record through
		// replaceSingle.
		CustomBrandingRepository repo = new CustomBrandingRepository(mAppContext);
		repo.replaceSingle(new CustomBranding(
				name,
				appImages.getAppIcon(), 
				appImages.getAppBackground(),
		        appImages.getVerticalLogo()));
		// set branding retrieved in user preferences
		new LocalUserPreferences(RetrieveCustomBrandingActivity.this).setRipDialerCustomBrandingRetrieved(true);
		finishWithOkResult();
	}	
	
	private void finishWithOkResult(){
		Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: finishWithOkResult");
		// The static listener hears true before the result is set and the activity closes; it is
		// never called on cancel.
		if(mListener != null) {
			mListener.onTaskFinished(true);
		}
		setResult(Activity.RESULT_OK);
		finish();		
	}
	
	/**
	 * Stops the config, name and images tasks before finishing, so a cancelled chain goes no
	 * further.
	 */
	private void cancelAndFinish() {
		Log.d(getString(R.string.app_name), "RetrieveCustomBrandingActivity: cancelAndFinish");
		// Each task is cancelled only if its step was reached, and cancel(true) also interrupts
		// one that is running.
		if (mGetConfigTask != null){
			mGetConfigTask.cancel(true); 
		}
		if (mGetCustomAppNameTask != null){
			mGetCustomAppNameTask.cancel(true); 
		}
		if (mGetCustomAppImagesTask != null){
			mGetCustomAppImagesTask.cancel(true); 
		}
		finish();	
	}
}
