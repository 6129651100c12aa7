/*
 * Supplies the subscriber IMSI from TelephonyManager, and a caller id built from the stored
 * country code and number rather than read from the SIM.
 */
package net.zenrevia.ripdialer.helper;

import android.content.Context;
import android.telephony.TelephonyManager;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerCallerId;

public class SimHelper {

    private final TelephonyManager mTelephonyManager;
    private final Context mContext;
    private final LocalUserPreferences mPreferences;

    public SimHelper(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mPreferences = new LocalUserPreferences(context);
    }

    /**
     * getSubscriberId can throw, for instance without phone-state permission, and any exception
     * yields null, which CallbackHelper passes into its requests.
     */
    public String getImsi() {
        String imsi = null;
        try {
            imsi = mTelephonyManager.getSubscriberId();
        } catch (Exception ex) {
            // IMSI unavailable; null is returned
        }
        return imsi;
    }

    /**
     * Id 0 matches the case CallbackHelper uses for the SIM's own number. The number is the
     * country code and stored number joined, so "33" and "612345678" give "33612345678".
     */
    public DialerCallerId getCallerId() {
        return new DialerCallerId(
                0,
                mContext.getString(R.string.mobile_number),
                mPreferences.getCountryCode() + mPreferences.getOriginalNumber(),
                false);
    }
}
