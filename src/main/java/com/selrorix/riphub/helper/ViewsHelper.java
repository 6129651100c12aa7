package com.selrorix.riphub.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.zenrevia.ripdialer.R;

/**
 * View utilities. Disabled images are dimmed through their image alpha, which enabling restores.
 */
public class ViewsHelper {

    /**
     * Image alpha for disabled images, out of 255: 100 is about 39% opacity.
     */
    private static final int DISABLED_ALPHA = 100;

    /**
     * ImageButton is an ImageView, so this is the same as enableIV.
     */
    public static void enableIB(ImageButton imageButton) {
        enableIV(imageButton);
    }

    /**
     * Restores full alpha, undoing DISABLED_ALPHA. Only this view is touched.
     */
    public static void enableIV(ImageView imageView) {
        imageView.setEnabled(true);
        imageView.setImageAlpha(255);
    }

    public static void enableViewsRecursively(ViewGroup viewGroup) {
        setEnabledRecursively(viewGroup, true);
    }

    public static void disableViewsRecursively(ViewGroup viewGroup) {
        setEnabledRecursively(viewGroup, false);
    }

    /**
     * The group itself is changed too, not just its children.
     */
    private static void setEnabledRecursively(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Only ImageViews, including ImageButtons, are dimmed; other views show only their enabled
        // state.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageAlpha(enabled ? 255 : DISABLED_ALPHA);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setEnabledRecursively(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Sets the listener on the group and on every view inside it, so a click anywhere in it counts.
     */
    public static void addOnclickListenerRecursively(ViewGroup viewGroup, View.OnClickListener listener) {
        viewGroup.setOnClickListener(listener);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // A nested group gets the listener itself through the recursive call.
            if (child instanceof ViewGroup) {
                addOnclickListenerRecursively((ViewGroup) child, listener);
            } else {
                child.setOnClickListener(listener);
            }
        }
    }

    /**
     * Detaches backgrounds and images from the whole tree so their bitmaps can be collected.
     */
    public static void removeDrawablesRecursively(ViewGroup viewGroup) {
        // Depth-first: the children are cleared before the group's own background.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                removeDrawablesRecursively((ViewGroup) child);
            } else {
                // An ImageView loses both its image and its background.
                if (child instanceof ImageView) {
                    ((ImageView) child).setImageDrawable(null);
                }
                child.setBackgroundDrawable(null);
            }
        }
        viewGroup.setBackgroundDrawable(null);
    }

    /**
     * Crops the bitmap to the circle centred in it.
     */
    public static Bitmap getRoundBitmap(Bitmap bitmap) {
        // The side of the square output is the shorter edge, e.g. 300 for a 400x300 bitmap.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // ARGB_8888 keeps the alpha channel, which leaves the corners outside the circle
        // transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The circle is drawn first as the mask. SRC_IN then keeps the bitmap only where the
        // circle is opaque.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Negative offsets centre the longer side, e.g. (300-400)/2 = -50 px for a 400-wide
        // bitmap, trimming 50 px on each side.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Fills a layout_template_box_and_button box; a click on the box or on its button calls the
     * listener.
     */
    public static void setupTemplateBoxAndButton(View view, String title, String description, Drawable image,
                                                 View.OnClickListener listener) {
        // The same listener serves both the box and its button.
        setupTemplateBoxAndButton(view, title, description, image, listener, listener);
    }

    /**
     * view is the box (the template's root, or a view holding it); boxListener takes clicks on
     * the box, buttonListener those on its button, which shows image.
     */
    public static void setupTemplateBoxAndButton(View view, String title, String description, Drawable image,
                                                 View.OnClickListener boxListener, View.OnClickListener buttonListener) {
        ((TextView) view.findViewById(R.id.template_box_title)).setText(title);
        ((TextView) view.findViewById(R.id.template_box_description)).setText(description);
        ImageButton button = (ImageButton) view.findViewById(R.id.template_box_button);
        button.setImageDrawable(image);
        button.setOnClickListener(buttonListener);
        // The button consumes its own clicks, so only clicks outside it reach boxListener.
        view.setOnClickListener(boxListener);
    }
}
