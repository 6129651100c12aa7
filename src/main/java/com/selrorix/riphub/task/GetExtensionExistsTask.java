/*
 * Checks whether an extension exists through the API client and shows each step as a message in
 * the inherited progress dialog before the listener gets the result.
 */
package com.selrorix.riphub.task;

import android.content.Context;
import android.os.SystemClock;

import com.selrorix.riphub.client.GetExtensionExistsRequest;
import com.selrorix.riphub.client.GetExtensionExistsResult;

import net.zenrevia.ripdialer.R;

public class GetExtensionExistsTask extends AsyncTaskBase<GetExtensionExistsRequest, GetExtensionExistsResult> {


    public GetExtensionExistsTask(Context context, TaskFinishedListener<GetExtensionExistsResult> listener) {
        super(context, listener);
    }

    @Override
    protected GetExtensionExistsResult doInBackground(GetExtensionExistsRequest... params) {
        if (isCancelled()) {
            return null;
        }

        publishProgress(mContext.getString(R.string.check_contact_extension));

        GetExtensionExistsRequest request = params[0];

        GetExtensionExistsResult result = mDialerApiClient.execute(request);

        // A null result is treated as a connection failure. The error message is held for 2750 ms
        // so it stays visible before onPostExecute closes the dialog and the listener receives
        // null.
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            SystemClock.sleep(2750);
        } else {
            publishProgress(mContext.getString(R.string.finished));
        }

        return result;
    }
}
