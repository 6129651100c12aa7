/*
 * Sends one sim post request through the inherited API client on a background thread and returns
 * its Boolean result, publishing progress before and after the call.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.PostSimRequest;

public class PostSimTask extends AsyncTaskBase<PostSimRequest, Boolean> {

	public PostSimTask(final Context context, TaskFinishedListener<Boolean> taskFinishedListener) {
		super(context, taskFinishedListener);
	}

	@Override
	protected Boolean doInBackground(PostSimRequest... request) {
		if (isCancelled()) {
			return null;
		}
		publishProgress("Creating new account");
		// Only the first request is used; an empty array throws, and a null result gets the
		// connection message and a 2750 ms wait.
		PostSimRequest vr = request[0];
		Boolean verified = mDialerApiClient.execute(vr);
		if (verified == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			publishProgress(mContext.getString(R.string.finished));
		}
		return verified;
	}
}
