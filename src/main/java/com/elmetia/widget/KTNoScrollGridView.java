/*
 * GridView that measures to the full height of its content and can report touches that fall
 * outside every item. It hands GridView an AT_MOST height with a very large limit, so the grid
 * sizes itself to all rows instead of the parent's height. When an invalid-position listener is
 * set, touches still reach GridView. For a point over no item, though, the listener's return value
 * decides whether the event counts as consumed.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class KTNoScrollGridView extends GridView {

    public interface OnTouchInvalidPositionListener {
        /**
         * @return Return true if the listener has consumed the event, false otherwise.
         */
        boolean onTouchInvalidPosition(int motionEvent);
    }

    private OnTouchInvalidPositionListener touchInvalidPositionListener;

    public KTNoScrollGridView(Context context) {
        super(context);
    }

    public KTNoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifted right by two because MeasureSpec keeps the mode in the top two bits.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchInvalidPositionListener == null) {
            return super.onTouchEvent(ev);
        }

        if (!isEnabled()) {
            // A disabled view that is clickable still consumes the touch
            // events, it just doesn't respond to them.
            return isClickable() || isLongClickable();
        }

        int motionPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (motionPosition == INVALID_POSITION) {
            super.onTouchEvent(ev);
            // The listener gets the masked action, such as ACTION_DOWN, rather than the event
            // itself.
            return touchInvalidPositionListener.onTouchInvalidPosition(ev.getActionMasked());
        }

        return super.onTouchEvent(ev);
    }

    public void setOnTouchInvalidPositionListener(
            OnTouchInvalidPositionListener listener) {
        touchInvalidPositionListener = listener;
    }
}
