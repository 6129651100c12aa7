package com.selrorix.riphub.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import net.zenrevia.ripdialer.R;

/**
 * Dialog for typing an extension or number to call; the caller reads getExt() from the OK
 * listener.
 */
public class CallExtensionFragment extends DialogFragment {

	/**
	 * Read only in onCreateDialog, so setting it after the dialog exists does not change the OK
	 * button.
	 */
	private DialogInterface.OnClickListener mOkListener;
	private EditText mExtEditText;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Inflated with a null parent because the dialog, not a container, holds the view.
		View view = getActivity().getLayoutInflater().inflate(R.layout.call_extension_fragment, null);

		mExtEditText = (EditText) view.findViewById(R.id.call_extension_text);

		// The OK listener must be set before the dialog is created.
		return new AlertDialog.Builder(getActivity())
		    .setView(view)
		    .setPositiveButton(R.string.ok, mOkListener)
		    .setNegativeButton(android.R.string.cancel, null)
		    .create();
	}
    //this is to make sure the keyboard shows.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is non-null here, because onCreateDialog has already run.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

	/**
	 * The typed text, as it stands.
	 */
	public String getExt() {
		// Valid only after the dialog is created, e.g. from the OK listener. It may return an
		// empty string.
		return mExtEditText.getText().toString();
	}

	public void setOkListener(DialogInterface.OnClickListener okListener) {
		this.mOkListener = okListener;
	}
}
