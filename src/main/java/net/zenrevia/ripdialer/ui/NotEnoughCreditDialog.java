/*
 * Builds a low-credit dialog with two tappable option rows, top up and bypass, and a negative
 * button, each using a listener that the host supplies through setListeners. The listeners are
 * read only inside onCreateDialog, so setListeners must be called before the dialog is built. A
 * field that is still null gives a control with no action. Cancelling the dialog finishes the
 * hosting activity.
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

/**
 * Dialog displayed by the NotEnoughCreditActivity when a user attempts to dial with some credit, but 
 * not enough to cover the given number at the given rate. Offers options to topup, bypass the app, 
 * or close the app.
 * 
 */
public class NotEnoughCreditDialog extends DialogFragment {

	private View.OnClickListener mLine1Listener;
	private View.OnClickListener mLine2Listener;
	/**
	 * These fields are not saved in the fragment's state, so after recreation they are null until
	 * the host calls setListeners again.
	 */
	private
	DialogInterface.OnClickListener mButtonListener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_nocredit_dialog, null);
		
		TextView msg1 = (TextView)view.findViewById(R.id.dialog_message1);
		msg1.setText(getString(R.string.not_enough_credit));
		
		View line1View = view.findViewById(R.id.dialog_option1);
		TextView line1Text = (TextView)line1View.findViewById(R.id.option_text);
		line1Text.setText(getString(R.string.topup));
		ImageButton line1IB = (ImageButton)line1View.findViewById(R.id.option_ib);
		line1IB.setImageResource(R.drawable.roam_off_call);
		// This passes whatever listener the field holds at build time; calling setListeners later
		// does not affect this dialog.
		line1IB.setOnClickListener(mLine1Listener);
		
		View line2View = view.findViewById(R.id.dialog_option2);
		TextView line2Text = (TextView)line2View.findViewById(R.id.option_text);
		line2Text.setText(getString(R.string.bypass_rip_dialer));
		ImageButton line2IB = (ImageButton)line2View.findViewById(R.id.option_ib);
		line2IB.setImageResource(R.drawable.roam_off_callplus);
		line2IB.setOnClickListener(mLine2Listener);
		
		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setNegativeButton(getString(R.string.rh_dialog_option_do_not_call), mButtonListener)
				.create();
	}
	
	public void setListeners(View.OnClickListener line1, View.OnClickListener line2, DialogInterface.OnClickListener button) {
		mLine1Listener = line1;
		mLine2Listener = line2;
		mButtonListener = button;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Back or an outside tap cancels the dialog, and the host activity is closed because the
		// activity does nothing without it.
		getActivity().finish();
	}
	
}
