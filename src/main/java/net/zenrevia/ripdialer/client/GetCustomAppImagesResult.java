/*
 * Holds the icon, background and vertical logo bitmaps. The fields are not final, but nothing here
 * reassigns them, and the bitmaps are shared by reference.
 */
package net.zenrevia.ripdialer.client;

import android.graphics.Bitmap;

public class GetCustomAppImagesResult {
	private Bitmap mAppIcon;
	private Bitmap mAppBackground;
	private Bitmap mVerticalLogo;

	public GetCustomAppImagesResult(Bitmap icon, Bitmap background, Bitmap verticalLogo) {
		mAppIcon = icon;
		mAppBackground = background;
		mVerticalLogo = verticalLogo;
	}

	public Bitmap getAppIcon() {
		return mAppIcon;
	}

	public Bitmap getAppBackground() {
		return mAppBackground;
	}

	public Bitmap getVerticalLogo() {
		return mVerticalLogo;
	}
	
}
