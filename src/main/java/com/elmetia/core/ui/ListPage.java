/*
 * Base for pages that show a ListView fed page by page through a LoadMoreController.
 * setupPullRefresh wires the controller: its load-more callback puts the footer into the loading
 * state, and its result callback picks the hidden, no-more or empty footer. applyResult hands each
 * loaded Paginator to the controller. setItems wraps raw items and either replaces the adapter for
 * the first page or appends to it. A pendingReload flag, raised by onReset and read by
 * isCacheEnabled or consumePendingReload, marks that the next load should skip the cache. The
 * footer view is inflated once and shared by all of these.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic2.LoadMoreController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ListPage extends BasePage {
	protected ListView listView;
	
	@SuppressWarnings("unused")
	private View footerView;
	/**
	 * Tracks whether showFooter has made the footer visible, so repeated loading states don't set
	 * visibility again; hideFooter clears it each time.
	 */
	private boolean footerVisible;
	
	protected LoadMoreController pullRefresher;
	private boolean pendingReload = false;
	
	public ListPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
	}

	private void showFooter() {
		View view = pageFooterView();
		if(!footerVisible) {
			footerVisible = true;
			view.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideFooter() {
		pageFooterView().setVisibility(View.GONE);
		footerVisible = false;
	}
	
	/**
	 * Inflates the footer on first use, which needs the page context to be an Activity, and
	 * returns the same view afterwards.
	 */
	private View pageFooterView() {
		View view = footerView;
		if(view == null) {
			view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.lanvotec_adapterview_footer, null);
			footerView = view;
		}
		
		return footerView;
	}
	
	protected abstract void updateStatusBarMargin();
	
	@Override
	public void onReset() {
		// Disabling the controller here stops load-more until applyResult enables it again.
		pendingReload = true;
		if (pullRefresher != null) {
			pullRefresher.setEnabled(false);
		}
	}
	
	/**
	 * The base returns null. setItems adds whatever this returns, null included, in the same order
	 * as the input.
	 */
	protected ListItem wrapItem(Object object) {
		return null;
	}
	
	protected void setupPullRefresh(AdapterView listView) {
		pullRefresher = new LoadMoreController(listView, new LoadMoreController.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				getNavigator();
			}
			
			@Override
			public void onLoadResult(boolean finished, boolean empty) {
				// An unfinished result hides the footer. A finished one shows the empty text when
				// nothing was loaded and the no-more text otherwise.
				if (!finished) {
					setFooterState(0);
				} else {
					setFooterState(empty ? 3 : 2);
				}
			}
		});
		
		pullRefresher.getState().pageSize = getPageConfig().defaultCount;
		pullRefresher.getState().mode = getPageConfig().titleStyle;
		// Only a ListView takes the footer; for other adapter views it is never attached, though
		// setFooterState still changes it.
		if (listView instanceof ListView) {
			View view = pageFooterView();
    		view.setVisibility(View.GONE);
			((ListView)listView).addFooterView(view);
		}
	}
	
	protected void applyResult(Paginator page, boolean offset, int cursor) {
		if (pullRefresher != null) {
			pullRefresher.setEnabled(true);
		}
		
		// Inside this branch !offset is true, so a load with offset false marks the controller
		// refreshed before the page is handed over.
		if(!offset && pullRefresher != null) {
			pullRefresher.setRefreshed(!offset);
		}
		
		if (pullRefresher != null) {
			pullRefresher.onPageLoaded(page, cursor);
		}
	}
	
	protected void setItems(List<JsonParsable> items, int cursor) {
		if (listView == null) {
			return;
		}
		
		if (items == null) {
			return;
		}
		
		ArrayList<ListItem> source = new ArrayList<ListItem>();
		for (Object object: items) {
			ListItem item = wrapItem(object);
			source.add(item);
		}
		
		ListView list = listView;
		// A cursor of zero or below starts a new adapter and drops the old rows. A later cursor
		// appends to the adapter already on the list and refreshes it.
		if (isFirstPage(cursor)) {
			ItemAdapter adapter = new ItemAdapter(getContext(), list, source);
			list.setAdapter(adapter);
		} else {
			ItemAdapter adapter = ItemAdapter.from(list); 
			adapter.addItems(source);
			adapter.refresh();
		}
	}
	
	protected boolean isFirstPage(int page) {
		return page <= 0;
	}
	
	// state: 0 隐藏, 1 加载中, 2 没有更多, 3 没有内容
	protected void setFooterState(int state) {
		if (listView == null) {
			return;
		}
		
		// State 1 hides the tip and shows the spinner. States 2 and 3 hide the spinner and show
		// the text at getFooterTexts index 0 or 1, or hide the whole footer if that id is zero or
		// less.
		View footer = pageFooterView();
		View loading = footer.findViewById(R.id.lanvotec_pull_loadingview_progress);
		TextView tipText = (TextView) footer.findViewById(R.id.lanvotec_footerview_text);
		
		switch (state) {
		case 0: {
			hideFooter();
			loading.setVisibility(View.GONE);
			footer.findViewById(R.id.lanvotec_pull_loadingview_progress)
					.setVisibility(View.GONE);
			break;
		}
		
		case 1: {
			showFooter();
			loading.setVisibility(View.VISIBLE);
			tipText.setVisibility(View.GONE);
			break;
		}
		
		case 2: {
			int[] resIds = getFooterTexts();
			if (resIds[0] <= 0) {
				hideFooter();
			} else {
				showFooter();
				loading.setVisibility(View.GONE);
				tipText.setVisibility(View.VISIBLE);
				tipText.setText(resIds[0]);
			}
			break;
		}
		
		case 3: {
			int[] resIds = getFooterTexts();
			if (resIds[1] <= 0) {
				hideFooter();
			} else {
				showFooter();
				loading.setVisibility(View.GONE);
				tipText.setVisibility(View.VISIBLE);
				tipText.setText(resIds[1]);
			}
		}
		
		default:
			break;
		}
	}
	
	/**
	 * A load may use the stored answer unless a pull-to-refresh asked for a reload.
	 */
	protected boolean isCacheEnabled() {
		return !pendingReload;
	}

	protected void setPendingReload(boolean reload) {
		pendingReload = reload;
	}
	
	@Override
	public void release(Context context) {
		// After release listView is null, so setItems and setFooterState return at once.
		if (pullRefresher != null) {
			pullRefresher.release();
			pullRefresher = null;
		}
		
		if (footerView != null) {
			footerView.setOnClickListener(null);
			footerView = null;
		}
		
		listView = null;	
		super.release(context);
	}
	
	protected void getNavigator() {
		setFooterState(1);
		showAddButton();
		updateStatusBarMargin();
	}
	
	protected void showAddButton() {
	}

	protected void flushPendingNotifications() {
		setFooterState(0);
		
		if (pullRefresher != null) {
			pullRefresher.getState().reset();
		}
		
		updateStatusBarMargin();
	}
	
	protected int[] getFooterTexts() {
		return new int[] { R.string.kt_no_more_reply, R.string.kt_no_reply_yet };
	}
	
	/**
	 * Returns whether a reload was pending and clears the flag, so only the first caller after
	 * onReset sees true.
	 */
	protected boolean consumePendingReload() {
		boolean reload = pendingReload;
		pendingReload = false;
		return reload;
	}
	
	/**
	 * getOffset, getLimit and getCursor read the controller's paging state and report 0 before
	 * setupPullRefresh or after release.
	 */
	protected int getOffset() {
	    return (pullRefresher != null ? pullRefresher.getState().getPageCount() : 0);
	}
	
	protected int getLimit() {
	    return (pullRefresher != null ? pullRefresher.getState().getItemCount() : 0);
	}
	
	protected int getPageSize() {
	    return getPageConfig().defaultCount;
	}
	
	protected long getCursor() {
	    return (pullRefresher != null ? pullRefresher.getState().getStartTime() : 0);
	}
	
	protected void resetCursor() {
	    if (pullRefresher != null) {
	        pullRefresher.getState().reset();
	    }
	}
	
}
