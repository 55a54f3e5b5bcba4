/*
 * Each initiatePopup call builds a new Dialog and view tree from the settings as they stand at
 * that moment, so a setter called afterwards affects only later popups.
 */
package org.torrinex.global.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows an image over the whole screen on a background colour. The settings apply to the next
 * initiatePopup, which builds and shows the popup: a close icon in the top corner unless hidden,
 * and, when set, a tap on the image also closes it.
 */
public class ImagePopup {

    private final Context context;
    private int backgroundColor = Color.BLACK;
    private boolean hideCloseIcon = false;
    private boolean imageOnClickClose = false;

    public ImagePopup(Context context) {
        this.context = context;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setHideCloseIcon(boolean hideCloseIcon) {
        this.hideCloseIcon = hideCloseIcon;
    }

    public void setImageOnClickClose(boolean imageOnClickClose) {
        this.imageOnClickClose = imageOnClickClose;
    }

    public void initiatePopup(Drawable drawable) {
        // The translucent full-screen theme without a title bar lets the layout's background
        // colour cover the whole screen.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(backgroundColor);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(drawable);
        if (imageOnClickClose) {
            // dialog is final so that both click lambdas can capture it and dismiss the same
            // popup.
            imageView.setOnClickListener(v -> dialog.dismiss());
        }
        // The image fills the layout but is scaled with FIT_CENTER, so the background colour shows
        // in the margins when the image's aspect ratio differs from the screen's.
        layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (!hideCloseIcon) {
            TextView closeIcon = new TextView(context);
            closeIcon.setText("×");
            closeIcon.setTextSize(32);
            closeIcon.setTextColor(Color.WHITE);
            // Padding is given in raw pixels, while setTextSize(32) uses sp, so the icon's touch
            // area does not grow with screen density the way its glyph does.
            closeIcon.setPadding(24, 8, 24, 8);
            closeIcon.setOnClickListener(v -> dialog.dismiss());
            // Added after the image, so the FrameLayout draws it on top and it receives taps in
            // the top end corner before the image does.
            layout.addView(closeIcon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        dialog.setContentView(layout);
        dialog.show();
    }
}
