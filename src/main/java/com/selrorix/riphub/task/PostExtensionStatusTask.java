/*
 * Posts an extension status through the API client while the inherited progress dialog shows its
 * connecting message. It then passes the listener the result, or null if the task was cancelled
 * first.
 */
package com.selrorix.riphub.task;

import android.content.Context;

import com.selrorix.riphub.client.PostStatusRequest;
import com.selrorix.riphub.client.PostStatusResult;

public class PostExtensionStatusTask extends AsyncTaskBase<PostStatusRequest, PostStatusResult> {


    public PostExtensionStatusTask(Context context, TaskFinishedListener<PostStatusResult> listener) {
        super(context, listener);
    }

    @Override
    protected PostStatusResult doInBackground(PostStatusRequest... params) {
        if (isCancelled()) {
            return null;
        }

        PostStatusRequest request = params[0];

        return mDialerApiClient.execute(request);
    }
}
