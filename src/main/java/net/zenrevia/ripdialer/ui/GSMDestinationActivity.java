/*
 * Hosts GSMDestinationDialog with no layout of its own; the dialog reads this activity's
 * "phoneNumber" extra and finishes the activity on every choice and on cancel.
 */
package net.zenrevia.ripdialer.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import net.zenrevia.ripdialer.R;

public class GSMDestinationActivity extends FragmentActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState){
        Log.d(getString(R.string.app_name), "GSMDestinationActivity: onCreate");

        super.onCreate(savedInstanceState);

        // After a recreate the framework shows the restored dialog again.
        if (savedInstanceState == null) {
            GSMDestinationDialog d =  new GSMDestinationDialog();
            d.show(getSupportFragmentManager(), "tag");
        }
    }
}
