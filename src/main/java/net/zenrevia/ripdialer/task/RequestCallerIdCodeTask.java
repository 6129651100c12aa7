/*
 * Requests a caller ID verification code through the inherited API client on a background thread
 * and reports the outcome as progress text. The Boolean result picks the message: null gives the
 * connection message, true gives finished, false gives invalid number.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.RequestCallerIdCodeRequest;

public class RequestCallerIdCodeTask extends AsyncTaskBase<RequestCallerIdCodeRequest, Boolean> {

	public RequestCallerIdCodeTask(final Context context,
			TaskFinishedListener<Boolean> taskFinishedListener) {
		super(context, taskFinishedListener);
	}

	@Override
	protected Boolean doInBackground(RequestCallerIdCodeRequest... request) {
		if (isCancelled()) {
			return null;
		}
		publishProgress(mContext.getString(R.string.requesting_verification_code));
		RequestCallerIdCodeRequest vr = request[0];
		Boolean verified = mDialerApiClient.execute(vr);
		if (verified == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			publishProgress(verified ? mContext.getString(R.string.finished) : mContext
					.getString(R.string.invalid_number));
			// A false result waits 1000 ms after its message, while null waits 2750 ms and true
			// returns at once.
			if (!verified) {
				SystemClock.sleep(1000);
			}
		}
		return verified;
	}
}
