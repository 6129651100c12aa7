/*
 * Checks a caller ID verification code through the inherited API client on a background thread and
 * returns the Boolean outcome, publishing progress before and after the call.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.VerifyCallerIdCodeRequest;

public class VerifyCallerIdCodeTask extends AsyncTaskBase<VerifyCallerIdCodeRequest, Boolean> {

	public VerifyCallerIdCodeTask(final Context context,
			TaskFinishedListener<Boolean> taskFinishedListener) {
		super(context, taskFinishedListener);
	}

	@Override
	protected Boolean doInBackground(VerifyCallerIdCodeRequest... request) {
		if (isCancelled()) {
			return null;
		}
		publishProgress(mContext.getString(R.string.verifying_code));
		VerifyCallerIdCodeRequest vr = request[0];
		Boolean verified = mDialerApiClient.execute(vr);
		if (verified == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			// For a non-null result, true shows finished and false shows invalid code followed by
			// a 1000 ms pause; null has already waited 2750 ms above.
			publishProgress(verified ? mContext.getString(R.string.finished) : 
				mContext.getString(R.string.invalid_code));
			if (!verified) {
				SystemClock.sleep(1000);
			}
		}
		return verified;
	}
}
