/*
 * Shows the static help layout and sets the action bar title to the help string each time its view
 * is created.
 */
package net.zenrevia.ripdialer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zenrevia.ripdialer.R;

public class HelpFragment extends ActionBarFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        getActionBar().setTitle(R.string.help);

        return inflater.inflate(R.layout.fragment_help, container, false);
    }
}
