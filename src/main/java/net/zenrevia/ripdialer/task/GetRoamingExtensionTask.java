/*
 * Checks a roaming extension through the API client and returns the result to the listener.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetRoamingExtensionRequest;
import net.zenrevia.ripdialer.client.GetRoamingExtensionResult;

public class GetRoamingExtensionTask extends AsyncTaskBase<GetRoamingExtensionRequest, GetRoamingExtensionResult> {
    public GetRoamingExtensionTask(final Context context, final TaskFinishedListener<GetRoamingExtensionResult> listener) {
        super(context, listener);
    }

    @Override
    protected GetRoamingExtensionResult doInBackground(final GetRoamingExtensionRequest... params) {
        GetRoamingExtensionResult result;
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.rh_checking_extension));
        final GetRoamingExtensionRequest request = params[0];

        result = mDialerApiClient.execute(request);
        // Null is treated as a connection failure. The error text replaces the checking message
        // and stays for 2.75 seconds, because the base class dismisses the dialog as soon as
        // doInBackground returns.
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            SystemClock.sleep(2750);
        } else {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }
}
