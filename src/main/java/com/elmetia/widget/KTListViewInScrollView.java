/*
 * Measures its height under an AT_MOST limit so large that the ListView adds up every row,
 * whatever height the parent offered.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView placed inside a ScrollView: it measures all its rows and takes their full height, so
 * the outer ScrollView does the scrolling.
 */
public class KTListViewInScrollView extends ListView {

    public KTListViewInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps the size in its low 30 bits and the mode in the top two, so
        // Integer.MAX_VALUE >> 2 is the largest size it can hold.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
