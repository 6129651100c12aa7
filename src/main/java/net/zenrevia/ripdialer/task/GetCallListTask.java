/*
 * Fetches the call list and returns it, or null, to the listener.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetCallListRequest;
import net.zenrevia.ripdialer.data.model.Call;

public class GetCallListTask extends AsyncTaskBase<GetCallListRequest, List<Call>> {
    public GetCallListTask(final Context context, final TaskFinishedListener<List<Call>> listener) {
        super(context, listener);
    }

    @Override
    protected List<Call> doInBackground(final GetCallListRequest... params) {
        List<Call> result;
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.call_list_retrieving));
        final GetCallListRequest request = params[0];

        result = mDialerApiClient.execute(request);
        // Unlike most tasks here, a null result shows no error text and adds no delay. The dialog
        // closes at once, and the listener must handle null itself.
        if (result != null) {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }
}
