/*
 * Sends one call-details update through the inherited API client on a background thread and
 * returns its Boolean result, or null when the task was already cancelled before starting.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.UpdateCallRequest;

public class UpdateCallDetailsTask extends AsyncTaskBase<UpdateCallRequest, Boolean> {

	public UpdateCallDetailsTask(final Context context,
			TaskFinishedListener<Boolean> taskFinishedListener) {
		super(context, taskFinishedListener);
	}
	
    @Override
    protected Boolean doInBackground(UpdateCallRequest... params) {
    	if (isCancelled()) {
    		return null;
    	}
    	UpdateCallRequest request = params[0];
    	
		// These messages still go through publishProgress, but the empty onProgressUpdate below
		// drops them, so a null result only shows up as the 2750 ms delay and the returned null.
		publishProgress(mContext.getString(R.string.initialising));
		Boolean response = mDialerApiClient.execute(request);
	
		if (response == null) {
			publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
			SystemClock.sleep(2750);
		} else {
			publishProgress(mContext.getString(R.string.initialised));
		}
		return response;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Progress messages are not shown for this task.
	}
    
    
}
