/*
 * Detail page for one reply: header views show the reply itself, the list shows its answers, and
 * an input panel posts new answers. onViewCreated builds the headers and the input, then onReset
 * resets pull-refresh and calls updateStatusBarMargin, which loads answers one page at a time
 * through TopicApi. showReplies creates the adapter for the first page and appends later pages.
 * replyModel is shared state: extraTime and targetUser name the answer being replied to. An answer
 * tap sets them, a header tap clears them, and createSubReply sends extraTime with the text.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.adapter.TopicReplyItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.InputPanel;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageData;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.Reply;
import com.elmetia.model.ReplyAnswer;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubReplyPage extends ListPage implements View.OnClickListener, ActionListener, InputPanel.OnSendListener {
	/**
	 * 回复
	 */
	private Reply replyModel;
	/**
	 * 显示输入框
	 */
	private boolean showSoftInput;
	/**
	 * 打开该页面之后是否第一次请求SubReplay数据
	 */
	private boolean firstLoad = true;
	/**
	 * First-page index of the answer whose id equals replyModel.extraTime; onSend overwrites it
	 * with the first visible list position.
	 */
	private int targetPosition;
	/**
	 * Top pixel offset of the first visible child, recorded in onSend; it is 0 when the list has
	 * no children.
	 */
	private int targetOffset;

	/**
	 * 容器
	 */
	private ViewGroup inputContainer;
	/**
	 * like按钮
	 */
	private ActionButton likeButton;
	/**
	 * 表情输入框
	 */
	private ExpressionPanel inputBar;
	/**
	 * 输入框
	 */
	private InputPanel inputPanel;
	/**
	 * Inflated in updateCloseButton; onViewCreated then attaches its click and touch listeners, so
	 * it must exist before that point.
	 */
	private ViewGroup headerView;
	private View userHeaderView;

	public SubReplyPage(Context context, Intent intent, HashMap<String, Object> reqParams) {
		super(context, intent, reqParams);
		// The reply comes under the "mode" key and must be non-null, because isVisible is called
		// on it right after.
		replyModel = (Reply) reqParams.get("mode");
		// The soft input opens on first load only if it was requested and the reply is visible; a
		// locked reply clears the flag.
		if (reqParams.containsKey("isShowSoftInput")) {
			showSoftInput = (Boolean) reqParams.get("isShowSoftInput");
		}
		// 如果回复被锁住
		showSoftInput &= replyModel.isVisible();
	}

	/**
	 * 举报
	 */
	private void showFooter() {
		// When requireLogin returns false, the report page is not opened.
		if (!PageUtils.requireLogin(this, null)) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reportId", replyModel.replyId);
		// Type 3 goes to ReportPage together with the reply id as reportId; the manage page below
		// receives the same type value.
		params.put("type", 3);
		ReportPage page = new ReportPage(getContext(), null, params);
		showPageWithAnim(getContext(), page);
	}

	/**
	 * 删除
	 */
	private void hideFooter() {
		if (!PageUtils.requireLogin(this, null)) {
			return;
		}
		Context context = getContext();
		DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				hideLoading();
				// On success the page posts "kt.deletedreply" carrying replyModel and then
				// transitions away; on failure the error is cast to KTError and its description is
				// shown as a toast.
				int requestTag = TopicApi.deleteTopicReply(replyModel.topicId, replyModel.replyId, new KTNetRequestAdapter() {
					@Override
					public void onFinish(KTNetRequest request, boolean success, Object data, Object error) {
						// cancelLoading runs before the branch, so it is reached on both success
						// and failure.
						cancelLoading(); 
						if (success) {
							Notification notification = new Notification("kt.deletedreply");
							notification.obj = replyModel;
							NotificationCenter.post(notification);
							transitionToPage(getContext(), null, null);
						} else {
							KTError err = (KTError) error;
							Analytics.showToast(err.description);
						}
					}
				});

				addRequestTag(requestTag);
			}
		}, true);
	}

	/**
	 * 获取subreplay列表
	 */
	private void loadReplies() {
		// The offset counts pages, so the request starts at offset times pageSize; for example,
		// offset 2 with a page size of 20 requests from item 40.
		final int offset = getOffset();
		final int pageSize = getPageSize();
		TopicApi.listReplyAnswers(replyModel.replyId, offset * pageSize, pageSize, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean success, Object data, Object error) {
				// A response that arrives after release returns early, before getView() and the
				// pull-refresh view are touched.
				if (isReleased()) {
					return; 
				}
				cancelLoading(); 
				PullRefreshView pullRefresher = (PullRefreshView) getView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
				pullRefresher.onRefreshComplete();
				Paginator paginator = null;
				// On failure paginator stays null and forceShowContentView is used instead of
				// showContentView; applyResult then gets the null paginator with the failure flag
				// set to true.
				if (!success) {
					paginator = null;
					KTError err = (KTError) error;
					Analytics.showToast(err.description);
					forceShowContentView();
				} else {
					paginator = (Paginator) data;
					ArrayList<JsonParsable> models = paginator.getItems();
					showReplies(models, offset);
					showContentView();
				}
				// applyResult receives the same pageSize that was captured when the request
				// started.
				applyResult(paginator, !success, pageSize);
			}
		});
	}

	/**
	 * 显示Reply弹出菜单
	 */
	private void showReplyMenu(ListItem entry, final ReplyAnswer answer) {
		PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
		// The popup is anchored on the avatar inside the row view that PageUtils finds for this
		// entry.
		View view = PageUtils.findViewForItem(listView, entry);
		options.anchorView = view.findViewById(R.id.kt_item_avatar);
		options.menu = new PopupMenu(getContext());

		((Activity) getContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, options.menu);

		// After manage and report are removed, the listener below ignores which item was clicked
		// and always calls deleteSubReply.
		options.menu.removeItem(R.id.kt_menu_manage);
		options.menu.removeItem(R.id.kt_menu_report);

		options.itemStyle = new ActionMenu.ActionMenuListener() {

			@Override
			public void onMenuItemClick(ActionMenu actionMenu, MenuItem menuItem) {
				deleteSubReply(answer);
			}

			@Override
			public void onMenuDismiss(ActionMenu actionMenu) {
			}
		};

		showPopupMenu(options);
	}

	/**
	 * 删除回复
	 */
	private void deleteSubReply(final ReplyAnswer answer) {
		if (!PageUtils.requireLogin(this, null)) {
			return;
		}
		Context context = getContext();
		DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				hideLoading();
				int requestTag = TopicApi.deleteReplyAnswer(answer.replyAnswerId, new KTNetRequestAdapter() {
					@Override
					public void onFinish(KTNetRequest request, boolean success, Object data, Object error) {
						cancelLoading();
						if (success) {
							// The list has header views, so getAdapter returns a
							// HeaderViewListAdapter, and the ItemAdapter must be unwrapped before
							// it can be edited.
							HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
							ItemAdapter itemAdapter = (ItemAdapter) adapter.getWrappedAdapter();
							// Items are keyed by the answer id as a string; for example, id 42
							// removes the item keyed "42".
							itemAdapter.removeItem("" + answer.replyAnswerId);
							itemAdapter.refresh();
							NotificationCenter.postByName("kt.deletedsubreply");
						} else {
							KTError err = (KTError) error;
							Analytics.showToast(err.description);
						}
					}
				});

				addRequestTag(requestTag);
			}
		}, true);
	}

	/**
	 * 将KTReplyAnswer转为ListItem
	 */
	private void showReplies(ArrayList<? extends JsonParsable> list, int offset) {
		// A null list is treated as an empty one.
		int size = (list == null) ? 0 : list.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < size; ++i) {
			final ReplyAnswer answer = (ReplyAnswer) list.get(i);
			items.add(new TopicReplyItem(this, answer));
			// targetPosition is only searched on the first page, where i is the index within this
			// response; if no answer matches, it keeps its previous value.
			if (isFirstPage(offset)) {
				if (answer.replyAnswerId == replyModel.extraTime) {
					targetPosition = i;
				}
			}
		}
		// Later pages are appended to the existing ItemAdapter, reached through the header
		// wrapper.
		if (!isFirstPage(offset)) {
			HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
			ItemAdapter itemAdapter = (ItemAdapter) adapter.getWrappedAdapter();
			itemAdapter.addItems(items);
		} else {
			// firstLoad is cleared on the first first-page result, so later first-page results
			// never reopen the input.
			if (firstLoad && showSoftInput) {
				inputPanel.showInput();
			}
			firstLoad = false;
			// A first page replaces the adapter instead of appending to it, which drops any pages
			// loaded earlier.
			ItemAdapter itemAdapter = new ItemAdapter(getContext(), listView, items);
			listView.setAdapter(itemAdapter);
		}
	}

	private void createSubReply(String raw) {
		// extraTime is sent as the answer being replied to: 0 after a header tap, or an answer id
		// after that answer was tapped.
		int requestTag = TopicApi.createReplyAnswer(replyModel.replyId, raw, replyModel.extraTime, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest request, boolean success, Object data, Object error) {
				if (success) {
					NotificationCenter.postByName("kt.createsubreply");
					// A successful post sends "kt.createsubreply" and reloads from the start
					// through onReset; a failure with a null error shows nothing.
					onReset();
				} else if (error != null) {
					PageUtils.showErrorToast(error);
				}
			}
		});
		addRequestTag(requestTag);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		listView = (ListView) view.findViewById(R.id.kt_sub_reply_listview);
		inputContainer = (ViewGroup) view.findViewById(R.id.kt_input_container);
		// The input container is cast to ViewFlipper, so the layout must declare it as one.
		inputBar = new ExpressionPanel(context, (ViewFlipper) inputContainer);
		HashMap<String, Object> reqParams = new HashMap<String, Object>();
		// Input length is capped at 200 through the "maxLength" param.
		reqParams.put("maxLength", 200);
		inputPanel = new InputPanel(getContext(), reqParams, this);
		inputBar.push(getContext(), inputPanel, null, null);
		setSubNavigator(inputBar);
		// The header views are built and added here, before onReset creates the adapter; the
		// listeners below read headerView, so this call must come first.
		updateCloseButton();
		// A non-zero extraTime means the page opened as a reply to an answer, so the hint names
		// targetUser, which must then be non-null.
		if (replyModel.extraTime != 0L) { // 如果是对子评论的回复状态，则Hint设置为特定的格式
			String createReply = AppContext.getContext().getString(R.string.kt_create_reply) + " " + replyModel.targetUser.nickname + ":";
			inputPanel.setHint(createReply);
		}
		setupPullRefresh(listView);
		hideLoading();
		// onReset triggers the first load of answers.
		onReset();

		headerView.findViewById(R.id.kt_item_menu).setOnClickListener(this); // 菜单
		headerView.findViewById(R.id.kt_like).setOnClickListener(this); // 点赞
		headerView.findViewById(R.id.kt_sub_replay).setOnClickListener(this);
		headerView.findViewById(R.id.kt_item_avatar).setOnClickListener(this);
		headerView.findViewById(R.id.kt_item_title).setOnClickListener(this);
		headerView.findViewById(R.id.kt_item_time).setOnClickListener(this);
		headerView.findViewById(R.id.kt_item_content).setOnClickListener(this);
		
		// Both touch listeners let inputPanel adjust its layout and then return false, so touches
		// still reach the list and the header.
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputPanel.adjustLayout();
				return false;
			}
		});
		headerView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				inputPanel.adjustLayout();
				return false;
			}
		});
		userHeaderView.findViewById(R.id.kt_user_profile_to_topic_detail).setOnClickListener(this);

		showContentView();
	}

	@Override
	public void handleNotification(Notification note) {
		super.handleNotification(note);
		// Like and unlike notifications both redraw the header button from replyModel's likeCount
		// and likedState, where any likedState above 0 counts as liked.
		if (note.hasName("kt.likedreply")) {
			likeButton.setCount(replyModel.likeCount);
			likeButton.setActive(getContext(), replyModel.likedState > 0, true);
		} else if (note.hasName("kt.unlikedreply")) {
			likeButton.setCount(replyModel.likeCount);
			likeButton.setActive(getContext(), replyModel.likedState > 0, true);
		} else if (note.hasName("kt.reportedreply")) {
			// After release, the page is not entered again.
			if (isReleased()) {
				return;
			}
			enterWithAnim(getContext());
		}
	}

	@Override
	public void onItemAction(ListItem item, int reason, Object params) {
		ReplyAnswer replyAnswer = null;
		// Reasons 0, 1 and 3 dereference replyAnswer, so they need a ReplyAnswer in params; reason
		// 50 casts params to a String URL instead.
		if (params instanceof ReplyAnswer) {
			replyAnswer = (ReplyAnswer) params;
		}
		switch (reason) {
		case 0:
			PageUtils.openUserPage(this, replyAnswer.creator);
			break;
		case 1: // 点击回复的内容按钮
			// When inputPanel.updateCloseButton() returns true, only the layout is adjusted.
			// Otherwise a visible reply targets this answer by copying its id into extraTime and
			// its creator into targetUser, and a locked reply shows a toast.
			if (inputPanel.updateCloseButton()) {
				inputPanel.adjustLayout();
			} else {
				if (replyModel.isVisible()) {
					replyModel.extraTime = replyAnswer.replyAnswerId;
					replyModel.targetUser = replyAnswer.creator;
					String createReply = AppContext.getContext().getString(R.string.kt_create_reply) + " " + replyAnswer.creator.nickname + ":";
					inputPanel.showInput();
					inputPanel.setHint(createReply);
				} else {
					Analytics.showToast(R.string.kt_locked);
				}
			}

			break;
		case 3:
			// Both user ids are parsed as longs, so a non-numeric id throws; the menu opens only
			// when the creator is the logged-in user.
			long creatorId = Long.parseLong(replyAnswer.creator.userId);
			// 用户本人才有删除的功能
			if (LoginManager.getLoginUser() != null && creatorId == Long.valueOf(LoginManager.getLoginUser().userId).longValue()) {
				showReplyMenu(item, replyAnswer);
			}
			break;
		case 50: // 点击图片
			String url = (String) params;
			ArrayList<ImageData> imageItems = new ArrayList<ImageData>();
			if (replyModel.getImages() != null) {
				for (String image : replyModel.getImages()) {
					ImageData imageItem = new ImageData();
					imageItem.url = image;
					imageItems.add(imageItem);
				}
			}
			// The gallery start position comes from matching the tapped URL against the adapter's
			// items and the reply's image list.
			int curImagePosition = TopicActionHelper.indexOfItem(ItemAdapter.from(listView), url, imageItems);

			Intent imageIntent = new Intent();
			HashMap<String, Object> imageParams = new HashMap<String, Object>();
			imageIntent.putExtra("image_isPreview", true);
			imageIntent.putExtra("image_postion", curImagePosition);
			imageIntent.putExtra("promote_enabled", true);
			imageParams.put("image_urls", imageItems);
			PageUtils.showImageGallery(imageIntent, imageParams, this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onConfigReady(BasePage.PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_reply_details;
		config.pageName = "reply";
		config.trackPageView = true;
	}

	@Override
	public void onSend(String raw) { // 点击回复按钮
		// Before sending, the first visible position and its child's top offset are recorded; the
		// offset is 0 when the list shows no children.
		targetPosition = listView.getFirstVisiblePosition();

		View view = listView.getChildAt(0);
		targetOffset = (view != null ? view.getTop() : 0);
		createSubReply(raw);
	}

	@Override
	protected String[] getEventNames() {
		return new String[] {
				"kt.likedreply",
				"kt.unlikedreply",
				"kt.reportedreply"
				};
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBackButton = true;
		options.title = AppContext.getContext().getResources().getString(R.string.kt_create_reply);
		return TitleBarFactory.createTitleBar(getContext(), this, options);
	}

	@Override
	protected void updateStatusBarMargin() {
		// Answer loading goes through this override, so every onReset reloads the answers.
		loadReplies();
	}

	@Override
	public void onReset() {
		super.onReset();
		if (pullRefresher != null) {
			pullRefresher.getState().reset();
		}
		updateStatusBarMargin();
	}
	

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.kt_like) {
			// Only a likedState of 1 sends an unlike; any other value, including 0, sends a like.
			if (replyModel.likedState == 1) {
				TopicActionHelper.unlikeReply(getContext(), replyModel, this);
			} else {
				TopicActionHelper.likeReply(getContext(), replyModel, this);
			}
		} else if (id == R.id.kt_item_avatar) {
			PageUtils.openUserPage(this, replyModel.creator);
		} else if (id == R.id.kt_item_title || id == R.id.kt_item_time || id == R.id.kt_item_content || id == R.id.kt_sub_replay) {
			if (replyModel.isVisible()) {
				inputPanel.showInput();
				inputPanel.setHint(getContext().getString(R.string.kt_publish_content_placeholder));
				// A header tap makes the reply itself the target again: with extraTime at 0,
				// createSubReply sends 0.
				replyModel.extraTime = 0L;
				replyModel.targetUser = null; // 清空回复对象
			} else {
				Analytics.showToast(R.string.kt_locked);
			}
		} else if (id == R.id.kt_item_menu) {
			// 右侧的设置按钮
			PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
			options.anchorView = view;
			options.gravity = Gravity.TOP | Gravity.RIGHT;
			options.menu = new PopupMenu(getContext());

			((Activity) getContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, options.menu);
			// Delete remains only for the reply's creator, and manage only for a logged-in user
			// whose PermissionModel.role is non-zero.
			if (!replyModel.creator.isCurrentUser()) { // 只有回复者本人可以删除
				options.menu.removeItem(R.id.kt_menu_delete);
			}
			if (LoginManager.getLoginUser() == null || PermissionModel.role == 0) {
				options.menu.removeItem(R.id.kt_menu_manage);
			}

			options.itemStyle = new ActionMenu.ActionMenuListener() {

				@Override
				public void onMenuItemClick(ActionMenu actionMenu, MenuItem menuItem) {
					int id = menuItem.getItemId();
					if (id == R.id.kt_menu_report) {
						showFooter();
					} else if (id == R.id.kt_menu_delete) {
						hideFooter();
					} else if (id == R.id.kt_menu_manage) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("model", replyModel);
						params.put("type", 3);
						TopicManagePage page = new TopicManagePage(getContext(), null, params);
						showPageWithAnim(getContext(), page);
					}
				}

				@Override
				public void onMenuDismiss(ActionMenu actionMenu) {
				}
			};

			showPopupMenu(options);
		} else if (id == R.id.kt_user_profile_to_topic_detail) {
			// A Topic whose isRemoved always returns false and which carries only topicId is
			// passed to openTopicDetail.
			Topic topic = new Topic() {
				@Override
				public boolean isRemoved() {
					return false;
				}
			};
			topic.topicId = replyModel.topicId;
			PageUtils.openTopicDetail(getContext(), this, topic);
		}
	}

	private void updateCloseButton() {
		// 创建列表头部视图
		headerView = (ViewGroup) View.inflate(AppContext.getContext(), R.layout.kt_topic_sub_replay_list_header, null);
		userHeaderView = View.inflate(AppContext.getContext(), R.layout.kt_user_profile_sub_reply_header2, null);
		// 由于复用kt_user_profile_sub_reply_header2界面,所以需要让下面的按钮隐藏
		userHeaderView.findViewById(R.id.kt_user_profile_to_replay_detail).setVisibility(View.GONE); 
		userHeaderView.findViewById(R.id.kt_tag).setVisibility(View.GONE); 
		
		// Both headers are added before any adapter is set, so the list wraps the adapter in a
		// HeaderViewListAdapter, which the later casts expect.
		listView.addHeaderView(headerView);
		listView.addHeaderView(userHeaderView);

		// 填充Reply的元素
		if (replyModel != null) {
			ImageView avatarView = (ImageView) headerView.findViewById(R.id.kt_item_avatar);
			// For a removed reply the header shows a null avatar URL, "..." as the title, an empty
			// time and the removed-content text.
			String avatarUrl = !replyModel.isRemoved() ? replyModel.getUser().headUrl : null;
			PageUtils.loadImage(avatarUrl, new ImageBinder(avatarView, BitmapCacheManager.getThumbnailCache()), avatarView, false);

			TextView titleView = (TextView) headerView.findViewById(R.id.kt_item_title);
			String title = replyModel.isRemoved() ? "..." : replyModel.getUser().nickname;
			titleView.setText(title);
			TextView timeView = (TextView) headerView.findViewById(R.id.kt_item_time);
			// createTime is multiplied by 1000 before formatting; for example, 5 becomes 5000.
			String formatedDate = replyModel.isRemoved() ? "" : String.valueOf(Tools.formatTime(getContext(), replyModel.createTime * 1000L));
			timeView.setText(formatedDate);
			KTEmojiText contentView = (KTEmojiText) headerView.findViewById(R.id.kt_item_content);
			if (replyModel.isRemoved()) {
				contentView.setText(R.string.kt_content_already_removed);
			} else {
				contentView.setVisibility(View.VISIBLE);
				contentView.setImageText(replyModel.getContent2().trim());
			}
			List<String> images = replyModel.getImages();
			ImageView imageView = (ImageView) headerView.findViewById(R.id.kt_item_image);
			View imagesView = headerView.findViewById(R.id.kt_item_images);
			// With no images, both the single-image view and the grid view are hidden; otherwise a
			// ScaledImageLoader at ScreenLayout.replyWidth with a max size of -1 feeds the grid.
			if (images == null || images.isEmpty()) {
				imageView.setVisibility(View.GONE);
				imagesView.setVisibility(View.GONE);
			} else {
				ScaledImageLoader imageLoader = new ScaledImageLoader(imageView, BitmapCacheManager.getNormalCache(), ScreenLayout.replyWidth);
				imageLoader.setMaxSize(-1);
				PageUtils.showImageGrid(images, imageView, imagesView, false, ScreenLayout.replyWidth, imageLoader, this);
			}

			// likeButton is created only when replyModel is non-null, and handleNotification uses
			// it later.
			likeButton = new ActionButton(getContext(), headerView.findViewById(R.id.kt_like));
			likeButton.setIcon(R.drawable.kt_icon_like);
			likeButton.setCount(replyModel.likeCount);
			likeButton.setActive(getContext(), replyModel.likedState > 0, false);
			likeButton.getView().setVisibility(View.VISIBLE);
			
			// 评论
			new ActionButton(getContext(), headerView.findViewById(R.id.kt_sub_replay)).setIcon(R.drawable.lanvotec_icon_reply);
		}
	}
}
