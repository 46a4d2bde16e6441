/*
 * Static helpers that the SDK's pages call to open other pages and dialogs, and to bind images,
 * video thumbnails and expandable text into list rows. Login-gated flows go through requireLogin,
 * requireLoginWith and requireLoginOrRedirect, which hand off to processTokenExpired, and it in
 * turn builds pages with createLoginPage. The image gallery and the video player share the static
 * previewDialog and previewContainer. Each builds a full-screen Dialog hosting an ExpressionPanel
 * on the main looper, and the panel's onClose dismisses the dialog and clears previewDialog so the
 * next call builds a new one. Image binding tags each ImageView with its URL under R.id.kt_tag, so
 * rebinding a recycled view with the same URL can skip a reload.
 */
package com.elmetia.core.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DialogUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.login.LandingLoginPage;
import com.elmetia.account.login.LocalUserLoginPage;
import com.elmetia.adapter.TopicImageAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.condition.LengthValidator;
import com.elmetia.condition.TextCondition;
import com.elmetia.condition.Validators;
import com.elmetia.core.AppContext;
import com.elmetia.core.BindingState;
import com.elmetia.core.CountryCodes;
import com.elmetia.core.ExpandState;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.feature.FeatureStatus;
import com.elmetia.image.ImageBinder;
import com.elmetia.inbox.InboxPage;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.login.SsoManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.ImageData;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.SsoUser;
import com.elmetia.model.TextContent;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage;
import com.elmetia.phonebinding.EmailSentPage;
import com.elmetia.phonebinding.PhoneBindingPage;
import com.elmetia.phonebinding.UserInfoEditPage;
import com.elmetia.phonebinding.UserProfilePage;
import com.elmetia.sdk.R;
import com.elmetia.stats.StatsReporter;
import com.elmetia.tools.DateFormatter;
import com.elmetia.tools.ScreenshotUtil;
import com.elmetia.tools.Tools;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic.TopicReplyPage;
import com.elmetia.topic.TopicTabPage;
import com.elmetia.video.ui.VideoPlayOptions;
import com.elmetia.video.ui.VideoPlayerLayer;
import com.elmetia.video.ui.VideoSelectLayer;
import com.elmetia.video.ui.VideoSignaturePage;
import com.elmetia.video.ui.VideoTopicLayer;
import com.elmetia.widget.DateSelector;
import com.elmetia.widget.DialogBuilder;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTContainer;
import com.elmetia.widget.KTNoScrollGridView;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * 页面工具
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class PageUtils {
    /** 表情容器 */
    public static ExpressionPanel previewContainer;

    /** 预览主Dialog */
    private static Dialog previewDialog;

    /**
     * 查找列表中显示指定数据项的子View
     */
    public static final View findViewForItem(AdapterView view, Object item) {
        // Only children in the visible range exist, so the scan runs from the first to the last
        // visible position. Items are matched by reference (==), not equals. A null view, or an
        // item scrolled out of view, yields null.
        if (view != null) {
            int firstVisiblePosition = view.getFirstVisiblePosition();
            int lastVisiblePosition = view.getLastVisiblePosition();
            for (int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
                if (view.getItemAtPosition(position) == item) {
                    // Child indexes are relative to the first visible row: with
                    // firstVisiblePosition 12 and a match at position 14, the child at index 2 is
                    // returned.
                    return view.getChildAt(position - firstVisiblePosition);
                }
            }
        }
        return null;
    }

    /**
     * Looks the key up in the ItemAdapter for this view. It returns null both when no item matches
     * and when the item found reports isActive() false, so callers only ever see active items.
     */
    public static final ListItem findListItem(AdapterView view, String key) {
        ListItem item = ItemAdapter.from(view).findItem(key);
        return item == null || !item.isActive() ? null : item;
    }

    /**
     * Builds a login page but does not show it. Null settings are replaced with defaults, and the
     * settings reach the page through the data map under login_settings. Once the page is chosen,
     * its reference is written back into settings.returnPage.
     */
    public final static BasePage createLoginPage(LoginSettings loginSettings,
            Intent intent) {
        if (loginSettings == null) {
            loginSettings = new LoginSettings();
        }
        ArrayList<SsoUser> userModels = SsoManager.loadAccounts(
                AppContext.getContext(), true);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("login_settings", loginSettings);
        BasePage loginPage;
        // The local-account page is chosen only when the loaded account list is non-null (an empty
        // list still qualifies), Tools.getUsername() is empty and SSO is disabled. Every other
        // combination gets LandingLoginPage.
        if (userModels != null && TextUtils.isEmpty(Tools.getUsername())
                && !LoginManager.isSsoEnabled()) {
            data.put("userModels", userModels);
            // 本地用户管理页面
            loginPage = new LocalUserLoginPage(AppContext.getContext(), intent,
                    data);
        } else {
            loginPage = new LandingLoginPage(AppContext.getContext(), intent,
                    data);
        }
        // settings cannot be null here because of the default above, so returnPage is always set
        // on the same settings object the page received.
        if (loginSettings != null)
            loginSettings.returnPage = loginPage;
        return loginPage;
    }

    /**
     * The page passed in is the one being replaced, not the one opened; its replacement is a login
     * page built from fresh default LoginSettings.
     */
    public final static void openPage(BasePage basePage, Intent intent) {
        openPageWithSettings(basePage, new LoginSettings(), intent);
    }

    /**
     * basePage must be non-null because replacePage is called on it.
     */
    public final static void openPageWithSettings(BasePage basePage,
            LoginSettings loginSettings, Intent intent) {
        BasePage tempPage = PageUtils.createLoginPage(loginSettings, intent);
        basePage.replacePage(AppContext.getContext(), tempPage);
    }

    /**
     * Opens the inbox as a standalone overlay page with mid_notification as its source. The same
     * name is logged as a stats event together with the current login state.
     */
    public final static void openNotificationPage() {

        Intent intent = new Intent();
        intent.putExtra("standalone-mode", true);
        intent.putExtra("pageSource", "mid_notification");
        InboxPage inboxPage = new InboxPage(AppContext.getContext(), intent,
                null);
        OverlayController.showPage(inboxPage);
        StatsReporter.logEvent(AppContext.getContext(), "mid_notification",
                LoginManager.isLoggedIn(), null);
    }

    /**
     * 根据Id发送请求，不处理返回结果
     * 
     * @param topicId
     */
    public static void sendRequestById(int topicId) {
        // Reports a topic play for the current game id without waiting on it. The adapter's
        // onFinish is empty, so success and failure are both ignored.
        TopicApi.reportTopicPlay(KTBaseInfo.gameId, topicId, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean success,
                    Object result, Object error) {
            }

        });
    }

    /**
     * 显示图片预览页
     * 
     * @param source
     *            图片路径或Uri
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void showImagePreview(final ContentResolver contentResolver,
            final Object source) {
        // A null source does nothing, and the screenshot flags stay untouched. Otherwise the flags
        // are set at once on the calling thread, while the dialog is built later on the main
        // thread.
        if (source != null) {
            ScreenshotUtil.setPreviewing(true);
            ScreenshotUtil.setMode(1);
            // An empty message posted to a main-looper Handler moves the UI work to the main
            // thread, so callers may be on any thread. The dialog exists only after the message is
            // handled, not when this method returns.
            new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    Context context = AppContext.getContext();
                    Intent intent = new Intent();
                    // A String path is added only when non-empty, and a Uri goes in as a
                    // parcelable under the same key. Any other source type leaves the intent
                    // without image_path.
                    if (source instanceof String) {
                        if (!TextUtils.isEmpty((String) source)) {
                            intent.putExtra("image_path", (String) source);
                        }
                    } else if (source instanceof Uri) {
                        intent.putExtra("image_path", (Uri) source);
                    }
                    final Dialog dialog = new Dialog(context,
                            android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    ScreenshotPreview imagePreviewer = new ScreenshotPreview(
                            context, contentResolver, intent, null);
                    // Closing this panel dismisses the dialog and posts kt_image_preview_finish,
                    // which signals to observers that the preview ended.
                    final ExpressionPanel imagePreview = new ExpressionPanel(
                            context) {
                        @Override
                        public void onClose(Context context) {
                            DialogUtils.dismiss(dialog);
                            // 预览结束发送结束广播
                            NotificationCenter.post(new Notification(
                                    "kt_image_preview_finish"));
                        }
                    };
                    // The panel's view becomes the dialog content before the preview page is
                    // pushed into it and before the dialog is shown.
                    dialog.setContentView(imagePreview.getView());
                    imagePreview.push(context, imagePreviewer, null, null);
                    dialog.show();
                    // Returning false lets the Handler fall through to its own handleMessage,
                    // which does nothing for a plain Handler.
                    return false;
                }

            }).sendEmptyMessage(0);
        }
    }

    /**
     * 显示日期选择器
     * 
     * @param context
     * @param anchor
     * @param handler
     */
    public static void showDateSelector(Context context, View anchor,
            Handler handler) {
        Resources res = context.getResources();
        DateSelector.DateSelectorConfig config = new DateSelector.DateSelectorConfig();
        // Years start at 1900. The anchor view and the handler are passed on to DateSelector
        // unchanged.
        config.startYear = 1900;
        config.containerLayout = R.layout.kt_dateselector_container;
        config.itemLayout = R.layout.kt_dateselector_item;
        config.anchorView = anchor;
        config.itemHeight = res
                .getDimensionPixelSize(R.dimen.kt_dateselector_item_height);
        Locale locale = Locale.getDefault();
        // Only a Chinese default language gets numeric year, month and day patterns with localized
        // unit suffixes. Any other language sets just an abbreviated month name, and the year and
        // day formats keep the DateSelectorConfig defaults.
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equalsIgnoreCase(
                locale.getLanguage())) {
            config.yearFormat = new SimpleDateFormat("yyyy"
                    + res.getString(R.string.kt_time_year));
            config.monthFormat = new SimpleDateFormat("MM"
                    + res.getString(R.string.kt_time_month));
            config.dayFormat = new SimpleDateFormat("dd"
                    + res.getString(R.string.kt_time_day));
        } else {
            config.monthFormat = new SimpleDateFormat("MMM");
        }
        // The popup is five item widths wide. Its height is action bar plus bottom padding plus
        // seven rows: with 40 px rows, a 48 px bar and 8 px padding it is 48 + 8 + 280 = 336 px.
        int width = res
                .getDimensionPixelSize(R.dimen.kt_dateselector_item_width) * 5;
        int height = res
                .getDimensionPixelSize(R.dimen.kt_dateselector_action_height)
                + res.getDimensionPixelSize(R.dimen.kt_dateselector_paddingbottom)
                + config.itemHeight * 7;

        config.bounds = new Rect(0, 0, width, height);
        DisplayMetrics dm = res.getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        // The offset is half the difference between the content height and the screen height, so
        // it is negative when content is shorter: (1800 - 1920) / 2 = -60.
        config.yOffset = (ScreenLayout.contentRect.height() - screenHeight) / 2;
        new DateSelector().show(context, config, handler);
    }

    public final static void openTopicDetail(Context context, BasePage page,
            Object data) {
        // Anything that is not a Topic, and any topic marked as removed, is ignored. The topic
        // reaches the reply page in the data map under mode.
        if (data != null && data instanceof Topic) {
            Topic topic = (Topic) data;
            if (!topic.isRemoved()) {
                Intent intent = new Intent();
                intent.putExtra("from_topic_list", true);
                HashMap<String, Object> temp = new HashMap<String, Object>();
                temp.put("mode", topic);
                TopicReplyPage replyPage = new TopicReplyPage(context, intent,
                        temp);
                page.showPageWithAnim(context, replyPage);
            }
        }
    }

    /**
     * 国家列表
     * 
     * @param context
     * @param call
     */
    public static void showCountryPicker(Context context, GameConfig call,
            PopupMenuHelper.PopupMenuOptions options) {
        // With no preselected country, the device locale's country code picks one. call is
        // dereferenced for each entry below.
        if (call == null) {
            String countryCode = context.getResources().getConfiguration().locale
                    .getCountry();
            call = CountryCodes.findCountry(context, countryCode);
        }
        ArrayList<GameConfig> calls = CountryCodes.listCountries(context);

        // index follows list order and is also the menu item index, so checkedIndex points at the
        // same menu position.
        int index = 0;

        PopupMenu menu = new PopupMenu(context);
        for (GameConfig entry : calls) {
            PopupMenuItem item = new PopupMenuItem(context);

            // Titles are the name followed by the dial code, e.g. name Spain and dial code 34 give
            // Spain( +34 ).
            String title = entry.name + "( +" + entry.dialCode + " )";
            item.setTitle(title);
            item.setIndex(index);
            item.setData(entry);

            // Case is ignored. If several entries share the code, the last match wins because
            // checkedIndex is overwritten; with no match, checkedIndex keeps the caller's value.
            if (entry.countryCode.equalsIgnoreCase(call.countryCode)) {
                options.checkedIndex = index;
            }
            menu.addItem(item);
            index++;
        }
        options.menu = menu;
        // context is cast to Activity, so a non-Activity context throws ClassCastException here.
        PopupMenuHelper.showMenu((Activity) context, options);
    }

    public static void showAppSettingsDialog(final Context context, String title,
            String message) {
        // The positive button opens the system application-details screen for this app's package.
        // The negative button has no listener, so it only closes the dialog.
        DialogBuilder builder = new DialogBuilder(context,
                R.layout.lanvotec_dialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.kt_app_settings,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package: URI carrying the package name tells
                        // ACTION_APPLICATION_DETAILS_SETTINGS which app to show.
                        Uri uri = Uri.fromParts("package",
                                context.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                });
        builder.setNegativeButton(R.string.kt_not_now, null);
        builder.show();
    }

    /**
     * 显示图片预览
     * 
     * @param singleImage
     * @param data
     * @param originPage
     */
    public static void showImageGallery(final Intent singleImage,
            HashMap<String, Object> data, final BasePage originPage) {
        ImageData image = (ImageData) data.get("image_single_url");
        List<ImageData> images = (List<ImageData>) data.get("image_urls");
        // 已选中的图片
        List<ImageData> allImages = (List<ImageData>) data
                .get("selected_image_urls");
        // The gallery opens only when there is a single image or a non-empty list; otherwise
        // nothing happens.
        if (image != null || (images != null && images.size() > 0)) {
            // When the list is null, the single image is wrapped in a one-element list. A non-null
            // list is passed on as is.
            if (images == null) {
                images = new ArrayList<ImageData>();
                images.add(image);
            }
            final HashMap<String, Object> temp = new HashMap<String, Object>();
            temp.put("image_urls", images);
            // selected_image_urls is forwarded as read, so it is null when the caller did not put
            // it in the map.
            temp.put("selected_image_urls", allImages);
            new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Context context = AppContext.getContext();
                    // The dialog goes into the shared previewDialog field, replacing any earlier
                    // reference. The panel's onClose below sets it back to null.
                    previewDialog = new Dialog(context,
                            android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

                        @Override
                        public void onBackPressed() {
                            // Back presses go to the panel's top page rather than closing the
                            // dialog directly. previewContainer is read at press time, so it is
                            // whatever panel was stored last.
                            KTContainer panel = previewContainer.getTopPage();
                            if (panel != null) {
                                panel.onBackPressed(AppContext.getContext());
                            }
                        }

                        @Override
                        public void onDetachedFromWindow() {
                            // When the dialog leaves its window, the origin page, if any, gets
                            // onHide.
                            if (originPage != null) {
                                originPage.onHide(AppContext.getContext());
                            }
                        }
                    };
                    // The source is the origin page's configured name, or topic_create when there
                    // is no origin page or its name is empty. It is written into the caller's
                    // intent, which is modified.
                    String source = null;
                    if (originPage == null
                            || TextUtils.isEmpty(originPage.getPageConfig().pageName)) {
                        source = "topic_create";
                    } else {
                        source = originPage.getPageConfig().pageName;
                    }
                    singleImage.putExtra("pageSource", source);
                    ImagePreviewScreen imagePreviewer = new ImagePreviewScreen(
                            context, singleImage, temp);

                    // The panel is also the shared previewContainer that the back handler reads.
                    // Its close runs the base close logic, then dismisses the dialog and clears
                    // previewDialog, so a later showVideoDialog builds a new dialog.
                    previewContainer = new ExpressionPanel(context) {

                        @Override
                        public void onClose(Context context) {
                            super.onClose(context);
                            DialogUtils.dismiss(previewDialog);
                            previewDialog = null;
                        }

                    };
                    View rootView = previewContainer.getView();
                    previewDialog.setContentView(rootView);
                    // The preview page is pushed and then started with onStart before the dialog
                    // is shown.
                    previewContainer.push(context, imagePreviewer, null, null);
                    if (imagePreviewer != null) {
                        imagePreviewer.onStart(context);
                    }
                    previewDialog.show();
                    previewDialog.getWindow().setWindowAnimations(
                            R.style.kt_fade_animation);
                    return false;
                }
            }).sendEmptyMessage(0);

        }
    }

    /**
     * 让ViewGroup的内部子view清除焦点, 在滚动子View的时候隐藏输入法
     * 
     * @param viewGroup
     */
    public static void clearChildFocus(final ViewGroup viewGroup) {
        // Clears focus on each direct child; a null group is ignored.
        if (viewGroup != null) {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                viewGroup.getChildAt(i).clearFocus();
            }
        }
    }

    /**
     * 给AbsListView添加一个触发事件，清除输入法
     */
    public static void installScrollListener(AbsListView listView) {
        if (listView != null) {
            // This replaces any scroll listener already on the list. Focus is cleared only on the
            // transition into touch scrolling, not on the change to fling or idle, and onScroll
            // does nothing.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view,
                        int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        clearChildFocus((ViewGroup) view);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    /**
     * 设置可折叠显示文本
     * 
     * @param textView
     *            文本
     * @param text
     *            显示文本
     * @param expandButton
     *            展开按钮
     * @param expandState
     *            展开状态
     * @param observers
     *            需要移除的监听
     */
    public static void setupExpandableText(final TextView textView,
            final CharSequence text, final View expandButton,
            final ExpandState expandState,
            Vector<ViewTreeObserver.OnPreDrawListener> observers) {

        // Listeners registered earlier are removed from the text view's tree observer and the
        // vector is emptied. This method adds none back, so the vector is empty afterwards.
        for (ViewTreeObserver.OnPreDrawListener observer : observers) {
            textView.getViewTreeObserver().removeOnPreDrawListener(observer);
        }
        observers.clear();
        int viewWidth = textView.getWidth();
        int lines = textView.getLineCount();
        int textViewWidth = (int) textView.getPaint().measureText(
                textView.getText().toString());
        // 文本显示不完需要展开按钮
        if (!expandState.expanded && lines > 10) {
            // The button shows only while the state is not yet expanded and the text lays out in
            // more than ten lines. getLineCount is 0 before layout, so an unlaid-out view keeps
            // the button hidden.
            expandButton.setVisibility(View.VISIBLE);
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener removes itself first, so the text expands at most once per
                    // bind. Lifting maxLines to Integer.MAX_VALUE shows the whole text, and the
                    // shared ExpandState keeps the choice for later binds.
                    v.setOnClickListener(null);
                    if (expandButton.getVisibility() == View.VISIBLE) {
                        textView.setMaxLines(Integer.MAX_VALUE);
                        expandButton.setVisibility(View.GONE);
                        expandState.expanded = true;
                    }
                }

            });

        } else {
            // For expanded or short text the button is hidden; maxLines is not changed here.
            expandButton.setVisibility(View.GONE);
        } // end if
    }

    /**
     * 设置PopupMenu的显示区域
     * 
     * @param options
     */
    public static void setPopupInsets(PopupMenuHelper.PopupMenuOptions options) {
        // The bounds span the body horizontally and start at the title bar height. The bottom is
        // half the screen height minus the title height: a 1920 px screen and a 120 px title give
        // top 120 and bottom 960 - 120 = 840.
        options.bounds = new Rect();
        options.bounds.left = ScreenLayout.bodyRect.left;
        options.bounds.top = ScreenLayout.titleRect.height();
        options.bounds.right = ScreenLayout.bodyRect.right;
        DisplayMetrics dm = AppContext.getContext().getResources()
                .getDisplayMetrics();
        options.bounds.bottom = (dm.heightPixels >> 1)
                - ScreenLayout.titleRect.height();
    }

    public final static void applyDefaultSettings(TextCondition textCondition) {
        // The default validators are added first, then a length validator with bounds 6 and 18.
        textCondition.addValidator(Validators.defaults());
        textCondition.addValidator(new LengthValidator(6, 18));
    }

    /**
     * 绑定帐号
     * 
     * @param originPage
     *            来源页面
     * @param type
     *            绑定类型
     */
    public static void bindAccount(BasePage originPage, int type) {
        // A logged-in user goes straight to the binding page; otherwise a forced-login page
        // replaces the origin page. Either way the request is reported, with email or phone taken
        // from the binding mode, not from type.
        Context context = AppContext.getContext();
        LoginSettings settings = new LoginSettings();
        settings.forceLogin = true;
        if (LoginManager.isLoggedIn()) {
            showBindingPage(originPage, context, type);
        } else {
            openPageWithSettings(originPage, settings, new Intent());
        }
        // 上报帐号绑定请求
        HashMap<String, Object> mapDat = (HashMap<String, Object>) Analytics
                .getData("account_binding", false);
        // The map from Analytics.getData is cast to HashMap and filled in place before it is
        // forwarded.
        mapDat.put("type", BindingState.isEmailBindingMode() ? "email" : "phone");
        Analytics.forwardEvent(context, "account_binding_request", mapDat);
    }

    /**
     * 根据绑定方式（邮箱或手机）打开对应的绑定页面
     */
    private static void showBindingPage(BasePage originPage, Context context,
            int type) {
        // Nothing happens when binding is disabled in SdkConfig. In email mode, an unverified
        // email gets the email-sent page, a verified one gets nothing, and no email gets the
        // info-edit page with type 2. Phone mode opens the phone binding page.
        boolean emailBinding = BindingState.isEmailBindingMode();
        if (SdkConfig.bindingEnabled) {
            // bindAccount calls this only after isLoggedIn() returned true; the user is read
            // without a null check.
            UserModel user = LoginManager.getLoginUser();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("bindingType", type);
            // The binding type and the origin page are handed over in the data map under
            // bindingType and originController.
            data.put("originController", originPage);
            if (emailBinding) {
                if (!TextUtils.isEmpty(user.email)) {
                    if (!user.emailVerified) {
                        data.put("email", user.email);
                        // This branch uses pushPage, while the other two use showPageWithAnim.
                        originPage.pushPage(new EmailSentPage(context, null,
                                data));
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("type", 2);
                    originPage.showPageWithAnim(context, new UserInfoEditPage(
                            context, intent, data));
                }
            } else {
                originPage.showPageWithAnim(context, new PhoneBindingPage(
                        context, null, data));
            }
        }
    }

    public static void processTokenExpired(BasePage page, int action,
            LoginSettings settings, Intent intent) {
        // Action codes: 1 shows the expired toast and finishes login with null arguments. 2 shows
        // the toast and opens a forced login page, creating settings if null. 3 opens a login page
        // with the settings given, without a toast. Other values, or a null page, do nothing.
        if (page != null) {
            Context context = AppContext.getContext();
            KTLog.debug("YpPageUtils", "processUserTokenExpired "
                    + page.getClass().getName());
            switch (action) {
            case 1:
                Tools.showToast(R.string.kt_login_expired);
                LoginManager.finishLogin(context, null, null);
                break;
            case 2:
                Tools.showToast(R.string.kt_login_expired);
                if (settings == null) {
                    settings = new LoginSettings();
                }
                settings.forceLogin = true;
                openPageWithSettings(page, settings, intent);
                break;
            case 3:
                // For action 3, null settings pass straight through, and createLoginPage then
                // substitutes defaults.
                openPageWithSettings(page, settings, intent);
                break;
            default:
                break;
            }
        }
    }

    public static void setNewMsgVisibility(BasePage basePage,
            int titleItemId, boolean visible) {
        // A null or released page, a missing title bar or a missing item skip the update quietly.
        // The kt_newmsg view itself must exist inside the item, because it is used without a
        // check.
        if (basePage != null && !basePage.isReleased()) {
            View titlebar = basePage.getTitleBar();
            if (titlebar != null) {
                View view = titlebar.findViewById(titleItemId);
                if (view != null) {
                    View status = view.findViewById(R.id.kt_newmsg);
                    status.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }

    }

    public final static void showErrorToast(Object error) {
        // Only KTError values produce a toast, showing their description; null and every other
        // type are ignored.
        if (error instanceof KTError) {
            KTError netError = (KTError) error;
            Tools.showToast(netError.description);
        }
    }

    public static int requestTermsAgreement(final Context context,
            final BasePage page) {
        // Hides loading, starts the privacy-policy request and returns its request id at once; the
        // result arrives later in onFinish.
        page.hideLoading();
        int reqId = AccountApi.getPrivacyPolicy(new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, final boolean success,
                    final Object result, Object error) {
                // Loading is cancelled before the released check, so it runs even after the page
                // is gone. Only a live page gets the dialog or the error toast.
                page.cancelLoading();
                if (page.isReleased())
                    return;

                if (success) {
                    // On success the result is cast to TextContent, and its content fills the
                    // terms dialog together with the agreement link string.
                    TextContent content = (TextContent) result;
                    TermsDialog dialog = new TermsDialog(AppContext.getContext(),
                            content.content,
                            context.getString(R.string.kt_terms_agreement_link));
                    page.showPageWithAnim(context, dialog);
                } else {
                    showErrorToast(error);
                }
            }
        });
        return reqId;
    }

    /**
     * 打开用户个人页面，头像的点击事件
     * 
     * @param originPage
     *            来源页面
     * @param data
     *            Object对象
     */
    public final static void openUserPage(BasePage originPage, Object data) {
        Context context = AppContext.getContext();
        // Only a UserModel with a non-null origin page opens the profile. The user goes in the
        // data map under mode, and the origin page's name becomes the pageSource extra.
        if (data != null && data instanceof UserModel && originPage != null) {
            UserModel userModel = (UserModel) data;
            HashMap<String, Object> userData = new HashMap<String, Object>();
            userData.put("mode", userModel);
            Intent intent = new Intent();
            intent.putExtra("pageSource", originPage.getPageConfig().pageName);
            UserProfilePage profile = new UserProfilePage(context, intent,
                    userData);
            originPage.showPageWithAnim(context, profile);
        }
    }

    public static void openMediaPage(Intent intent,
            HashMap<String, Object> data, BasePage originPage) {
        Context context = AppContext.getContext();

        // The signature page is pushed onto the panel returned by OverlayController.getPage().
        VideoSignaturePage page = new VideoSignaturePage(context, intent, data);
        OverlayController.getPage().push(context, page, null, null);
    }

    /**
     * 打开视频播放器
     * 
     * @param video
     *            视频对象
     * @param topic
     *            Topic
     * @param originPage
     *            来源对象
     */
    public static void openVideoPlayer(VideoModel video, Topic topic,
            BasePage originPage) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        // With a topic, its play is reported and its id, text and creator go into the data. The
        // text is content, or title when content is empty. Without a topic, the logged-in user is
        // the creator.
        if (topic != null) {
            final int topicId = (int) topic.topicId;
            PageUtils.sendRequestById(topicId);
            data.put("topicId", topicId);
            data.put("topicContent",
                    TextUtils.isEmpty(topic.content) ? topic.title : topic.content);
            data.put("creator", topic.creator);
        } else {
            data.put("creator", LoginManager.getLoginUser());
        }

        data.put("KTVideo", video);
        // The layers list always holds one overlay: a topic layer when there is a topic, a
        // selection layer otherwise.
        if (topic != null) {
            ArrayList layers = new ArrayList();
            // 视频图层
            layers.add(new VideoTopicLayer(topic));
            data.put("layers", layers);
        } else {
            ArrayList layers = new ArrayList();
            // 视频图层
            layers.add(new VideoSelectLayer());
            data.put("layers", layers);
        }
        Intent intent = new Intent();
        // The intent starts empty; showVideoDialog fills in pageSource from originPage.
        PageUtils.showVideoDialog(intent, data, originPage);
    }

    /**
     * 绑定视频视图
     * 
     * @param options
     */
    public static void bindVideoView(final VideoPlayOptions options) {
        int vidoRatio = 5;

        int tagHash = R.id.kt_tag;
        final Context context = AppContext.getContext();
        // A width of -1 means derive it from the body width: 5/10 when the content area is wider
        // than tall, 6/10 otherwise.
        if (options.width == -1) {
            if (ScreenLayout.contentRect.width() > ScreenLayout.contentRect
                    .height()) {
                vidoRatio = 5;
            } else {
                vidoRatio = 6;
            }
            // Multiplying before dividing keeps integer math exact enough: a 1000 px body in
            // portrait gives 6 * 1000 / 10 = 600, whereas 6 / 10 * 1000 would give 0.
            options.width = vidoRatio * ScreenLayout.bodyRect.width() / 10;
        }

        View frame = options.container
                .findViewById(R.id.lanvotec_video_layout);
        View cantPlayHolder = options.container
                .findViewById(R.id.kt_video_incompatible_placeholder);
        View lostVideoHolder = options.container
                .findViewById(R.id.kt_video_placeholder);

        // All three holders are hidden first and each path turns on only what it needs, so a
        // recycled row never keeps an earlier row's state.
        frame.setVisibility(View.GONE);
        lostVideoHolder.setVisibility(View.GONE);
        cantPlayHolder.setVisibility(View.GONE);

        FeatureStatus status = SdkConfig.FeatureFlags.getVideoStatus();
        // When video is unsupported, only the incompatible placeholder shows and the container
        // takes the placeholder size; wrapWidth keeps the current width. The reason picks the
        // message, and any other reason leaves the text as is. The method returns before any click
        // handler or thumbnail is set.
        if (!status.supported) {
            cantPlayHolder.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layout = options.container.getLayoutParams();
            Resources resources = context.getResources();
            if (!options.wrapWidth)
                layout.width = resources
                        .getDimensionPixelSize(R.dimen.kt_video_placeholder_width);
            layout.height = resources
                    .getDimensionPixelSize(R.dimen.kt_video_placeholder_height);

            TextView text = (TextView) cantPlayHolder
                    .findViewById(R.id.kt_video_placeholder_text);
            if ("osVersion".equalsIgnoreCase(status.reason)) {
                text.setText(R.string.kt_system_support);
            } else if ("plugin".equalsIgnoreCase(status.reason)) {
                text.setText(R.string.kt_app_version_support);
            }
            return;
        }
        // 显示观看次数
        TextView video_play_number = (TextView) options.container
                .findViewById(R.id.lanvotec_video_play_number);
        View video_play = options.container
                .findViewById(R.id.lanvotec_video_play);
        // The play count and its icon show only for videos tied to a topic; the count is formatted
        // from video.timestamp.
        if (options.topic != null) {
            video_play_number.setText(Tools.formatCount((int) options.video.timestamp));
            video_play_number.setVisibility(View.VISIBLE);
        } else {
            video_play_number.setVisibility(View.GONE);
            video_play.setVisibility(View.GONE);
        }
        // 显示视频时长
        TextView video_play_time = (TextView) options.container
                .findViewById(R.id.lanvotec_video_play_time);
        long duration = options.video.duration;
        // With no local path the duration is multiplied by 1000 before formatting, e.g. 75 becomes
        // 75000. With a path it is used as is.
        if (TextUtils.isEmpty(options.video.path)) {
            duration = options.video.duration * 1000L;
        }
        video_play_time.setText(DateFormatter.format(duration));
        // 视频图片
        final ImageView videoImage = (ImageView) options.container
                .findViewById(R.id.lanvotec_video_image);

        // Taps are throttled. With URLs but no network, only a toast shows, and only while
        // isShowing() is true. With a path or URLs, the player opens from the top overlay page, or
        // from the inner panel's top page when that page is a TopicTabPage. With neither, the tap
        // does nothing.
        frame.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ArrayList<VideoModel.VideoUrl> urls = options.video.urls;
                String path = options.video.path;
                if (urls != null && urls.size() > 0
                        && !SysUtils.isNetworkAvailable(AppContext.getContext())) {
                    if (ElmeTia.isShowing())
                        Tools.showToast(R.string.kt_network_unavailable);
                } else if (path != null
                        || (urls != null && urls.size() > 0)) {
                    BasePage page = (BasePage) OverlayController.getPage()
                            .getTopPage();
                    if (page instanceof TopicTabPage) {
                        ExpressionPanel panel = ((TopicTabPage) page)
                                .updateCloseButton();
                        if (panel != null) {
                            page = (BasePage) panel
                                    .getTopPage();
                        }
                    }
                    PageUtils.openVideoPlayer(options.video, options.topic,
                            page);
                }
            }
        });
        // 调整控件大小
        ViewGroup.LayoutParams layout = options.container.getLayoutParams();
        int width = options.width;
        // Height follows the aspect ratio, e.g. width 600 and ratio 1.5 give 400; the int cast
        // drops any fraction.
        int height = (int) (options.width / options.aspectRatio);
        layout.width = width;
        layout.height = height;
        options.container.setLayoutParams(layout);
        String thumbUrl = options.video.getThumbnail();
        // 异步加载图片
        if (!TextUtils.isEmpty(thumbUrl)) {
            final View loadingPlaceholder = options.container
                    .findViewById(R.id.lanvotec_video_imageload_placeholder);
            loadingPlaceholder.setVisibility(View.VISIBLE);
            videoImage.setVisibility(View.VISIBLE);

            // The tag records the URL this view last displayed. A different URL clears the old
            // bitmap at once, so a recycled row never shows a stale thumbnail.
            String oldUrl = (String) videoImage.getTag(tagHash);
            if (!thumbUrl.equals(oldUrl)) {
                videoImage.setImageBitmap(null);
            }
            // The same URL with a drawable still set counts as loaded: the frame shows and no
            // request is made.
            if (thumbUrl.equals(oldUrl) && videoImage.getDrawable() != null) {
                frame.setVisibility(View.VISIBLE);
                videoImage.invalidate();
                loadingPlaceholder.setVisibility(View.GONE);
            } else {
                // The tag is recorded before loading so the next bind can compare against it.
                videoImage.setTag(tagHash, thumbUrl);
                options.imageBinder.setListener(new ImageLoadListener() {
                    @Override
                    public void onLoadStarted(String url) {

                    }

                    @Override
                    public void onLoadFinished(String url, Bitmap bitmap) {
                        // A failed load clears the tag, so the next bind sees a mismatch and loads
                        // again. Either way the frame shows and the loading placeholder hides.
                        if (bitmap != null) {
                            videoImage.setImageBitmap(bitmap);
                        } else {
                            videoImage.setTag(tagHash, null);
                        }
                        frame.setVisibility(View.VISIBLE);
                        loadingPlaceholder.setVisibility(View.GONE);
                    }
                });
                // A thumbnail is requested at ImageConfig's thumb size, and fading is the inverse
                // of noFade.
                String realUrl = Tools.getThumbnailUrl(
                        options.video.getThumbnail(),
                        ImageConfig.thumbWidth, ImageConfig.thumbHeight);
                options.imageBinder.displayImage(realUrl, videoImage,
                        !options.noFade);
            }
        } else {
            // With no thumbnail URL, the image is hidden and the frame shows with the
            // missing-video placeholder.
            videoImage.setVisibility(View.GONE);
            frame.setVisibility(View.VISIBLE);
            lostVideoHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 加载内容图片
     * 
     * @param contentImage
     *            图片UrL
     * @param imageView
     *            ImageView引用
     * @param fade
     *            为true时不加载图片
     */
    private static void loadContentImage(final String contentImage,
            final ImageView imageView, final boolean fade, int limitWidth,
            final ImageData data, final ImageBinder imageBinder,
            final ActionListener listener) {

        KTLog.debug("YpPageUtils", "updateContentImage,limitWidth=" + limitWidth);
        // When fade is true, the view is cleared only if its URL changed, and the method returns
        // without loading or setting a click handler. limitWidth appears only in the log line.
        int tagHash = R.id.kt_tag;
        String oldUrl = (String) imageView.getTag(tagHash);
        if (!contentImage.equals(oldUrl)) {
            imageView.setImageBitmap(null);
        }
        if (fade) {
            return;
        }
        // A matching tag with a live bitmap counts as already shown, so only a redraw is requested
        // and the earlier click handler stays.
        if (contentImage.equals(oldUrl) && imageView.getDrawable() != null
                && imageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
            imageView.invalidate();
        } else {
            imageView.setTag(tagHash, contentImage);

            imageView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // With a listener, a tap is reported as action 50 with the image URL. Without
                    // one, a tap opens the gallery in preview mode with this single image and no
                    // origin page.
                    boolean handled = false;
                    if (listener != null) {
                        listener.onItemAction(null, 50, data.url);
                        handled = true;
                    }
                    if (!handled) {
                        Intent intent = new Intent();
                        HashMap<String, Object> temp = new HashMap<String, Object>();
                        intent.putExtra("image_isPreview", true);
                        temp.put("image_single_url", data);
                        PageUtils.showImageGallery(intent, temp, null);
                    }
                }
            });

            String realUrl = Tools.getThumbnailUrl(contentImage,
                    ImageConfig.thumbWidth, ImageConfig.thumbHeight);
            // fade is false on this path, so displayImage always gets true here.
            imageBinder.displayImage(realUrl, imageView, !fade);
        }
    }

    /**
     * 加载用户的图像
     * 
     * @param url
     *            图片的地址
     * @param imageBinder
     *            ImageBinder
     * @param imageView
     *            ImageView
     */
    public final static void loadImage(String url, ImageBinder imageBinder,
            ImageView imageView, boolean fade) {
        // Size 0 makes loadImageWithSize use ImageConfig.defaultSize.
        loadImageWithSize(url, imageBinder, imageView, fade, 0);
    }

    /**
     * 加载用户的图像
     * 
     * @param url
     *            图片的地址
     * @param imageBinder
     *            ImageBinder
     * @param imageView
     *            ImageView
     */
    public final static void loadImageWithSize(String url,
            ImageBinder imageBinder, ImageView imageView, boolean fade, int size) {
        // A non-empty URL loads a square thumbnail, with size 0 meaning ImageConfig.defaultSize.
        // An empty or null URL clears the tag and shows the default head icon, so a later real URL
        // never matches a stale tag.
        if (!TextUtils.isEmpty(url)) {
            if (size == 0) {
                size = ImageConfig.defaultSize;
            }
            String realUrl = Tools.getThumbnailUrl(url, size, size);
            imageBinder.displayImage(realUrl, imageView, !fade);
        } else {
            imageView.setTag(R.id.kt_tag, null);
            imageView.setImageResource(R.drawable.lanvotec_default_icon_head);
        }
    }

    /**
     * 绑定图像列表：一张图片时显示单图，多张时显示图片网格，没有图片时全部隐藏
     * 
     * @param images
     * @param singleImageView
     * @param imageListView
     * @param fade
     * @param widthLimit
     * @param imageBinder
     * @param listener
     */
    public static void showImageGrid(List<String> images,
            View singleImageView, View imageListView, boolean fade,
            int widthLimit, ImageBinder imageBinder,
            final ActionListener listener) {
        if (images != null && images.isEmpty() == false) {
            ImageData data;
            // Every URL becomes an ImageData in allImages, which the grid cells receive; the
            // single-image path gets only its own ImageData.
            ArrayList<ImageData> allImages = new ArrayList<ImageData>();
            for (int i = 0; i < images.size(); i++) {
                data = new ImageData();
                data.url = images.get(i);
                allImages.add(data);
            }
            ImageData imageDate = new ImageData();
            imageDate.url = images.get(0);
            if (images.size() == 1) {
                // The two views are cast to ImageView and GridView, so callers must pass those
                // types.
                ImageView imageView = (ImageView) singleImageView;
                imageView.setVisibility(View.VISIBLE);
                imageListView.setVisibility(View.GONE);
                loadContentImage(images.get(0), imageView, fade, widthLimit,
                        imageDate, imageBinder, listener);
            } else {
                GridView imagesView = (GridView) imageListView;
                imagesView.setVisibility(View.VISIBLE);
                singleImageView.setVisibility(View.GONE);
                updateImageGrid(images, imagesView, fade, widthLimit, null,
                        allImages, listener);
            }
        } else {
            singleImageView.setVisibility(View.GONE);
            imageListView.setVisibility(View.GONE);
        }

    }

    private static void updateImageGrid(List<String> images, GridView view,
            boolean fade, int widthLimit, ImageData initData,
            ArrayList<ImageData> allImages, final ActionListener listener) {
        ItemAdapter grid = (ItemAdapter) view.getAdapter();
        // With an existing adapter, the grid may be reused instead of rebuilt.
        if (grid != null) {
            final int columnCount = grid.getCount();
            final int totalImages = images.size();
            // 图片未变化时只刷新现有列表
            boolean unchanged = totalImages == columnCount
                    || (totalImages > columnCount && columnCount == ImageConfig.maxGridImages);
            // The grid may be unchanged when it has as many cells as images, or when it is full at
            // maxGridImages and more images arrived. The loop then compares URLs by position, and
            // any difference forces a rebuild.
            if (unchanged) {
                for (int position = 0; position < columnCount; position++) {
                    TopicImageAdapter item = (TopicImageAdapter) grid
                            .getItem(position);
                    ImageData data = (ImageData) item.getData();
                    String oldUrl = data.url;
                    String newUrl = images.get(position);
                    if (!oldUrl.equals(newUrl)) {
                        unchanged = false;
                        break;
                    }
                }
                if (unchanged) {
                    // Reuse keeps the cells and only updates the placeholder flag from fade before
                    // refreshing.
                    grid.setShowPlaceholder(fade);
                    grid.refresh();
                    return;
                }
            }
        }

        ArrayList<ListItem> mTopicImages = new ArrayList<ListItem>();
        int width = 0;
        int height = 0;
        Context context = AppContext.getContext();
        int padding = SysUtils.dipToPx(context, 2.0F);
        int maxWidth = context.getResources().getDimensionPixelSize(
                R.dimen.kt_image_grid_item_width);
        // Each cell is a third of the width limit minus 2 dp of padding, capped by the dimension
        // resource. With limit 900 and 4 px padding that is 300 - 4 = 296, unless the resource is
        // smaller.
        int itemWidth = Math.min(widthLimit / 3 - padding, maxWidth);
        view.setColumnWidth(itemWidth);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Grid size follows the image count: 2 and 3 make one row, 4 a 2-by-2 square, 5 and 6 two
        // rows of three, and 7 or more three rows of three, with one padding between adjacent
        // cells. Four 296 px cells give 296 * 2 + 4 = 596 each way.
        switch (images.size()) {
        case 2:
            width = itemWidth * 2 + padding * 1;
            height = itemWidth;
            break;
        case 3:
            width = itemWidth * 3 + padding * 2;
            height = itemWidth;
            break;
        case 4:
            width = itemWidth * 2 + padding * 1;
            height = itemWidth * 2 + padding * 1;
            break;
        case 5:
        case 6:
            width = itemWidth * 3 + padding * 2;
            height = itemWidth * 2 + padding * 1;
            break;
        case 7:
        case 8:
        case 9:
            width = itemWidth * 3 + padding * 2;
            height = itemWidth * 3 + padding * 2;
            break;
        default:
            width = itemWidth * 3 + padding * 2;
            height = itemWidth * 3 + padding * 2;
            break;
        }

        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);

        // Only up to maxGridImages cells are created; extra images are left out of the grid but
        // stay in allImages.
        int max = Math.min(images.size(), ImageConfig.maxGridImages);
        for (int i = 0; i < max; i++) {
            ImageData data = new ImageData();
            data.url = images.get(i);
            TopicImageAdapter imageItem = new TopicImageAdapter(data,
                    itemWidth, initData, allImages);
            imageItem.setActionListener(listener);
            mTopicImages.add(imageItem);
        }

        int columns;
        // Four images use two columns, matching the 2-by-2 size above; every other count uses
        // three.
        if (images.size() == 4) {
            columns = 2;
        } else {
            columns = 3;
        }

        // The view is cast to KTNoScrollGridView, and its listener returns false for every touch
        // on an invalid position.
        view.setNumColumns(columns);
        ((KTNoScrollGridView) view)
                .setOnTouchInvalidPositionListener(new KTNoScrollGridView.OnTouchInvalidPositionListener() {
                    @Override
                    public boolean onTouchInvalidPosition(int position) {
                        return false;
                    }
                });

        // A new adapter replaces the old one whenever the reuse check above fails.
        grid = new ItemAdapter(AppContext.getContext(), view,
                mTopicImages, true);
        grid.setShowPlaceholder(fade);
        view.setAdapter(grid);
    }

    /**
     * Just do nothing
     */
    public static void doNothing() {

    }

    public static boolean requireLoginOrRedirect(BasePage basePage, int action,
            LoginSettings settings, Intent intent) {
        // Returns true when logged in. Otherwise it runs processTokenExpired with the given action
        // and returns false, so callers stop on false.
        boolean valid = true;
        if (!LoginManager.isLoggedIn()) {
            PageUtils.processTokenExpired(basePage, action, settings, intent);
            valid = false;
        }
        return valid;
    }

    public static boolean requireLogin(BasePage basePage, Intent intent) {
        // Uses default settings and action 3, so a login page opens without a toast.
        return requireLoginWith(basePage, new LoginSettings(), intent);
    }

    public static boolean requireLoginWith(BasePage basePage,
            LoginSettings settings, Intent intent) {
        return requireLoginOrRedirect(basePage, 3, settings, intent);
    }

    public static void showVideoDialog(final Intent singleImage,
            HashMap<String, Object> data, final BasePage originPage) {
        // data is handed to the player by reference, not copied.
        final HashMap<String, Object> temp = data;
        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Context context = AppContext.getContext();
                // The dialog and panel are built only when previewDialog is null, so an open
                // dialog is reused and shown again without a new player.
                if (previewDialog == null) {
                    previewDialog = new Dialog(context,
                            android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

                        @Override
                        public void onBackPressed() {
                            KTContainer panel = previewContainer.getTopPage();
                            if (panel != null) {
                                panel.onBackPressed(context);
                            }
                        }

                        @Override
                        public void onDetachedFromWindow() {
                            // On detach, onHide goes to the top page of the main overlay panel,
                            // not to the origin page.
                            ExpressionPanel nextPage = OverlayController
                                    .getPage();
                            if (nextPage != null) {
                                KTContainer panel = nextPage.getTopPage();
                                if (panel != null) {
                                    panel.onHide(context);
                                }
                            }
                        }
                    };
                    // The panel becomes the shared previewContainer. Its close dismisses the
                    // dialog and clears previewDialog so the next call rebuilds both.
                    previewContainer = new ExpressionPanel(context) {

                        @Override
                        public void onClose(Context context) {
                            super.onClose(context);
                            DialogUtils.dismiss(previewDialog);
                            previewDialog = null;
                        }
                    };

                    previewDialog.getWindow().setBackgroundDrawableResource(
                            R.color.kt_theme_background);

                    String source = null;
                    // originPage is dereferenced here, and the source falls back to topics when
                    // its name is empty.
                    if (TextUtils.isEmpty(originPage.getPageConfig().pageName)) {
                        source = "topics";
                    } else {
                        source = originPage.getPageConfig().pageName;
                    }
                    singleImage.putExtra("pageSource", source);
                    VideoPlayerLayer videoPlayer = new VideoPlayerLayer(context,
                            singleImage, temp);

                    View rootView = previewContainer.getView();
                    previewDialog.setContentView(rootView);
                    previewContainer.push(context, videoPlayer, null, null);
                }
                // The origin page gets onShow before the dialog appears, on reuse as well.
                if (originPage != null) {
                    originPage.onShow(context);
                }
                previewDialog.getWindow().setWindowAnimations(
                        R.style.kt_fade_animation);
                previewDialog.show();

                return false;
            }

        }).sendEmptyMessage(0);
    }

}
