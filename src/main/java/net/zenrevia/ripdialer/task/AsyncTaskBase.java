/*
 * Base for server-call tasks that pair an AsyncTask with a progress dialog and pass the result to
 * a listener. onPreExecute shows the dialog with a connecting message. Subclasses then push text
 * from doInBackground through publishProgress into onProgressUpdate, and onPostExecute dismisses
 * the dialog before calling the listener on the UI thread. When silent is set, the dialog is never
 * shown.
 */
package net.zenrevia.ripdialer.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.DialerApiClient;

public abstract class AsyncTaskBase<TParams, TResult> extends AsyncTask<TParams, String, TResult> {
    protected final DialerApiClient mDialerApiClient = new DialerApiClient();
    private ProgressDialog mDialog;
    private final TaskFinishedListener<TResult> mListener;
    protected final Context mContext;
    /**
     * Read only when the task starts and finishes, so a subclass must set it in its constructor,
     * before execute is called.
     */
    protected boolean silent;

    protected AsyncTaskBase(Context context, final TaskFinishedListener<TResult> listener) {
        mContext = context;
        mDialog = new ProgressDialog(context);
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!silent) {
            try {
                mDialog.show();
                mDialog.setMessage(mContext.getString(R.string.connecting));
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Updates are skipped if the dialog failed to show or is already gone, and only the first
        // published string is used.
        if (!silent && mDialog.isShowing()) {
            mDialog.setMessage(values[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task gets onCancelled instead of onPostExecute, so the listener is never
        // told.
        if (!silent) tryDismiss();
    }

    @Override
    protected void onPostExecute(TResult result) {
        super.onPostExecute(result);
        if (silent) {
            if (mListener != null) {
                mListener.onTaskFinished(result);
            }
        } else {
            tryDismiss();
            if (mListener != null) {
                mListener.onTaskFinished(result);
            }
        }
    }

    private void tryDismiss() {
        try {
            if (mDialog.isShowing()) mDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
