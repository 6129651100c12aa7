/*
 * Sends a request marking a call as handled or unhandled, reports progress in the base dialog and
 * returns the client's boolean outcome to the listener.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallHandledRequest;

public class CallHandledTask extends AsyncTaskBase<CallHandledRequest, Boolean> {
    public CallHandledTask(final Context context, final TaskFinishedListener<Boolean> listener) {
        super(context, listener);
    }

    @Override
    protected Boolean doInBackground(final CallHandledRequest... params) {
        if (isCancelled()) return false;

        final CallHandledRequest request = params[0];

        String res = request.getHandled() ? "handled" : "unhandled";

        publishProgress("Marking as " + res);
        final boolean result = mDialerApiClient.execute(request);
        if (!result) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            // Holds the failure message on screen for 2.75 seconds, because the dialog is
            // dismissed as soon as this method returns.
            SystemClock.sleep(2750);
        } else {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }
}
