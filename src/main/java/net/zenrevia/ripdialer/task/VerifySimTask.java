/*
 * Asks the inherited API client on a background thread whether the sim is verified and returns the
 * VerifySimResult it gives, publishing a checking message first.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.VerifySimRequest;
import net.zenrevia.ripdialer.client.VerifySimResult;

public class VerifySimTask extends AsyncTaskBase<VerifySimRequest, VerifySimResult> {

	public VerifySimTask(final Context context, TaskFinishedListener<VerifySimResult> taskFinishedListener) {
		super(context, taskFinishedListener);
	}

	@Override
	protected VerifySimResult doInBackground(VerifySimRequest... request) {
		if (isCancelled()) {
			return null;
		}
		publishProgress(mContext.getString(R.string.checking_sim_verified));
		VerifySimRequest vr = request[0];
		VerifySimResult verified = mDialerApiClient.execute(vr);
		// Any non-null result shows finished whatever it contains; only null gets the connection
		// message and the 2750 ms wait.
		if (verified == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			publishProgress(mContext.getString(R.string.finished));
		}
		return verified;
	}
}
