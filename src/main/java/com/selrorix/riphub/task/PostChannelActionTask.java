/*
 * Sends a channel action request through the shared API client without a dialog and gives the
 * listener the client's result, or null if the task was cancelled before sending.
 */
package com.selrorix.riphub.task;

import android.content.Context;

import com.selrorix.riphub.client.PostChannelRequest;
import com.selrorix.riphub.client.PostChannelResult;

public class PostChannelActionTask extends BackgroundAsyncTaskBase<PostChannelRequest, PostChannelResult> {


    public PostChannelActionTask(Context context, TaskFinishedListener<PostChannelResult> listener) {
        super(context, listener);
    }

    @Override
    protected PostChannelResult doInBackground(PostChannelRequest... params) {
        if (isCancelled()) {
            return null;
        }

        PostChannelRequest request = params[0];

        return mDialerApiClient.execute(request);
    }
}
