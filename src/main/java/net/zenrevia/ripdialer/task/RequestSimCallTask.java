/*
 * Requests a sim verification call through the inherited API client on a background thread,
 * publishing a progress message before the call and one chosen by the Boolean result after it.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.RequestSimCallRequest;

public class RequestSimCallTask extends AsyncTaskBase<RequestSimCallRequest, Boolean> {
	
    public RequestSimCallTask(final Context context, TaskFinishedListener<Boolean> taskFinishedListener) {
        super(context, taskFinishedListener);
    }

	@Override
	protected Boolean doInBackground(RequestSimCallRequest... request) {
		if (isCancelled()) {
			return null;
		}
		publishProgress(mContext.getString(R.string.requesting_verification_code));
		RequestSimCallRequest vr = request[0];
		Boolean verified = mDialerApiClient.execute(vr);
		if (verified == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			// For a non-null result only: true shows finished, while false shows the
			// number-doesnt-exist message and then pauses 1000 ms before returning false.
			publishProgress(verified ? mContext.getString(R.string.finished) : 
				mContext.getString(R.string.number_doesnt_exist));
			if (!verified) {
				SystemClock.sleep(1000);
			}
		}
		return verified;
	}
}
