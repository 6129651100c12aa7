/*
 * Gives activities a customizable title, action-bar icon and background taken from a stored
 * CustomBranding record. A subclass calls retrieveCustomBranding. If preferences show the branding
 * was already fetched, it is applied at once. Otherwise RetrieveCustomBrandingActivity is started
 * for a result, and the branding is applied in onActivityResult before the brandingReceived hook
 * runs. The drawables built from the branding bitmaps are kept in fields so onDestroy can recycle
 * their bitmaps.
 */
package net.zenrevia.ripdialer.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CustomBrandingRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.CustomBranding;

public abstract class BrandedActivityBase extends ActionBarActivity {

    /**
     * bg and barIcon hold the drawables created in setTitleAndIcon; they are kept only so
     * onDestroy can recycle the bitmaps behind them.
     */
    private BitmapDrawable bg;
	private BitmapDrawable barIcon;
	private String mBrandedTitle;
    /**
     * True while the retrieval activity is pending, so repeated calls to retrieveCustomBranding
     * don't launch a second one; onActivityResult clears it for the matching request code.
     */
    private boolean mRetrieving = false;

    /**
     * Hook for subclasses, run only after a retrieval activity returns a non-canceled result, not
     * when the branding was already stored.
     */
    protected void brandingReceived() {}

    protected void retrieveCustomBranding() {
        Log.d(getString(R.string.app_name), "BrandedActivityBase: retrieveCustomBranding");

        if (!mRetrieving) {
            LocalUserPreferences localPrefs = new LocalUserPreferences(this);
            boolean ripDialerCustomBranding = localPrefs.getRipDialerCustomBrandingRetrieved();

            if (ripDialerCustomBranding) {
                setTitleAndIcon();
            } else {
                Intent myIntent = new Intent(this, RetrieveCustomBrandingActivity.class);
                mRetrieving = true;
                startActivityForResult(myIntent, RetrieveCustomBrandingActivity.RETRIEVE_CUSTOM_BRANDING_RESULT);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getString(R.string.app_name), "BrandedActivityBase: onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RetrieveCustomBrandingActivity.RETRIEVE_CUSTOM_BRANDING_RESULT) {
            mRetrieving = false;
            // A canceled retrieval finishes this activity as well; any other result code counts as
            // success and applies the stored branding.
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                setTitleAndIcon();
                brandingReceived();
            }
        }
    }

    protected String getBrandedTitle() {
        Log.d(getString(R.string.app_name), "BrandedActivityBase: getBrandedTitle");

        // Falls back to the app name until setOnlyTitle or setTitleAndIcon stores a branded name,
        // and also when the stored name itself is null.
        if (mBrandedTitle == null)
        	return getString(R.string.app_name);

        return mBrandedTitle;
	}

    /**
     * Applies only the branded name and leaves the icon and background untouched; any exception,
     * such as from a missing action bar, is swallowed and leaves the title as it was.
     */
    protected void setOnlyTitle() {
        Log.d(getString(R.string.app_name), "BrandedActivityBase: setOnlyTitle");

        CustomBrandingRepository customRepos = new CustomBrandingRepository(this);
        CustomBranding single = customRepos.getSingle();

        if (single != null) {
            try {
                ActionBar actionBar = getSupportActionBar();
                mBrandedTitle = single.getAppName();
                actionBar.setTitle(single.getAppName());
            } catch (Exception ignored) {}
        }
    }

    protected void setTitleAndIcon() {
        Log.d(getString(R.string.app_name), "BrandedActivityBase: setTitleAndIcon");

        CustomBrandingRepository customRepos = new CustomBrandingRepository(this);
        CustomBranding single = customRepos.getSingle();

        // One try covers every step, so an exception midway, for example from a null action bar,
        // silently skips all the remaining steps.
        try {
            // The background goes on the first child of the content frame, so this must run after
            // setContentView; before that mainLayout is null and only the title and icon are set.
            ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
            View mainLayout = group.getChildAt(0);

            if (single != null) {
                ActionBar actionBar = getSupportActionBar();
                mBrandedTitle = single.getAppName();
                actionBar.setTitle(single.getAppName());
                barIcon = new BitmapDrawable(getResources(), single.getAppIcon());
                actionBar.setIcon(barIcon);

                if (mainLayout != null) {
                    // When no background is stored, or no branding exists at all, the bundled
                    // background drawable is used instead.
                    if (single.getAppBackground() != null) {
                        bg = new BitmapDrawable(getResources(), single.getAppBackground());
                        mainLayout.setBackgroundDrawable(bg);
                    } else {
                        mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
                    }
                }
            } else if (mainLayout != null) {
                mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(getString(R.string.app_name), "BrandedActivityBase: onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap memory at once rather than waiting for garbage collection;
        // clearing the callback detaches each drawable from its view.
        try {
            if (barIcon != null) {
                barIcon.getBitmap().recycle();
                barIcon.setCallback(null);
            }
            if (bg != null) {
                bg.getBitmap().recycle();
                bg.setCallback(null);
            }
        } catch (Exception ignored) {
        }
    }
}
