/*
 * setName and setOkListener must be called before the dialog is created, because onCreateDialog
 * reads both at that point. getName reads the live text field, so it works only after
 * onCreateDialog has run. Typically it is called from the OK listener.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Asks for a caller ID's new name in one text field; OK hands over to the listener, which reads
 * the name through getName.
 */
public class EditCallerIdDialogFragment extends DialogFragment {
    private String mName;
    private EditText mNameText;
    private DialogInterface.OnClickListener mOkListener;

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        // Returns what the user typed, not the name passed to setName.
        return mNameText.getText().toString();
    }

    public void setOkListener(DialogInterface.OnClickListener listener) {
        mOkListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mNameText = new EditText(getActivity());
        mNameText.setSingleLine(true);
        mNameText.setText(mName);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Caller ID name")
                .setView(mNameText)
                .setPositiveButton(android.R.string.ok, mOkListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
