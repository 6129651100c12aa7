/*
 * Deletes a caller ID through the API client, with the same three-way outcome as the default
 * caller ID task.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.DeleteCallerIdRequest;

public class DeleteCallerIdTask extends AsyncTaskBase<DeleteCallerIdRequest, Boolean> {
    public DeleteCallerIdTask(final Context context, final TaskFinishedListener<Boolean> listener) {
        super(context, listener);
    }

    @Override
    protected Boolean doInBackground(final DeleteCallerIdRequest... params) {
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.deleting_caller_id));
        final DeleteCallerIdRequest request = params[0];

        // For example, a false result shows the unable-to-delete text for 1 second, while null
        // shows the connection error for 2.75 seconds; only then does the dialog close and the
        // listener get the value.
        final Boolean result = mDialerApiClient.execute(request);
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            SystemClock.sleep(2750);
        } else {
            publishProgress(result ? mContext.getString(R.string.finished) : mContext.getString(R.string.unable_to_delete));
            if (!result) SystemClock.sleep(1000);
        }
        return result;
    }
}
