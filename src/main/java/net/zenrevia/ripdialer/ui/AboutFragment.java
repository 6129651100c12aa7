/*
 * Titles the action bar, inflates the about layout, and fills its two text views with the app name
 * resource and the installed package's versionName.
 */
package net.zenrevia.ripdialer.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.zenrevia.ripdialer.R;

/**
 * About page: the app's name and version.
 */
public class AboutFragment extends ActionBarFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActionBar().setTitle("About");

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Stays empty if the package lookup throws, so the version view is then blank.
        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) view.findViewById(R.id.about_version)).setText(version);

        return view;
    }
}
