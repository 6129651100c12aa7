/*
 * Sends one caller ID update through the inherited API client on a background thread, publishing
 * an updating message before the call and the finished message after a non-null result.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.UpdateCallerIdRequest;

public class UpdateCallerIdTask extends AsyncTaskBase<UpdateCallerIdRequest, Boolean> {

	public UpdateCallerIdTask(final Context context,
			TaskFinishedListener<Boolean> taskFinishedListener) {
		super(context, taskFinishedListener);
	}
	
    @Override
    protected Boolean doInBackground(UpdateCallerIdRequest... params) {
    	if (isCancelled()) {
    		return null;
    	}
    	UpdateCallerIdRequest request = params[0];
    	
		publishProgress(mContext.getString(R.string.updating_caller_id));
		Boolean response = mDialerApiClient.execute(request);
	
		// Null is treated as a connection failure: the message is published and completion waits
		// 2750 ms before null is returned.
		if (response == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			publishProgress(mContext.getString(R.string.finished));
		}
		return response;
	}
}
