package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.receiver.OutgoingCallGSM;

/**
 * Shown before a GSM call made in roaming mode. It either places the call at once or lets the user
 * pick how to call. The numbers come from the "phoneNumber" string array extra.
 */
public class RoamingNotGreenActivity extends FragmentActivity
{
	private Activity mThis;
	private String[] mDestination;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(getString(R.string.app_name), "RoamingNotGreenActivity: onCreate");

		super.onCreate(savedInstanceState);
		mThis=this;
		// getExtras() must not be null here. A missing array instead just leaves the activity open
		// with no dialog.
		mDestination = this.getIntent().getExtras().getStringArray("phoneNumber");

		if (mDestination != null)
		{
			// Once the user has chosen "do not show again", the call goes straight out over GSM
			// with no dialog.
			if (new LocalUserPreferences(this).isBypassRoamingNotGreen())
			{
				new OutgoingCallGSM(mThis,mDestination);
				finish();
				return;
			}

			// After a recreate the dialog the framework restored is given the listeners again, and
			// no second one is shown.
			RoamingNotGreenDialog notGreenDialog = savedInstanceState == null ? new RoamingNotGreenDialog()
					: (RoamingNotGreenDialog) getSupportFragmentManager().findFragmentByTag("tag");

			notGreenDialog.setListeners(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{ 	// pressed option 1 : Call using GSM
					new OutgoingCallGSM(mThis,mDestination);
					finish();
				}
			},
			new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{ 	// pressed option 2 : Call using GSM, disable roaming mode and stop the app.
					// The order matters: RIPHub is told to stop and roaming is turned off before
					// this app's main screen closes. Only then is the GSM call placed.
					stopService();
					disableRoamingModePref();
					stopMainActivity();
					new OutgoingCallGSM(mThis,mDestination);
					finish();
				}
			}, 
			new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{ 	// pressed option 3 : Call now using GSM and do not show again every cal in roaming mode.
					new LocalUserPreferences(mThis).setBypassRoamingNotGreen(true);
					new OutgoingCallGSM(mThis,mDestination);
					finish();
				}
			},
			new DialogInterface.OnClickListener(){
				// pressed Cancel button
				public void onClick(DialogInterface dialog, int which)
				{	// close dialog box and activity
					finish();
				}
			});
			if (savedInstanceState == null) {
				notGreenDialog.show(getSupportFragmentManager(), "tag");
			}
		}
	}

	public void stopService()
	{
		Log.d(getString(R.string.app_name), "RoamingNotGreenActivity: stop RIPHub");

		// The explicit intent with the "stop" extra asks the RIPHub main activity to shut itself
		// down.
		Intent LaunchIntent = new Intent(mThis, com.selrorix.riphub.ui.MainActivity.class);
		LaunchIntent.putExtra("stop", true);
		startActivity(LaunchIntent);
	}

	public void disableRoamingModePref()
	{
		new LocalUserPreferences(this).setRipDialerRoamingMode(false);
	}
	
	public void stopMainActivity()
	{
		// The static reference is null when no MainActivity is live, so there is nothing to close.
		if (MainActivity.mThis != null) MainActivity.mThis.finish();
	}
}
