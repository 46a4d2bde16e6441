/*
 * ScrollView that ignores requestChildFocus entirely, so focus moving to a child does not scroll
 * it into view.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class KTScrollView extends ScrollView {

	public KTScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void requestChildFocus (View child, View focused) {
		// do not scroll to the focused child
	}

}
