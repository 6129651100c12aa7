/*
 * Switches the app's VoIP mode on and off. It stores the mode in LocalUserPreferences and, when no
 * roaming SIP data is stored yet, fetches it with an AsyncTask. A result listener shared by every
 * load encodes and saves that data, updates the voip_mode and roaming_mode toggles and starts
 * RoamingRegisterService; when no data comes back it shows an alert instead. refresh() applies the
 * stored mode at most once per five-second cooldown, tracked in static fields that every instance
 * shares. Most UI paths cast the context to Activity, so callers must pass one.
 */
package com.selrorix.riphub.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selrorix.riphub.receiver.ReregAlarmReceiverManager;
import com.selrorix.riphub.ui.MainActivity;
import com.selrorix.riphub.ui.RoamingRegisterService;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetRoamingDataRequest;
import net.zenrevia.ripdialer.client.GetRoamingDataResult;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.helper.Encryption;
import net.zenrevia.ripdialer.helper.PackageHelper;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.GetRoamingDataBackgroundTask;
import net.zenrevia.ripdialer.task.GetRoamingDataTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

public class VoIPServiceHelper 
{	
	private Context mContext;
	private AlertDialog mWarningDialog;
	private AlertDialog mAlertDialog;
	private LocalUserPreferences mLocalUserPreferences;
	/**
	 * Shared by all instances: true while a refresh may run; refresh() clears it and the latest
	 * cooldown thread sets it back.
	 */
	private static volatile boolean mRefreshService = true;
	/**
	 * The latest cooldown thread; only it allows the next refresh.
	 */
	private static volatile Thread mRefreshCooldown;
	private boolean warningShown;
	
	/**
	 * Copied from the latest loadRoamingData call and read when a result arrives, so a later load
	 * overwrites it before an earlier result is handled.
	 */
	private boolean silent = false;
	
	// GetRoamingData
	private TaskFinishedListener<GetRoamingDataResult> mGetRoamingDataFinishedListener = new TaskFinishedListener<GetRoamingDataResult>() {
	@Override
		public void onTaskFinished(GetRoamingDataResult result) {
		Log.d(mContext.getString(R.string.app_name),"MainActivity: TaskFinishedListener GetRoamingDataResult");
		// A null result that is not silent turns VoIP off and unchecks both toggles; a null silent
		// result does nothing.
		if ( result == null && !silent )
		{
			disableVoIPMode();

		
			ToggleButton toggleVoip = (ToggleButton) ((Activity) mContext).findViewById(R.id.voip_mode) ;
			if ( toggleVoip != null )
				toggleVoip.setChecked(false);
		
			ToggleButton toogleRoaming = (ToggleButton) ((Activity) mContext).findViewById(R.id.roaming_mode);
			if ( toogleRoaming != null )
				toogleRoaming.setChecked(false);
			
			// Only one no-data alert is shown at a time: a new one is built only when none exists
			// or the previous one has closed.
			if(mAlertDialog == null || !mAlertDialog.isShowing())
			{
				mAlertDialog = new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.app_name))
					.setMessage(mContext.getString(R.string.rh_no_sip_data))
					.setNeutralButton(android.R.string.ok, null)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(false)
					.show();
			}
		} else if ( result != null)
		{
			String host = Encryption.encode(result.getHost());
			String port = Encryption.encode(result.getPort());
			String user = Encryption.encode(result.getUser());
			String pass = Encryption.encode(result.getPassword());
			String vmPass = Encryption.encode(result.getVmPassword());
			
			// Only host, port, user and password are checked, not the voicemail password; in
			// silent mode the check is skipped and the values are stored as returned.
			boolean dataError = !silent && (host == null || port == null || user == null || pass == null);
			if(dataError)
			{
				errorEncodingData();
			}
			else
			{
				mLocalUserPreferences.setRipDialerRoamingHost(host);
				mLocalUserPreferences.setRipDialerRoamingPort(port);
				mLocalUserPreferences.setRipDialerRoamingUser(user);
				mLocalUserPreferences.setRipDialerRoamingModePassword(pass);
				mLocalUserPreferences.setRipDialerRoamingModeVmPassword(vmPass);
				mLocalUserPreferences.setRipDialerVoipMode(true);
				
				if (!silent)
				{
					ToggleButton toggleVoip = (ToggleButton) ((Activity) mContext).findViewById(R.id.voip_mode);
					if (toggleVoip != null)
						toggleVoip.setChecked(true);
				
					// The roaming toggle is checked only if roaming mode was already on in
					// preferences.
					if ( mLocalUserPreferences.getRipDialerRoamingMode())
					{
						ToggleButton toogleRoaming = (ToggleButton) ((Activity) mContext).findViewById(R.id.roaming_mode);
						if (toogleRoaming != null)
							toogleRoaming.setChecked(true);
					}
				}
				if(!silent )
				{
					Log.d(mContext.getString(R.string.app_name),"MainActivity: start RIPHub after getting roaming data");
					startVoipService();
				}	
			}
			
		}
		}
	};

	// END - GetRoamingData
	
	
	public VoIPServiceHelper(Context _context)
	{
		mContext = _context;
		mLocalUserPreferences = new LocalUserPreferences(mContext);
		mWarningDialog = null;
		mAlertDialog = null; 
	}
	
	public void enableVoIPMode() 
	{
		// Stored as on first; the installed-package branch below turns it back off, so on that
		// path the stored mode ends as off.
		mLocalUserPreferences.setRipDialerVoipMode(true);
		
		PackageHelper h = new PackageHelper(mContext);
		if(h.appInstalled("com.selrorix.riphub"))
		{
			new AlertDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.app_name))
				.setMessage(mContext.getString(R.string.rh_installed_twice))
				.setNeutralButton(android.R.string.ok, null)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(false)
				.show();
			mLocalUserPreferences.setRipDialerVoipMode(false);
		}else
		{
		
		// check if data already in preferences
		if ( "".equals(mLocalUserPreferences.getRipDialerRoamingHost()) )
		{
			Log.d(mContext.getString(R.string.app_name),"RipDialerSettingsFragment: loading roaming data...");
			// Non-silent load: the listener saves the data and starts the service itself once the
			// task finishes.
			loadRoamingData(false);
		}
		else
		{
			startVoipService();
		}
		
			BackgroundNotificationHelper.removeNotification((Activity) mContext);
		}
	}

	private void startVoipService() {
		Log.d(mContext.getString(R.string.app_name),"VoIPServiceHelper: starting service...");
		Intent startIntent = new Intent(mContext, RoamingRegisterService.class);
		// The service is started with this action string through startService, not bound.
		startIntent.setAction("ACTION.STARTFOREGROUND_ACTION");
		mContext.startService(startIntent);		
	}
	
	public void disableVoIPModeAndService()
	{
		Log.d(mContext.getString(R.string.app_name),"RipDialerSettingsFragment: disableVoIPModeAndService");
		disableVoIPMode();
		new PackageHelper(mContext);
		
		Log.d(mContext.getString(R.string.app_name),"RipDialerSettingsFragment: stop RIPHub service");
		// Exit RIP hub
		Intent LaunchIntent = new Intent(mContext, MainActivity.class);
		// MainActivity receives the extra stop=true; FLAG_ACTIVITY_NEW_TASK lets this start work
		// even when the context is not an Activity.
		LaunchIntent.putExtra("stop", true);
		LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_FROM_BACKGROUND);
		mContext.startActivity(LaunchIntent);
	}
			
	
	public void disableVoIPMode()
	{
		Log.d(mContext.getString(R.string.app_name),"RipDialerSettingsFragment: disableVoIPMode");
		mLocalUserPreferences.setRipHubGreen(false);
		mLocalUserPreferences.setRipDialerVoipMode(false);
		mLocalUserPreferences.setRipDialerRoamingMode(false);
		// Also cancels the repeating re-registration alarm, besides clearing the green, VoIP and
		// roaming flags.
		new ReregAlarmReceiverManager(mContext).stopRepeating();

		// get rid of the notification
		BackgroundNotificationHelper.removeNotification((Activity) mContext);
	}

	/**
	 * Applies the stored VoIP mode, then blocks further refreshes for 5000 ms. It returns the flag
	 * as it stands after the call, which is false both right after a refresh runs and when one is
	 * blocked. For example, calls at 0 s and 3 s both return false and only the first acts; a call
	 * at 6 s acts again.
	 */
	public boolean refresh() 
	{
		if (mRefreshService )
		{
			if (	mLocalUserPreferences.getRipDialerVoipMode() )
				enableVoIPMode();
			else
				disableVoIPModeAndService();

			BackgroundNotificationHelper.removeNotification((Activity) mContext);
			
			mRefreshService = false;
			// allow the next refresh only after a short delay
			Thread thread = new Thread () 
			{
				public void run () 
				{
					try {
						Thread.sleep(5000);
					}
					catch (Exception e) {				
					}
					// An older cooldown, overtaken by a later refresh, leaves the flag alone.
					if (mRefreshCooldown == this) {
						mRefreshService = true;
					}

				}
			};
			// Stored before start(), so the new thread already counts as the latest when it wakes
			// and checks.
			mRefreshCooldown = thread;
			thread.start();
		}
		return mRefreshService;
	}
	
	/**
	 * Reopens the cooldown by hand; the old cooldown thread later finds mRefreshCooldown replaced
	 * and leaves the flag alone.
	 */
	public void forceRefresh()
	{
		mRefreshService = true;
		refresh();
	}
	
	// requests the roaming data for this SIM and number
	public void loadRoamingData(boolean silent) 
	{	
		Log.d(mContext.getString(R.string.app_name),"MainActivity: loadRoamingData");
		this.silent = silent;
		AsyncTask<GetRoamingDataRequest, String, GetRoamingDataResult> task = 
				silent ? new GetRoamingDataBackgroundTask(mContext, mGetRoamingDataFinishedListener) 
				: new GetRoamingDataTask(mContext, mGetRoamingDataFinishedListener);
		SimHelper simHelper = new SimHelper(mContext);
		// The request carries the SIM's IMSI and the country code joined directly, as text, to the
		// stored number.
		task.execute(new GetRoamingDataRequest(simHelper.getImsi(), mLocalUserPreferences.getCountryCode() + mLocalUserPreferences.getOriginalNumber()));		 
	}

	private void errorEncodingData()
	{
		Toast my_toast = Toast.makeText(mContext, mContext.getString(R.string.rh_error_encoding), Toast.LENGTH_LONG);
		my_toast.setGravity(Gravity.CENTER, 0, 0);
		my_toast.show();
	}
	
	public void dismissWarningDialog() 
	{
		// Each call has its own try, so a failure in dismiss still lets cancel run; any exception,
		// including a null dialog, is ignored.
		try{ mWarningDialog.dismiss(); } catch(Exception e) {}
		try{ mWarningDialog.cancel(); } catch (Exception e) {}
	}
	
	public void dismissAlertDialog()
	{
		try{ mAlertDialog.dismiss(); } catch(Exception e) {}
		try{ mAlertDialog.cancel(); } catch (Exception e) {}
	}
	
	public void dismissDialogs()
	{
		dismissWarningDialog();
		dismissAlertDialog();
	}
	
	public boolean isShowingWarningDialog()
	{
		return (mWarningDialog != null && mWarningDialog.isShowing() );
	}
	
	public boolean isShowingAlertDialog()
	{
		return (mAlertDialog != null && mAlertDialog.isShowing() );
	}
	
	public boolean isShowingAnyDialog()
	{
		return isShowingWarningDialog() || isShowingAlertDialog(); 
	}
}
