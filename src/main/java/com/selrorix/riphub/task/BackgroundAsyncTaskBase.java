/*
 * Base for silent tasks that share an API client and pass the doInBackground result to an optional
 * listener on the UI thread. No dialog is shown, and a cancelled task never reaches onPostExecute,
 * so its listener is not called.
 */
package com.selrorix.riphub.task;

import android.content.Context;
import android.os.AsyncTask;

import com.selrorix.riphub.client.DialerApiClient;

public abstract class BackgroundAsyncTaskBase<TParams, TResult> extends AsyncTask<TParams, String, TResult> {

    protected final Context mContext;

    private final TaskFinishedListener<TResult> mListener;
    protected final DialerApiClient mDialerApiClient = new DialerApiClient();

    protected BackgroundAsyncTaskBase(Context context, TaskFinishedListener<TResult> listener) {
        this.mContext = context;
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
