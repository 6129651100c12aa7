/*
 * Applies custom branding to an activity's action bar and content background as soon as the helper
 * is constructed, and frees the branding bitmaps in onDestroy. The constructor takes one of three
 * paths: branding with a background image, branding without one (default background drawable), or
 * no branding at all (custom action bar layout plus default background). It reads the first child
 * of android.R.id.content, so the activity's content view must already be set.
 */
package com.selrorix.riphub.helper;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.CustomBrandingRepository;
import net.zenrevia.ripdialer.data.model.CustomBranding;

public class BrandingHelper {
	
	private static final String TAG = "BrandingHelper";
	
	private ActionBarActivity mThis;
	private PreferencesHelper mPreferencesHelper;
	private Drawable barBg;
	private BitmapDrawable bg;
	private BitmapDrawable barIcon;

	public BrandingHelper(ActionBarActivity act) {
		mThis = act;
		mPreferencesHelper = new PreferencesHelper(mThis);
		
		// Branding is read through PreferencesHelper's mSharedContext, not through the activity
		// itself.
		CustomBrandingRepository cbr = new CustomBrandingRepository(mPreferencesHelper.mSharedContext);
		CustomBranding cb = cbr.getSingle();
		
		if (cb != null) {
			mThis.getSupportActionBar().setDisplayShowHomeEnabled(true);
			if (cb.getAppName() != null) {
				mThis.getSupportActionBar().setTitle(cb.getAppName());
			}
			if (cb.getAppIcon() != null) {
				barIcon = new BitmapDrawable(mThis.getResources(), cb.getAppIcon());
				mThis.getSupportActionBar().setIcon(barIcon);
			}
			
			if (cb.getAppBackground() != null) {
				// An opaque black bar background is used here and again in the no-branding branch.
				barBg = new ColorDrawable(0xff000000);
				mThis.getSupportActionBar().setBackgroundDrawable(barBg);
				ViewGroup cont = (ViewGroup) mThis.findViewById(android.R.id.content);
				View container = cont.getChildAt(0);
				bg = new BitmapDrawable(mThis.getResources(), cb.getAppBackground());
				container.setBackgroundDrawable(bg);
			} else { // Set default background.
				Log.d(TAG, "could not get custom background");
				ViewGroup cont = (ViewGroup) mThis.findViewById(android.R.id.content);
				View container = cont.getChildAt(0);
				container.setBackgroundDrawable(mThis.getResources().getDrawable(R.drawable.background));
			}
		} else {
			Log.d(TAG, "could not get custom branding");
			 ActionBar bar = mThis.getSupportActionBar();
			 // Passing DISPLAY_SHOW_CUSTOM alone clears the other display options, so the inflated
			 // layout_actionbar view takes the place of the title and icon.
			 bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		    LayoutInflater inflater = mThis.getLayoutInflater();
		    View cView = inflater.inflate(R.layout.layout_actionbar, null);
		    bar.setCustomView(cView);
		    
		    barBg = new ColorDrawable(0xff000000);
			bar.setBackgroundDrawable(barBg);
			ViewGroup cont = (ViewGroup) mThis.findViewById(android.R.id.content);
			View container = cont.getChildAt(0);
			container.setBackgroundDrawable(mThis.getResources().getDrawable(R.drawable.background));
		}
	}

	/**
	 * Recycles the icon and background bitmaps and detaches the drawable callbacks, swallowing any
	 * exception so teardown carries on. After this call the branded icon and background must not
	 * be drawn again.
	 */
	public void onDestroy() {
		/** Recycle branding bitmaps and clear drawable callbacks to avoid leaks. **/
		try {
			if (barIcon != null) {
				barIcon.getBitmap().recycle();
				barIcon.setCallback(null);
			}
			if (barBg != null) {
				barBg.setCallback(null);
			}
			if (bg != null) {
				bg.getBitmap().recycle();
				bg.setCallback(null);
			}
		} catch (Exception ignore) {
		}
	}
}
