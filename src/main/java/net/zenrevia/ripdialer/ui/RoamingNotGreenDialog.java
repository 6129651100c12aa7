/*
 * Shows a dialog with two messages, three option rows and a "do not call" negative button. Each
 * row's icon button runs a listener handed over earlier through setListeners. The listeners are
 * read only in onCreateDialog, so setListeners must run before the dialog is created or recreated.
 * Cancelling the dialog finishes the host activity.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import net.zenrevia.ripdialer.R;

public class RoamingNotGreenDialog extends DialogFragment
{
	/**
	 * Kept only for onCreateDialog; a null listener leaves that button without an action.
	 */
	private View.OnClickListener mLine1Listener, mLine2Listener, mLine3Listener;
	private DialogInterface.OnClickListener mButtonListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflate your custom layout.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_notgreen_dialog, null);

        // Set message
		((TextView) view.findViewById(R.id.dialog_message1)).setText(getString(R.string.rh_dialog_message1));
		((TextView) view.findViewById(R.id.dialog_message2)).setText(getString(R.string.rh_dialog_message2));

		// The three option rows share one row layout, each with its own option_text and option_ib.
		View line1View = view.findViewById(R.id.dialog_option1);
		((TextView) line1View.findViewById(R.id.option_text)).setText(getString(R.string.rh_dialog_option_call_using_gsm));
		ImageButton line1IB = (ImageButton)line1View.findViewById(R.id.option_ib);
		line1IB.setImageResource(R.drawable.roam_off_call);
        // Binds the listener that is current at creation time; later setListeners calls do not
        // reach an already built dialog.
        line1IB.setOnClickListener(mLine1Listener);
		
        View line2View = view.findViewById(R.id.dialog_option2);
		((TextView) line2View.findViewById(R.id.option_text)).setText(getString(R.string.rh_dialog_option_call_using_gsm_and_disable_voip_mode));
		ImageButton line2IB = (ImageButton)line2View.findViewById(R.id.option_ib);
		line2IB.setImageResource(R.drawable.roam_off_callplus);
        line2IB.setOnClickListener(mLine2Listener);
		
        View line3View = view.findViewById(R.id.dialog_option3);
		((TextView) line3View.findViewById(R.id.option_text)).setText(getString(R.string.rh_call_normally_and_do_not_show_again));
		ImageButton line3IB = (ImageButton)line3View.findViewById(R.id.option_ib);
		line3IB.setImageResource(R.drawable.roam_off_callplus);
        line3IB.setOnClickListener(mLine3Listener);

        // Build dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
	            .setView(view)
	            .setNegativeButton(getString(R.string.rh_dialog_option_do_not_call), mButtonListener)
	            .create();

        // AlertDialog dismisses itself after the negative button runs mButtonListener.
        return dialog;
    }

    /**
     * Stores all four callbacks at once; the host calls this before show and again after a
     * recreate.
     */
    public void setListeners(View.OnClickListener line1, View.OnClickListener line2, View.OnClickListener line3, DialogInterface.OnClickListener button)
	{
		this.mLine1Listener = line1;
		this.mLine2Listener = line2;
		this.mLine3Listener = line3;
		this.mButtonListener = button;
	}
	
	@Override
    public void onCancel(DialogInterface dialog)
	{
		// Back or an outside touch finishes the host activity, so no call is placed.
		getActivity().finish();
    }
}
