/*
 * Dialog for editing a contact's name and numeric extension. Text watchers keep mName and mExt in
 * step with the fields, and preset values are written into the fields when the dialog is built. A
 * Clear button empties both fields and then reports through the same listener as OK.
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

public class EditContactFragment extends DialogFragment {
	
	private DialogInterface.OnClickListener mOkListener;
	private long mExt;
	private String mName;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_riphub_contact, null);
		
		final EditText nameEditText = (EditText)view.findViewById(R.id.contact_name);
		// The watcher is attached before setText, so the preset name passes through it and mName
		// ends up matching the field's text.
		nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            	mName = cs.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		nameEditText.setText(mName);

		
		final EditText extEditText = (EditText)view.findViewById(R.id.contact_extension);
		extEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
			    try {
					// Empty or non-numeric text, or a number beyond the long range, sets mExt to
					// 0.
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
		// 0 means no extension, so it is not written into the field.
		if (mExt != 0) {
			extEditText.setText("" + mExt);
		}

		DialogInterface.OnClickListener handleClear = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Setting "0" and clearing the name fire the watchers, so mExt is 0 and mName is
				// empty before the OK listener runs. The listener receives the neutral button's
				// which value, not the positive one.
				extEditText.setText("0");
				nameEditText.getText().clear();
				dismiss();
				mOkListener.onClick(dialog, which);
			}
		}; 
		// mOkListener is read here, so setOkListener must be called before the dialog is created.
		return new AlertDialog.Builder(getActivity())
		    .setView(view)
		    .setPositiveButton(R.string.ok, mOkListener)
		    .setNeutralButton("Clear", handleClear)
		    .setNegativeButton(android.R.string.cancel, null)
		    .create();
	}
	//this is to make sure the keyboard shows.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
	
    public String getName() {
        return mName;
    }
    
	public void setName(String name) {
		mName = name;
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
