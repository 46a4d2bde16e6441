/*
 * Lays several list items side by side in one row. Each getView call builds a new horizontal
 * LinearLayout, asks every child added through addAdapter for a fresh view and appends it, with an
 * invisible spacer between neighbours.
 */
package com.elmetia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;

import java.util.ArrayList;

public class CompositeAdapter extends ListItem {
	private ArrayList<ListItem> children = new ArrayList<ListItem>();
	private int spacing;
	public CompositeAdapter(int spacing) {
		this.spacing = spacing;
		setActionListener((ActionListener) null);
	}
	
	@Override
	public View getView(View convertView, boolean sync) {
		LinearLayout layout = new LinearLayout(AppContext.getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < children.size(); i++) {
			ListItem adapter = children.get(i);
			// A null convertView makes each child build a new view. If that view is still attached
			// to an earlier row, the old parent is emptied first, because a view can belong to
			// only one parent.
			View view = adapter.getView(null, false);
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
			// Spacers go only between children and are spacing pixels wide and 1 high, so three
			// children with spacing 8 get two 8px gaps.
			if (i > 0 && spacing > 0) {
				View space = new View(AppContext.getContext());
				space.setVisibility(View.INVISIBLE);
				space.setLayoutParams(new ViewGroup.LayoutParams(spacing, 1));
				layout.addView(space);
			}
			layout.addView(view);
		}
		return layout;
	}
	
	public void addAdapter(ListItem adapter) {
		children.add(adapter);
	}

	@Override
	protected Object createViewHolder(View convertView) {
		return null;
	}

	@Override
	public void release() {
		// After this, children is null, so addAdapter and getView must not be called again.
		children.clear();
		children = null;
		super.release();
	}
}
