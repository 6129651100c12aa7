/*
 * Checks a Mivmo verification code through the inherited API client on a background thread; unlike
 * the sibling tasks the client returns an Integer, which is returned unchanged.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.VerifyMivmoCodeRequest;

public class VerifyMivmoCodeTask extends AsyncTaskBase<VerifyMivmoCodeRequest, Integer> {
	
	public VerifyMivmoCodeTask(final Context context, TaskFinishedListener<Integer> taskFinishedListener) {
		super(context, taskFinishedListener);
	}

	@Override
	protected Integer doInBackground(VerifyMivmoCodeRequest... request) {
		if (isCancelled()) {
			return null;
		}
		publishProgress(mContext.getString(R.string.verifying_code));
		VerifyMivmoCodeRequest vr = request[0];
		Integer verified = mDialerApiClient.execute(vr);
		if (verified == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			// Any value above zero counts as success, so 1 or 5 both show finished; 0 shows
			// invalid code and then pauses 1000 ms before returning.
			publishProgress(verified > 0 ? mContext.getString(R.string.finished) : mContext.getString(R.string.invalid_code));
			if (verified == 0) {
				SystemClock.sleep(1000);
			}
		}
		return verified;
	}
}
