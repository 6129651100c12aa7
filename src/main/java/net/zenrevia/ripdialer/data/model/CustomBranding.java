/*
 * Holds an app name and three bitmaps for custom branding. There are no setters, so the values
 * stay as passed to the constructor, and the bitmap references are stored as given.
 */
package net.zenrevia.ripdialer.data.model;

import android.graphics.Bitmap;

public class CustomBranding {

    private String mAppName;
    private Bitmap mAppIcon;
    private Bitmap mAppBackground;
    private Bitmap mVerticalLogo;

    public CustomBranding(String appName, Bitmap appIcon, Bitmap appBackground, Bitmap verticalLogo) {
        mAppName = appName;
        mAppIcon = appIcon;
        mAppBackground = appBackground;
        mVerticalLogo = verticalLogo;
    }

    public String getAppName() {
        return mAppName;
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
