/*
 * Wraps an inner item adapter as a single list row holding a GridView. The column count and
 * adapter given to the constructor are applied to the grid on every bind, so a recycled row always
 * takes this instance's settings.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.GridView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.sdk.R;

public class InputGridAdapter extends ListItem {

	/**
	 * The caller's adapter object itself is handed to the grid; this row keeps no copy of its
	 * items.
	 */
	private ItemAdapter adapter;
	private int columns;

	public InputGridAdapter(ItemAdapter adapter, int columns) {
		layoutId = R.layout.lanvotec_input_gridview_layout;
		this.adapter = adapter;
		this.columns = columns;
	}

	@Override
	protected void bindData(Object holder, boolean restoring) {
		InputGridHolder h = (InputGridHolder) holder;
		h.grid.setNumColumns(columns);
		h.grid.setAdapter(adapter);
	}

	@Override
	protected Object createViewHolder(View view) {
		return buildHolder(view);
	}

	protected InputGridHolder buildHolder(View view) {
		InputGridHolder holder = new InputGridHolder();
		holder.root = view;
		holder.grid = (GridView) view.findViewById(R.id.lanvotec_tool_input_emoji_gv);

		return holder;
	}

	static class InputGridHolder {
		View root;
		GridView grid;
	}

}
