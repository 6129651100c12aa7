/*
 * Fetches the same roaming data as the background variant, but shows the progress dialog.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetRoamingDataRequest;
import net.zenrevia.ripdialer.client.GetRoamingDataResult;

public class GetRoamingDataTask extends AsyncTaskBase<GetRoamingDataRequest, GetRoamingDataResult> {
    public GetRoamingDataTask(final Context context, final TaskFinishedListener<GetRoamingDataResult> listener) {
        super(context, listener);
    }

    @Override
    protected GetRoamingDataResult doInBackground(final GetRoamingDataRequest... params) {
        GetRoamingDataResult result;
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.rh_retrieving_data));
        final GetRoamingDataRequest request = params[0];

        result = mDialerApiClient.execute(request);
        // A null result gets no error text or delay, so the dialog closes at once and the listener
        // has to handle null.
        if (result != null) {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }
}
