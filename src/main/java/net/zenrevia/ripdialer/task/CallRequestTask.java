/*
 * Starts a call to the request's destination and returns the client's result to the listener; the
 * code treats a null result as a failed connection.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallRequest;
import net.zenrevia.ripdialer.client.CallRequestResult;

public class CallRequestTask extends AsyncTaskBase<CallRequest, CallRequestResult> {
    /**
     * When true, progress text is suppressed, so the dialog keeps its initial connecting message.
     */
    private final boolean mDiscreet;

    public CallRequestTask(boolean discreet, final Context context, final TaskFinishedListener<CallRequestResult> listener) {
        super(context, listener);
        mDiscreet = discreet;
    }

    @Override
    protected CallRequestResult doInBackground(final CallRequest... params) {
        if (isCancelled()) return null;

        final CallRequest request = params[0];

        publishProgress(mContext.getString(R.string.initialising_call_to) + request.getDestination());
        final CallRequestResult result = mDialerApiClient.execute(request);
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            // Still waits 2.75 seconds in discreet mode, even though the error text is not shown,
            // so the dialog stays up that long before the listener receives null.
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
