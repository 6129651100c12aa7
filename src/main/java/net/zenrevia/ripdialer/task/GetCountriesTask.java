/*
 * Loads the list of countries through the API client and passes it to the listener.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;
import android.os.SystemClock;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetCountriesRequest;
import net.zenrevia.ripdialer.data.model.Country;

public class GetCountriesTask extends AsyncTaskBase<GetCountriesRequest, List<Country>> {
    public GetCountriesTask(final Context context, final TaskFinishedListener<List<Country>> listener) {
        super(context, listener);
    }

    @Override
    protected List<Country> doInBackground(final GetCountriesRequest... params) {
        if (isCancelled()) return null;

        publishProgress(mContext.getString(R.string.retrieving_data));
        final GetCountriesRequest request = params[0];

        List<Country> result = mDialerApiClient.execute(request);
        // Null is shown as a connection error and kept on screen for 2.75 seconds before the base
        // class dismisses the dialog; otherwise the finished text appears briefly.
        if (result == null) {
            publishProgress(mContext.getString(R.string.unable_to_connect_please_check));
            SystemClock.sleep(2750);
        } else {
            publishProgress(mContext.getString(R.string.finished));
        }
        return result;
    }
}
