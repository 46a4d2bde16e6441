/*
 * Keeps one ImageView per page in a horizontal row. The dot at selection shows the selected
 * drawable and the rest show the other drawable. setNum rebuilds the dots and setSelection
 * repaints them.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page, the current one drawn with the selected drawable.
 */
public class PageIndicator extends LinearLayout {

    /**
     * Drawable resource ids, 0 until set. A new id shows only from the next setSelection or
     * setNum, not at once.
     */
    private int drawable;
    private int selectedDrawable;
    private int spacing;
    private int selection;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setDrawable(int resId) {
        drawable = resId;
    }

    public void setSelectedDrawable(int resId) {
        selectedDrawable = resId;
    }

    public void setSpacing(int px) {
        spacing = px;
        // The first dot has no left margin, so only the gaps between dots change.
        for (int i = 1; i < getChildCount(); i++) {
            ((LayoutParams) getChildAt(i).getLayoutParams()).leftMargin = spacing;
        }
        requestLayout();
    }

    public void setNum(int num) {
        removeAllViews();
        for (int i = 0; i < num; i++) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                params.leftMargin = spacing;
            }
            addView(new ImageView(getContext()), params);
        }
        // Keeps the current page if it still exists, else page 0. With selection 3, setNum(3)
        // selects 0.
        setSelection(selection < num ? selection : 0);
    }

    public void setSelection(int index) {
        // An index out of range is stored but leaves every dot unselected.
        selection = index;
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == index ? selectedDrawable : drawable);
        }
    }
}
