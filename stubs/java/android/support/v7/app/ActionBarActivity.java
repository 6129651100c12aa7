/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves: a support-v4
 * FragmentActivity whose support action bar hands on to the platform action bar of the theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;

    public ActionBar getSupportActionBar() {
        if (mSupportActionBar == null && getActionBar() != null) {
            mSupportActionBar = new ActionBar(getActionBar());
        }
        return mSupportActionBar;
    }

    /** The action bar's Up button (android.R.id.home) goes to onSupportNavigateUp, as in appcompat. */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        return item.getItemId() == android.R.id.home && onSupportNavigateUp();
    }

    public boolean onSupportNavigateUp() {
        // Never navigates; appcompat goes to the declared parent activity.
        return false;
    }
}
