/*
 * Places a call to an extension by starting MainActivity in a new task with a "phoneNumber"
 * string-array extra, either with a toast naming the extension or without one.
 */
package com.selrorix.riphub.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrorix.riphub.ui.MainActivity;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.helper.PhoneNumberHelper;

public class ExtensionHelper {

	/**
	 * formatted must reach at least the PhoneNumberHelper.ORIGINAL index; that entry is shown in
	 * the toast, and the whole array is passed on.
	 */
	public static void callExtension(Context context, String[] formatted) {
		Log.d("ExtensionHelper", "call extension");
		String toastMessage = context.getString(R.string.calling_extension) + " " + formatted[PhoneNumberHelper.ORIGINAL];
		ToastHelper.showToast(context, toastMessage);
		Intent activityIntentCall = new Intent(context, MainActivity.class);
		// NEW_TASK lets this start the activity from a Context that is not an Activity.
		activityIntentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_FROM_BACKGROUND);
		activityIntentCall.putExtra("phoneNumber", formatted);
		context.startActivity(activityIntentCall);
	}

	public static void callExtension(Context context, String extension) {
		// The extension fills both slots, so whichever index the receiver reads gives it back; for
		// "204" the array is ["204", "204"].
		String[] formatted = {extension, extension};
		callExtension(context, formatted);
	}
	
	/**
	 * Used to call a extension without showing toast message
	 */
	public static void callExtensionSilent(Context context, String extension) {
		String[] formatted = {extension, extension};
		Intent activityIntentCall = new Intent(context, MainActivity.class);
		activityIntentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_FROM_BACKGROUND);
		activityIntentCall.putExtra("phoneNumber", formatted);
		context.startActivity(activityIntentCall);
	}
}
