/*
 * Fetches credit with no visible progress. The constructor sets silent, so the base class never
 * shows its dialog, yet the listener still receives the result or null.
 */
package net.zenrevia.ripdialer.task;

import android.content.Context;

import net.zenrevia.ripdialer.client.GetCreditRequest;
import net.zenrevia.ripdialer.client.GetCreditResult;

public class GetCreditTask extends AsyncTaskBase<GetCreditRequest, GetCreditResult> {
    public GetCreditTask(final Context context, final TaskFinishedListener<GetCreditResult> listener) {
        super(context, listener);
        super.silent = true;
    }

    @Override
    protected GetCreditResult doInBackground(final GetCreditRequest... params) {
        if (isCancelled()) return null;
        final GetCreditRequest request = params[0];
        return mDialerApiClient.execute(request);
    }
}
