/*
 * Each time the drawable state changes, dims the image to alpha 128 while a clickable instance is
 * pressed and restores 255 otherwise.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that dims while pressed, so a tappable image shows the touch.
 */
public class StateImageView extends ImageView {

    public StateImageView(Context context) {
        super(context);
    }

    public StateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // An image that is not clickable never dims.
        setImageAlpha(isPressed() && isClickable() ? 128 : 255);
    }
}
