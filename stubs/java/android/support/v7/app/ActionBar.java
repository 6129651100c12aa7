/*
 * Stand-in for appcompat-v7's ActionBar: the members the app calls, handed on to the platform
 * android.app.ActionBar.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {
    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    private final android.app.ActionBar mBar;

    /**
     * Each call goes straight to the platform action bar given here; appcompat's ActionBar is
     * abstract, with its own implementations behind it.
     */
    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void show() { mBar.show(); }

    public void hide() { mBar.hide(); }

    public void setTitle(CharSequence title) { mBar.setTitle(title); }

    public void setTitle(int resId) { mBar.setTitle(resId); }

    public void setIcon(Drawable icon) { mBar.setIcon(icon); }

    public void setBackgroundDrawable(Drawable background) { mBar.setBackgroundDrawable(background); }

    public void setDisplayHomeAsUpEnabled(boolean enabled) { mBar.setDisplayHomeAsUpEnabled(enabled); }

    public void setDisplayShowHomeEnabled(boolean enabled) { mBar.setDisplayShowHomeEnabled(enabled); }

    public void setDisplayOptions(int options) { mBar.setDisplayOptions(options); }

    public void setCustomView(View view) { mBar.setCustomView(view); }
}
