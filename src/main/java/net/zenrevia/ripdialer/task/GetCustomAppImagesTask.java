/*
 * Retrieves custom app images and returns the result to the listener, with the usual progress flow
 * in the base dialog.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetCustomAppImagesRequest;
import net.zenrevia.ripdialer.client.GetCustomAppImagesResult;

public class GetCustomAppImagesTask extends AsyncTaskBase<GetCustomAppImagesRequest, GetCustomAppImagesResult> {
    public GetCustomAppImagesTask(final Context context, final TaskFinishedListener<GetCustomAppImagesResult> listener) {
        super(context, listener);
    }

    @Override
    protected GetCustomAppImagesResult doInBackground(final GetCustomAppImagesRequest... params) {
        GetCustomAppImagesResult result;
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.applying_configuration));
        final GetCustomAppImagesRequest request = params[0];

        result = mDialerApiClient.execute(request);
        // Null means the connection failed. The error stays for 2.75 seconds so it is visible
        // before the dialog closes; any non-null result shows the finished text.
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            SystemClock.sleep(2750);
        } else {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }
}
