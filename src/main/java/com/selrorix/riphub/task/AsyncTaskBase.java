/*
 * Base for tasks that run an API call off the UI thread behind a progress dialog and report the
 * result to a listener. The dialog is built in the constructor, shown in onPreExecute, updated
 * with publishProgress strings, and closed on completion or cancellation. Only completion reaches
 * the listener.
 */
package com.selrorix.riphub.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.selrorix.riphub.client.DialerApiClient;

import net.zenrevia.ripdialer.R;

public abstract class AsyncTaskBase<TParams, TResult> extends AsyncTask<TParams, String, TResult> {

    protected final Context mContext;

    private final ProgressDialog mDialog;
    private final TaskFinishedListener<TResult> mListener;
    protected final DialerApiClient mDialerApiClient = new DialerApiClient();

    protected AsyncTaskBase(Context context, TaskFinishedListener<TResult> listener) {
        this.mContext = context;
        mDialog = new ProgressDialog(context);
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is shown only for an Activity that is not finishing. With any other context
        // no dialog appears, and later updates and dismissals do nothing because isShowing() is
        // false.
        if (mContext instanceof Activity) {
            if (!((Activity) mContext).isFinishing()) {
                mDialog.show();
                mDialog.setMessage(mContext.getString(R.string.connecting));
            }
        }

    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (mDialog.isShowing()) {
            // Only the first string is used, so every publishProgress call must pass at least one.
            mDialog.setMessage(values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        tryDismiss();
    }

    @Override
    protected void onPostExecute(TResult result) {
        super.onPostExecute(result);
        tryDismiss();

        if (mListener != null) {
            mListener.onTaskFinished(result);
        }
    }

    private void tryDismiss() {
        // Any exception is printed and swallowed, so a failed dismissal never blocks the listener
        // call that follows it.
        try {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
