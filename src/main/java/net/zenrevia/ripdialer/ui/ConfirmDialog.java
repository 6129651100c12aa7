/*
 * Wraps AlertDialog.Builder to show a yes/no confirmation with string-resource title and message,
 * where only "yes" runs the caller's listener.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.zenrevia.ripdialer.R;

public class ConfirmDialog {
	private final Context mContext;
	
	public ConfirmDialog(final Context context) {
		mContext = context;
	}
	
	/**
	 * Returns the dialog that is already showing so the caller can dismiss it; "no" has no
	 * listener and only closes the dialog.
	 */
	public AlertDialog show(final int title, final int message, final DialogInterface.OnClickListener OnYes) {
		AlertDialog dialog = 
				new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, OnYes)
                .setNegativeButton(R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
		
		return dialog;
	}
}
