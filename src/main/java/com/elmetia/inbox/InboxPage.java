/*
 * Shows the user's inbox as a pageable list of notification messages and handles per-row actions:
 * deleting, opening a linked topic or collection, claiming a reward or previewing an icon. Loading
 * starts in onViewCreated through updateStatusBarMargin, which may first query the latest messages
 * and then calls updateCloseButton to fetch a page after lastMessageId. Fetched messages become
 * MsgBoxAdapter rows in buildItems, are shown by showMessages and are reported as read by
 * markAllRead. lastMessageId is the paging cursor shared by these steps, and onReset sets it back
 * to 0. The title bar offers either a clear-all button or a settings button, depending on
 * SdkConfig.inboxClearEnabled.
 */
package com.elmetia.inbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.adapter.MsgBoxAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageNotifier;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.PopupMenuHelper.PopupMenuOptions;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.s.pagination.GameInformPagination;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageData;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.NotificationMessage;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicCollection;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.phonebinding.ProfileSettingPage;
import com.elmetia.reward.RewardClaim;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic.CollectionDetailsController;
import com.elmetia.topic.TopicReplyPage;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class InboxPage extends ListPage implements ActionListener {
	/**
	 * Cursor for the next fetch, taken from the last page's lastMsgId; 0 means start from the top
	 * and also makes updateStatusBarMargin query the latest messages first.
	 */
	private int lastMessageId = 0;
	/**
	 * Rows now in the list: replaced by a first page, appended to by later pages, dropped in
	 * release.
	 */
	private ArrayList<ListItem> messages;
	/**
	 * Cleared whenever a page is shown; onReset rewinds the cursor only while it is false.
	 */
	private boolean needsRefresh;

	public InboxPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		NoticeArrayStack.getInstance().handleEvent(1);
		// The same ConnectionCheck flag is set to false here and again in release.
		ConnectionCheck.setFlag(1, false);
	}

	private ArrayList<ListItem> buildItems(ArrayList<JsonParsable> messages) {
		// A null list yields an empty result; every element must be a NotificationMessage or the
		// cast throws.
		int size = messages == null ? 0 : messages.size();
		ArrayList<ListItem> result = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			result.add(new MsgBoxAdapter(this, (NotificationMessage) messages.get(i)));
		}
		return result;
	}
	
	private void onListUpdated(int offset, int total) {
	}

	private void deleteMessage(final ListItem item, final NotificationMessage msg) {
		// Runs only when PageUtils.requireLogin returns true; the row is removed only after the
		// server reports success, and a failure shows an error toast instead.
		if (PageUtils.requireLogin(this, null)) {
			hideLoading();
			int requestId = GameApi.deleteMessage(msg.msgId, new KTNetRequestAdapter() {
				@Override
				public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
					cancelLoading();
					if (success) {
						removeItem((MsgBoxAdapter) item);
					} else {
						PageUtils.showErrorToast(error);
					}
				}
			});
			addRequestTag(requestId);
		}
	}

	private void showMessages(ArrayList<ListItem> newItems, int offset) {
		needsRefresh = false;
		ListView lv = (ListView) getView().findViewById(R.id.lanvotec_msgbox_listview);
		ItemAdapter adapter;
		// A first page replaces the rows and installs a new ItemAdapter; a later page attaches
		// each new row to the existing adapter, appends it to messages and refreshes once at the
		// end.
		if (isFirstPage(offset)) {
			messages = newItems;
			adapter = new ItemAdapter(getContext(), lv, messages);
			lv.setAdapter(adapter);
		} else {
			adapter = ItemAdapter.from(lv);
			int size = newItems == null ? 0 : newItems.size();
			for (int i = 0; i < size; i++) {
				ListItem item = newItems.get(i);
				item.attachTo(adapter);
				messages.add(item);
			}
			adapter.refresh();
		}
		onListUpdated(offset,newItems.size());
	}

	private void acknowledgeMessage(final ListItem item, final NotificationMessage msg) {
		RewardClaim.start(this, msg.msgId, true, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
				// The claim is asynchronous, so the page may already be released when it finishes.
				if (isReleased()) {
					return;
				}

				if (success) {
					item.onAction(1, 0, null);
				}
			}
		});
	}

	private void openMessageTarget(NotificationMessage msg) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		Topic topic = new Topic();
		// Nothing happens when clickValue is empty; otherwise it must hold a decimal long, or
		// parseLong throws.
		if (!TextUtils.isEmpty(msg.clickValue)) {
			topic.topicId = Long.parseLong(msg.clickValue);
			data.put("mode", topic);
			TopicReplyPage page = new TopicReplyPage(AppContext.getContext(), null, data);
			showPageWithAnim(getContext(), page);
			GameApi.clickMessage(msg.msgId, new KTNetRequestAdapter() {
				@Override
				public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
				}
			});
			// After the topic opens, the click and read are reported, and the row's own data is
			// set to status "1" and redrawn so it shows as read without reloading the list.
			GameApi.readMessages(msg.msgId, null);
			ListItem item = PageUtils.findListItem(listView, msg.getId());
			if (item != null) {
				NotificationMessage m = (NotificationMessage)item.getData();
				m.status = "1";
				item.refreshView(listView);
			}
		}
	}

	private void markAllRead(ArrayList<JsonParsable> messages) {
		String ids = "";
		int size = messages.size();
		for (int i = 0; i < size; i++) {
			NotificationMessage m = (NotificationMessage) messages.get(i);
			String status = m.status;
			String msgId = m.msgId;
			// Collects only messages whose status is "0", skipping any with a null status or id;
			// ids 11, 12, 13 with statuses "0", "1", "0" give "11,13".
			if (status != null && msgId != null && status.equals("0")) {
				ids += (ids.length() > 0 ? "," : "") + msgId;
			}
		}
		// No request is sent when nothing is unread.
		if (!TextUtils.isEmpty(ids)) {
			GameApi.readMessages(ids, null);
		}
	}

	private void openMessageDetail(final NotificationMessage msg) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		TopicCollection collection = new TopicCollection();
		// Same flow as openMessageTarget, but clickValue is used as a collection id string, so
		// nothing is parsed, and the page also gets "source" set to "msgbox".
		if (!TextUtils.isEmpty(msg.clickValue)) {
			collection.collectionId = msg.clickValue;
			data.put("mode", collection);
			data.put("source", "msgbox");
			CollectionDetailsController page = new CollectionDetailsController(AppContext.getContext(), null, data);
			showPageWithAnim(getContext(), page);
			GameApi.clickMessage(msg.msgId, new KTNetRequestAdapter() {
				@Override
				public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
				}
			});
			GameApi.readMessages(msg.msgId, null);
			ListItem item = PageUtils.findListItem(listView, msg.getId());
			if (item != null) {
				NotificationMessage m = (NotificationMessage)item.getData();
				m.status = "1";
				item.refreshView(listView);
			}
		}
	}

	@Override
	protected void onViewCreated(Context context, View pageView) {
		super.onViewCreated(context, pageView);
		OverlayController.markActionHandled("action-open-msgbox");
		listView = (ListView) pageView.findViewById(R.id.lanvotec_msgbox_listview);
		setupPullRefresh(listView);
		hideLoading();
		// Starts the first load of the list; see updateStatusBarMargin.
		updateStatusBarMargin();
	}

	@Override
	protected void handleNotification(Notification n) {
		String name = n.name;
		// Login changes rebuild the title bar, because createTitleBar shows the settings button
		// only for a logged-in user.
		if ("kt.loginstatus.changed".equals(name)) {
			replaceTitleBar();
		}
	}

	@Override
	public void onItemAction(final ListItem item, int action, Object data) {
		// data is cast to NotificationMessage for every action, so callers must always pass the
		// row's message.
		NotificationMessage msg = (NotificationMessage) data;
		switch (action) {
		// Action 6 opens a popup menu whose delete entry takes the same deleteMessage path as
		// action 2.
		case 6:
			PopupMenuOptions opt = new PopupMenuOptions();
			opt.menuResId = R.menu.lanvotec_menu_inbox;
			opt.itemStyle = new ActionMenu.ActionMenuListener() {

				@Override
				public void onMenuItemClick(ActionMenu menu, MenuItem menuItem) {
					if (menuItem.getItemId() == R.id.kt_menu_delete) {
						deleteMessage(item, msg);
					}
				}

				@Override
				public void onMenuDismiss(ActionMenu menu) {
				}
			};
			prepareShareRect(opt);
			PopupMenuHelper.showListMenu(getContext(), listView, item, opt);
			break;
		// Action 0 opens a single-image preview of the message icon.
		case 0:
			ImageData image = new ImageData();
			image.url = msg.iconUrl;
			Intent intent = new Intent();
			HashMap<String, Object> images = new HashMap<String, Object>();
			intent.putExtra("image_isPreview", true);
			images.put("image_single_url", image);

			PageUtils.showImageGallery(intent, images, this);

			break;
		case 2:
			deleteMessage(item, msg);
			break;
		case 3:
			// Action 3 tags the promotion request with the page and passes msg.downloadUrl to
			// Analytics.handleDownload.
			addRequestTag(GameApi.fetchPromotion(msg.msgId, null));
			Analytics.handleDownload(msg.downloadUrl);
			break;
		case 4:
			acknowledgeMessage(item, msg);
			break;
		case 7:
			openMessageTarget(msg);
			break;
		case 5:
			dismissMessage(msg);
			break;
		case 8:
			openMessageDetail(msg);
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_msgbox_layout;
		config.pageName = "inbox";
		config.trackPageView = true;
	}

	public void removeItem(MsgBoxAdapter item) {
		// Looks the list up again from the page view; nothing happens if it is not found.
		ListView listView = (ListView) getView().findViewById(R.id.lanvotec_msgbox_listview);
		if (listView != null) {
			ItemAdapter adapter = ItemAdapter.from(listView);
			adapter.removeItem(item);
			adapter.refresh();
		}
	}

	public void dismissMessage(NotificationMessage msg) {
		// Hands clickValue to AudioFocusManager, dismisses through ElmeTia, then reports the click
		// with a callback that ignores the result.
		AudioFocusManager.getInstance().handleClickValue(msg.clickValue);
		ElmeTia.dismiss();
		GameApi.clickMessage(msg.msgId, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
			}
		});
	}

	@Override
	protected String[] getEventNames() {
		// With clearing disabled, the page listens only for login-status changes, which
		// handleNotification turns into a title bar rebuild; otherwise the base event list
		// applies.
		if (!SdkConfig.inboxClearEnabled) {
			return new String[] {"kt.loginstatus.changed"};
		}
		return super.getEventNames();
	}

	@Override
	protected View createTitleBar(final Context context) {
		TitleBarOptions opts = new TitleBarOptions();
		opts.title = context.getString(R.string.kt_inbox);
		// With clearing enabled there is an optional back button plus a delete button; with
		// clearing disabled, a settings button appears only when logged in.
		if (SdkConfig.inboxClearEnabled) {
			if (SdkConfig.showBackButton) {
				opts.showBackButton = true;
			}
			opts.addButton(R.drawable.lanvotec_icon_delete, new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					final ListView listView = ((ListView) getView().findViewById(R.id.lanvotec_msgbox_listview));
					final String clearMessage = context.getString(R.string.kt_warning_clear_all_messages);

					// The confirmation dialog appears only when the list has an adapter with at
					// least one row.
					if ((listView != null) && (ItemAdapter.from(listView) != null) && (ItemAdapter.from(listView).getCount() > 0)) {
						DialogUtils.showDialog(context, null, clearMessage, R.string.kt_clear, R.string.kt_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog can outlive the page, so a choice made after release
								// is ignored.
								if (isReleased()) {
									return;
								}
								if (PageUtils.requireLogin(InboxPage.this, null)) {
									hideLoading();
									int requestId = GameApi.emptyMessageBox(new KTNetRequestAdapter() {
										@Override
										public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
											cancelLoading();
											// Rows are cleared locally only after the server
											// confirms the box was emptied.
											if (success) {
												ItemAdapter adapter = ItemAdapter.from(listView);
												adapter.clear();
												adapter.refresh();
											} else {
												PageUtils.showErrorToast(error);
											}
										}
									});
									addRequestTag(requestId);
								}
							}
						}, true);
					}
				}
			});
		} else {
			if (LoginManager.isLoggedIn()) {
				opts.addButton(R.drawable.lanvotec_setting_btn_icon, new ThrottledClickListener() {

					@Override
					public void onThrottledClick(View v) {
						ProfileSettingPage page = new ProfileSettingPage(context, null, null);
						showPageWithAnim(context, page);
					}
				});
			}
		}
		return TitleBarFactory.createTitleBar(context, this, opts);
	}

	@Override
	public boolean isFullScreen() {
		// Full screen unless SdkConfig.windowMode is set.
		return !SdkConfig.windowMode;
	}

	@Override
	public void release(Context context) {
		// Besides the page's own state, the static AudioFocusManager message caches are cleared
		// before the base release runs.
		ConnectionCheck.setFlag(1, false);
		this.messages = null;
		AudioFocusManager.cachedMessages.clear();
		AudioFocusManager.cachedMessageIds.clear();
		super.release(context);
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_msgbox_listview };
	}

	@Override
	public void onStart(Context context) {
		// exitWithAnim here took the page off its panel as soon as it was put on, leaving the
		// window blank; starting is the base start.
		super.onStart(context);
	}

	private void updateCloseButton() {
		// Fetches up to getPageSize() messages after lastMessageId and routes the result through
		// showMessages, markAllRead and applyResult.
		final int limit = this.getPageSize();
		int requestId = GameApi.fetchMessageList(this.lastMessageId, limit, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
				if (isReleased()) {
					return;
				}
				// Read before the rows are shown; showMessages passes it to isFirstPage to choose
				// between replacing and appending.
				int offset = getLimit();
				cancelLoading();
				// Loading and pull-to-refresh indicators end on both success and failure.
				getPullRefreshView().onRefreshComplete();
				com.elmetia.model.Paginator data = null;
				if (success) {
					GameInformPagination pagination = (GameInformPagination) result;
					data = pagination;
					if (pagination != null) {
						ArrayList<JsonParsable> messages = pagination.getItems();
						// Advances the cursor so the next call continues after this page;
						// lastMsgId must parse as an int.
						lastMessageId = Integer.parseInt(pagination.lastMsgId);
						showMessages(buildItems(messages), offset);
						markAllRead(messages);
					}
					showContentView();
				} else {
					KTError err = (KTError) error;
					KTLog.debug("YpMsgBoxListPage", "postRequestStoreData failed, errorCode = " + err.code);
					Analytics.handleError(err.description);
					// On failure the content is still forced visible, and data stays null for
					// applyResult.
					forceShowContentView();
				}
				// Called on every outcome with the page or null, an error flag and the requested
				// size.
				applyResult(data, !success, limit);
			}
		});
		addRequestTag(requestId);
	}

	@Override
	protected void updateStatusBarMargin() {
		// On the first load, the latest-message query runs before the list fetch, using the stored
		// "kt_query_last_msgid" preference with "0" as default; the list is fetched in its
		// callback whatever the query's outcome.
		if (this.lastMessageId == 0) {
			SharedPreferences prefs = PreferenceHelper.getPreferences(AppContext.getContext());
			int requestId = GameApi.fetchLatestMessages(prefs.getString("kt_query_last_msgid", "0"), new KTNetRequestAdapter() {

				@Override
				public void onFinish(KTNetRequest request, boolean success, Object result, Object error) {
					MessageNotifier.getInstance().onQueryResult(success, result, error);
					updateCloseButton();
				}
			});
			addRequestTag(requestId);
		} else {
			updateCloseButton();
		}
	}

	@Override
	protected int[] getFooterTexts() {
		return new int[]{0,R.string.kt_no_messages};
	}
	
	@Override
	public void onReset() {
		super.onReset();
		// A reset rewinds the cursor to 0 so the next load starts from the top, unless
		// needsRefresh is set, in which case only the pull-to-refresh spinner is stopped.
		if (!needsRefresh) {
			lastMessageId = 0;
			flushPendingNotifications();
		} else {
			getPullRefreshView().onRefreshComplete();
		}
	}
}
