/*
 * Persists one custom branding. replaceSingle writes the three bitmaps as PNG files in the app's
 * files directory, then commits the name and a stored flag to private preferences. getSingle
 * checks that flag first and rebuilds the branding from the saved name and whichever image files
 * exist. A null image deletes its file, so a later read returns null for that image. The flag
 * separates "nothing saved" from a saved branding that has no name or no images.
 */
package net.zenrevia.ripdialer.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.zenrevia.ripdialer.data.model.CustomBranding;

/**
 * Keeps the single custom branding across restarts: the app name in private preferences and the
 * three images as PNG files in the app's files directory.
 */
public class CustomBrandingRepository {
    private static final String PREFERENCES_FILE = "custom_branding";
    /**
     * replaceSingle sets this to true, and getSingle returns null until that has happened.
     */
    private static final String STORED = "stored";
    private static final String APP_NAME = "app_name";
    private static final String APP_ICON_FILE = "custom_app_icon.png";
    private static final String APP_BACKGROUND_FILE = "custom_app_background.png";
    private static final String VERTICAL_LOGO_FILE = "custom_vertical_logo.png";

    private final Context mContext;
    private final SharedPreferences mPreferences;

    public CustomBrandingRepository(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The images are written before the preferences commit, so the stored flag turns true only
     * after the files are in place. commit writes synchronously rather than in the background.
     */
    public void replaceSingle(CustomBranding branding) {
        saveImage(APP_ICON_FILE, branding.getAppIcon());
        saveImage(APP_BACKGROUND_FILE, branding.getAppBackground());
        saveImage(VERTICAL_LOGO_FILE, branding.getVerticalLogo());
        mPreferences.edit()
                .putBoolean(STORED, true)
                .putString(APP_NAME, branding.getAppName())
                .commit();
    }

    /**
     * Returns null when no branding has been stored.
     */
    public CustomBranding getSingle() {
        if (!mPreferences.getBoolean(STORED, false)) {
            return null;
        }
        return new CustomBranding(mPreferences.getString(APP_NAME, null),
                loadImage(APP_ICON_FILE),
                loadImage(APP_BACKGROUND_FILE),
                loadImage(VERTICAL_LOGO_FILE));
    }

    /**
     * A null bitmap removes any earlier file of that name. Otherwise the file is overwritten; PNG
     * is lossless, so the quality value 100 has no effect.
     */
    private void saveImage(String fileName, Bitmap bitmap) {
        File file = new File(mContext.getFilesDir(), fileName);
        if (bitmap == null) {
            file.delete();
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Bitmap loadImage(String fileName) {
        File file = new File(mContext.getFilesDir(), fileName);
        // A missing file gives null, and decodeFile also returns null for a file it cannot decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
