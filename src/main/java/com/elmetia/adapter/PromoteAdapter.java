/*
 * Shows one promotion unit as a list row by asking the unit to build a fresh view on every getView
 * call, reporting an exposure when one is shown. isValidHolder always returns false, and when
 * there is no unit or it yields no view an empty placeholder View is returned.
 */
package com.elmetia.adapter;

import android.view.View;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.promotion.KTPromoteUnit;

import java.util.HashMap;

public class PromoteAdapter extends ListItem {

	private HashMap extras;

	/**
	 * Starting at 0 lets the first shown view report at once.
	 */
	private long lastExposeTime = 0;

	@Override
	public View getView(View convertView, boolean fling) {
		KTPromoteUnit t = (KTPromoteUnit) data;
		View view;
		if (t != null) {
			view = t.createView(AppContext.getContext(), extras);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				long curTime = System.currentTimeMillis();
				// report the exposure at most once every 3 seconds
				if (curTime - lastExposeTime > 3000) {
					t.reportAnalytics();
					lastExposeTime = curTime;
				}
				return view;
			}
		}
		view = new View(AppContext.getContext());
		return view;
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		return false;
	}

	public KTPromoteUnit getPromoteUnit() {
		return (KTPromoteUnit) data;
	}

}
