/*
 * Base page for topic lists that loads pages through a subclass request, enriches topics with
 * summaries and keeps rows current from notifications. updateStatusBarMargin, called from
 * onViewCreated, asks buildRequest for one page. Its callback passes the items to refreshTopics,
 * which fetches summary details for any topics, applies them to the Topic objects and hands the
 * wrapped rows to updateAdapter. updateAdapter replaces or appends rows depending on the offset
 * read before the request. handleNotification and onItemAction work on rows found by topic id;
 * topicItems, topicCount and pendingRequests are shared by these paths.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.elmetia.core.Identifiable;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.NetCacheHelper;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.ViewUtils;
import com.elmetia.adapter.TopicAdapter;
import com.elmetia.adapter.TopicSummaryAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.draft.DraftManager;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppSettings;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper.PopupMenuOptions;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FeedItem;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.open.KTError;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.s.pagination.TopicReplyPagination;
import com.elmetia.tools.Tools;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.ActionMenu.ActionMenuListener;
import com.elmetia.widget.menu.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public abstract class TopicListPage extends ListPage implements ActionListener {

	/**
	 * Running total of items received across pages; reset to zero by onReset and after a topic is
	 * deleted.
	 */
	protected int						topicCount;
	/**
	 * Read from the "category_id" extra, zero when absent, and passed to buildRequest for every
	 * page.
	 */
	protected int						categoryId;
	/**
	 * Rows given to the adapter on the first page; later pages are appended here, and the login
	 * refresh reads the topics from it.
	 */
	protected ArrayList<ListItem>		topicItems;
	protected View						headerView;
	/**
	 * Keys of finished requests; while set, loading is cancelled only once two distinct keys are
	 * present, "topicList" being the key this class adds.
	 */
	protected Hashtable<String, String>	pendingRequests;

	public TopicListPage(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		if (intent != null) {
			categoryId = intent.getIntExtra("category_id", 0);
		}
		// shown inside the topics tab, it opens its pages (post, detail) on the overlay, as
		// CollectionsListController does
		setNavigator(com.elmetia.core.ui.OverlayController.getPage());
	}

	/**
	 * create view and assign view to the variable
	 */
	@Override
	protected View createView(Context context) {
		View view = super.createView(context);
		listView = (ListView) view.findViewById(R.id.lanvotec_topic_listview);
		return view;
	}

	/**
	 * Subclasses start the list request here and return its tag for addRequestTag; this version
	 * starts nothing and returns 0.
	 */
	protected int buildRequest(int category, int offset, int limit, RequestOptions options, KTNetRequestAdapter requestAdapter) {
		return 0;
	}

	/**
	 * FeedItem entries are unwrapped to their inner item and anything that is not a Topic is
	 * dropped, so the result can be shorter than the input; readMode 1 gives summary rows and any
	 * other value full rows.
	 */
	protected ArrayList<ListItem> wrapItems(ArrayList<JsonParsable> items) {
		int length = items == null ? 0 : items.size();
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();

		for (int index = 0; index < length; index++) {
			Object object = items.get(index);
			if (object instanceof FeedItem)
				object = ((FeedItem) items.get(index)).item;
			if (object instanceof Topic) {
				if (AppSettings.readMode == 1) {
					listItems.add(new TopicSummaryAdapter(this, (Topic) object));
				} else {
					listItems.add(new TopicAdapter(this, (Topic) object));
				}
			}
		}
		return listItems;
	}

	protected void adjustCardWidth(int offset, int limit) {
		Resources resources = AppContext.getContext().getResources();
		// Sets the shared card width to the body width less six horizontal card margins, e.g. 1080
		// px with a 16 px margin gives 1080 - 96 = 984; offset and limit are not read.
		int card_width = ScreenLayout.bodyRect.width() - resources.getDimensionPixelSize(R.dimen.kt_card_hmargin) * 6;
		ScreenLayout.cardWidth = card_width;
		updateCloseButton();
	}

	/**
	 * Maps readMode 0 to a card and 1 to a banner for the "ad_topic_list" slot, keeps the style
	 * for other modes, and refreshes the slot only when the style changed; returns null when the
	 * slot does not exist.
	 */
	private KTPromotePosition updateCloseButton() {
		KTPromotePosition position = KTPromoteManager.getPosition("ad_topic_list");
		if (position != null) {
			String old = position.configuration.displayStyle;
			switch (AppSettings.readMode) {
				case 0:
					position.configuration.displayStyle = "card";
					break;
				case 1:
					position.configuration.displayStyle = "banner";
					break;
				default:
					break;
			}
			if (!position.configuration.displayStyle.equals(old)) {
				position.refresh();
			}
		}
		return position;
	}

	/**
	 * bind an empty adapter to the list view
	 */
	protected void bindAdapter(View view) {
		// An adapter with no items keeps the list valid until updateAdapter installs the first
		// page.
		Activity activity = (Activity) getContext();
		ItemAdapter adapter = new ItemAdapter(activity, listView, null);
		listView.setAdapter(adapter);
	}

	@Override
	protected boolean isFullScreen() {
		return true;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// Pull-to-refresh and the empty adapter are set up before updateStatusBarMargin starts the
		// first load, so its callback finds both in place.
		setupPullRefresh(listView);
		bindAdapter(view);
		hideLoading();
		updateStatusBarMargin();
	}

	@Override
	public void handleNotification(Notification notification) {
		super.handleNotification(notification);
		if ("kt.loginregister.finish".equals(notification.name)) {
			// After login the topics already shown are collected and passed to refreshTopics with
			// offset 0 and hasMore true, so their summaries are fetched again with caching on and
			// the rows rebuilt.
			if (topicItems != null && !topicItems.isEmpty()) {
				ArrayList<JsonParsable> items = new ArrayList<JsonParsable>();
				for (ListItem item : topicItems) {
					Identifiable data = item.getData();
					if (data instanceof Topic) {
						items.add((JsonParsable) data);
					}
				}

				if (!items.isEmpty()) {
					refreshTopics(null, items, 0, true);
				}
			}
		} else if (notification.hasName("kt.createdreply")) {
			// A new reply refreshes only that topic's row: its summary is fetched with caching,
			// and the first detail is applied only when its id matches the reply's topic id.
			final TopicReplyPagination topicReuslt = (TopicReplyPagination) notification.obj;
			RequestOptions requestOptions = RequestOptions.obtain();
			requestOptions.cacheEnabled = true;

			TopicApi.fetchTopicSummaries(topicReuslt.topicId, requestOptions, new KTNetRequestAdapter() {

				@Override
				public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
					cancelLoading();
					if (success) {
						Paginator paginator = (Paginator) result;
						if (paginator != null) {
							ArrayList<JsonParsable> items = paginator.getItems();
							if (!items.isEmpty() && topicReuslt.topicId.equals("" + ((Topic.TopicDetail) items.get(0)).topicId)) {
								ListItem item = PageUtils.findListItem(listView, String.valueOf(topicReuslt.topicId));
								if (item != null) {
									((Topic.TopicDetail) items.get(0)).applyTo((Topic) item.getData());
									item.refreshView(listView);
								}
							}
						}
					}
				}
			});
		} else if (notification.hasName("kt.deletedtopic")) {
			// A deleted topic resets the count and marks the page for reload instead of editing a
			// single row.
			topicCount = 0;
			setPendingReload(true);
			flushPendingNotifications();
		} else if (notification.hasName("kt.deletedreply")) {
			Reply reply = (Reply) notification.obj;
			ListItem item = PageUtils.findListItem(listView, String.valueOf(reply.topicId));
			if (item != null) {
				// Action codes sent to rows here are read by the row adapters: 3 with the reply id
				// after a reply is removed or reported, 2 for favorite changes, 1 for like
				// changes.
				item.onAction(3, 0, reply.replyId);
				item.refreshView(listView);
			}
		} else if (notification.hasName("kt.unfavoritedtopic") || notification.hasName("kt.favoritedtopic")) {
			Topic topic = (Topic) notification.obj;
			ListItem item = PageUtils.findListItem(listView, String.valueOf(topic.topicId));
			if (item != null) {
				item.onAction(2, 0, null);
				item.refreshView(listView);
			}
		} else if (notification.hasName("kt.likedtopic") || notification.hasName("kt.unlikedtopic")) {
			Topic topic = (Topic) notification.obj;
			ListItem item = PageUtils.findListItem(listView, String.valueOf(topic.topicId));
			if (item != null) {
				item.onAction(1, 0, null);
				item.refreshView(listView);
			}
		} else if (notification.hasName("kt.reportedtopic")) {
			Topic topic = (Topic) notification.obj;
			// A reported topic is removed from the list, and the cached topic list is cleared so a
			// later cached load does not bring it back.
			ListItem item = PageUtils.findListItem(listView, topic.getId());
			if (item != null) {
				ItemAdapter adapter = ItemAdapter.from(listView);
				adapter.removeItem(item);
				adapter.refresh();
			}
			NetCacheHelper.clearCache(TopicApi.topicListPath());
		} else if (notification.hasName("kt.reportedreply")) {
			Reply reply = (Reply) notification.obj;
			ListItem item = PageUtils.findListItem(listView, String.valueOf(reply.topicId));
			if (item != null) {
				item.onAction(3, 0, reply.replyId);
				item.refreshView(listView);
			}
		} else if (notification.hasName("kt.locktopicchange")) {
			Topic topic = (Topic) notification.obj;
			ListItem item = PageUtils.findListItem(listView, String.valueOf(topic.topicId));
			if (item != null) {
				((Topic) item.getData()).locked = topic.locked;
				item.refreshView(listView);
			}
		} else if (notification.hasName("kt.highlighttopicchange") || notification.hasName("kt.unhighlighttopicchange")) {
			Topic topic = (Topic) notification.obj;
			ListItem item = PageUtils.findListItem(listView, String.valueOf(topic.topicId));
			if (item != null) {
				((Topic) item.getData()).highlighted = topic.highlighted;
				item.refreshView(listView);
			}
		}
	}

	protected void onRequestDone(KTNetRequest request, boolean success, Object result, Object error) {

	}

	@Override
	public void onItemAction(ListItem item, int action, final Object data) {
		// Dispatches row action codes: 0 opens a user page, 1 the reply page with data as its
		// mode, 3 the reply composer, 4 to 7 like, unlike, favorite and unfavorite, 10 the row
		// menu, 11 forwards code 4 with the row's view, 50 previews the image named by data; other
		// codes are ignored.
		switch (action) {
			case 0: {
				PageUtils.openUserPage(this, data);
				break;
			}
			case 1: {
				Intent intent = new Intent();
				intent.putExtra("from_topic_list", true);
				intent.putExtra("pageSource", getPageConfig().pageName);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("mode", data);
				TopicReplyPage iPage = new TopicReplyPage(getContext(), intent, params);
				showPageWithAnim(getContext(), iPage);
				break;
			}
			case 3: {
				Intent intent = new Intent();
				intent.putExtra("pageSource", getPageConfig().pageName);
				// The composer opens only when requireLogin returns true, and a locked topic shows
				// a toast instead.
				if (PageUtils.requireLogin(this, intent)) {
					if (((Topic) data).locked) {
						Tools.showToast(R.string.kt_tip_reply_locked);
					} else {
						// Observing kt.createdreply before the composer opens lets
						// handleNotification refresh this topic's row once the reply is posted.
						NotificationCenter.addObserver(this, "kt.createdreply");
						Context context = getContext();
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("draft", DraftManager.createReplyDraft(getContext(), (Topic) data));
						CreateTopicPage createPage = new CreateTopicPage(context, intent, params);
						showPageWithAnim(context, createPage);
					}
				}
				break;
			}
			case 4: {
				// like topic
				TopicActionHelper.likeTopic(getContext(), (Topic) data, this);
				break;
			}
			case 5: {
				// unlike topic
				TopicActionHelper.unlikeTopic(getContext(), (Topic) data, this);
				break;
			}
			case 6: {
				TopicActionHelper.favoriteTopic(getContext(), (Topic) data, this);
				break;
			}
			case 7: {
				TopicActionHelper.unfavoriteTopic(getContext(), (Topic) data, this);
				break;
			}
			case 10: {
				View anchor = PageUtils.findViewForItem(listView, item);
				final View menuButton = anchor.findViewById(R.id.kt_item_menu);
				PopupMenuOptions menuOptions = new PopupMenuOptions();
				menuOptions.anchorView = menuButton;
				menuOptions.gravity = Gravity.TOP | Gravity.RIGHT;
				menuOptions.menu = new PopupMenu(getContext());
				((Activity) getContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, menuOptions.menu);

				final Topic topic = (Topic) data;
				// Delete stays only for the topic's creator and manage only for a logged-in user
				// with a nonzero role; report is offered to everyone.
				if (!topic.creator.isCurrentUser()) {
					menuOptions.menu.removeItem(R.id.kt_menu_delete);
				}

				if (LoginManager.getLoginUser() == null || PermissionModel.role == 0) {
					menuOptions.menu.removeItem(R.id.kt_menu_manage);
				}

				menuOptions.itemStyle = new ActionMenuListener() {

					@Override
					public void onMenuOpened(ActionMenu menu) {

					}

					@Override
					public void onMenuItemClick(ActionMenu menu, MenuItem item) {
						int id = item.getItemId();
						if (id == R.id.kt_menu_report) {
							TopicActionHelper.reportTopic(getContext(), (Topic) data, TopicListPage.this);
						} else if (id == R.id.kt_menu_delete) {
							TopicActionHelper.deleteTopic(getContext(), (Topic) data, TopicListPage.this);
						} else if (id == R.id.kt_menu_manage) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("model", topic);
							params.put("type", 1);

							Intent intent = new Intent();
							intent.putExtra("pageSource", getPageConfig().pageName);
							TopicManagePage page = new TopicManagePage(getContext(), intent, params);
							showPageWithAnim(getContext(), page);
						}
					}
				};
				showPopupMenu(menuOptions);
				break;
			}
			case 11:
				item.onAction(4, 0, PageUtils.findViewForItem(listView, item));
				break;
			case 50:
				TopicActionHelper.previewImage((String) data, listView, this, true);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.actionIconRes = R.drawable.lanvotec_topic_button_bg;
		config.layoutRes = R.layout.lanvotec_topic_layout;
		config.titleStyle = 1;
	}

	/**
	 * When no entry is a Topic the rows are shown at once; otherwise one summary request fetches
	 * details for all topic ids, each detail is applied to the topic with the same id, and the
	 * list is rebuilt, with hasMore turning caching on for that request.
	 */
	protected void refreshTopics(Paginator page, final ArrayList<JsonParsable> topics, final int offset, boolean hasMore) {
		int count = topics == null ? 0 : topics.size();
		boolean summary = false;
		for (int index = 0; index < count; index++) {
			Object object = topics.get(index);
			if (object instanceof FeedItem) {
				object = ((FeedItem) object).item;
			}

			if (object instanceof Topic) {
				summary = true;
				break;
			}
		}

		if (!summary) {
			if (page != null) {
				// Without topics there is nothing to enrich, so the pagination state is applied
				// with a page size of 20 and the failure flag false.
				applyResult(page, false, 20);
			}
			updateAdapter(wrapItems(topics), offset);
			showContentView();
			return;
		}

		String topicIds = "";
		for (int index = 0; index < count; index++) {
			Object object = topics.get(index);
			if (object instanceof FeedItem) {
				object = ((FeedItem) object).item;
			}

			if (object instanceof Topic) {
				// Ids are joined with commas, e.g. topics 12, 15 and 30 give "12,15,30" once the
				// trailing comma is cut below.
				topicIds += ((Topic) object).topicId + ",";
			}
		}

		if (topicIds.length() > 0) {
			topicIds = topicIds.substring(0, topicIds.length() - 1);
		}

		RequestOptions options = RequestOptions.obtain();
		options.cacheEnabled = hasMore;

		int request = TopicApi.fetchTopicSummaries(topicIds, options, new KTNetRequestAdapter() {

			@Override
			public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
				cancelLoading();
				if (success) {
					Paginator paginator = (Paginator) result;
					if (paginator != null) {
						ArrayList<JsonParsable> items = paginator.getItems();
						// Details are matched by id rather than position, so a missing or
						// reordered detail leaves that topic unchanged.
						for (int index = 0; index < count; index++) {
							Object object = topics.get(index);
							if (object instanceof FeedItem) {
								object = ((FeedItem) object).item;
							}

							if (object instanceof Topic) {
								Topic topic = (Topic) object;
								int detailCount = items == null ? 0 : items.size();
								for (int detailIndex = 0; detailIndex < detailCount; detailIndex++) {
									if (topic.topicId == ((Topic.TopicDetail) items.get(detailIndex)).topicId) {
										((Topic.TopicDetail) items.get(detailIndex)).applyTo(topic);
										break;
									}
								}
							}
						}
						updateAdapter(wrapItems(topics), offset);
					}
					showContentView();
				} else {
					// On failure a toast shows the error description and the current rows stay;
					// applyResult then receives true as its failure flag.
					Tools.showToast(((KTError) error).description);
					forceShowContentView();
				}

				if (page != null)
					applyResult(page, !success, 20);
			}
		});

		addRequestTag(request);
	}

	/**
	 * On the first page the new rows become topicItems and a fresh adapter; later pages attach
	 * each row to the existing adapter and also append it to topicItems.
	 */
	protected void updateAdapter(ArrayList<ListItem> items, int offset) {
		ItemAdapter adapter = null;
		if (listView != null) {
			if (isFirstPage(offset)) {
				topicItems = items;
				adapter = new ItemAdapter(getContext(), listView, topicItems);
				listView.setAdapter(adapter);
			} else {
				adapter = ItemAdapter.from(listView);
				int count = items == null ? 0 : items.size();
				for (int index = 0; index < count; index++) {
					ListItem item = items.get(index);
					item.attachTo(adapter);
					topicItems.add(item);
				}
				adapter.refresh();
			}
		}
		// items is read without a null check, so callers pass a list; wrapItems always returns
		// one.
		adjustCardWidth(offset, items.size());
		if (adapter != null)
			adapter.refresh();
	}

	@Override
	protected String[] getEventNames() {
		// kt.createdtopic, kt.scrollup, kt.scrolldown and kt.toptopicchange have no branch in
		// handleNotification here, so they reach only the superclass handler.
		return new String[] { "kt.deletedtopic", "kt.createdtopic", "kt.createdreply",
				"kt.deletedreply", "kt.scrollup", "kt.scrolldown", "kt.favoritedtopic",
				"kt.unfavoritedtopic", "kt.likedtopic", "kt.unlikedtopic", "kt.reportedtopic",
				"kt.reportedreply", "kt.toptopicchange", "kt.locktopicchange",
				"kt.highlighttopicchange", "kt.unhighlighttopicchange",
				"kt.loginregister.finish" };
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	protected int[] getFooterTexts() {
		return new int[] { R.string.kt_no_more_topic, R.string.kt_no_topic_yet };
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_topic_listview };
	}

	@Override
	public void onPageAction() {
		super.onPageAction();
		TopicActionHelper.openPostPage(getContext(), this);
	}

	@Override
	protected void updateStatusBarMargin() {
		// Loads one page: the offset and page size are read before the request, and an analytics
		// event is logged when loading beyond the first page while rows are shown.
		final int offset = getOffset();
		int request = 0;

		int limit = getPageSize();

		if (offset > 0 && topicItems != null && !topicItems.isEmpty()) {
			Analytics.logEvent(getContext(), "elmetia_community_topic_more", null);
		}

		final RequestOptions options = RequestOptions.obtain();
		options.cacheEnabled = isCacheEnabled();
		request = buildRequest(categoryId, offset, limit, options, new KTNetRequestAdapter() {

			@SuppressWarnings("unchecked")
			@Override
			public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {

				// The refresh indicator is stopped before the released check, so it stops even
				// when the page was released during the request.
				getPullRefreshView().onRefreshComplete();

				if (isReleased()) {
					return;
				}

				// While pendingRequests is set, loading stays visible until a second, different
				// key is recorded; e.g. another request adds its key, this one adds "topicList",
				// the size becomes 2, and the spinner is cancelled and the table dropped.
				if (pendingRequests != null) {
					pendingRequests.put("topicList", "topicList");
					if (pendingRequests.size() == 2) {
						cancelLoading();
						pendingRequests.clear();
						pendingRequests = null;
					}
				} else {
					cancelLoading();
				}

				if (success) {
					Paginator paginator = (Paginator) result;
					if (paginator != null) {
						ArrayList<JsonParsable> datas = paginator.getItems();
						int count = paginator.getCount();
						int total = paginator.total;
						topicCount += count;

						boolean cacheEnabled = true;
						// The request's hasMore becomes refreshTopics' hasMore and so decides
						// caching of the summary fetch; a null request keeps true.
						if (request instanceof KTNetRequest) {
							KTNetRequest cursorRequest = request;
							cacheEnabled = cursorRequest.hasMore();
						}

						// The offset read before the request is passed on, and it decides
						// between replacing and appending in updateAdapter.
						refreshTopics(paginator, datas, offset, cacheEnabled);
					}
				} else {
					Tools.showToast(((KTError) error).description);
				}
				// Hook for subclasses, called after success and failure alike but not when the
				// page was released.
				onRequestDone(request, success, result, error);
			}
		});
		addRequestTag(request);
	}

	@Override
	public void onReset() {
		// The count is reset and held notifications are delivered before the view itself is reset.
		super.onReset();
		topicCount = 0;
		flushPendingNotifications();
		ViewUtils.reset(getView());
	}
}
