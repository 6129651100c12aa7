/*
 * Requests a sim verification code through the inherited API client on a background thread and
 * turns the Boolean result into a progress message before returning it unchanged.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.RequestSimCodeRequest;

public class RequestSimCodeTask extends AsyncTaskBase<RequestSimCodeRequest, Boolean> {
	
    public RequestSimCodeTask(final Context context, TaskFinishedListener<Boolean> taskFinishedListener) {
        super(context, taskFinishedListener);
    }

	@Override
	protected Boolean doInBackground(RequestSimCodeRequest... request) {
		if (isCancelled()) {
			return null;
		}
		publishProgress(mContext.getString(R.string.requesting_verification_code));
		RequestSimCodeRequest vr = request[0];
		Boolean verified = mDialerApiClient.execute(vr);
		// A null result is reported as a connection failure and delays completion by 2750 ms;
		// false pauses 1000 ms after its message instead.
		if (verified == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			publishProgress(verified ? mContext.getString(R.string.finished) : 
				mContext.getString(R.string.number_doesnt_exist));
			if (!verified) {
				SystemClock.sleep(1000);
			}
		}
		return verified;
	}
}
