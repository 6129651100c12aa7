package net.zenrevia.ripdialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.zenrevia.ripdialer.client.CallerIdsRequest;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.GetCallerIdsTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

/**
 * Caller-ID sync (alarm and setup wizard): fetches the caller IDs and replaces the local cache.
 * A failed fetch (null) leaves the cache as it is.
 */
public class CallerIdAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        GetCallerIdsTask task = new GetCallerIdsTask(true, context, new TaskFinishedListener<List<DialerCallerId>>() {
            @Override
            public void onTaskFinished(List<DialerCallerId> result) {
                // Null means the fetch failed and keeps the old cache; any list, even an empty
                // one, goes to replaceAll.
                if (result != null) {
                    new CallerIdCacheRepository(context).replaceAll(result);
                }
            }
        });
        // The request is keyed by the SIM's IMSI.
        task.execute(new CallerIdsRequest(new SimHelper(context).getImsi()));
    }
}
