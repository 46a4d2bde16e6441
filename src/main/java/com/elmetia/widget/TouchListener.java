/*
 * Sets the touched view's alpha to half on ACTION_DOWN and back to full when the gesture ends,
 * without consuming the event.
 */
package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for a view: it dims while a finger is down on it. Returns false so the view's
 * click listener still gets the tap.
 */
public class TouchListener implements View.OnTouchListener {

    private static final float PRESSED_ALPHA = 0.5f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Actions other than these four leave the alpha as it is.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            v.setAlpha(PRESSED_ALPHA);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            v.setAlpha(1f);
            break;
        }
        // With false, the event continues to the view's own onTouchEvent, which handles pressed
        // state and clicks.
        return false;
    }
}
