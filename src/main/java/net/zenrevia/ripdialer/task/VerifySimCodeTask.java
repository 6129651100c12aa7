/*
 * Checks a sim verification code through the inherited API client on a background thread and
 * returns the Boolean outcome, or null when cancelled before starting.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.VerifySimCodeRequest;

public class VerifySimCodeTask extends AsyncTaskBase<VerifySimCodeRequest, Boolean> {

	public VerifySimCodeTask(final Context context, TaskFinishedListener<Boolean> taskFinishedListener) {
		super(context, taskFinishedListener);
	}

	@Override
	protected Boolean doInBackground(VerifySimCodeRequest... request) {
		if (isCancelled()) {
			return null;
		}
		publishProgress(mContext.getString(R.string.verifying_code));
		VerifySimCodeRequest vr = request[0];
		Boolean verified = mDialerApiClient.execute(vr);
		// Null is reported as a connection failure with a 2750 ms wait; false shows invalid code
		// and waits 1000 ms; true returns right after finished.
		if (verified == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			publishProgress(verified ? mContext.getString(R.string.finished) : mContext.getString(R.string.invalid_code));
			if (!verified) {
				SystemClock.sleep(1000);
			}
		}
		return verified;
	}
}
