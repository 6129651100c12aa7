/*
 * Reacts to connectivity broadcasts by storing whether data is connected in
 * RoamingRegisterService.mIsConnected and, when the connection drops during a VoIP call, opening
 * EndCallNoConnectionDialog.
 */
package com.selrorix.riphub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrorix.android.iaxclient.IAX2Service;
import com.selrorix.riphub.helper.ConnectivityHelper;
import com.selrorix.riphub.ui.EndCallNoConnectionDialog;
import com.selrorix.riphub.ui.RoamingInCallActivity;
import com.selrorix.riphub.ui.RoamingIncomingCallActivity;
import com.selrorix.riphub.ui.RoamingOutgoingCallActivity;
import com.selrorix.riphub.ui.RoamingRegisterService;

import net.zenrevia.ripdialer.R;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean newConnectionStatus = ConnectivityHelper.isConnected(context);
        Log.d(context.getString(R.string.app_name), "ConnectivityChangeReceiver: onReceive: isConnected=" + newConnectionStatus);
        // Written on every broadcast, before the call check, so it reflects the latest state even
        // when no dialog is shown.
        RoamingRegisterService.mIsConnected = newConnectionStatus;

        // All must hold: no connection, an IAX2Service instance reporting a call, and one of the
        // three roaming call screens in call; the null check precedes isInCall so a missing
        // service does not throw.
        if (!newConnectionStatus &&
            IAX2Service.getInstance() != null && IAX2Service.getInstance().isInCall() &&
            (RoamingInCallActivity.isInCall() || RoamingIncomingCallActivity.isInCall() || RoamingOutgoingCallActivity.isInCall()))
        {
            Log.d(context.getString(R.string.app_name), "ConnectivityChangeReceiver: ending VoIP call since no data");

            Intent myIntent = new Intent(context, EndCallNoConnectionDialog.class);
            // NEW_TASK is required because the receiver's context is not an activity.
            myIntent.setFlags(Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        }
    }
}
