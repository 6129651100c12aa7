/*
 * Requests extension statuses through the shared API client in the background, with no dialog, and
 * hands the resulting list to the listener. A task cancelled before its request starts returns
 * null instead of calling the client.
 */
package com.selrorix.riphub.task;

import android.content.Context;

import com.selrorix.riphub.client.GetExtensionStatusRequest;
import com.selrorix.riphub.client.GetExtensionStatusResult;

import java.util.List;

public class GetExtensionStatusTask extends BackgroundAsyncTaskBase<GetExtensionStatusRequest, List<GetExtensionStatusResult>> {

    public GetExtensionStatusTask(Context context, TaskFinishedListener<List<GetExtensionStatusResult>> listener) {
        super(context, listener);
    }

    @Override
    protected List<GetExtensionStatusResult> doInBackground(GetExtensionStatusRequest... params) {
        if (isCancelled()) {
            return null;
        }

        GetExtensionStatusRequest request = params[0];

        return mDialerApiClient.execute(request);
    }
}
