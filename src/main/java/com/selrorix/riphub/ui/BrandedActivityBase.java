/*
 * Base activity that applies a stored custom branding name to the action bar and remembers it as
 * the branded title. It gives subclasses an empty hook for setting the title and icon.
 */
package com.selrorix.riphub.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CustomBrandingRepository;
import net.zenrevia.ripdialer.data.model.CustomBranding;

public abstract class BrandedActivityBase extends ActionBarActivity {

	private boolean mRetrieving = false;
	private BitmapDrawable bg;
	private BitmapDrawable barIcon;
	private String mBrandedTitle;
	
	protected void retrieveCustomBranding(Context context) {
		if (!mRetrieving) {
			setTitleAndIcon(context);
		}

	}
	
	protected String getBrandedTitle() {
		// Falls back to the app name until setOnlyTitle has stored a branding name.
		return mBrandedTitle == null ? getString(R.string.app_name) : mBrandedTitle;
	}
	
	protected void setOnlyTitle() {
		CustomBrandingRepository repo = new CustomBrandingRepository(this);

		CustomBranding branding = repo.getSingle();

		if (branding != null) {
			try {
				final ActionBar bar = getSupportActionBar();

				// The name is stored before the action bar is touched, so it is kept even when the
				// bar is missing and the resulting exception is swallowed.
				mBrandedTitle = branding.getAppName();
				bar.setTitle(branding.getAppName());
			} catch (Exception e) {
			}
		}

	}
	
	protected void setTitleAndIcon(Context context) {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (barIcon != null) {
				barIcon.getBitmap().recycle();
			}
			if (bg != null) {
				bg.getBitmap().recycle();
			}

		} catch (Exception e) {
		}
	}
}
