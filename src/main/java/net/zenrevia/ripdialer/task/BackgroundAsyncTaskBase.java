/*
 * Variant of the task base with no dialog and no progress display. Subclasses only call the API
 * client in doInBackground, and onPostExecute passes the result, possibly null, to the listener on
 * the UI thread.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.AsyncTask;

import net.zenrevia.ripdialer.client.DialerApiClient;

public abstract class BackgroundAsyncTaskBase<TParams, TResult> extends AsyncTask<TParams, String, TResult> {
    protected final DialerApiClient mDialerApiClient = new DialerApiClient();
    private final TaskFinishedListener<TResult> mListener;
    protected final Context mContext;

    protected BackgroundAsyncTaskBase(Context context, final TaskFinishedListener<TResult> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onPostExecute(TResult result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.onTaskFinished(result);
        }
    }
}
