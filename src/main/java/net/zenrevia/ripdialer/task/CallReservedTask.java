/*
 * Reserves or unreserves a call depending on the request flag, shows the action in the dialog and
 * returns whether the client succeeded.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallReservedRequest;

public class CallReservedTask extends AsyncTaskBase<CallReservedRequest, Boolean> {
    public CallReservedTask(final Context context, final TaskFinishedListener<Boolean> listener) {
        super(context, listener);
    }

    @Override
    protected Boolean doInBackground(final CallReservedRequest... params) {
        if (isCancelled()) return false;

        final CallReservedRequest request = params[0];

        // A true flag produces the text "Reserving call..", and false produces "Unreserving
        // call..".
        String res = request.getReserved() ? "Reserving" : "Unreserving";

        publishProgress(res + " call..");
        final boolean result = mDialerApiClient.execute(request);
        if (!result) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            // Delays dismissal by 2.75 seconds so the failure text can be read.
            SystemClock.sleep(2750);
        } else {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }
}
