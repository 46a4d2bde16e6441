/*
 * Forwards a click only when this listener's last click is more than getIntervalMillis (600 ms by
 * default) old and, unless allowsImmediateRepeat, more than 200 ms after the last click of any
 * instance.
 */
package com.elmetia.core.ui;

import android.os.SystemClock;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {

	private long lastClickTime;

	private static long lastGlobalClickTime;

	public boolean allowsImmediateRepeat() {
		return false;
	}

	public long getIntervalMillis() {
		return 600;
	}

	public abstract void onThrottledClick(View v);

	@Override
	public final void onClick(View v) {
		long currentClickTime = SystemClock.uptimeMillis();
		long elapsedTime = currentClickTime - lastClickTime;
		long timeSinceLastGlobalClick = currentClickTime - lastGlobalClickTime;

		// Both times update even for dropped clicks, so after a click at 1000, clicks at 1500 and
		// 2000 are both dropped.
		lastClickTime = currentClickTime;
		lastGlobalClickTime = lastClickTime;
		// drop repeats on this view and clicks that follow any other throttled click too closely
		if (elapsedTime > getIntervalMillis()) {
			if (allowsImmediateRepeat() || timeSinceLastGlobalClick > 200) {
				onThrottledClick(v);
			}
		}
	}
}
