/*
 * Reports whether a package is installed by asking PackageManager for its info and treating
 * NameNotFoundException as absent.
 */
package net.zenrevia.ripdialer.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageHelper {

    private final Context mContext;

    public PackageHelper(Context context) {
        mContext = context;
    }

    /**
     * The argument is used as a package name, and the thrown exception is the only sign that the
     * package is missing.
     */
    public boolean appInstalled(String uri) {
        PackageManager packageManager = mContext.getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}
