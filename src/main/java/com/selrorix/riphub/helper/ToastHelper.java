/*
 * Shows a long toast centered on screen, built on the application context, not the caller's.
 */
package com.selrorix.riphub.helper;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public abstract class ToastHelper {

    public static void showToast(Context context, String message){
        Toast my_toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
        my_toast.setGravity(Gravity.CENTER, 0, 0);
        my_toast.show();
    }
}
