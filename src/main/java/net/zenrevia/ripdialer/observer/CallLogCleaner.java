package net.zenrevia.ripdialer.observer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.provider.CallLog;

/**
 * Watches the call log for the call made to an access number; once it is logged, the access
 * number in the log is replaced with the real destination and the observer unregisters itself.
 */
public class CallLogCleaner extends ContentObserver {
    private final Context mContext;
    private final String mAccessNumber;
    private final String mDestination;
    /**
     * Set at construction, and rows dated earlier are never rewritten, so create the observer just
     * before the call is placed.
     */
    private final long mSince = System.currentTimeMillis();

    public CallLogCleaner(Context context, String accessNumber, String destination) {
        // With no handler, onChange runs on the thread that delivers the notification.
        super(null);
        mContext = context;
        mAccessNumber = accessNumber;
        mDestination = destination;
    }

    @Override
    public void onChange(boolean selfChange) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, mDestination);
        // only this call's row: earlier calls to the access number keep their own entries
        int updated = resolver.update(CallLog.Calls.CONTENT_URI, values,
                CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " >= ?",
                new String[]{mAccessNumber, String.valueOf(mSince)});
        // The first change can arrive before the call row exists. If nothing was updated, the
        // observer stays registered for the next change.
        if (updated > 0) {
            resolver.unregisterContentObserver(this);
        }
    }
}
