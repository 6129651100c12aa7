/*
 * Dialog asking for a numeric extension. The field is parsed into a long on every edit, so the
 * caller's OK listener can read the latest value through getExt. A nonzero value preset with
 * setExt is written into the field when the dialog is built.
 */
package com.selrorix.riphub.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import net.zenrevia.ripdialer.R;

public class EditConferenceFragment extends DialogFragment {
	
	private DialogInterface.OnClickListener mOkListener;
	private long mExt;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_riphub_conference, null);
		
		final EditText extEditText = (EditText)view.findViewById(R.id.contact_extension);
		extEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
			    try {
					// Anything that is not a whole number, including an empty field or a value
					// beyond the long range, sets mExt to 0. For example, "12a" gives 0 and "123"
					// gives 123.
					mExt = Long.parseLong(s.toString());
			    } catch (Exception e) {
			    	Log.d(getString(R.string.app_name), "invalid ext, defaulting to 0");
			        mExt = 0;
			    }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		// Zero stands for no extension, so the field is left empty rather than showing 0.
		if (mExt != 0) {
			extEditText.setText("" + mExt);
		}

		// mOkListener is read when the dialog is built, so setOkListener must be called before
		// then to reach the OK button.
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
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
	
	public long getExt() {
		return mExt;
	}

    public void setExt(long ext) {
        this.mExt = ext;
    }
    
	public void setOkListener(DialogInterface.OnClickListener okListener) {
		this.mOkListener = okListener;
	}
}
