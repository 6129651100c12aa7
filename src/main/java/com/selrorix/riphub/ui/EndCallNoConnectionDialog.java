package com.selrorix.riphub.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import net.zenrevia.ripdialer.R;

/**
 * Shown when the data connection is lost during a VoIP call: ends the call and tells the user
 * why.
 */
public class EndCallNoConnectionDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end_call_no_connection);

		// The call ends as soon as the dialog opens, before the user taps OK. endCall does nothing
		// when no call screen is open.
		RoamingCallScreen.endCall();

		findViewById(R.id.end_call_no_connection_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK only closes this dialog.
				finish();
			}
		});
	}
}
