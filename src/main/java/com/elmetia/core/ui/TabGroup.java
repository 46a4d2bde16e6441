/*
 * Keeps an ordered list of tabs with one selected at a time: selectItem marks the chosen tab
 * selected and every other deselected, then hands the navigator string to the chosen tab, which
 * starts its controller. setContainer must come before addItem for the tab views to be attached.
 */
package com.elmetia.core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout.LayoutParams;

import java.util.ArrayList;

public class TabGroup {
	private ArrayList<TabItem> items = new ArrayList<TabItem>();

	private ViewGroup container;

	public TabItem findItem(int id) {
		if (items != null) {
			for (TabItem item : items) {
				if (item.getId() == id) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The id of the selected tab, or the given id when none is selected.
	 */
	public synchronized int getSelectedId(int fallback) {
		for (TabItem tab : items) {
			if (tab.isSelected()) {
				return tab.getId();
			}
		}
		return fallback;
	}

	public synchronized void deselectAll() {
		if (items != null && !items.isEmpty()) {
			for (TabItem tab : items) {
				tab.setSelected(false);
			}
		}
	}

	public synchronized void selectItemById(int id, String navitgator) {
		TabItem item = this.findItem(id);
		if (item != null) {
			selectItem(item, navitgator);
		}
	}

	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	public synchronized void addItem(TabItem item) {
		// Null and already-added items are ignored; each item gets a back-link so its own click
		// can select through this group.
		if (item != null && !items.contains(item)) {
			item.group = this;
			items.add(item);
			if (container != null) {
				View view = item.getView();
				// The same size spec and weight 1 on every tab gives each an equal share of the
				// container.
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
				view.setLayoutParams(layoutParams);
				container.addView(view);
			}
		}
	}

	public synchronized void selectItem(TabItem selection, String navigator) {
		for (TabItem tab : this.items) {
			tab.setSelected(selection == tab);
		}
		selection.setTitle(navigator);
	}

	public void removeAll() {
		for (TabItem item : this.items) {
			if (container != null) {
				container.removeView(item.getView());
			}
			item.release();
		}
		items.clear();
	}

}
