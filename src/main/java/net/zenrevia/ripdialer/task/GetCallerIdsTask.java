/*
 * Retrieves the caller ID list from the API client and reports progress unless the task was
 * constructed as discreet.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallerIdsRequest;
import net.zenrevia.ripdialer.data.model.DialerCallerId;

public class GetCallerIdsTask extends AsyncTaskBase<CallerIdsRequest, List<DialerCallerId>> {
    /**
     * Checked on every progress update. The base class still shows the dialog; only its text stays
     * at the connecting message.
     */
    private final boolean mDiscreet;

    public GetCallerIdsTask(boolean discreet, final Context context, final TaskFinishedListener<List<DialerCallerId>> listener) {
        super(context, listener);
        mDiscreet = discreet;
    }

    @Override
    protected List<DialerCallerId> doInBackground(final CallerIdsRequest... params) {
        List<DialerCallerId> result;
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.retrieving_caller_ids));
        final CallerIdsRequest request = params[0];

        result = mDialerApiClient.execute(request);
        // A null list is treated as a connection failure and the error is held for 2.75 seconds,
        // while an empty list counts as success.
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
