/*
 * Shows a message as a long toast in the context given at construction, making a new toast on each
 * call.
 */
package net.zenrevia.ripdialer.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {

    private final Context mContext;

    public ToastManager(final Context context) {
        mContext = context;
    }

    public void show(final String message) {
        final Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.show();
    }
}
