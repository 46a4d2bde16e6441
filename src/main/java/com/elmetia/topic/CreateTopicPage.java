/*
 * Hosts the editor for writing a new topic or a reply. The constructor takes a TopicDraft from the
 * page data or builds one from intent extras. onViewCreated either asks for login or calls
 * setupViews, which wires the title and content fields, the character counter, the keyboard-driven
 * resize and the tool tabs. Those tabs open category, image, emoji or video panels in one shared
 * ExpressionPanel. The draft is the shared state: panels receive it, editor text is copied back
 * into it before submitting or on release, and release then saves, deletes or leaves it.
 */
package com.elmetia.topic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KeyboardUtils;
import com.lanvotec.util.SysUtils;
import com.elmetia.draft.DraftManager;
import com.elmetia.draft.TopicDraft;
import com.elmetia.condition.Condition;
import com.elmetia.condition.ViewEnabler;
import com.elmetia.core.AppContext;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.SdkConfig.FeatureFlags;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.EmojiInputPanel;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.model.KTBaseInfo.TopicCategory;
import com.elmetia.page.BasePage;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.video.ui.SignatureHelper;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTTabView;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(5)
public class CreateTopicPage extends BasePage {

	/**
	 * Describes one toolbar tab. tabId is also the adapter item id and the view id, and it is the
	 * value onItemSelected switches on (1 category, 2 image, 3 emoji, 4 video).
	 */
	static class ToolbarItem {
		int tabId;
		int iconRes;
	}
	/**
	 * Height the content box had before the keyboard shrink. Zero means no shrink is in effect,
	 * which is how the layout listener chooses between shrinking and restoring.
	 */
	int savedContentHeight;
	/**
	 * Decides whether the publish button is enabled. It is re-evaluated through notifyGroups when
	 * text or selected images change.
	 */
	private Condition contentChecker;
	private ViewEnabler attachmentBar;

	/**
	 * Where the page was opened from. The value "draft" stops release from showing the saved-draft
	 * toast, and the value is forwarded to the video panel.
	 */
	private String source;	
	/**
	 * Passed to the image panel as hasPreviewImageAnimation. It is cleared when the page opens
	 * without a logged-in user.
	 */
	private boolean previewAnimationEnabled = true;

	private EditText titleEdit;

	private EditText contentEdit;


	private ViewGroup contentContainer;

	private KTTabView toolbar;

	/**
	 * Panel stack shown inside contentContainer. Each tool tab reuses a panel already in it and
	 * builds a new one only when showPanel returns false.
	 */
	private ExpressionPanel subPageFlipper;
	// 标记操作成功或失败后不需要收发调用保存草稿的相关操作。
	private boolean submitting = false;
	
	private TextWatcher contentWatcher;
	private boolean layoutAdjusted;

	private View titleLayout;
	private View toolsLayout;
	/**
	 * Edit box the emoji panel inserts into. It starts as contentEdit and then follows whichever
	 * of the two fields last gained focus.
	 */
	private EditText focusedEdit;
	private EmojiInputPanel inputHelper = null;
	/**
	 * Orientation read in setupViews. It picks the content height and the emoji panel arguments.
	 */
	private int orientation;
	private TopicDraft draft;
	/**
	 * Read from the screenshot extra for new topics. It makes the image tab selected at start and
	 * is passed to the image panel.
	 */
	private boolean screenshot;
	/**
	 * When true, the category tab is offered only while the draft has no category yet (category
	 * 0).
	 */
	private boolean lockCategory;

	/**
	 * Shrinks contentEdit while the soft keyboard is up and restores it when the keyboard is gone,
	 * so the tools row stays visible. Keyboard height is the screen height minus the bottom of the
	 * visible frame, less twice the content top offset. Example: screen 1920, visible bottom 1200
	 * and top offset 40 give 1920-1200-80 = 640. With a body height of 1600 and tools 100, the box
	 * becomes 1600-640-100 = 860 high.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			int screenHeight = metrics.heightPixels;
			Rect rect = new Rect();
			Activity activity = (Activity) getContext();
			Window window = activity.getWindow();
			window.findViewById(android.R.id.content)
					.getWindowVisibleDisplayFrame(rect);
			int softInputHeight = screenHeight - rect.bottom;

			ViewGroup.LayoutParams params = toolsLayout.getLayoutParams();
			int toolsHeight = params.height;
			int maxBodyHeight = 0;
			// With layoutAdjusted false, the threshold is the space left for the content box.
			// Otherwise it stays 0, so any positive keyboard height counts as open.
			if (!layoutAdjusted)
				maxBodyHeight = ScreenLayout.contentRect.height()
						- ScreenLayout.titleRect.height() - toolsHeight
						- contentEdit.getHeight();
			int compensation = ScreenLayout.contentRect.top << 1;
			softInputHeight -= compensation;
			// The savedContentHeight check makes the shrink happen once per keyboard showing, so
			// repeated layout passes do not resave the already reduced height.
			if (softInputHeight > maxBodyHeight
					&& savedContentHeight == 0) {
				int heightRemain = ScreenLayout.bodyRect.height()
						- softInputHeight - toolsHeight;
				savedContentHeight = contentEdit.getHeight();
				contentEdit.setHeight(heightRemain);

			} else if (rect.bottom == screenHeight
					&& savedContentHeight != 0) {
				// Restores only once the visible frame reaches the screen bottom again, meaning
				// the keyboard is hidden. The saved height is then cleared so the next showing
				// shrinks again.
				contentEdit.setHeight(savedContentHeight);
				savedContentHeight = 0;
			}
		}
	};
	
	public CreateTopicPage(Context context, Intent intent,
			HashMap<String, Object> data) {
		super(context, intent, data);
		
		// A draft handed in by the caller wins. Otherwise the intent's type extra chooses a new
		// topic draft (0) or a reply draft (any other value).
		draft = (TopicDraft) data.get("draft");
		if(draft == null){
			int type = intent.getIntExtra("type", 0);
			if(type == 0){
				TopicDraft topicDraft = DraftManager.createTopicDraft(AppContext.getApplicationContext());
				// For a new topic, page-params hold category, title and content at positions 0, 1
				// and 2, each optional; e.g. ["3", "Hi"] sets category 3 and title Hi. A
				// non-numeric category makes parseInt throw NumberFormatException.
				ArrayList<String> params = intent.getStringArrayListExtra("page-params");
				if (params.size() > 2)
					topicDraft.content = params.get(2);
				
				if (params.size() > 1)
					topicDraft.title = params.get(1);

				if (params.size() > 0){
					String category = params.get(0);
					if (!TextUtils.isEmpty(category))
						topicDraft.category = Integer.parseInt(category);
				}
				
				draft = topicDraft;
			}else{
				// For a reply, position 0 must hold the numeric id of the topic being answered,
				// and position 1 holds the optional starting text.
				ArrayList<String> params = intent.getStringArrayListExtra("page-params");
				Topic topic = new Topic();
				topic.topicId = Long.parseLong(params.get(0));
				
				draft = DraftManager.createReplyDraft(AppContext.getApplicationContext(), topic);
				
				
				if (params.size() > 1)
					draft.content = params.get(1);
				
			}
		}

		source = (String) data.get("source");
		if (intent != null)
			lockCategory = intent.getBooleanExtra("lock_category", false);
		switch (draft.type) {
			case 0:
				if (intent != null)
					screenshot = intent.getBooleanExtra("screenshot", false);
				new HashMap<String, Object>().put("draft", draft);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the editor after the layout is inflated. It first clears the panel container, so it
	 * can run again when a login notification arrives.
	 */
	private void setupViews(Context context, View root) {
		contentContainer = (ViewGroup) root
				.findViewById(R.id.kt_sub_controller_content);
		contentContainer.removeAllViews();
		ViewFlipper contentFlipper = (ViewFlipper) contentContainer;
		subPageFlipper = new ExpressionPanel(context, contentFlipper);
		setNavigator(subPageFlipper);
		toolbar = (KTTabView) root.findViewById(R.id.kt_tab);

		final ArrayList<ToolbarItem> items = new ArrayList<ToolbarItem>();
		ToolbarItem addTopicItem = null;

		boolean isCreatingTopic = draft.type == 0;
		
		// Category tab appears only for a new topic, and under lockCategory only while no category
		// is set.
		if (isCreatingTopic
				&& (!lockCategory || (lockCategory && draft.category == 0))) {
			addTopicItem = new ToolbarItem();
			addTopicItem.tabId = 1;
			addTopicItem.iconRes = R.drawable.lanvotec_topic_icon_tag_selecter;
			items.add(addTopicItem);
		}

		ToolbarItem addImageItem = new ToolbarItem();
		addImageItem.tabId = 2;
		addImageItem.iconRes = R.drawable.lanvotec_topic_icon_image_selecter;
		items.add(addImageItem);
		ToolbarItem emojiItem = new ToolbarItem();
		emojiItem.tabId = 3;
		emojiItem.iconRes = R.drawable.lanvotec_topic_icon_emoji_selecter;
		items.add(emojiItem);
		
		ToolbarItem videoItem = null;
		if (isCreatingTopic) {
			if (FeatureFlags.isVideoEnabled()){
				videoItem = new ToolbarItem();
				videoItem.tabId = 4;
				videoItem.iconRes = R.drawable.kt_topic_icon_video_selecter;
				items.add(videoItem);
			}
		}

		// Items are fixed at this point, so positions and ids come straight from the items list.
		// getView reuses convertView and sets the view id to the tab id.
		toolbar.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return items.get(position).tabId;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				ToolbarItem item = (ToolbarItem) getItem(position);

				View root = convertView;

				if (convertView == null) {
					Activity activity = (Activity) getContext();
					root = activity.getLayoutInflater().inflate(
							R.layout.kt_createtopic_toolbar_item, null);
				}
				ImageView iconView = (ImageView) root;
				iconView.setImageResource(item.iconRes);
				root.setId(item.tabId);
				return root;
			}
		});

		toolbar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch ((int) id) {
				case 1:
					KeyboardUtils.hideKeyboard(getView());
					boolean success = subPageFlipper.showPanel(getContext(),
							TopicCategoryPage.class, null, null);
					if (!success) {
						HashMap<String, Object> dataArg = new HashMap<String, Object>();
						dataArg.put("draft", draft);
						TopicCategoryPage pageView = new TopicCategoryPage(
								getContext(), null, dataArg);
						subPageFlipper.push(getContext(), pageView, null,
								null);
					}
					break;
				// Images and a video are exclusive in a draft: the image tab refuses when a video
				// is attached, and the video tab refuses when images are present.
				case 2:
					if (draft.video != null) {
						Analytics.showToast(R.string.kt_video_and_images);
						return;
					}
					showAddButton();
					break;
				case 3:
					// Emoji panel is built once, with the current focus target and different
					// arguments for landscape and portrait. Later focus changes reach it through
					// setEditText.
					success = subPageFlipper.showPanel(getContext(),
							EmojiInputPanel.class, null, null);
					if (!success) {
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							inputHelper = new EmojiInputPanel(getContext(),
									focusedEdit, 2, 14);
						} else {
							inputHelper = new EmojiInputPanel(getContext(),
									focusedEdit, 3, 9);
						}
						subPageFlipper.push(getContext(), inputHelper,
								null, null);
					}
					break;
				case 4:
					if (draft.images != null && !draft.images.isEmpty()) {
						Analytics.showToast(R.string.kt_video_and_images);
						return;
					}
					flushPendingNotifications();
					break;

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Start tab is the first item unless the draft already holds images or came from a
		// screenshot (image tab), or holds a video (video tab).
		int selectedIndex = 0;
		if (draft.images.isEmpty() && !screenshot) {
			if (draft.video != null)
				selectedIndex = items.indexOf(videoItem);
		} else {
			selectedIndex = items.indexOf(addImageItem);
		}
		toolbar.setSelection(selectedIndex);

		titleLayout = root.findViewById(R.id.lanvotec_createtopic_title_layout);
		titleEdit = (EditText) root.findViewById(R.id.lanvotec_createtopic_title);
		if (titleEdit != null) {
			titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						focusedEdit = titleEdit;
						if (inputHelper != null)
							inputHelper.setEditText(focusedEdit);
					}
				}
			});
		}
		// Title row is made visible only for a new topic; replies keep the layout's default.
		if (draft.type == 0) {
			titleLayout.setVisibility(View.VISIBLE);

		}
		
		contentEdit = (EditText) root
				.findViewById(R.id.lanvotec_createtopic_content);
		if (contentEdit != null) {
			focusedEdit = contentEdit;

			contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						focusedEdit = contentEdit;
						if (inputHelper != null)
							inputHelper.setEditText(contentEdit);
					}
				}
			});
		}
		String placeHolder = context
				.getString(R.string.kt_publish_content_placeholder);
		contentEdit.setHint(placeHolder);
		contentEdit.setMaxLines(1000);

		toolsLayout = root
				.findViewById(R.id.lanvotec_createtopic_content_tools_layout);

		orientation = getContext().getResources().getConfiguration().orientation;

		// Content height is the body height minus a dimension-based offset and the tools row
		// height. The offset is rounded to the nearest pixel (e.g. 240.6 becomes 241), and
		// landscape uses its own dimension.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			float topicContentHLandscape = getContext().getResources()
					.getDimension(R.dimen.lanvotec_topic_content_h_landspace);
			int scaledHeight = (int) (topicContentHLandscape + 0.5f);

			int spaceHeight = ScreenLayout.bodyRect.height() - scaledHeight
					- toolsLayout.getHeight();
			contentEdit.setHeight(spaceHeight);
		} else {
			float topicContentH = getContext().getResources()
					.getDimension(R.dimen.lanvotec_topic_content_h);
			int scaledHeight = (int) (topicContentH + 0.5f);

			int spaceHeight = ScreenLayout.bodyRect.height() - scaledHeight
					- toolsLayout.getHeight();
			contentEdit.setHeight(spaceHeight);
		}
		// Counter shows characters left out of 1000, matching the length filter below.
		final TextView surplusView = (TextView) root
				.findViewById(R.id.s_kt_input_surplus_characters);
		surplusView.setText("1000");
		InputFilter[] inputFilters = { new InputFilter.LengthFilter(1000) };
		contentEdit.setFilters(inputFilters);
		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Resources res = getContext().getResources();
				// Each edit reports user activity: a state code chosen by draft type, plus a
				// kt.useraction notification.
				if (draft.type == 0)
					AudioFocusManager.setState(2);
				else if (draft.type == 1)
					AudioFocusManager.setState(4);
				NotificationCenter.postByName("kt.useraction");
				// Colour of the remaining count: hint colour at 0 or below, gray when the box is
				// empty (1000 left), theme colour otherwise. For example, 250 characters leave 750
				// in the theme colour.
				int ii = 1000 - s.length();
				if (ii <= 0) {
					surplusView.setTextColor(res
							.getColor(R.color.kt_theme_hint_textcolor));
				} else if (ii == 1000) {
					surplusView.setTextColor(Color.GRAY);
				} else {
					surplusView.setTextColor(
							res.getColor(R.color.kt_theme_color));
				}
				surplusView.setText(Integer.toString(ii));

			}
		});

		// Restored draft text passes through EmojiHelper.convert before insertion. The content
		// field also takes focus, with the cursor at the end.
		if (!TextUtils.isEmpty(draft.title) && draft.type == 0) {
			CharSequence str = EmojiHelper.convert(getContext(), (CharSequence) draft.title);
			titleEdit.getText().insert(0, str);
		}

		if (!TextUtils.isEmpty(draft.content)) {
			CharSequence str = EmojiHelper.convert(getContext(), (CharSequence) draft.content);
			contentEdit.getText().insert(0, str);
			// Places the cursor after the restored text, measured on the text now in the box.
			contentEdit.setSelection(contentEdit.getText().length());
			contentEdit.requestFocus();
		}

		layoutAdjusted = false;
		Activity activity = (Activity) getContext();
		Window window = activity.getWindow();
		View contentView = window.findViewById(android.R.id.content);
		ViewTreeObserver observer = contentView.getViewTreeObserver();

		// Registered on the window content view; release removes it again.
		observer.addOnGlobalLayoutListener(layoutListener);
		// One watcher, shared by both fields, re-evaluates the publish condition on every edit.
		contentWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (attachmentBar != null)
					contentChecker.notifyGroups();

			}

		};

		titleEdit.addTextChangedListener(contentWatcher);
		contentEdit.addTextChangedListener(contentWatcher);

		// 标题栏中 id 为 1 的发表按钮
		attachmentBar = new ViewEnabler(root.findViewById(1));
		// A new topic may be published with a non-blank title, non-blank content or at least one
		// image. A reply needs non-blank content or an image. Whitespace-only text does not count.
		contentChecker = new Condition() {

			@Override
			public boolean evaluate() {
				if (draft.type == 0) {
					if (!TextUtils.isEmpty(titleEdit.getText().toString()
							.trim())
							|| !TextUtils.isEmpty(contentEdit.getText()
									.toString().trim())
							|| (draft.images != null && !draft.images
									.isEmpty())) {
						return true;
					}
				} else {
					if (!TextUtils.isEmpty(contentEdit.getText().toString()
							.trim())
							|| (draft.images != null && !draft.images
									.isEmpty())) {
						return true;
					}
				}
				return false;
			}
		};

		attachmentBar.addCondition(contentChecker);
		// Evaluates the condition once, so the button reflects the restored draft before any edit.
		attachmentBar.refresh();
		
		showContentView();
	}

	/**
	 * 在草稿中记录草稿的最新内容。
	 * 
	 * @return 更新后的草稿，输入框不存在时为 null
	 */
	private TopicDraft updateCloseButton() {
		TopicDraft result = null;
		// With neither editor present, the draft is emptied and null is returned. The other branch
		// reads both fields.
		if (contentEdit == null && titleEdit == null) {
			draft.content = null;
			draft.images = null;
			draft.title = null;
		} else {
			String content = contentEdit.getEditableText().toString().trim();
			String title = titleEdit.getEditableText().toString().trim();
			draft.content = content;
			// Title is trimmed and its line breaks become spaces; e.g. "a\nb" is stored as "a b".
			title = title.replaceAll("(\r\n|\n)", " ");
			draft.title = title;
			result = draft;
		}
		
		return result;
	}

	/**
	 * 保存草稿并提交发表。
	 */
	private void updateStatusBarMargin() {
		// Checks run in order: a video with the feature off is refused, then a missing login ends
		// the loading state, and only after both is the draft saved and sent.
		if (draft.video != null && !FeatureFlags.isVideoEnabled()) {
			Analytics.showToast(R.string.kt_can_not_video);
		} else if (!PageUtils.requireLogin(this, null)) {
			cancelLoading();
		} else {
			// With video signatures enabled, a video whose duration is at least 15000 also starts
			// SignatureHelper.observeTryout for the logged-in user.
			if (SdkConfig.videoSignature.isEnabled() && draft.video != null && draft.video.duration >= 15000L) {
				UserModel user = LoginManager.getLoginUser();
				if (user != null){
					SignatureHelper.observeTryout(getContext(), user.userId);
				}

			}
			
			showLoading(false, false);
			KeyboardUtils.hideKeyboard(getView());

			TopicDraft draft = updateCloseButton();
			if (draft != null) {
				// Set before saving, so release neither saves the draft a second time nor shows
				// the saved toast.
				submitting = true;
				// 更新当前草稿列表。
				DraftManager.saveDraft(getContext(), draft);
				TopicActionHelper.submitDraft(this.draft);
				// After submitting, a standalone page sends event 1001 to its source page;
				// otherwise enterWithAnim is called.
				if (standalone) {
					OverlayController.sendEvent(1001, sourcePage);
				} else {
					enterWithAnim(getContext());
				}
			}
		}

	}

	/**
	 * Opens the video panel, reusing one already in the stack. A new one receives the draft and
	 * the source.
	 */
	private void flushPendingNotifications() {
		getView();
		KeyboardUtils.hideKeyboard(getView());
		boolean success = subPageFlipper.showPanel(getContext(),
				TopicVideoPage.class, null, null);
		if (!success) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("draft", draft);
			data.put("source", source);
			TopicVideoPage pageView = new TopicVideoPage(getContext(),
					null, data);
			subPageFlipper.push(getContext(), pageView, null, null);
		}
	}

	/**
	 * Builds a new image panel carrying the draft, its images, the preview animation flag and the
	 * screenshot flag.
	 */
	private CreateTopicImageController getNavigator() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("hasPreviewImageAnimation", previewAnimationEnabled);
		data.put("isShareScreenshot", screenshot);

		if (draft.images != null)
			data.put("images", draft.images);
		
		data.put("draft", draft);
		data.put("isShareScreenshot", screenshot);

		return new CreateTopicImageController(getContext(), null,
				data);
	}

	/**
	 * Hides the keyboard and shows the image panel, creating it through getNavigator only when
	 * none is in the stack.
	 */
	private void showAddButton() {
		getView();
		KeyboardUtils.hideKeyboard(getView());
		boolean success = subPageFlipper.showPanel(getContext(),
				CreateTopicImageController.class, null, null);
		if (!success) {
			CreateTopicImageController pageView = getNavigator();
			subPageFlipper.push(getContext(), pageView, null, null);
		}

	}

	@Override
	protected void onViewCreated(Context context,
			View rootView) {
		super.onViewCreated(context, rootView);

		// Without a login, the editor is not built here. Login is requested instead, and
		// setupViews runs when the login notification reaches handleNotification.
		if (!LoginManager.isLoggedIn()) {
			previewAnimationEnabled = false;
			LoginSettings options = new LoginSettings();
			options.returnToPrevious = !standalone;
			options.loginSource = 1;
			PageUtils.requireLoginWith(this, options, null);
			
		} else {
			setupViews(context, rootView);
		}

	}

	@Override
	public void handleNotification(Notification notice) {
		// An image selection re-evaluates the publish condition, a chosen tag sets the draft
		// category, and a login event builds the editor.
		if(notice.hasName("kt.selectedimage")){
			contentChecker.notifyGroups();
		}else if(notice.hasName("kt.selectedtag")){
			TopicCategory category = (TopicCategory) notice.obj;
			draft.category = category.id;
		}else if(LoginManager.isLoginEvent(notice)){
			View root = getView();
			setupViews(getContext(), root);
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.lanvotec_create_or_reply_topic_layout;
		config.pageName = draft.type == 0 ? 
				"topic_create"
				: "topic_reply_create";
		
		if (draft.type == 0) {
		}
		
		config.trackPageView = true;
	}

	@Override
	protected String[] getEventNames() {
		// Names this page subscribes to. handleNotification checks the first two by name and
		// recognises login through LoginManager.isLoginEvent.
		return new String[] { "kt.selectedimage",
				"kt.selectedtag", "kt.login", };
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarOptions options = new TitleBarOptions();
		options.showBackButton = true;
		// Publish button with id 1, which setupViews looks up to attach the enabler. Taps are
		// throttled, and without a network only a toast is shown.
		options.addButton(R.drawable.lanvotec_btn_title_selecter, new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				Context context = AppContext.getApplicationContext();
				if (!SysUtils.isNetworkAvailable(context))
					Analytics.showToast(R.string.kt_connection_failed);
				else
					updateStatusBarMargin();
			}
		} , 1, false);
		
		View titleBar = TitleBarFactory.createTitleBar(context, this, options);
		return titleBar;
	}

	@Override
	public void release(Context context) {
		// Runs once; later calls return at once.
		if (isReleased()) {
			return;
		}
		
		// Copies editor text into the draft first, so the decision below sees the latest content.
		if (contentEdit != null || titleEdit != null)
			updateCloseButton();
		// An empty draft is deleted. A non-empty one is saved only while its status is 0,
		// refreshContentHash returns true and no submit is running.
		if(draft.isEmpty()){
			DraftManager.removeDraft(getContext(), draft.id);
		}else if (draft.status == 0 && draft.refreshContentHash() && !submitting) {
			DraftManager.saveDraft(getContext(), draft);
			
			if(!"draft".equals(source)){
				String saved = AppContext.getApplicationContext().getString(R.string.kt_save_draft);
				Analytics.showToast(saved);				
			}
			
		}
		
		// Undoes setupViews' registrations: the layout listener, the shared text watcher and the
		// button enabler.
		Activity activity = (Activity) getContext();
		Window window = activity.getWindow();
		View contentView = window.findViewById(android.R.id.content);
		ViewTreeObserver observer = contentView.getViewTreeObserver();
		observer.removeGlobalOnLayoutListener(layoutListener);
		
		if(contentEdit != null)
			contentEdit.removeTextChangedListener(contentWatcher);
		if(titleEdit != null)
			titleEdit.removeTextChangedListener(contentWatcher);
		contentWatcher = null;


		if(attachmentBar != null){
			attachmentBar.dispose();
			attachmentBar = null;
		}
		// the editor's own panel (video, image, expression pages) goes with it: a video page left
		// there kept listening for the bind notifications and crashed on a later email bind
		if (subPageFlipper != null)
			subPageFlipper.release(context);
		
		super.release(context);
	}

	@Override
	public void onDestroy(Context context) {
		
		super.onDestroy(context);
		
	}
	

	
}
