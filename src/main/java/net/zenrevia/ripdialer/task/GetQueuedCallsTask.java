/*
 * Retrieves the queued calls as a list, with a discreet mode that hides progress text but keeps
 * the dialog.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.QueuedCallsRequest;
import net.zenrevia.ripdialer.data.model.QueuedCall;

public class GetQueuedCallsTask extends AsyncTaskBase<QueuedCallsRequest, List<QueuedCall>> {
    /**
     * When true, onProgressUpdate skips the base update, so the dialog keeps the connecting
     * message from onPreExecute.
     */
    private final boolean mDiscreet;

    public GetQueuedCallsTask(final boolean discreet, final Context context,
                              final TaskFinishedListener<List<QueuedCall>> listener) {
        super(context, listener);
        mDiscreet = discreet;
    }

    @Override
    protected List<QueuedCall> doInBackground(final QueuedCallsRequest... params) {
        List<QueuedCall> result;
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.retrieving_caller_ids));
        final QueuedCallsRequest request = params[0];

        result = mDialerApiClient.execute(request);
        // On null, the error is posted and the thread sleeps 2.75 seconds in both modes. In
        // discreet mode the sleep only delays dialog dismissal and the listener call.
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            SystemClock.sleep(2750);
        } else {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (!mDiscreet) super.onProgressUpdate(values);
    }
}
