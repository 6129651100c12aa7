/*
 * Runs a SIM request and returns its Boolean result, null when the connection fails, to the
 * listener.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetSimRequest;

public class GetSimTask extends AsyncTaskBase<GetSimRequest, Boolean> {
    public GetSimTask(final Context context, final TaskFinishedListener<Boolean> listener) {
        super(context, listener);
    }

    @Override
    protected Boolean doInBackground(final GetSimRequest... params) {
        Boolean result;
        if (isCancelled()) return null;
        // No progress text is posted first, so the dialog shows only its connecting message, and
        // success adds no finished text.
        final GetSimRequest request = params[0];
        result = mDialerApiClient.execute(request);
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            SystemClock.sleep(2750);
        }
        return result;
    }
}
