/*
 * Receives the repeating keep-registered alarm from ReregAlarmReceiverManager and starts
 * RoamingRegisterService each time it fires.
 */
package com.selrorix.riphub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrorix.riphub.ui.RoamingRegisterService;

public class ReregAlarmReceiver extends BroadcastReceiver
{
    private final static String TAG = "ReregAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive()");

        // The service gets this start request on every alarm, whether or not it is already
        // running.
        Intent start = new Intent(context, RoamingRegisterService.class);
        context.startService(start);
    }
}
