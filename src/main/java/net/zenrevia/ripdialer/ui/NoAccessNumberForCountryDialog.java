package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import net.zenrevia.ripdialer.R;

/**
 * Dialog shown when no local access number is available for the dialled country.
 *
 */
public class NoAccessNumberForCountryDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The argument is passed on unchanged from onCreateDialog.
        super.onCreate(savedInstanceState);
        
        // Inflated with no parent because the AlertDialog supplies its own container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_noaccessnumber_dialog, null);
        
        return new AlertDialog.Builder(getActivity()) 
        .setView(view) 
        .setTitle(R.string.service_availability) 
        .setNeutralButton(getString(R.string.ok), null)
        .create();
    }
    
    /**
     * Close the hosting activity when the dialog is cancelled
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back or outside touch leaves nothing to show, so the hosting activity is
        // closed.
        getActivity().finish();
    }
}
