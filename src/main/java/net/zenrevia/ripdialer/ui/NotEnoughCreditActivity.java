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
import net.zenrevia.ripdialer.helper.CallHelper;

/**
 * Empty Activity. When started, a dialog is shown explaining the user does not have enough credit
 * to dial the given number, and options to top up, bypass, or exit the application. Provides an
 * interface between this Activity and the relevant code for each button pressed.
 * 
 * 
 */

public class NotEnoughCreditActivity extends FragmentActivity {

	private String[] mDestination;
	private Activity mThis;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(getString(R.string.app_name), "NotEnoughCreditActivity: onCreate");
		
		super.onCreate(savedInstanceState);		
		// Kept so the anonymous listeners below can use the activity as a Context.
		mThis = this;

		// Throws if the intent carries no extras at all; when the "phoneNumber" array is missing,
		// no dialog is shown and the activity remains empty.
		mDestination = getIntent().getExtras().getStringArray("phoneNumber");
		
		if(mDestination != null) {
			
			// The listeners are held in plain fields of the fragment and are not saved, so after a
			// recreate the dialog the framework restored is given them again, and no second one
			// is shown.
			NotEnoughCreditDialog creditDialog = savedInstanceState == null ? new NotEnoughCreditDialog()
					: (NotEnoughCreditDialog) getSupportFragmentManager().findFragmentByTag("tag");
			creditDialog.setListeners(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Pull up the topup web view
					Intent intent = new Intent(mThis, TopUpActivity.class);
					// The top-up URL is read from local preferences each time the button is
					// pressed.
					intent.putExtra("topupurl", new LocalUserPreferences(mThis).getRipDialerTopupUrl());
					startActivity(intent);
					finish();
				}
			}, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The destination is forwarded unchanged to a bypass call; this activity
						// stays open afterwards.
						CallHelper callHelper = new CallHelper(mThis, 0, mDestination, "");
						callHelper.startBypassCall();
					}
				}, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			
			if (savedInstanceState == null) {
				creditDialog.show(getSupportFragmentManager(), "tag");
			}
		}
	}

}
