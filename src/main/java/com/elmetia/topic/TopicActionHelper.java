/*
 * Static helpers behind the topic screens: they open the post, report and topic or collection
 * detail pages, send like, favorite and delete requests, build a search-suggestion popup while the
 * user types, and draw the badge shown before highlighted topics. A single observer, registered
 * when the class is first used, clears cached topic summaries after like, favorite and reply
 * changes, drops the cached badge on a language change, and toasts the outcome of queued topic
 * uploads. The share and notification entry points pack their arguments into a Message for a
 * main-looper Handler, so callers on any thread get their pages built on the UI thread. Every
 * like, favorite, report, delete and post action first passes PageUtils.requireLogin; on a
 * successful reply it updates the passed model in place and posts a notification for other
 * screens.
 */
package com.elmetia.topic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.Identifiable;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.NetCacheHelper;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.Task;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.TaskExecutor;
import com.elmetia.analytics.Analytics;
import com.elmetia.stats.StatsReporter;
import com.elmetia.core.AppContext;
import com.elmetia.core.FeatureGate;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ImageData;
import com.elmetia.model.Reply;
import com.elmetia.model.SearchHistoryItem;
import com.elmetia.model.TipList;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicCollection;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.open.KTError;
import com.elmetia.open.ElmeTia;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.draft.DraftManager;
import com.elmetia.draft.TopicDraft;
import com.elmetia.draft.TopicPublishTask;
import com.elmetia.topic.adapter.TopicData;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * A helper class for topic related functions
 */
@TargetApi(8)
public class TopicActionHelper {

    /**
     * Trimmed keyword from the latest searchAndShowSuggestions call, read again by the request
     * callback when its reply arrives.
     */
    private static String searchKeyword;
    /**
     * Shared executor, created lazily by getExecutor; submitDraft runs publish tasks on it.
     */
    private static TaskExecutor executor;
    /**
     * Cached badge bitmap. getRecommendedTagDrawable only reads it; setTopicImageText and
     * setTagText store its result here, and the language-change notification sets it back to null.
     */
    private static BitmapDrawable recommendedTagDrawable;

    static {
        // One observer serves all eight names registered below and branches on the name, so a name
        // handled here must also be registered and a registered name needs a branch to have any
        // effect.
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // With the SDK disabled every notification is ignored, upload results included.
                if (!SdkConfig.enabled) {
                    return;
                }
                if (arg == null || !(arg instanceof Notification)) {
                    return;
                }

                Notification notification = (Notification) arg;
                if (notification.hasName("kt.queuedtask.execute.complete")) {
                    // Batches whose obj is anything other than the string "topic" are ignored
                    // here.
                    if (!"topic".equals(notification.obj)) {
                        return;
                    }

                    // The tag is cast unchecked to a list of tasks. A status of 2 counts as a
                    // success; any status other than 2, 3 or 4 counts toward neither total.
                    // Example: statuses 2, 3, 2, 4 give successCount 2 and failedCount 2.
                    List<Task> tasks = (List<Task>) notification.tag;
                    int failedCount = 0;
                    int successCount = 0;
                    for (Task task : tasks) {
                        if (task.status == 2) {
                            successCount++;
                        }
                        // statuses 3 and 4 are counted as failed uploads
                        if (task.status == 3 || task.status == 4) {
                            failedCount++;
                        }
                    }

                    // A result toast is shown only while the ElmeTia UI is visible. If any task in
                    // the batch failed, the partial-failure message with the failure count is
                    // shown instead of the success message.
                    if (ElmeTia.isShowing()) {
                        // Example: statuses 2, 4, 2 give failedCount 1, so the failure string is
                        // formatted with 1; a batch of only 2s shows the success toast.
                        if (failedCount == 0) {
                            Tools.showToast(R.string.kt_create_topic_success);
                        } else {
                            Resources res = AppContext.getContext().getResources();
                            String msg = Tools.format(res.getString(R.string.kt_upload_failed_part), failedCount);
                            Tools.showToast(msg);
                        }
                    }

                } else if (notification.hasName("kt.likedtopic") || notification.hasName("kt.unlikedtopic")
                        || notification.hasName("kt.unfavoritedtopic") || notification.hasName("kt.favoritedtopic")
                        || notification.hasName("kt.createdreply") || notification.hasName("kt.deletedreply")) {
                    // Clearing the cache entry for the summaries path means a later summaries
                    // request does not reuse a response stored before the like, favorite or reply
                    // change.
                    NetCacheHelper.clearCache(TopicApi.summariesPath());
                } else if (notification.hasName("kt.language.changed")) {
                    // Nulling the badge makes the next setTopicImageText or setTagText call redraw
                    // it with the string of the new language.
                    recommendedTagDrawable = null;
                }
            }
        };
        // This runs in the static initializer, so registration happens once, the first time the
        // class is used; nothing in this class removes the observer.
        NotificationCenter.addObserver(observer, "kt.queuedtask.execute.complete");
        NotificationCenter.addObserver(observer, "kt.likedtopic");
        NotificationCenter.addObserver(observer, "kt.unlikedtopic");
        NotificationCenter.addObserver(observer, "kt.unfavoritedtopic");
        NotificationCenter.addObserver(observer, "kt.favoritedtopic");
        NotificationCenter.addObserver(observer, "kt.createdreply");
        NotificationCenter.addObserver(observer, "kt.deletedreply");
        NotificationCenter.addObserver(observer, "kt.language.changed");
    }

    /**
     * Get an executor which can run in parallel
     */
    public synchronized static TaskExecutor getExecutor() {
        // Synchronized lazy creation, so concurrent first callers share one executor; it runs at
        // most five tasks at once.
        if (executor == null) {
            executor = new TaskExecutor();
            executor.setMaxConcurrentCount(5);
        }

        return executor;
    }

    /**
     * Builds and shows the suggestion popup: up to two recent keywords from history, then up to
     * five search tips not already in the menu, so at most seven rows. Entries with an empty
     * keyword are skipped and count toward neither limit.
     */
    private static void showSuggestionMenu(View parentView, ArrayList<SearchHistoryItem> history, ArrayList<SearchHistoryItem> tips, ActionMenu.ActionMenuListener listener) {
        Context context = AppContext.getContext();
        PopupMenu menu = new PopupMenu(context);
        if (history != null) {
            int historyCount = 0;
            for (int i = 0; i < history.size(); i++) {
                String keyword = history.get(i).keyword;
                if (TextUtils.isEmpty(keyword)) {
                    continue;
                }
                PopupMenuItem item = new PopupMenuItem(context);
                item.setTitle(keyword);
                item.setIcon(R.drawable.lanvotec_icon_recent);

                menu.addItem(item);
                historyCount++;
                // The count rises only after a row is added, so the loop ends once two history
                // rows are in the menu.
                if (historyCount == 2) {
                    break;
                }
            }
        }

        if (tips != null) {
            int tipCount = 0;
            for (int i = 0; i < tips.size(); i++) {
                String keyword = tips.get(i).keyword;
                if (TextUtils.isEmpty(keyword)) {
                    continue;
                }

                // Duplicates are checked against every row added so far, history and earlier tips
                // alike, with case-sensitive equals. Example: history "cat" and tips "cat", "cats"
                // add only "cats" as a tip, and the skipped "cat" does not count toward five.
                boolean bFound = false;
                for (int j = 0; j < menu.size(); j++) {
                    if (menu.getItem(j).getTitle().equals(keyword)) {
                        bFound = true;
                        break;
                    }
                }

                if (!bFound) {
                    PopupMenuItem item = new PopupMenuItem(context);
                    item.setTitle(keyword);
                    item.setIcon(R.drawable.lanvotec_icon_search);

                    menu.addItem(item);
                    tipCount++;
                }

                // This check also runs after a skipped duplicate, but tipCount only rises when a
                // row is added, so the loop stops after five added tips.
                if (tipCount == 5) {
                    break;
                }
            }
        }

        // With no rows to show, any open suggestion popup is dismissed instead of showing an empty
        // one.
        if (menu.size() == 0) {
            PopupMenuHelper.dismissMenu();
        } else {
            PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
            options.menu = menu;
            options.useBoundsWidth = true;
            options.anchorView = parentView;
            options.itemStyle = listener;
            // autoDismiss is off, so the popup stays up until a later call replaces it or one of
            // the dismissMenu calls in this class closes it.
            options.autoDismiss = false;
            PageUtils.setPopupInsets(options);

            // The cast assumes AppContext.getContext() returns the current Activity. It would throw if it
            // returned a plain application context.
            PopupMenuHelper.showMenu((Activity) context, options);
        }
    }

    /**
     * Returns null when no history is stored; otherwise at most two history entries, in stored
     * order, whose keyword contains the given text as a case-sensitive substring. Example: history
     * "red shoes", "blue", "red hat", "red cap" with keyword "red" gives "red shoes" and "red
     * hat". An empty keyword yields an empty list, not null.
     */
    private static ArrayList<SearchHistoryItem> findSuggestions(String keyword) {
        Context context = AppContext.getContext();
        ArrayList<SearchHistoryItem> list = SearchHistory.loadHistory(context);
        ArrayList<SearchHistoryItem> result = null;
        if (list != null) {
            result = new ArrayList<SearchHistoryItem>();
            for (SearchHistoryItem si : list) {
                if (!TextUtils.isEmpty(keyword) && si.keyword.contains(keyword)) {
                    result.add(si);
                    if (result.size() == 2) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Values for Message.what; each share or notification entry point posts one of these with its
     * arguments in obj.
     */
    private static final int MSG_IMAGE_SHARE_QUICKLY = 0x02;
    private static final int MSG_NOTIFICATION_SHOWED = 0x03;
    private static final int MSG_COLLECTION_SHOWED = 0x05;
    private static final int MSG_VIDEO_SHARE_QUICKLY = 0x04;
    private static final int MSG_SCREENSHOT = 0x01;

    /**
     * Bound to the main looper, so every case builds and shows its page on the UI thread whatever
     * thread posted the message. Returning false lets Handler's own handleMessage run afterwards,
     * which does nothing in the base class.
     */
    private static Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCREENSHOT: {
                    Context context = AppContext.getContext();

                    Intent intent = new Intent();
                    // args is [title, content] as filled by shareScreenshot; the extras mark the
                    // create page as a standalone screenshot share.
                    String[] args = (String[]) msg.obj;
                    intent.putExtra("standalone-mode", true);
                    intent.putExtra("screenshot", true);
                    intent.putExtra("pageSource", "quick_share_screenshot");

                    // A fresh draft reaches CreateTopicPage through params under "draft"; the
                    // video and image cases follow the same pattern.
                    TopicDraft draft = DraftManager.createTopicDraft(context);
                    draft.title = args[0];
                    draft.content = args[1];
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("draft", draft);

                    CreateTopicPage page = new CreateTopicPage(context, intent, params);

                    OverlayController.showPage(page);
                    StatsReporter.logEvent(AppContext.getContext(), "quick_share_screenshot", LoginManager.isLoggedIn(), null);
                    com.elmetia.tools.Analytics.logEvent("take_screenshot");
                }
                    break;
                case MSG_VIDEO_SHARE_QUICKLY: {
                    Intent intent = new Intent();
                    // Layout filled by shareVideo: args[0] is the video path, args[1] the title
                    // and args[2] the description; the path becomes the draft's single video.
                    String[] args = (String[]) msg.obj;

                    TopicDraft draft = DraftManager.createTopicDraft(AppContext.getContext());
                    draft.title = args[1];
                    draft.content = args[2];
                    VideoModel video = new VideoModel();
                    video.path = args[0];
                    draft.video = video;

                    intent.putExtra("standalone-mode", true);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("draft", draft);
                    intent.putExtra("pageSource", "quick_share_video");
                    CreateTopicPage ctp = new CreateTopicPage(AppContext.getContext(), intent, params);
                    OverlayController.showPage(ctp);
                    StatsReporter.logEvent(AppContext.getContext(), "quick_share_video", LoginManager.isLoggedIn(), null);
                }
                    break;
                case MSG_IMAGE_SHARE_QUICKLY: {
                    Intent intent = new Intent();
                    // Same layout as the video case, filled by shareImage; the path is passed to
                    // addImage as its second argument.
                    String[] args = (String[]) msg.obj;

                    TopicDraft draft = DraftManager.createTopicDraft(AppContext.getContext());
                    draft.title = args[1];
                    draft.content = args[2];
                    draft.addImage(null, args[0], true);

                    intent.putExtra("standalone-mode", true);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("draft", draft);
                    intent.putExtra("pageSource", "quick_share_image");
                    CreateTopicPage ctp = new CreateTopicPage(AppContext.getContext(), intent, params);
                    OverlayController.showPage(ctp);
                    StatsReporter.logEvent(AppContext.getContext(), "quick_share_image", LoginManager.isLoggedIn(), null);
                    com.elmetia.tools.Analytics.logEvent("quick_share");
                }
                    break;
                case MSG_NOTIFICATION_SHOWED: {
                    String pageSource = null;
                    // Map built by sendTopicNotification. Its values are unboxed here, so each key
                    // must be present or unboxing throws NullPointerException.
                    Map<String, Object> mso = (Map<String, Object>) msg.obj;
                    boolean inline = (Boolean) mso.get("inline");
                    Intent intent = new Intent();
                    intent.putExtra("standalone-mode", !inline);
                    Topic topic = new Topic();
                    topic.topicId = (Long) mso.get("topicId");
                    int from = (Integer) mso.get("from");
                    // from values 0, 1 and 2 choose the page source; any other value leaves it
                    // null, and that null still goes into the intent and, when not inline, to
                    // logEvent.
                    if (from == 0) {
                        pageSource = "mid_notification";
                    } else if (from == 1) {
                        pageSource = "interstitial_notification";
                    } else if (from == 2) {
                        pageSource = "link";
                    }
                    intent.putExtra("pageSource", pageSource);

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The reply page gets a Topic that holds only the id, under the "mode" key.
                    params.put("mode", topic);

                    TopicReplyPage trp = new TopicReplyPage(AppContext.getContext(), intent, params);
                    // Inline opens the page with animation on top of the current panel's top page
                    // and logs no stats; if no panel is showing, nothing opens. Otherwise the page
                    // opens as a standalone overlay and the open is logged under the page source.
                    if (inline) {
                        ExpressionPanel panel = OverlayController.getPage();
                        if (panel != null) {
                            BasePage top = (BasePage) panel.getTopPage();
                            top.showPageWithAnim(AppContext.getContext(), trp);
                        }
                    } else {
                        OverlayController.showPage(trp);
                        StatsReporter.logEvent(AppContext.getContext(), pageSource, LoginManager.isLoggedIn(), null);
                    }
                }
                    break;
                case MSG_COLLECTION_SHOWED: {
                    String pageSource = null;
                    Map<String, Object> mso = (Map<String, Object>) msg.obj;
                    boolean inline = (Boolean) mso.get("inline");
                    Intent intent = new Intent();
                    intent.putExtra("standalone-mode", !inline);
                    TopicCollection collection = new TopicCollection();
                    // sendCollectionNotification stores the id as a Long; toString turns it into
                    // its decimal form because collectionId is a String.
                    collection.collectionId = mso.get("collectionId").toString();
                    int from = (Integer) mso.get("from");
                    // Only from values 0 and 1 are mapped here; 2 and any other value leave the
                    // page source null.
                    if (from == 0) {
                        pageSource = "mid_notification";
                    } else if (from == 1) {
                        pageSource = "interstitial_notification";
                    }
                    intent.putExtra("pageSource", pageSource);

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("mode", collection);
                    // Same inline or standalone split as the topic case; "source" tells the
                    // details page it was opened from a notification.
                    params.put("source", "notification");

                    CollectionDetailsController trp = new CollectionDetailsController(AppContext.getContext(), intent, params);
                    if (inline) {
                        ExpressionPanel panel = OverlayController.getPage();
                        if (panel != null) {
                            BasePage top = (BasePage) panel.getTopPage();
                            top.showPageWithAnim(AppContext.getContext(), trp);
                        }
                    } else {
                        OverlayController.showPage(trp);
                        StatsReporter.logEvent(AppContext.getContext(), pageSource, LoginManager.isLoggedIn(), null);
                    }
                }
                    break;
            }

            return false;
        }
    });

    /**
     * Set recommended topic image span
     *
     * @param eText        target EmojiText
     * @param topic        topic info
     * @param isDefaultImg true to show the image placeholder text, otherwise only the icon
     */
    public static void setTopicImageText(KTEmojiText eText, Topic topic, boolean isDefaultImg) {
        // Only highlighted topics get the badge; for any other topic the text view is left
        // unchanged. The text after the marker is the trimmed title, else the content, else the
        // image placeholder in brackets when isDefaultImg is true, else nothing but a space.
        if (topic.highlighted) {
            // Storing the result fills the cache that getRecommendedTagDrawable checks first, so
            // later calls reuse the same bitmap.
            recommendedTagDrawable = getRecommendedTagDrawable();
            eText.setMarkerDrawable(EmojiHelper.IMAGE_MARKER, recommendedTagDrawable);

            CharSequence displayContent = topic.getContent();
            if (!TextUtils.isEmpty(topic.title)) {
                eText.setImageText(EmojiHelper.IMAGE_MARKER + " " + topic.title.trim());
            } else if (!TextUtils.isEmpty(displayContent)) {
                eText.setImageText(EmojiHelper.IMAGE_MARKER + " " + displayContent);
            } else if (isDefaultImg) {
                Context context = AppContext.getContext();
                eText.setImageText(EmojiHelper.IMAGE_MARKER + " [" + context.getString(R.string.kt_tip_chattype_image) + "]");
            } else {
                eText.setImageText(EmojiHelper.IMAGE_MARKER + " ");
            }
        }
    }

    public static void setTagText(KTEmojiText textView, CharSequence text) {
        // Same badge setup as setTopicImageText, but for any text and with no highlighted check.
        recommendedTagDrawable = getRecommendedTagDrawable();
        textView.setMarkerDrawable(EmojiHelper.IMAGE_MARKER, recommendedTagDrawable);
        textView.setImageText(EmojiHelper.IMAGE_MARKER + " " + text);
    }

    /**
     * Entry point while the user types: it trims the keyword, matches history synchronously, then
     * requests keyword tips and shows the merged menu when the reply arrives, registering the
     * request tag with the page. Suggestions appear only in portrait; in landscape a non-empty
     * keyword does nothing, not even a dismiss.
     */
    public static void searchAndShowSuggestions(final View parentView, final BasePage page, final String keyword, final ActionMenu.ActionMenuListener listener) {
        searchKeyword = keyword;
        if (!TextUtils.isEmpty(searchKeyword)) {
            searchKeyword = searchKeyword.trim();
            if (parentView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Trimming can leave an empty string, e.g. "   " becomes "", which fails this
                // check and dismisses the menu.
                if (searchKeyword.length() >= 1) {
                    final ArrayList<SearchHistoryItem> history = findSuggestions(searchKeyword);
                    // The request sends the untrimmed keyword, while history was matched with the
                    // trimmed one.
                    page.addRequestTag(TopicApi.fetchKeywordTips(keyword, "5", new KTNetRequestAdapter() {

                        @Override
                        public void onFinish(KTNetRequest request, boolean result, Object obj, Object data) {
                            // A failed request leaves whatever menu is open unchanged; a null
                            // TipList just means only history rows are offered.
                            if (result) {
                                TipList tl = (TipList) obj;
                                ArrayList<SearchHistoryItem> tips = null;
                                if (tl != null) {
                                    tips = tl.tips;
                                }
                                // This reads the shared field, not the captured keyword, so if a
                                // later call cleared it with an empty keyword, this late reply
                                // dismisses the menu instead of showing it.
                                if (!TextUtils.isEmpty(searchKeyword)) {
                                    showSuggestionMenu(parentView, history, tips, listener);
                                } else {
                                    PopupMenuHelper.dismissMenu();
                                }
                            }
                        }
                    }));
                } else {
                    PopupMenuHelper.dismissMenu();
                }
            }
        } else {
            PopupMenuHelper.dismissMenu();
        }
    }

    /**
     * Flattens the images of every TopicData row in the adapter into imageList, in row order, and
     * returns the position of imgUrl among them, compared ignoring case. imageList is appended to,
     * not cleared. If nothing matches, the result equals imageList.size(). Example: rows with
     * images [a, b] and [c] and imgUrl "C" give the list a, b, c and index 2.
     */
    public static int indexOfItem(ItemAdapter adapter, String imgUrl, List<ImageData> imageList) {
        int index = 0;

        if (adapter != null && !TextUtils.isEmpty(imgUrl)) {
            List<ListItem> items = adapter.getItems();
            if (items != null) {
                for (ListItem item : items) {
                    Identifiable dataObj = item.getData();
                    List<String> images = null;
                    if (dataObj instanceof TopicData) {
                        TopicData topic = (TopicData) dataObj;
                        images = topic.getImages();
                    }

                    if (images != null) {
                        int size = images.size();
                        for (int i = 0; i < size; i++) {
                            ImageData data = new ImageData();
                            data.url = images.get(i);
                            imageList.add(data);
                        }
                    }
                }
            }
        }

        // The search covers the whole list, including any entries the caller had already put in
        // it.
        for (ImageData data : imageList) {
            if (imgUrl.equalsIgnoreCase(data.url)) {
                break;
            }
            index++;
        }
        return index;
    }

    public static void previewImage(String imgUrl, ListView listView, BasePage page, boolean enabled) {
        ArrayList<ImageData> imageList = new ArrayList<ImageData>();

        Intent intent = new Intent();
        HashMap<String, Object> params = new HashMap<String, Object>();
        intent.putExtra("image_isPreview", true);
        // indexOfItem fills imageList as a side effect, and that same list object is put into
        // params below, so the position matches the gallery's order.
        intent.putExtra("image_postion", indexOfItem(ItemAdapter.from(listView), imgUrl, imageList));
        intent.putExtra("promote_enabled", enabled);
        params.put("image_urls", imageList);
        PageUtils.showImageGallery(intent, params, page);
    }

    /**
     * Joins the three strings and colors consecutive ranges: text in primary, s1 in hint, s2 in
     * secondary. Each start += in an end argument passes the old start as the begin and then
     * advances it. Example: "Tom", " · ", "3m" give spans 0 to 3, 3 to 6 and 6 to 8. An empty s1
     * gets no span, so s2 starts right after text.
     */
    public static Spanned buildColoredText(String text, String s1, String s2) {
        Resources res = AppContext.getContext().getResources();

        ForegroundColorSpan primarySpan = new ForegroundColorSpan(res.getColor(R.color.kt_theme_primary_textcolor));
        ForegroundColorSpan hintSpan = new ForegroundColorSpan(res.getColor(R.color.kt_theme_hint_textcolor));
        ForegroundColorSpan secondarySapn = new ForegroundColorSpan(res.getColor(R.color.kt_theme_secondary_textcolor));

        int start = 0;
        SpannableString str = new SpannableString(text + s1 + s2);
        str.setSpan(primarySpan, start, start += text.length(), 0);

        if (!TextUtils.isEmpty(s1)) {
            str.setSpan(hintSpan, start, start += s1.length(), 0);
        }
        str.setSpan(secondarySapn, start, start += s2.length(), 0);
        return str;
    }

    /**
     * Returns the cached badge when set; otherwise draws a new one on every call without storing
     * it, leaving the caching to callers. The bitmap is the text bounds width plus 4dp on each
     * side, and the icon height dimension plus 2dp above and below. Example: text 60px wide with
     * 4dp equal to 8px gives w = 76.
     */
    public static BitmapDrawable getRecommendedTagDrawable() {
        if (recommendedTagDrawable != null) {
            return recommendedTagDrawable;
        }
        Context context = AppContext.getContext();
        Resources res = context.getResources();
        String str = res.getString(R.string.kt_recommended_topics);
        int gap = SysUtils.dipToPx(context, 4.0F);
        int v2gap = SysUtils.dipToPx(context, 2.0F);

        Paint p = new Paint();
        p.setColor(0xFFE74C3C);
        p.setTextSize(res.getDimensionPixelSize(R.dimen.lanvotec_text_size_medium));
        Rect bounds = new Rect();
        p.getTextBounds(str, 0, str.length(), bounds);
        int w = bounds.width() + gap * 2;
        int h = v2gap * 2 + res.getDimensionPixelSize(R.dimen.kt_topic_recommended_icon_heigh);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        RectF rectf = new RectF();
        // A 1dp inset keeps the stroke inside the bitmap; the same value is used as the corner
        // radius.
        rectf.top = rectf.left = SysUtils.dipToPx(context, 1.0F);
        rectf.right = w - rectf.left * 2;
        rectf.bottom = h - rectf.left * 2;
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setStrokeWidth(SysUtils.dipToPx(context, 1.0F));
        c.drawRoundRect(rectf, rectf.left, rectf.left, p);

        p.setStyle(Paint.Style.FILL);
        p.setFakeBoldText(true);
        p.setTextAlign(Paint.Align.CENTER);
        // The text is centered at w / 2. Because ascent is negative, the baseline sits at (h +
        // |ascent|) / 2 minus the inset; for h 40 and ascent -20 that is 30 minus the inset.
        c.drawText(str, w / 2, (h - p.ascent()) / 2f - rectf.left, p);

        BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        // Bounds are set explicitly to the bitmap size, w by h.
        drawable.setBounds(0, 0, w, h);
        return drawable;
    }

    /**
     * Queues the image share for the main thread; it does nothing when the SDK is disabled. The
     * array order must match what MSG_IMAGE_SHARE_QUICKLY reads: path, title, description.
     */
    public static void shareImage(String picPath, String title, String desp) {
        if (SdkConfig.enabled) {
            String[] args = new String[3];
            args[0] = picPath;
            args[1] = title;
            args[2] = desp;
            handler.obtainMessage(MSG_IMAGE_SHARE_QUICKLY, args).sendToTarget();
        }
    }

    public static void shareScreenshot(String filePath, String title) {
        // Requires the SDK to be enabled and the FeatureGate check for 2048L to pass.
        if (SdkConfig.enabled && FeatureGate.isEnabled(2048L)) {
            String[] args = new String[2];
            // [title, content] as MSG_SCREENSHOT reads them (it gave the path as the title); the
            // post page picks the newest screenshot itself
            args[0] = title;
            // args[1] is left null, so the draft's content starts null.
            handler.obtainMessage(MSG_SCREENSHOT, args).sendToTarget();
        }
    }

    public static void shareVideo(String videoPath, String title, String desp) {
        // Video sharing also requires the video feature flag.
        if (SdkConfig.enabled && SdkConfig.FeatureFlags.isVideoEnabled()) {
            String[] args = new String[3];
            args[0] = videoPath;
            args[1] = title;
            args[2] = desp;
            handler.obtainMessage(MSG_VIDEO_SHARE_QUICKLY, args).sendToTarget();
        }
    }

    /**
     * pageMode true opens the topic inline over the current panel, false opens a standalone
     * overlay and logs stats; from picks the page source as 0, 1 or 2. The values are boxed into
     * the map here and unboxed by the handler.
     */
    public static void sendTopicNotification(long id, int from, boolean pageMode) {
        Map<String, Object> mso = new HashMap<String, Object>();
        mso.put("topicId", id);
        mso.put("from", from);
        mso.put("inline", pageMode);
        handler.obtainMessage(MSG_NOTIFICATION_SHOWED, mso).sendToTarget();
    }

    /**
     * Bind item tag and color
     */
    public static void bindAdminTag(Context context, View view, UserModel data, boolean isCommunity) {
        // Returns early when view or data is null. The tag shows only for official accounts or a
        // role above zero, official getting the admin label and others the moderator label. The
        // title takes the theme color for those roles, otherwise the dark primary color in
        // community lists and the hint color elsewhere; the view must contain kt_item_title.
        if (view == null || data == null) {
            return;
        }
        View tagText = view.findViewById(R.id.kt_item_tag);
        boolean hasRole = data.official || data.role > 0;
        if (tagText != null) {
            tagText.setVisibility(hasRole ? View.VISIBLE : View.GONE);
            if (hasRole) ((TextView) tagText).setText(data.official ? R.string.kt_account_adm : R.string.kt_account_mod);
        }
        TextView title = (TextView) view.findViewById(R.id.kt_item_title);
        Resources res = context.getResources();
        title.setTextColor(hasRole ? res.getColor(R.color.kt_theme_color) : res.getColor(isCommunity ? R.color.kt_theme_primary_textcolor_dark : R.color.kt_theme_hint_textcolor));
    }

    /**
     * The page-source extra is handed to requireLogin with the intent; CreateTopicPage opens with
     * a fresh draft only when requireLogin returns true.
     */
    public static final void openPostPage(Context context, BasePage page) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", page.getPageConfig().pageName);
        boolean logged = PageUtils.requireLogin(page, intent);
        if (logged) {
            TopicDraft draft = DraftManager.createTopicDraft(context);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("draft", draft);
            page.showPageWithAnim(context, new CreateTopicPage(context, intent, params));
        }
    }

    /**
     * After the login check, a confirmation dialog is shown; the delete request starts only from
     * its listener. On success kt.deletedtopic is posted with no object; on failure
     * PageUtils.showErrorToast receives the error data.
     */
    public static void deleteTopic(final Context context, final Topic topic, final BasePage page) {
        boolean logged = PageUtils.requireLogin(page, null);
        if (logged) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // hideLoading before the request and cancelLoading in its callback bracket the
                    // request, the same pairing likeTopic and the favorite methods use.
                    page.hideLoading();
                    int requestTag = TopicApi.deleteTopic(topic.topicId, new KTNetRequestAdapter() {

                        @Override
                        public void onFinish(KTNetRequest request, boolean result, Object obj, Object data) {
                            page.cancelLoading();
                            if (result) {
                                Notification notification = new Notification("kt.deletedtopic");
                                NotificationCenter.post(notification);
                            } else {
                                PageUtils.showErrorToast(data);
                            }
                        }

                    });

                    page.addRequestTag(requestTag);
                }

            };
            DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), listener, true);
        }
    }

    /**
     * ReportPage receives the user id boxed as a Long under "reportId" with type 5; reportTopic
     * uses the topic id with type 1. Either page opens only after login.
     */
    public static void reportUser(Context context, UserModel user, BasePage page) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", page.getPageConfig().pageName);

        boolean logged = PageUtils.requireLogin(page, intent);
        if (logged) {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("reportId", Long.valueOf(user.userId));
            params.put("type", 5);

            page.showPageWithAnim(context, new ReportPage(context, intent, params));
        }
    }

    public static void reportTopic(Context context, Topic topic, BasePage page) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", page.getPageConfig().pageName);

        boolean logged = PageUtils.requireLogin(page, intent);
        if (logged) {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("reportId", topic.topicId);
            params.put("type", 1);

            page.showPageWithAnim(context, new ReportPage(context, intent, params));
        }
    }

    /**
     * Counters change only after the server reports success; kt.likedtopic carries this same topic
     * object, and the static observer also clears the summaries cache for it. On failure data is
     * cast to KTError and its description shown.
     */
    public static void likeTopic(Context context, final Topic topic, final BasePage page) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", page.getPageConfig().pageName);

        boolean logged = PageUtils.requireLogin(page, intent);
        if (logged) {

            page.hideLoading();

            page.addRequestTag(TopicApi.likeTopic(String.valueOf(topic.topicId), new KTNetRequestAdapter() {

                @Override
                public void onFinish(KTNetRequest request, boolean result, Object obj, Object data) {
                    page.cancelLoading();
                    if (result) {
                        topic.likeCount++;
                        topic.liked = true;

                        Notification notification = new Notification("kt.likedtopic");
                        notification.obj = topic;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) data;
                        Tools.showToast(error.description);
                    }
                }

            }));
        }
    }

    /**
     * No loading calls here. On success likedState becomes 1 and kt.likedreply is posted; that
     * name is not among those the static observer registers, so the summaries cache is left as it
     * is.
     */
    public static void likeReply(Context context, final Reply reply, final BasePage page) {
        boolean logged = PageUtils.requireLogin(page, null);
        if (logged) {
            page.addRequestTag(TopicApi.likeTopicReply(reply.replyId, reply.topicId, new KTNetRequestAdapter() {

                @Override
                public void onFinish(KTNetRequest request, boolean result, Object obj, Object data) {
                    if (result) {
                        reply.likeCount++;
                        reply.likedState = 1;

                        Notification notification = new Notification("kt.likedreply");
                        notification.obj = reply;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) data;
                        Tools.showToast(error.description);
                    }
                }

            }));
        }
    }

    /**
     * Mirror of likeTopic: on success likeCount drops by one, liked is cleared and kt.unlikedtopic
     * is posted.
     */
    public static void unlikeTopic(Context context, final Topic topic, final BasePage page) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", page.getPageConfig().pageName);

        boolean logged = PageUtils.requireLogin(page, intent);
        if (logged) {

            page.hideLoading();

            page.addRequestTag(TopicApi.unlikeTopic(String.valueOf(topic.topicId), new KTNetRequestAdapter() {

                @Override
                public void onFinish(KTNetRequest request, boolean result, Object obj, Object data) {
                    page.cancelLoading();

                    if (result) {
                        topic.likeCount--;
                        topic.liked = false;

                        Notification notification = new Notification("kt.unlikedtopic");
                        notification.obj = topic;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) data;
                        Tools.showToast(error.description);
                    }
                }

            }));
        }
    }

    /**
     * Mirror of likeReply: on success likeCount drops by one, likedState becomes 0 and
     * kt.unlikedreply is posted.
     */
    public static void unlikeReply(Context context, final Reply reply, final BasePage page) {

        boolean logged = PageUtils.requireLogin(page, null);
        if (logged) {
            page.addRequestTag(TopicApi.unlikeTopicReply(reply.replyId, reply.topicId, new KTNetRequestAdapter() {

                @Override
                public void onFinish(KTNetRequest request, boolean result, Object obj, Object data) {
                    page.cancelLoading();

                    if (result) {
                        reply.likeCount--;
                        reply.likedState = 0;

                        Notification notification = new Notification("kt.unlikedreply");
                        notification.obj = reply;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) data;
                        Tools.showToast(error.description);
                    }
                }

            }));
        }
    }

    /**
     * On success favoriteCount rises by one and kt.favoritedtopic, which also clears the summaries
     * cache through the static observer, is posted with the topic.
     */
    public static void favoriteTopic(Context context, final Topic topic, final BasePage page) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", page.getPageConfig().pageName);

        boolean logged = PageUtils.requireLogin(page, intent);
        if (logged) {

            page.hideLoading();

            page.addRequestTag(TopicApi.favoriteTopic(topic.topicId, new KTNetRequestAdapter() {

                @Override
                public void onFinish(KTNetRequest request, boolean result, Object obj, Object data) {
                    page.cancelLoading();
                    if (result) {
                        topic.favoriteCount++;
                        topic.favorited = true;

                        Notification notification = new Notification("kt.favoritedtopic");
                        notification.obj = topic;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) data;
                        Tools.showToast(error.description);
                    }
                }

            }));
        }
    }

    /**
     * Mirror of favoriteTopic: on success favoriteCount drops by one and favorited is cleared.
     */
    public static void unfavoriteTopic(Context context, final Topic topic, final BasePage page) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", page.getPageConfig().pageName);

        boolean logged = PageUtils.requireLogin(page, intent);
        if (logged) {

            page.hideLoading();

            page.addRequestTag(TopicApi.unfavoriteTopic(topic.topicId, new KTNetRequestAdapter() {

                @Override
                public void onFinish(KTNetRequest request, boolean result, Object obj, Object data) {
                    page.cancelLoading();
                    if (result) {
                        topic.favoriteCount--;
                        topic.favorited = false;

                        Notification notification = new Notification("kt.unfavoritedtopic");
                        notification.obj = topic;
                        NotificationCenter.post(notification);
                    } else {
                        KTError error = (KTError) data;
                        Tools.showToast(error.description);
                    }
                }

            }));
        }
    }

    /**
     * The id goes into the map as a Long and the handler converts it to a String; only from values
     * 0 and 1 map to a page source there.
     */
    public static void sendCollectionNotification(long id, int from, boolean pageMode) {
        Map<String, Object> mso = new HashMap<String, Object>();
        mso.put("collectionId", id);
        mso.put("from", from);
        mso.put("inline", pageMode);
        handler.obtainMessage(MSG_COLLECTION_SHOWED, mso).sendToTarget();
    }

    /**
     * submit a draft
     */
    public static void submitDraft(TopicDraft draft) {
        // The draft's status is set to 1 before the task takes it, and the task runs on the shared
        // executor alongside up to four others. The static observer toasts the batch result when a
        // completion notification with obj "topic" arrives.
        TopicPublishTask task = new TopicPublishTask();
        draft.status = 1;
        task.draft = draft;
        task.execute(getExecutor());
    }
}
