/*
 * Keeps the app's per-user settings, flags and cached server values in one SharedPreferences file,
 * with a getter and a setter for each key. Every accessor goes through the single
 * SharedPreferences instance opened in the constructor, so all instances in one process see the
 * same stored state. Scalar setters use apply(), which updates memory at once and writes to disk
 * in the background. saveArray and clear use commit(), which blocks until the write finishes.
 * String arrays are stored as one size key plus one key per index, and RipHub contacts are kept
 * this way as their toString() text; clear() wipes everything except an enforced-reset flag it
 * sets again.
 */
package net.zenrevia.ripdialer.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrorix.riphub.data.model.RipHubContact;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import net.zenrevia.ripdialer.R;

public class LocalUserPreferences {
    /**
     * Length of the blank contact list that getRipHubContacts returns when none are stored, and
     * the fixed length of the array that setRipHubContacts saves.
     */
    public static final int mMaxContacts = 15;
    /**
     * Each constant below names one entry in the shared file. Renaming one makes existing installs
     * read that setting's default, because the old value stays under the old key.
     */
    private static final String mRipDialerEnabledKey =
            "ripdialer_enabled";
    private static final String mRipDialerCredit =
            "ripdialer_credit";
    private static final String mRipDialerTopupUrl =
            "ripdialer_topupurl";
    private static final String mRipDialerCanCall =
            "ripdialer_cancall";
    private static final String mRipDialerFirstCall =
            "ripdialer_firstcall";
    private static final String mRipDialerAutoDialKey =
            "ripdialer_autodial";
    private static final String mRipDialerBizModeKey =
            "ripdialer_bizmode";
    private static final String mRipDialerIntlModeKey =
            "ripdialer_intlmode";
    private static final String mRipDialerVoipModeKey =
            "ripdialer_voipmode";
    private static final String mRipDialerRatesUrl =
            "ripdialer_ratesurl";
    /**
     * Used as it stands; it backs a single boolean that defaults to false.
     */
    private static final String mIsMivmo = "is_mivmo";
    private static final String mSimUserId = "ripdialer_sim_user_id";
    private static final String mSimNote = "ripdialer_sim_note";
    private static final String mRipDialerRoamingModeKey =
            "ripdialer_roamingmode";
    private static final String mRipDialerRoamingModeUser =
            "ripdialer_roamingmode_user";
    private static final String mRipDialerRoamingModePort =
            "ripdialer_roamingmode_port";
    private static final String mRipDialerRoamingModeHost =
            "ripdialer_roamingmode_host";
    private static final String mRipDialerRoamingModePassword =
            "ripdialer_roamingmode_password";
    private static final String mRipDialerRoamingModeVmPassword =
            "ripdialer_roamingmode_vmpassword";
    private static final String mVerticalLogo =
            "ripdialer_vertical_logo";
    private static final String mHeading =
            "ripdialer_heading";
    private static final String mEventImage =
            "ripdialer_event_image";
    private static final String mEventLink =
            "ripdialer_event_link";
    private static final String mVerticalTemplate =
            "ripdialer_vertical_template";
    /**
     * Not a single entry: saveArray and loadArray use it as a prefix, so the data sits under
     * ripdialer_vertical_buttons_size and ripdialer_vertical_buttons_0, _1 and so on.
     */
    private static final String mVerticalButtons =
            "ripdialer_vertical_buttons";
    private static final String mRipDialerCustomBrandingRetrieved =
            "ripdialer_custombrandingretrieved";
    /**
     * Also a prefix for saveArray and loadArray: riphub_contacts_size holds the count and
     * riphub_contacts_0 through riphub_contacts_14 hold one contact string each.
     */
    private static final String mRipHubContacts =
            "riphub_contacts";
    private static final String mRipHubConference =
            "riphub_conference";
    private static final String mRipHubGreen =
            "riphub_green";
    private static final String mBypassRoamingNotGreen =
            "riphub_bypass_roamingnotgreen";
    private static final String mBypassNoExtension =
            "riphub_bypass_noextension";
    private static final String mRipHubShowHelp =
            "riphub_showhelp";
    private static final String mPhoneContactGroup =
            "ripdialer_phone_contact_group";
    private static final String mMainShowHelp =
            "ripdialer_main_help";
    private static final String mCallOptionsShowHelp =
            "ripdialer_calloptions_help";
    private static final String mHasAccessNumber =
            "ripdialer_has_access_number";
    private static final String mSettingsShowHelp =
            "ripdialer_settings_help";
    private static final String mIncomingScreen =
            "ripdialer_incoming_screen";
    private static final String mEnableVoIPMode =
            "ripdialer_enable_voip_mode";
    private static final String mShownTerms =
            "shown_terms";
    private static final String mCountryIDKey =
            "country_id";
    private static final String mCountryCodeKey =
            "country_code";
    private static final String mOriginalNumberKey =
            "original_number";
    private static final String mShowKeypad = "ripdialer_show_keypad";
    private static final String mCallbackMode = "ripdialer_callback_mode";
    private static final String mSettingsHintShown =
            "ripdialer_settings_hint_shown";
    private static final String mCallscreenHintShown =
            "ripdialer_callscreen_hint_shown";
    private static final String mIncallHintShown =
            "ripdialer_incall_hint_shown";
    private static final String mPortHintShown =
            "ripdialer_port_hint_shown";
    private static final String mDoneEnforcedReset =
            "ripdialer_done_enforced_reset";
    private static final String mToken =
            "ripdialer_token";
    private static final String mTokenSynced =
            "ripdialer_token_synced";
    /**
     * Name of the preferences file that holds every key above; changing this string would make
     * every user start again from defaults.
     */
    private static final String mPreferencesFileKey =
            "com.selrorix.comtelcommunications.data.LocalUserPreferences";
    /**
     * Final and opened once, so every getter and setter in the class works on the same file.
     */
    private final SharedPreferences mSharedPreferences;
    /**
     * Kept for the string resource lookup in getPhoneContactGroup and for the Picasso cache calls
     * in clear.
     */
    private Context mContext;

    public LocalUserPreferences(Context context) {
        this.mContext = context;
        // MODE_MULTI_PROCESS makes the platform check the file on disk for changes when
        // getSharedPreferences is called again, even if this process has already loaded it.
        this.mSharedPreferences =
                this.mContext.getSharedPreferences(mPreferencesFileKey,
                                                   Context.MODE_MULTI_PROCESS);
    }

    /**
     * False until setShownTerms(true) is called, so a fresh install or a cleared store reports the
     * terms as not yet shown.
     */
    public boolean getShownTerms() {

        boolean result = this.mSharedPreferences
            .getBoolean(mShownTerms,
                        false);

        return result;
    }

    public void setShownTerms(boolean shown) {

        // apply() returns before the write reaches disk. A read right after it still sees the new
        // value, because the in-memory copy is updated at once.
        this.mSharedPreferences
            .edit()
            .putBoolean(mShownTerms,
                        shown)
            .apply();
    }

    /**
     * Derived rather than stored: true only when both the country code and the original number are
     * non-empty. For example, code "44" with number "" gives false, and after
     * setOriginalNumber("123") it gives true. Passing null to a string setter removes the key, so
     * the getter falls back to "" and equals never sees null.
     */
    public boolean getNumberVerified() {

        return !getCountryCode().equals("")
            && !getOriginalNumber().equals("");
    }

    public String getCountryCode() {

        String result = this.mSharedPreferences
            .getString(mCountryCodeKey,
                       "");

        return result;
    }

    public void setCountryCode(String countryCode) {

        this.mSharedPreferences
            .edit()
            .putString(mCountryCodeKey,
                       countryCode)
            .apply();
    }

    /**
     * Kept apart from the country code, with its own empty default; getNumberVerified does not
     * look at it.
     */
    public String getCountryID() {

        String result = this.mSharedPreferences
            .getString(mCountryIDKey,
                       "");

        return result;
    }

    public void setCountryID(String countryID) {

        this.mSharedPreferences
            .edit()
            .putString(mCountryIDKey,
                       countryID)
            .apply();
    }

    public String getOriginalNumber() {

        String result = this.mSharedPreferences
            .getString(mOriginalNumberKey,
                       "");

        return result;
    }

    public void setOriginalNumber(String originalNumber) {

        this.mSharedPreferences
            .edit()
            .putString(mOriginalNumberKey,
                       originalNumber)
            .apply();
    }

    /**
     * Defaults to true, so the dialer counts as enabled until something stores false.
     */
    public boolean getRipDialerEnabled() {

        boolean result = this.mSharedPreferences
            .getBoolean(mRipDialerEnabledKey,
                        true);

        return result;
    }

    public void setRipDialerEnabled(boolean enabled) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipDialerEnabledKey,
                        enabled)
            .apply();
    }

    public boolean getRipDialerAutoDial() {

        boolean result = this.mSharedPreferences
            .getBoolean(mRipDialerAutoDialKey,
                        false);

        return result;
    }

    public void setRipDialerAutoDial(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipDialerAutoDialKey,
                        newValue)
            .apply();
    }

    public boolean getRipDialerBizMode() {

        boolean result = this.mSharedPreferences
            .getBoolean(mRipDialerBizModeKey,
                        false);

        return result;
    }

    public void setRipDialerBizMode(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipDialerBizModeKey,
                        newValue)
            .apply();
    }

    public boolean getRipDialerIntlMode() {

        boolean result = this.mSharedPreferences
            .getBoolean(mRipDialerIntlModeKey,
                        false);

        return result;
    }

    public void setRipDialerIntlMode(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipDialerIntlModeKey,
                        newValue)
            .apply();
    }

    /**
     * Defaults to true and stays true until setRipDialerFirstCall(false) is called; clear() brings
     * it back to true by removing the key.
     */
    public boolean getRipDialerFirstCall() {

        boolean result = this.mSharedPreferences
            .getBoolean(mRipDialerFirstCall,
                        true);

        return result;
    }

    public void setRipDialerFirstCall(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipDialerFirstCall,
                        newValue)
            .apply();
    }

    /**
     * False on a fresh or cleared store, so anything that checks it before fetching branding will
     * fetch again after clear().
     */
    public boolean getRipDialerCustomBrandingRetrieved() {

        boolean result = this.mSharedPreferences
            .getBoolean(mRipDialerCustomBrandingRetrieved,
                        false);

        return result;
    }

    public void setRipDialerCustomBrandingRetrieved(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipDialerCustomBrandingRetrieved,
                        newValue)
            .apply();
    }

    /**
     * Credit is stored as text, not as a number; "" means no value has been saved.
     */
    public String getRipDialerCredit() {

        String result = this.mSharedPreferences
            .getString(mRipDialerCredit,
                       "");

        return result;
    }

    public void setRipDialerCredit(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mRipDialerCredit,
                       newValue)
            .apply();
    }

    public String getRipDialerTopupUrl() {

        String result = this.mSharedPreferences
            .getString(mRipDialerTopupUrl,
                       "");

        return result;
    }

    public void setRipDialerTopupUrl(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mRipDialerTopupUrl,
                       newValue)
            .apply();
    }

    /**
     * Stored as a String with default "true", not as a boolean. Reading it as a flag therefore
     * needs a text comparison such as "true".equals(...), and "" or any other text does not match
     * "true".
     */
    public String getRipDialerCanCall() {

        String result = this.mSharedPreferences
            .getString(mRipDialerCanCall,
                       "true");

        return result;
    }

    public void setRipDialerCanCall(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mRipDialerCanCall,
                       newValue)
            .apply();
    }

    public String getRipDialerRatesUrl() {

        String result = this.mSharedPreferences
            .getString(mRipDialerRatesUrl,
                       "");

        return result;
    }

    public void setRipDialerRatesUrl(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mRipDialerRatesUrl,
                       newValue)
            .apply();
    }

    /**
     * Roaming mode has one on/off flag plus separate host, port, user and password entries, each
     * defaulting to false or "".
     */
    public boolean getRipDialerRoamingMode() {
        boolean result = this.mSharedPreferences
            .getBoolean(mRipDialerRoamingModeKey,
                        false);

        return result;
    }

    public void setRipDialerRoamingMode(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipDialerRoamingModeKey,
                        newValue)
            .apply();
    }

    /**
     * Kept apart from getEnableVoIPModeFlag, which uses its own key and default.
     */
    public boolean getRipDialerVoipMode() {

        boolean result = this.mSharedPreferences
            .getBoolean(mRipDialerVoipModeKey,
                        false);

        return result;
    }

    public void setRipDialerVoipMode(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipDialerVoipModeKey,
                        newValue)
            .apply();
    }

    public String getRipDialerRoamingHost() {

        String result = this.mSharedPreferences
            .getString(mRipDialerRoamingModeHost,
                       "");

        return result;
    }

    public void setRipDialerRoamingHost(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mRipDialerRoamingModeHost,
                       newValue)
            .apply();
    }

    /**
     * The port is kept as text with default "", so any conversion to a number, and handling of the
     * empty case, is left to the caller.
     */
    public String getRipDialerRoamingPort() {

        String result = this.mSharedPreferences
            .getString(mRipDialerRoamingModePort,
                       "");

        return result;
    }

    public void setRipDialerRoamingPort(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mRipDialerRoamingModePort,
                       newValue)
            .apply();
    }

    public String getRipDialerRoamingUser() {

        String result = this.mSharedPreferences
            .getString(mRipDialerRoamingModeUser,
                       "");

        return result;
    }

    public void setRipDialerRoamingUser(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mRipDialerRoamingModeUser,
                       newValue)
            .apply();
    }

    public String getRipDialerRoamingPassword() {

        String result = this.mSharedPreferences
            .getString(mRipDialerRoamingModePassword,
                       "");

        return result;
    }

    /**
     * The setter is named with RoamingMode while the getter is getRipDialerRoamingPassword, but
     * both use the same key.
     */
    public void setRipDialerRoamingModePassword(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mRipDialerRoamingModePassword,
                       newValue)
            .apply();
    }

    public String getRipDialerRoamingVmPassword() {

        String result = this.mSharedPreferences
            .getString(mRipDialerRoamingModeVmPassword,
                       "");

        return result;
    }

    /**
     * As with the password, the getter and setter names differ but they share one key.
     */
    public void setRipDialerRoamingModeVmPassword(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mRipDialerRoamingModeVmPassword,
                       newValue)
            .apply();
    }

    public String getSimUserId() {

        String result = this.mSharedPreferences
            .getString(mSimUserId,
                       "");

        return result;
    }

    public void setSimUserId(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mSimUserId,
                       newValue)
            .apply();
    }

    public String getSimNote() {

        String result = this.mSharedPreferences
            .getString(mSimNote,
                       "");

        return result;
    }

    public void setSimNote(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mSimNote,
                       newValue)
            .apply();
    }

    public boolean getIsMivmo() {

        boolean result = this.mSharedPreferences
            .getBoolean(mIsMivmo,
                        false);

        return result;
    }

    public void setIsMivmo(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mIsMivmo,
                        newValue)
            .apply();
    }

    /**
     * clear() passes this value to Picasso.invalidate, so it is treated as an image path or URL
     * whose cached bitmap must be dropped when settings are wiped.
     */
    public String getVerticalLogo() {

        String result = this.mSharedPreferences
            .getString(mVerticalLogo,
                       "");

        return result;
    }

    public void setVerticalLogo(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mVerticalLogo,
                       newValue)
            .apply();
    }

    public String getHeading() {

        String result = this.mSharedPreferences
            .getString(mHeading,
                       "");

        return result;
    }

    public void setHeading(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mHeading,
                       newValue)
            .apply();
    }

    /**
     * Also invalidated in Picasso's cache by clear(), before the key itself is removed.
     */
    public String getEventImage() {

        String result = this.mSharedPreferences
            .getString(mEventImage,
                       "");

        return result;
    }

    public void setEventImage(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mEventImage,
                       newValue)
            .apply();
    }

    public String getEventLink() {

        String result = this.mSharedPreferences
            .getString(mEventLink,
                       "");

        return result;
    }

    public void setEventLink(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mEventLink,
                       newValue)
            .apply();
    }

    public String getVerticalTemplate() {

        String result = this.mSharedPreferences
            .getString(mVerticalTemplate,
                       "");

        return result;
    }

    public void setVerticalTemplate(String newValue) {

        this.mSharedPreferences
            .edit()
            .putString(mVerticalTemplate,
                       newValue)
            .apply();
    }

    /**
     * Returns an empty array when nothing has been saved, and null at any index whose key is
     * missing.
     */
    public String[] getVerticalButtons() {

        String[] result =
            loadArray(mVerticalButtons);

        return result;
    }

    /**
     * Commits synchronously through saveArray, unlike the scalar setters, which use apply().
     */
    public void setVerticalButtons(String[] array) {

        saveArray(array,
                  mVerticalButtons);
    }

    /**
     * The three RipHub flags that follow all default to false.
     */
    public boolean isRipHubGreen() {

        boolean result = this.mSharedPreferences
            .getBoolean(mRipHubGreen,
                        false);

        return result;
    }

    public void setRipHubGreen(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipHubGreen,
                        newValue)
            .apply();
    }

    public boolean isBypassRoamingNotGreen() {

        boolean result = this.mSharedPreferences
            .getBoolean(mBypassRoamingNotGreen,
                        false);

        return result;
    }

    public void setBypassRoamingNotGreen(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mBypassRoamingNotGreen,
                        newValue)
            .apply();
    }

    public boolean isBypassNoExtension() {

        boolean result = this.mSharedPreferences
            .getBoolean(mBypassNoExtension,
                        false);

        return result;
    }

    public void setBypassNoExtension(boolean newValue) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mBypassNoExtension,
                        newValue)
            .apply();
    }

    /**
     * The getter is named getCallOptionShowHelp and the setter setCallOptionsShowHelp, but both
     * use mCallOptionsShowHelp. The default true means help shows until it is turned off.
     */
    public boolean getCallOptionShowHelp() {

        boolean result = this.mSharedPreferences
            .getBoolean(mCallOptionsShowHelp,
                        true);

        return result;
    }

    public void setCallOptionsShowHelp(boolean showHelp) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mCallOptionsShowHelp,
                        showHelp)
            .apply();
    }

    /**
     * Help screens default to true, so each one shows once per fresh or cleared store until its
     * setter stores false.
     */
    public boolean getMainShowHelp() {

        boolean result = this.mSharedPreferences
            .getBoolean(mMainShowHelp,
                        true);

        return result;
    }

    public void setMainShowHelp(boolean showHelp) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mMainShowHelp,
                        showHelp)
            .apply();
    }

    public boolean getSettingsShowHelp() {

        boolean result = this.mSharedPreferences
            .getBoolean(mSettingsShowHelp,
                        true);

        return result;
    }

    /**
     * Singular "Setting" in the name, but it writes the same key that getSettingsShowHelp reads.
     */
    public void setSettingShowHelp(boolean showHelp) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mSettingsShowHelp,
                        showHelp)
            .apply();
    }

    /**
     * Defaults to true, so an access number is assumed present until setAccessNumber(false) is
     * called.
     */
    public boolean hasAccessNumber() {

        boolean result = this.mSharedPreferences
            .getBoolean(mHasAccessNumber,
                        true);

        return result;
    }

    public void setAccessNumber(boolean hasAccess) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mHasAccessNumber,
                        hasAccess)
            .apply();
    }

    /**
     * Separate key from getRipDialerVoipMode; the two flags are read and written on their own and
     * never change each other.
     */
    public boolean getEnableVoIPModeFlag() {

        boolean result = this.mSharedPreferences
            .getBoolean(mEnableVoIPMode,
                        false);

        return result;
    }

    public void setEnableVoIPModeFlag(boolean value) {

        this.mSharedPreferences
                .edit()
                .putBoolean(mEnableVoIPMode,
                            value)
                .apply();
    }

    /**
     * Rebuilds contacts from the string array saved under the riphub_contacts prefix and passes
     * each slot's index as the contact's first argument.
     */
    public RipHubContact[] getRipHubContacts() {
        RipHubContact[] result;
        String[] rhc =
            loadArray(mRipHubContacts);

        // An empty stored list gives mMaxContacts (15) placeholder contacts with indexes 0 to 14,
        // each built with 0 and "", so callers always get a full list. Otherwise the length equals
        // the stored size, which is 15 when last written by setRipHubContacts.
        if (rhc.length > 0) {
            result = new RipHubContact[rhc.length];

            for (int i = 0; i < rhc.length; i++) {
                // The strings come from RipHubContact.toString() in setRipHubContacts. That format
                // and this constructor must stay in step for contacts to come back intact after a
                // save and a load.
                result[i] = new RipHubContact(i, rhc[i].toString());
            }
        } else {
            result = new RipHubContact[mMaxContacts];

            for (int i = 0; i < mMaxContacts; i++) {
                result[i] = new RipHubContact(i, 0, "");
            }
        }
        return result;
    }

    /**
     * Saves with commit(), so the data is on disk when this returns; rh[i] is stored under
     * riphub_contacts_i.
     */
    public void setRipHubContacts(RipHubContact[] rh) {

        // The buffer is fixed at mMaxContacts entries, so more contacts overflow it with
        // ArrayIndexOutOfBoundsException. With fewer contacts, the trailing slots stay null and
        // are still saved, so the stored size is always mMaxContacts.
        String[] strings = new String[mMaxContacts];

        for (int i = 0; i < rh.length; i++) {
            // Each element must be non-null, because toString() is called on it.
            strings[i] = rh[i].toString();
        }

        saveArray(strings,
                  mRipHubContacts);
    }

    /**
     * Defaults to 0 when no conference value has been stored.
     */
    public long getRipHubConference() {

        long result = this.mSharedPreferences
                .getLong(mRipHubConference,
                         0);

        return result;
    }

    public void setRipHubConference(long value) {

        this.mSharedPreferences
                .edit()
                .putLong(mRipHubConference,
                         value)
                .apply();
    }

    public void setPhoneContactGroup(String group) {

        this.mSharedPreferences
            .edit()
            .putString(mPhoneContactGroup,
                       group)
            .apply();
    }

    /**
     * With no stored group, the default is the all_phone_contact_groups string resource, looked up
     * in the current locale on each call. A stored value equal to that text cannot be told apart
     * from the default.
     */
    public String getPhoneContactGroup() {

        String result = this.mSharedPreferences
            .getString(mPhoneContactGroup,
                       this.mContext.getString(R.string.all_phone_contact_groups));

        return result;
    }

    public boolean getRipHubShowHelp() {

        boolean result = this.mSharedPreferences
            .getBoolean(mRipHubShowHelp,
                        true);

        return result;
    }

    public void setRipHubShowHelp(boolean showHelp) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mRipHubShowHelp,
                        showHelp)
            .apply();
    }

    /**
     * Defaults to false, as does the callback mode flag below.
     */
    public boolean getShowKeypad() {

        return this.mSharedPreferences
            .getBoolean(mShowKeypad,
                        false);
    }

    public void setShowKeypad(boolean showKeypad) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mShowKeypad,
                        showKeypad)
            .apply();
    }

    public boolean getCallbackMode() {

        return this.mSharedPreferences
            .getBoolean(mCallbackMode,
                        false);
    }

    public void setCallbackMode(boolean callback) {

        this.mSharedPreferences
            .edit()
            .putBoolean(mCallbackMode,
                        callback)
            .apply();
    }

    /**
     * The hint flags work one way: their setters take no argument and only write true, so a shown
     * hint stays shown until clear() removes the key.
     */
    public boolean getSettingsHintShown() {

        return this.mSharedPreferences
                .getBoolean(mSettingsHintShown,
                            false);
    }

    public void setSettingsHintShown() {

        this.mSharedPreferences
                .edit()
                .putBoolean(mSettingsHintShown,
                            true)
                .apply();
    }

    public boolean getCallscreenHintShown() {

        return this.mSharedPreferences
                .getBoolean(mCallscreenHintShown,
                            false);
    }

    public void setCallscreenHintShown() {

        this.mSharedPreferences
                .edit()
                .putBoolean(mCallscreenHintShown,
                            true)
                .apply();
    }

    public boolean getIncallHintShown() {

        return this.mSharedPreferences
                .getBoolean(mIncallHintShown,
                            false);
    }

    public void setIncallHintShown() {

        this.mSharedPreferences
                .edit()
                .putBoolean(mIncallHintShown,
                            true)
                .apply();
    }

    public boolean getPortHintShown() {

        return this.mSharedPreferences
                .getBoolean(mPortHintShown,
                            false);
    }

    public void setPortHintShown() {

        this.mSharedPreferences
                .edit()
                .putBoolean(mPortHintShown,
                            true)
                .apply();
    }

    /**
     * clear() sets this to true right after wiping. A true value therefore means a clear has run
     * since the flag was last set to false.
     */
    public boolean getDoneEnforcedReset() {

        return this.mSharedPreferences
                .getBoolean(mDoneEnforcedReset,
                            false);
    }

    public void setDoneEnforcedReset(boolean value) {

        this.mSharedPreferences
                .edit()
                .putBoolean(mDoneEnforcedReset,
                            value)
                .apply();
    }

    /**
     * The fallback argument is evaluated before the lookup, so
     * FirebaseInstanceId.getInstance().getToken() runs on every call, even when a token is stored.
     * With no stored token, the result is whatever that call returns, which may be null.
     */
    public String getToken() {

        return this.mSharedPreferences
                .getString(mToken,
                           FirebaseInstanceId.getInstance().getToken());
    }

    public void setToken(String token) {

        this.mSharedPreferences
                .edit()
                .putString(mToken,
                           token)
                .apply();
    }

    /**
     * Defaults to false, so after clear() or a fresh install the token counts as not synced.
     */
    public boolean getTokenSynced() {

        return this.mSharedPreferences
                .getBoolean(mTokenSynced,
                            false);
    }

    public void setTokenSynced(boolean value) {

        this.mSharedPreferences
                .edit()
                .putBoolean(mTokenSynced,
                            value)
                .apply();
    }

    /**
     * Defaults to true, so the incoming screen is on until false is stored.
     */
    public boolean getIncomingScreen() {

        return this.mSharedPreferences
                .getBoolean(mIncomingScreen,
                            true);
    }

    public void setIncomingScreen(boolean value) {

        this.mSharedPreferences
                .edit()
                .putBoolean(mIncomingScreen,
                            value)
                .apply();
    }

    /**
     * Resets the store to defaults while leaving the enforced-reset marker set to true.
     */
    public void clear() {
        // Both image entries are read before the wipe, because afterwards their getters would
        // return "" and the cached images could no longer be found by key.
        Picasso.with(mContext).invalidate(getVerticalLogo());
        Picasso.with(mContext).invalidate(getEventImage());

        // commit() is synchronous, so the wipe is finished before setDoneEnforcedReset writes its
        // flag, and the clear cannot remove that flag.
        this.mSharedPreferences
            .edit()
            .clear()
            .commit();

        // Must come after the clear; called earlier, the clear would remove it.
        setDoneEnforcedReset(true);
    }

    /**
     * Flattens an array into one int and N strings. For example, {"a","b"} under "x" writes x_size
     * = 2, x_0 = "a" and x_1 = "b". Everything goes into one editor and one commit, so size and
     * elements are written together.
     */
    public boolean saveArray(String[] array,
                             String arrayName) {

        SharedPreferences.Editor editor = this.mSharedPreferences.edit();

        // Saving a shorter array later leaves old keys such as x_2 in place. loadArray ignores
        // them, because it reads only up to the stored size.
        editor.putInt(arrayName + "_size",
                      array.length);

        for (int i = 0; i < array.length; i++) {
            // A null element removes its index key instead of storing a value, so loadArray later
            // returns null at that position.
            editor.putString(arrayName + "_" + i,
                             array[i]);
        }
        // Returns commit()'s result, true when the write reached storage and false when it failed.
        return editor.commit();
    }

    /**
     * Counterpart of saveArray, using the same name_size and name_i keys.
     */
    public String[] loadArray(String arrayName) {
        String[] result;
        int size = this.mSharedPreferences
            .getInt(arrayName + "_size",
                    0);

        // A missing size key gives 0, so an unsaved array loads as an empty array, never null.
        result = new String[size];

        for (int i = 0; i < size; i++) {
            // A missing index key yields null in that slot.
            result[i] = this.mSharedPreferences
                .getString(arrayName + "_" + i,
                           null);
        }
        return result;
    }

}
