/*
 * Fetches a channel through the shared API client without a dialog and passes the listener the
 * result, or null if the task was cancelled before the request.
 */
package com.selrorix.riphub.task;

import android.content.Context;

import com.selrorix.riphub.client.GetChannelRequest;
import com.selrorix.riphub.client.GetChannelResult;

public class GetChannelTask extends BackgroundAsyncTaskBase<GetChannelRequest, GetChannelResult> {


    public GetChannelTask(Context context, TaskFinishedListener<GetChannelResult> listener) {
        super(context, listener);
    }

    @Override
    protected GetChannelResult doInBackground(GetChannelRequest... params) {
        if (isCancelled()) {
            return null;
        }

        GetChannelRequest request = params[0];

        return mDialerApiClient.execute(request);
    }
}
