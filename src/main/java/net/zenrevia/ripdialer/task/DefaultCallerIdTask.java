/*
 * Applies a default caller ID setting on the server and returns a three-state Boolean to the
 * listener.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.DefaultCallerIdRequest;

public class DefaultCallerIdTask extends AsyncTaskBase<DefaultCallerIdRequest, Boolean> {
    public DefaultCallerIdTask(final Context context, final TaskFinishedListener<Boolean> listener) {
        super(context, listener);
    }

    @Override
    protected Boolean doInBackground(final DefaultCallerIdRequest... params) {
        // This return value is not delivered, because a cancelled task ends in onCancelled rather
        // than onPostExecute.
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.applying_configuration) + "...");
        final DefaultCallerIdRequest request = params[0];

        // Null means no connection, false means the server refused, and true means done. Each case
        // gets its own message and pause: 2.75 seconds, 1 second or none.
        final Boolean result = mDialerApiClient.execute(request);
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            SystemClock.sleep(2750);
        } else {
            publishProgress(result ? mContext.getString(R.string.finished) : mContext.getString(R.string.service_temporarily_unavailable));
            if (!result) SystemClock.sleep(1000);
        }
        return result;
    }
}
