/*
 * Fetches configuration and returns it to the listener.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetConfigRequest;
import net.zenrevia.ripdialer.client.GetConfigResult;

public class GetConfigTask extends AsyncTaskBase<GetConfigRequest, GetConfigResult> {
    public GetConfigTask(final Context context, final TaskFinishedListener<GetConfigResult> listener) {
        super(context, listener);
    }

    @Override
    protected GetConfigResult doInBackground(final GetConfigRequest... params) {
        GetConfigResult result;
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.retrieving_configuration));
        final GetConfigRequest request = params[0];

        result = mDialerApiClient.execute(request);
        // On null, no error text or wait is added, so the dialog closes right away and the
        // listener receives null with no message beyond the retrieving text.
        if (result != null) {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }
}
