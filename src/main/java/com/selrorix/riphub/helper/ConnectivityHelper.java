/*
 * Reports whether the active network is Wi-Fi or mobile data and is in the CONNECTED state. Only
 * the active network is examined, so any other network type counts as not connected, and a null
 * active network gives false.
 */
package com.selrorix.riphub.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityHelper {
	
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.getState() == NetworkInfo.State.CONNECTED) {
			Log.d("DEBUG", "Wifi on");
			return true;
		}
		Log.v("DEBUG", "Wifi off");
		return false;
	}

	public static boolean isDataConnected(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();

		if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE && netInfo.getState() == NetworkInfo.State.CONNECTED) {
			Log.d("DEBUG", "Data on");
			return true;
		} else {
			Log.v("DEBUG", "Data off");
			return false;
		}
	}

	/**
	 * Wi-Fi is checked first, and the mobile check runs only when Wi-Fi is not connected.
	 */
	public static boolean isConnected(Context context) {
		return isWifiConnected(context) || isDataConnected(context);
	}
}
