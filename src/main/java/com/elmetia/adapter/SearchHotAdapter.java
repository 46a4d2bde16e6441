/*
 * Shows one hot search word as a tappable text row and reports a tap as action 1 carrying the
 * word. getView inflates the row layout itself when given no view and stores the new holder in the
 * view's tag. On every call it rebinds the text and the click listener through that tag.
 */
package com.elmetia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.sdk.R;

public class SearchHotAdapter extends ListItem {

	public SearchHotAdapter(ActionListener actionListener, String word, int rank) {
		layoutId = R.layout.lanvotec_adapter_item_search_hot;
		setActionListener(actionListener);
		this.data = word;
	}

	private View.OnClickListener clickListener;

	/**
	 * Built on first use and cached per item, so rebinding a recycled view reuses the same
	 * listener.
	 */
	private View.OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					notifyAction(1, data);
				}

			};
		}

		return clickListener;
	}
	
	@Override
	public View getView(View view, boolean restoring) {

		// Precondition: a view passed in must already carry a SearchHotHolder tag from an earlier
		// call, or the cast in bindData fails.
		if (view == null) {
			view = LayoutInflater.from(AppContext.getContext()).inflate(
					R.layout.lanvotec_adapter_item_search_hot, null);
			SearchHotHolder holder = buildHolder(view);
			view.setTag(holder);
		}

		Object holder = view.getTag();
		bindData(holder, restoring);
		bindListeners(holder);

		return view;
	}

	@Override
	protected void bindData(Object holder, boolean restoring) {
		SearchHotHolder h = (SearchHotHolder) holder;
		// A null word leaves the text a recycled row already showed.
		if (data != null) {
			h.text.setText((String) data);
		}
	}

	@Override
	protected Object createViewHolder(View view) {
		return buildHolder(view);
	}

	@Override
	protected void bindListeners(Object holder) {
		SearchHotHolder h = (SearchHotHolder) holder;
		View.OnClickListener clickListener = getClickListener();
		h.root.setOnClickListener(clickListener);
	}

	protected SearchHotHolder buildHolder(View view) {
		SearchHotHolder holder = new SearchHotHolder();
		holder.root = view;
		holder.text = (TextView) view.findViewById(R.id.lanvotec_search_hot_tv);
		return holder;
	}

	static class SearchHotHolder {
		View root;
		TextView text;
	}
}
