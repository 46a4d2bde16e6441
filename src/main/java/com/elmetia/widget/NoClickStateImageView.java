/*
 * Keeps the image at full opacity in every state by undoing the pressed dimming that
 * StateImageView applies.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A StateImageView that shows no pressed state: it is used where the image itself is not the tap
 * target.
 */
public class NoClickStateImageView extends StateImageView {

    public NoClickStateImageView(Context context) {
        super(context);
    }

    public NoClickStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // This runs after super, which may have set alpha 128 for a press, so full opacity always
        // wins.
        setImageAlpha(255);
    }
}
