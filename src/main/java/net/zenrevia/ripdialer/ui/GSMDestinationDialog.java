/*
 * Offers to call the destination array, taken from the host activity's intent, through the regular
 * call path. Both options call GSMCall, which opens AutoDialActivity or CallOptionsActivity
 * depending on the auto-dial preference. The second option also stores the bypass flag, so later
 * opens go straight to GSMCall. The negative button and cancelling only finish the host.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

public class GSMDestinationDialog extends DialogFragment{
	private String[] mDestination;
	/**
	 * Set in onCreateDialog; GSMCall and both click listeners read it, so they rely on that having
	 * run first.
	 */
	LocalUserPreferences mLocalUserPreferences;

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
        super.onCreateDialog(savedInstanceState);

        Log.d(getString(R.string.app_name), "GSMDestinationDialog: onCreateDialog");

		// The host intent must carry extras, because getExtras() returns null otherwise and this
		// line throws. The array is forwarded as it is.
		mDestination = getActivity().getIntent().getExtras().getStringArray("phoneNumber");
        mLocalUserPreferences = new LocalUserPreferences(getActivity());

        // With the bypass flag already set, the call starts without any choice from the user.
        if(mLocalUserPreferences.isBypassNoExtension()){
           GSMCall();
           getActivity().finish();
        }

        super.onCreate(savedInstanceState);

		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_noextension_dialog, null);

        ((TextView)view.findViewById(R.id.dialog_message1)).setText(getString(R.string.rh_cannot_call_extension_message1));
        ((TextView)view.findViewById(R.id.dialog_message2)).setText(getString(R.string.rh_cannot_call_extension_message2));
        View llayout = view.findViewById(R.id.dialog_option1);
        ((TextView)llayout.findViewById(R.id.option_text)).setText(getString(R.string.ok));
        final ImageButton line1IB = (ImageButton)llayout.findViewById(R.id.option_ib);
        line1IB.setImageResource(R.drawable.roam_off_call);
		line1IB.setOnClickListener(new View.OnClickListener(){
            @Override
			public void onClick(View v){
				GSMCall();
                getActivity().finish();
			}
		});

        llayout = view.findViewById(R.id.dialog_option2);
        ((TextView)llayout.findViewById(R.id.option_text)).setText(getString(R.string.rh_ok_not_show_again));
        final ImageButton line2IB = (ImageButton)llayout.findViewById(R.id.option_ib);
        line2IB.setImageResource(R.drawable.roam_off_call);
		line2IB.setOnClickListener(new View.OnClickListener(){
            @Override
			public void onClick(View v){
                // Stored before GSMCall, so the next dialog takes the bypass branch above.
                mLocalUserPreferences.setBypassNoExtension(true);
				GSMCall();
                getActivity().finish();
			}
		});

        return new AlertDialog.Builder(getActivity())
				.setView(view)
                .setNegativeButton(R.string.rh_dialog_option_do_not_call, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i){
                        getActivity().finish();
                    }
                })
                .create();
	}

	/**
	 * Cancelling the dialog finishes the host as well, so no empty activity is left behind.
	 */
	@Override
    public void onCancel(DialogInterface dialog) {
        getActivity().finish();
	}

    /**
     * AutoDialActivity gets callerId -1, while CallOptionsActivity gets no callerId at all. Both
     * receive the same "phoneNumber" array, and the flags start them in a new task.
     */
    private void GSMCall(){
        Intent activityIntent;

        if (mLocalUserPreferences.getRipDialerAutoDial()){
            activityIntent = new Intent(getActivity(), AutoDialActivity.class);
            activityIntent.putExtra("callerId", -1);
        } else {
            activityIntent = new Intent(getActivity(), CallOptionsActivity.class);
        }
        activityIntent.putExtra("phoneNumber", mDestination);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_FROM_BACKGROUND);
        startActivity(activityIntent);

        getActivity().finish();
    }
}
