/*
 * Starts a callback to the request's destination using the same flow as the direct call task:
 * announce the destination, call the client, and treat a null result as a connection failure.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallbackRequest;
import net.zenrevia.ripdialer.client.CallbackRequestResult;

public class CallbackRequestTask extends AsyncTaskBase<CallbackRequest, CallbackRequestResult> {
    /**
     * Set at construction. When true, every progress update is dropped and the dialog shows only
     * its connecting message.
     */
    private final boolean mDiscreet;

    public CallbackRequestTask(boolean discreet, final Context context, final TaskFinishedListener<CallbackRequestResult> listener) {
        super(context, listener);
        mDiscreet = discreet;
    }

    @Override
    protected CallbackRequestResult doInBackground(final CallbackRequest... params) {
        if (isCancelled()) return null;

        final CallbackRequest request = params[0];

        publishProgress(mContext.getString(R.string.initialising_call_to) + request.getDestination());
        final CallbackRequestResult result = mDialerApiClient.execute(request);
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            // Sleeps even in discreet mode, which holds the dialog for 2.75 seconds before the
            // listener gets null.
            SystemClock.sleep(2750);
        } else {
            publishProgress(mContext.getString(R.string.initialised));
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (!mDiscreet) super.onProgressUpdate(values);
    }
}
