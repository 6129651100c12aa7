/*
 * Finds the first installed package from a fixed list, reads that package's shared user settings
 * through LocalUserPreferences and caches its mode flags and decoded roaming settings in public
 * fields when constructed. The template checks instead read the vertical template through this
 * app's own context on every call. The RipHub getters and setters pass straight through to the
 * preferences found at construction, so they need a package to have been found.
 */
package com.selrorix.riphub.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.Arrays;

import com.selrorix.riphub.data.model.RipHubContact;

import net.zenrevia.ripdialer.data.LocalUserPreferences;

@SuppressWarnings("ucd")
public class PreferencesHelper {
    /**
     * Template names matched exactly against the stored vertical template.
     */
    public static final String RIPPORT = "ripport";

    public static final String RIPPORTQ = "ripportq";
    public static final String VERTICAL07 = "7";
    public static final String VERTICAL10 = "10";
    public static final String VERTICAL14 = "14";

    /**
     * Space-separated list of the valid templates; a template is valid only as a whole word of it.
     */
    public static final String VALID_TEMPLATES = RIPPORT + " " + RIPPORTQ + " " + VERTICAL07 + " " + VERTICAL10 + " " + VERTICAL14;
    /**
     * Set by getPackageContext on each successful context creation, so it holds the last package
     * context made.
     */
    public Context mSharedContext;
    public String mPackageVersion;
    /**
     * Index into mPackages of the package whose preferences are in use.
     */
    public int mInstalledPackage;
    private Context mContext;
    private LocalUserPreferences mLocalUserPreferences;

    public boolean mBizEnabled;
    public boolean mVoipEnabled;

    public String mRoamingHost;
    public String mRoamingPort;
    public String mRoamingUser;
    public String mRoamingPassword;
    public String mRoamingVmPassword;

    /**
     * Search order: the first package whose context can be created is used.
     */
    private static final String[] mPackages =
            {"net.zenrevia.ripdialer", "net.zenrevia.mivmo", "net.zenrevia.tizyo", "net.zenrevia.app2chat",
             "net.zenrevia.biznu", "net.zenrevia.mytomchat", "net.zenrevia.astonphone"};

    public PreferencesHelper(Context ctx) {
        this.mContext = ctx;
        // -1 marks that no package was found; getMainPackage then returns null.
        mInstalledPackage = -1;
        mSharedContext = null;
        mPackageVersion = null;
        mLocalUserPreferences = null;

        // The loop stops at the first package that yields a context; packages that are not
        // installed give null and are skipped.
        for (int i = 0; i < mPackages.length; i++) {
            Context c = getPackageContext(mPackages[i]);
            if (c == null) continue;

            // create handle for LocalUserPreferences
            mLocalUserPreferences = new LocalUserPreferences(c);

            if (mLocalUserPreferences != null) {
                mInstalledPackage = i;
                mPackageVersion = getPackageVersion(mPackages[mInstalledPackage]);
                Log.v("riphub", mPackages[mInstalledPackage] + " version " + mPackageVersion + " installed");
                break;
            }
        }

        // With no package found, the flags default to false and the roaming fields to empty
        // strings.
        if (mLocalUserPreferences == null) {
            Log.e("riphub", "Could not get preferences!");
            mBizEnabled = false;
            mVoipEnabled = false;

            mRoamingHost = "";
            mRoamingPort = "";
            mRoamingUser = "";
            mRoamingPassword = "";
            mRoamingVmPassword = "";
        } else {
            mBizEnabled = mLocalUserPreferences.getRipDialerBizMode();
            mVoipEnabled = mLocalUserPreferences.getRipDialerVoipMode();

            // Stored roaming values pass through EncryptionHelper.decode once; later changes to
            // the stored values are not reflected in these fields.
            mRoamingHost = EncryptionHelper.decode(mLocalUserPreferences.getRipDialerRoamingHost());
            mRoamingPort = EncryptionHelper.decode(mLocalUserPreferences.getRipDialerRoamingPort());
            mRoamingUser = EncryptionHelper.decode(mLocalUserPreferences.getRipDialerRoamingUser());
            mRoamingPassword = EncryptionHelper.decode(mLocalUserPreferences.getRipDialerRoamingPassword());
            mRoamingVmPassword = EncryptionHelper.decode(mLocalUserPreferences.getRipDialerRoamingVmPassword());
        }
    }

    /**
     * Splits VALID_TEMPLATES on spaces and checks for an exact match, so "10" is valid but "1" is
     * not, even though it is a substring.
     */
    public boolean isVerticalTemplate() {
        String template =
                new LocalUserPreferences(mContext).getVerticalTemplate();

        return Arrays.asList(VALID_TEMPLATES.split(" ")).contains(template);

    }

    /**
     * True for either RIPPORT or RIPPORTQ; the stored template must be non-null.
     */
    public boolean isRipport() {
        String template =
                new LocalUserPreferences(mContext).getVerticalTemplate();

        return (template.equals(RIPPORT)||template.equals(RIPPORTQ));

    }

    public boolean isRipportQ() {
        String template =
                new LocalUserPreferences(mContext).getVerticalTemplate();


        return (template.equals(RIPPORTQ));

    }

    /**
     * Needs a package found by the constructor; otherwise mLocalUserPreferences is null.
     */
    public RipHubContact[] getRipHubContacts() {
        return mLocalUserPreferences.getRipHubContacts();
    }

    public void setRipHubContacts(RipHubContact[] rhc) {
        mLocalUserPreferences.setRipHubContacts(rhc);
    }

    public long getRipHubConference() {
        return mLocalUserPreferences.getRipHubConference();
    }

    public void setRipHubConference(long ext) {
        mLocalUserPreferences.setRipHubConference(ext);
    }

    /**
     * Returns null if the package context cannot be created, for example when the package is not
     * installed.
     */
    private Context getPackageContext(String pac) {
        Context c = null;
        try {
            c = mContext.createPackageContext(pac, Context.CONTEXT_INCLUDE_CODE);
            mSharedContext = c;
        } catch (Exception e) {
        }

        return c;
    }

    /**
     * Returns the package's version name, or null if the package info cannot be read.
     */
    public String getPackageVersion(String pac) {
        String v = null;
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(pac, 0);
            v = pi.versionName;
        } catch (Exception ex) {
        }

        return v;
    }

    public boolean getRipHubShowHelp() {
        return mLocalUserPreferences.getRipHubShowHelp();
    }

    public void setRipHubShowHelp(boolean status) {
        mLocalUserPreferences.setRipHubShowHelp(status);
    }

    public void setRipHubConference(boolean status) {
        mLocalUserPreferences.setRipHubShowHelp(status);
    }

    public void setRipHubGreen(boolean status) {
        mLocalUserPreferences.setRipHubGreen(status);
    }

    /**
     * Null when the constructor found no package.
     */
    public String getMainPackage(){
        return mInstalledPackage == -1 ? null : mPackages[mInstalledPackage];
    }

    /**
     * Writes the stored mode only; the cached mVoipEnabled field keeps its constructor value.
     */
    public void setRipDialerVoipMode(boolean status){
        mLocalUserPreferences.setRipDialerVoipMode(status);
    }

}
