/*
 * Shows one call's start time, duration, destination and cost as four label/value rows in an alert
 * dialog with a single OK button. The call comes from setCall, which must run before the dialog is
 * shown. onSaveInstanceState writes the call's four strings to the bundle, and onCreateDialog
 * rebuilds the Call from them when the fragment is recreated with mCall unset.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.Call;

public class CallDetailFragment extends DialogFragment {

	private Call mCall;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setCall must be called before the dialog is first shown; after a recreate the call is
		// read back from the saved state.
		if (mCall == null) {
			// The constructor takes start time, destination, cost and duration in that order, read
			// from the same keys that onSaveInstanceState writes.
			mCall = new Call(savedInstanceState.getString("starttime"), savedInstanceState.getString("destination"),
					savedInstanceState.getString("cost"), savedInstanceState.getString("duration"));
		}
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// No parent is passed because the dialog supplies the container once setView attaches the
		// layout.
		View view = inflater.inflate(R.layout.fragment_call_detail, null);

		// All four rows share the same left and right ids, so each text lookup is scoped to its
		// own row view.
		View line1 = view.findViewById(R.id.call_detail_line1);
		View line2 = view.findViewById(R.id.call_detail_line2);
		View line3 = view.findViewById(R.id.call_detail_line3);
		View line4 = view.findViewById(R.id.call_detail_line4);

		((TextView)line1.findViewById(R.id.call_detail_left)).setText(getString(R.string.call_list_start_time));
		((TextView)line1.findViewById(R.id.call_detail_right)).setText(mCall.getStartTime());

		((TextView)line2.findViewById(R.id.call_detail_left)).setText(getString(R.string.call_list_duration));
		((TextView)line2.findViewById(R.id.call_detail_right)).setText(mCall.getDuration());

		((TextView)line3.findViewById(R.id.call_detail_left)).setText(getString(R.string.call_list_destination));
		((TextView)line3.findViewById(R.id.call_detail_right)).setText(mCall.getDestination());

		((TextView)line4.findViewById(R.id.call_detail_left)).setText(getString(R.string.call_list_cost));
		((TextView)line4.findViewById(R.id.call_detail_right)).setText(mCall.getCost());

		// A null listener on the positive button means OK just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setView(view)
				.setPositiveButton(R.string.ok, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreateDialog; a null mCall here would throw.
		outState.putString("starttime", mCall.getStartTime());
		outState.putString("destination", mCall.getDestination());
		outState.putString("cost", mCall.getCost());
		outState.putString("duration", mCall.getDuration());
	}

	public void setCall(Call call) {
		mCall = call;
	}
}
