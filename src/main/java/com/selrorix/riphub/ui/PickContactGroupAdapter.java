/*
 * Positions map one to one onto the given list, and each position also serves as the item id. Rows
 * are inflated once and then reused by the list view, and every bind rewrites their text and click
 * handler.
 */
package com.selrorix.riphub.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;

/**
 * Rows of contact group names (row 0 is the "all groups" label); a tap stores the group for
 * RipPort and closes the picker.
 */
public class PickContactGroupAdapter extends BaseAdapter {

	private final List<String> mGroups;
	private final LayoutInflater mInflater;
	private final Activity mActivity;

	public PickContactGroupAdapter(List<String> groups, LayoutInflater inflater, Activity activity) {
		mGroups = groups;
		mInflater = inflater;
		mActivity = activity;
	}

	@Override
	public int getCount() {
		return mGroups.size();
	}

	@Override
	public String getItem(int position) {
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A recycled row is reused as it is; only its text and listener are replaced, so nothing
		// from the position it showed before remains.
		if (view == null) {
			view = mInflater.inflate(R.layout.pick_contact_group_row, parent, false);
		}
		((TextView) view.findViewById(R.id.group_name_text)).setText(getItem(position));
		// The listener is set again on every bind because the row may have shown another position;
		// position is final so the anonymous class can capture it.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stores the name shown in the row, including row 0's label, before finishing the
				// activity.
				new LocalUserPreferences(mActivity).setPhoneContactGroup(getItem(position));
				mActivity.finish();
			}
		});
		return view;
	}
}
