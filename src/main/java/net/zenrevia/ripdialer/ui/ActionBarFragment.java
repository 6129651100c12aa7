/*
 * Base fragment that gives subclasses the host's support action bar; the cast in getActionBar
 * throws unless the host is an ActionBarActivity.
 */
package net.zenrevia.ripdialer.ui;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

public class ActionBarFragment extends Fragment {
    /**
     * Provides an instance of ActionBar.
     */
	protected ActionBar getActionBar() {
		return ((ActionBarActivity)this.getActivity()).getSupportActionBar();
	}
}
