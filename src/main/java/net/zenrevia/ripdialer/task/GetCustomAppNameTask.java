/*
 * Retrieves a custom app name as a string for the listener.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetCustomAppNameRequest;

public class GetCustomAppNameTask extends AsyncTaskBase<GetCustomAppNameRequest, String> {
    public GetCustomAppNameTask(final Context context, final TaskFinishedListener<String> listener) {
        super(context, listener);
    }

    @Override
    protected String doInBackground(final GetCustomAppNameRequest... params) {
        String result;
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.retrieving_configuration));
        final GetCustomAppNameRequest request = params[0];

        // Uses the two-argument execute overload and passes the literal "none" along with the
        // request.
        result = mDialerApiClient.execute(request, "none");
        // Only null counts as failure, so any returned string, including "none" or an empty one,
        // is reported as finished.
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            SystemClock.sleep(2750);
        } else {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }
}
