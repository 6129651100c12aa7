/*
 * Keeps the last number dialled in a private SharedPreferences file under a single key. Reads give
 * an empty string until a number is stored, and writes use apply, which updates memory at once and
 * saves to disk in the background.
 */
package net.zenrevia.ripdialer.data;

import android.content.Context;
import android.content.SharedPreferences;

public class RipDialerCallLog {

    private static final String mLastCalledNumber = "last_called_number";
    private static final String mPreferencesFileKey = "com.selrorix.comtelcommunications.data.OutgoingCallLog";
    private final SharedPreferences mSharedPreferences;

    public RipDialerCallLog(Context context) {

        mSharedPreferences = context.getSharedPreferences(mPreferencesFileKey, Context.MODE_PRIVATE);
    }

    public String getLastCalledNumber() {

        String number = mSharedPreferences.getString(mLastCalledNumber, "");
        return number;
    }

    public void setLastCalledNumber(String number) {

        mSharedPreferences.edit()
                .putString(mLastCalledNumber, number)
                .apply();
    }
}
