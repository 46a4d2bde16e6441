/*
 * Lists one user's favorited topics one page at a time with pull-to-refresh, and lets the owner of
 * the list unfavorite them. onViewCreated installs an empty adapter and starts the first load
 * through updateStatusBarMargin. That calls updateCloseButton, which requests the page at the
 * current offset; its callback turns the Topic results into list items and either replaces or
 * extends the adapter. A "kt.unfavoritedtopic" notification removes the matching row, and item
 * actions open a user page, a reply page or the unfavorite menu.
 */
package com.elmetia.phonebinding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.TopicFavoriteAdapter;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.topic.TopicReplyPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.PopupMenuHelper.PopupMenuOptions;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.ActionMenu.ActionMenuListener;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritedTopicsPage extends ListPage implements ActionListener {
	/**
	 * Holds the first page's item list; later pages are added through the adapter, and release
	 * clears this field.
	 */
	private ArrayList<ListItem> items;
	private String userId;
	private boolean isMyProfile;

	public FavoritedTopicsPage(Context context, Intent intent, 
			String userId) {
		super(context, intent, null);
		this.userId = userId;
		// A null intent, or one without the extra, counts as another user's list; the flag only
		// picks the page name.
		this.isMyProfile = intent != null && intent.getBooleanExtra("is_myprofile", false);
	}

	private ArrayList<ListItem> toItems(ArrayList<JsonParsable> items) {
		// A null result counts as empty and yields an empty list; every element is cast to Topic.
		final int size = items == null ? 0 : items.size();
		final ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			final Topic topic = (Topic) items.get(i);
			final TopicFavoriteAdapter item = new TopicFavoriteAdapter(this, topic);
			listItems.add(item);
		}
		return listItems;
	}

	private void showItems(ArrayList<ListItem> items, final int offset) {
		final ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
		// The first page replaces the adapter outright; any later offset appends to the adapter
		// already on the ListView.
		if (isFirstPage(offset)) {
			this.items = items;
			final ItemAdapter itemAdapter = new ItemAdapter(getContext(), listView, this.items);
			listView.setAdapter(itemAdapter);
		} else {
			final ItemAdapter itemAdapter = ItemAdapter.from(listView);
			itemAdapter.addItems(items);
			itemAdapter.refresh();
		}
	}

	private void updateCloseButton() {
		final Context context = getContext();
		// Offset and page size are read when the request starts and captured, so the callback
		// handles the page that was asked for even if the list state moves on.
		final int pageIndex = getOffset();
		final int pageSize = getPageSize();
		int reqId = AccountApi.getFavoriteTopics(this.userId, pageIndex, pageSize, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean isSuccess,
					Object resObj, Object error) {
				// After release the callback returns before touching any view.
				if (isReleased())
					return;
				cancelLoading();
				getPullRefreshView().onRefreshComplete();
				Paginator paginator = null;
				if (isSuccess) {
					paginator = (Paginator) resObj;
					final ArrayList<JsonParsable> items = paginator.getItems();
					showItems(toItems(items), pageIndex);
					if (isFirstPage(pageIndex)) {
					}
					showContentView();
				} else {
					PageUtils.showErrorToast(error);
					forceShowContentView();
				}
				// On failure the paginator stays null and the failure flag is set, so ListPage is
				// told no page arrived.
				applyResult(paginator, !isSuccess, pageSize);
			}
		});
		this.addRequestTag(reqId);
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		listView = (ListView) rootView.findViewById(R.id.lanvotec_topic_listview);
		final Activity activity = (Activity) getContext();
		// This empty adapter means ItemAdapter.from already finds an adapter before the first load
		// finishes.
		final ItemAdapter adapter = new ItemAdapter(getContext(),listView, null);
		listView.setAdapter(adapter);
		setupPullRefresh(listView);
        updateStatusBarMargin();
        hideLoading();
	}

	@Override
	public void handleNotification(Notification event) {
		super.handleNotification(event);
		if (event.hasName("kt.unfavoritedtopic")) {
			final Topic topic = (Topic) event.obj;
			final ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
			final ItemAdapter itemAdapter = ItemAdapter.from(listView);
			// Rows are matched by the id of the Topic carried in the notification's obj, which
			// must be a Topic.
			itemAdapter.removeItem(topic.getId());
			itemAdapter.refresh();
		}
	}

	@Override
	public void onItemAction(ListItem caller, int action, Object tag) {
		BasePage page = null;
		switch (action) {
		// Action 0 opens the user page for tag, 1 opens a reply page for a Topic tag, and 3 shows
		// the unfavorite menu; any other code does nothing.
		case 0:
			PageUtils.openUserPage(this, tag);
			break;
		case 1: {
			final Topic topic = (Topic) tag;
			if (topic != null) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("mode", topic);
				page = new TopicReplyPage(AppContext.getContext(), null, params);
			}
		}
			break;
		case 3: {
			// only the owner of the list may unfavorite topics
			if (LoginManager.isLoggedIn() && LoginManager.getLoginUser().userId.equals(this.userId)) {
				final PopupMenuOptions options = new PopupMenuOptions();
				options.menuResId = R.menu.lanvotec_menu_favorited;
				options.itemStyle = new ActionMenuListener() {

					@Override
					public void onMenuOpened(ActionMenu menu) {
					}

					@Override
					public void onMenuItemClick(final ActionMenu menu, final MenuItem item) {
						final Topic topic = (Topic) tag;
						// The topic comes from the tag captured for this row, so the clicked menu
						// item does not choose which topic is unfavorited.
						TopicActionHelper.unfavoriteTopic(getContext(), topic, FavoritedTopicsPage.this);
					}
				};
				final ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
				prepareShareRect(options);
				PopupMenuHelper.showListMenu(getContext(), listView, caller, options);
			}
		}
			break;
		}
		// Only case 1 sets page, so only that action pushes a new page.
		if (page != null)
			pushPage(page);
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_liker_layout;
		config.titleStyle = 1;
		// The page name depends on whether this is the viewer's own list.
		config.pageName = this.isMyProfile ? "my_favorited_topics" : "user_favorated_topics";
		if(isMyProfile){
		}
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		return new String[] { "kt.unfavoritedtopic" };
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.showBackButton = true;
		options.title = AppContext.getContext().getString(R.string.kt_favorite);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	public void release(Context context) {
		this.items = null;
		super.release(context);
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_topic_listview };
	}
	
	@Override
    protected void updateStatusBarMargin() {
        updateCloseButton();
    }

	@Override
	public void onReset() {
		super.onReset();
		flushPendingNotifications();
	}
	
	@Override
	protected int[] getFooterTexts() {
		// The two footer string ids are returned in this fixed order.
		final int[] texts = new int[] { R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
		return texts;
	}
}
