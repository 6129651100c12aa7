/*
 * Sends one token post request through the inherited API client on a background thread and returns
 * its Boolean result unchanged, with no progress messages or delays.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;

import net.zenrevia.ripdialer.client.PostTokenRequest;

public class PostTokenTask extends AsyncTaskBase<PostTokenRequest, Boolean> {
	
	public PostTokenTask(final Context context, TaskFinishedListener<Boolean> taskFinishedListener) {
		super(context, taskFinishedListener);
	}

	@Override
	protected Boolean doInBackground(PostTokenRequest... request) {
		if (isCancelled()) {
			return null;
		}
		PostTokenRequest vr = request[0];
		Boolean posted = mDialerApiClient.execute(vr);
		return posted;
	}
}
