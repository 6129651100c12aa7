/*
 * Shows the phone's contact groups as a list of titles, with an "all groups" entry put first. List
 * position 0 therefore stands for every group, and position n stands for groups.get(n - 1).
 */
package com.selrorix.riphub.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.selrorix.riphub.helper.PhoneContactHelper;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.ContactGroup;

public class PickContactGroupActivity extends Activity {

	private PickContactGroupAdapter mAdapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_contact_group_list);

		List<ContactGroup> groups=PhoneContactHelper.getGroups(this, false);
		
		List<String> namelist=new ArrayList<String>();
		namelist.add(getString(R.string.all_phone_contact_groups));
		for (ContactGroup group : groups) {
			namelist.add(group.getTitle());
		}
		// The adapter receives only the titles and this activity, not the ContactGroup objects.
		mAdapter = new PickContactGroupAdapter(namelist, LayoutInflater.from(this), this);
		ListView listview = (ListView) findViewById(R.id.call_list);
		listview.setAdapter(mAdapter);
	}	
}
