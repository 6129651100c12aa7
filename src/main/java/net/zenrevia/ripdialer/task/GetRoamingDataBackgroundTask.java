/*
 * Fetches roaming data with no dialog or progress text, using the background base class. The
 * listener receives whatever the client returns, null included.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;

import net.zenrevia.ripdialer.client.GetRoamingDataRequest;
import net.zenrevia.ripdialer.client.GetRoamingDataResult;

public class GetRoamingDataBackgroundTask extends BackgroundAsyncTaskBase<GetRoamingDataRequest, GetRoamingDataResult> {
    public GetRoamingDataBackgroundTask(final Context context, final TaskFinishedListener<GetRoamingDataResult> listener) {
        super(context, listener);
    }

    @Override
    protected GetRoamingDataResult doInBackground(final GetRoamingDataRequest... params) {
        if (isCancelled()) return null;

        final GetRoamingDataRequest request = params[0];

        return mDialerApiClient.execute(request);
    }
}
