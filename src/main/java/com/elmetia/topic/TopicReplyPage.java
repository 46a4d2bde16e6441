/*
 * Shows one topic with its paged replies in a list page. The constructor takes the topic from the
 * params or from a deep-link id, and onViewCreated starts loadTopic. loadTopic fetches the detail,
 * and for a vote with child topics it goes through attachTopicsToReplies first. setupListHeaders
 * then builds the reward, vote and topic headers and calls loadReplies, whose results become
 * TopicReplyAdapter rows. onItemAction turns integer action codes from rows and the detail header
 * into menus, pages and requests. handleNotification keeps `topic`, `previousTopic` and the
 * headers in step with events from other pages, while `refreshRequested` and `replyLoading` decide
 * how loading indicators end and stop overlapping reply loads.
 */
package com.elmetia.topic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.adapter.TopicReplyAdapter;
import com.elmetia.adapter.VoteAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.BindingState;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.s.pagination.TopicReplyPagination;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameReward;
import com.elmetia.model.ImageData;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.Paginator;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.Reply;
import com.elmetia.model.ReplyAnswer;
import com.elmetia.model.Topic;
import com.elmetia.model.UserModel;
import com.elmetia.model.Vote;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.BasePage.PageConfig;
import com.elmetia.phonebinding.UserProfilePage;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.sdk.R;
import com.elmetia.sns.KTSNSUtils;
import com.elmetia.sns.ShareParams;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.draft.DraftManager;
import com.elmetia.draft.TopicDraft;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.topic2.TopicDetailView;
import com.elmetia.widget.KTCompoundText;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The page displays details of a topic
 * 话题详情页面，展示话题详情和对应的回复
 */

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class TopicReplyPage extends ListPage implements ActionListener {
    /**
     * Draft passed in under "source_draft". onPageAction reuses it only while its status is 0;
     * otherwise it builds a fresh reply draft for the topic.
     */
    private TopicDraft draft;
    /**
     * Current topic. It is swapped for the parsed detail on each successful load and set to null
     * on a failed load and on release. The title-bar click handlers check for null and show a
     * "content removed" toast.
     */
    private Topic topic;
    /**
     * Rows backing the list adapter. It is replaced when the first page arrives, and later pages
     * are appended to it in showReplies.
     */
    private ArrayList<ListItem> replies;
    /**
     * Detail header for the topic. setupListHeaders creates it only when null, and resetReplyList
     * and release set it to null, so the next header setup builds a fresh one.
     */
    private TopicDetailView topicAdapter;
    /**
     * Computed once in the constructor. It decides whether the title bar gets a share button and
     * whether a share reward can produce the reward header.
     */
    private boolean shareEnabled;
    /**
     * Both headers inflate the same kt_topic_sharecampaign layout. A null field means that header
     * is not attached to the list, which the add and remove helpers depend on.
     */
    private View rewardHeaderView;
    private View voteHeaderView;
    /**
     * Static, so it is shared by every instance of this page; release clears it.
     */
    public static CheckBox sharedCheckBox;
    /**
     * Set by onReset for a pull-to-refresh. While it is true, request callbacks clear it instead
     * of calling cancelLoading, and updateStatusBarMargin skips the full loading indicator.
     */
    private boolean refreshRequested;
    final KTPromotePosition promotePosition = KTPromoteManager.getPosition("ad_reply_list");
    /**
     * Guards updateStatusBarMargin against starting a second loadReplies while one is in flight.
     * It is cleared as the last step of the loadReplies callback.
     */
    private boolean replyLoading = false;

    /**
     * params key "mode" carries a full Topic. Without it, only the id is known, so a bare Topic
     * with just topicId is built and the detail request fills in the rest.
     */
    public TopicReplyPage(Context context, Intent launchMode, HashMap<String, Object> params) {
        super(context, launchMode, params);
        this.topic = (Topic) params.get("mode");
        if (topic == null) {
            // The id is parsed with Long.parseLong, so a non-numeric first entry throws
            // NumberFormatException during construction.
            ArrayList<String> params2 = launchMode.getStringArrayListExtra("page-params");
            //从deeplink进入时，topicid一直都是params2的第一个参数
            String param = params2.get(0);
            Topic topic = new Topic();
            topic.topicId = Long.parseLong(param);
            this.topic = topic;
        }
        // Kept as given. It may be null, and onPageAction handles that.
        this.draft = (TopicDraft) params.get("source_draft");
        // Region 0 queries the "China" set of postStatus plugins and any other region queries
        // "International". Sharing is enabled only when that query returns at least one plugin.
        ArrayList<KTPlugin> plugins = KTSNS.getPlugins(context, "postStatus", BindingState.getRegion() == 0 ? "China" : "International");
        shareEnabled = plugins != null && !plugins.isEmpty();
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        // The layout exists only after super runs, so the list view is looked up afterwards.
        super.onViewCreated(context, view);
        listView = (ListView) view.findViewById(R.id.lanvotec_topicrepley_listview);
        // The pull-refresh wrapper is installed before loadTopic, because loadTopic resets it.
        setupPullRefresh(listView);
        loadTopic();
    }

    @Override
    protected String[] getEventNames() {
        return new String[]{
                "kt.deletedtopic",
                "kt.likedtopic",
                "kt.unlikedtopic",
                "kt.favoritedtopic",
                "kt.unfavoritedtopic",
                "kt.likedreply",
                "kt.unlikedreply",
                "kt.login",
                "kt.reportedtopic",
                "kt.reportedreply",
                "kt.locktopicchange",
                "kt.highlighttopicchange",
                "kt.unhighlighttopicchange"};
    }

    @Override
    protected void handleNotification(Notification note) {
        super.handleNotification(note);
        if (note.hasName("kt.createdreply")) {
            // previousTopic is only set after a successful detail load; the topic-id checks below
            // return while it is null.
            if (topic != null) {
                topic.replyCount++;
            }
            // Rebinds the header counters after the increment, then lets the base page deliver any
            // notifications it held back.
            topicAdapter.updateViews(true);
            flushPendingNotifications();
        } else if (note.hasName("kt.deletedtopic")) {
            // A deleted topic cannot be shown any more, so the page closes itself.
            exitWithAnim(getContext());
        } else if (note.hasName("kt.likedtopic")) {
            // This local shadows the field. It is the topic carried by the notification, not the
            // one on screen.
            Topic topic = (Topic) note.obj;
            // Notifications for other topics, or arriving before a successful load, are ignored.
            if (previousTopic == null || topic.topicId != previousTopic.topicId) {
                return;
            }
            if (previousTopic != null) {
                previousTopic.likeCount++;
                previousTopic.liked = true;
            }
            // Notifications can arrive after release or before the headers exist, so the header
            // rebind is skipped in both cases. Action 1 makes the detail header refresh its state.
            if (false == isReleased() && topicAdapter != null) {
                topicAdapter.onAction(1, 0, null);
            }
        } else if (note.hasName("kt.unlikedtopic")) {
            Topic topic = (Topic) note.obj;
            if (previousTopic == null || topic.topicId != previousTopic.topicId) {
                return;
            }
            if (previousTopic != null) {
                previousTopic.likeCount--;
                previousTopic.liked = false;
            }
            // Same rebind as for a like, now showing the decremented count and the cleared flag.
            if (false == isReleased() && topicAdapter != null) {
                topicAdapter.onAction(1, 0, null);
            }
        } else if (note.hasName("kt.favoritedtopic")) {
            Topic topic = (Topic) note.obj;
            if (previousTopic == null || topic.topicId != previousTopic.topicId) {
                return;
            }
            if (previousTopic != null) {
                previousTopic.favoriteCount++;
                previousTopic.favorited = true;
            }
            // force update favorite icon with animation
            updateFavoriteIcon(true);
        } else if (note.hasName("kt.unfavoritedtopic")) {
            Topic topic = (Topic) note.obj;
            if (previousTopic == null || topic.topicId != previousTopic.topicId) {
                return;
            }
            if (previousTopic != null) {
                previousTopic.favoriteCount--;
                previousTopic.favorited = false;
            }
            // force update favorite icon with animation
            updateFavoriteIcon(true);
        }
        //处理登录事件
        else if (LoginManager.isLoginEvent(note)) {
            // Any login event fetches the detail again, so the topic shown matches the signed-in
            // user.
            loadTopic();
        } else if (note.hasName("kt.likedreply")
                || note.hasName("kt.unlikedreply")) {
            // Like and unlike both end in the same row refresh. The row is found by the reply id
            // among list items, and a reply that is not in this list is ignored.
            Reply pushedReply = (Reply) note.obj;
            ListItem item = PageUtils.findListItem(listView, pushedReply.getId());
            if (item != null) {
                // Action 2 tells the row to update its like state, and refreshView redraws only
                // that row instead of the whole list.
                item.onAction(2, 0, null);
                item.refreshView(listView);
            }
        } else if (note.hasName("kt.reportedtopic")) {
            // On a released page there is nothing to close.
            if (isReleased()) {
                return;
            }
            exitWithAnim(getContext());
        } else if (note.hasName("kt.reportedreply")) {
            // A reported reply is taken out of the list locally, matched by its numeric id turned
            // into a string.
            Reply reply = (Reply) note.obj;
            ListItem item = PageUtils.findListItem(listView, String.valueOf(reply.replyId));
            if (item != null) {
                // Removing a row changes the adapter data, so refresh must follow for the list to
                // redraw.
                ItemAdapter adapter = ItemAdapter.from(this.listView);
                adapter.removeItem(item);
                adapter.refresh();
            }
        } else if (note.hasName("kt.locktopicchange")) {
            // No topic-id comparison is made here, so any lock change received is applied to the
            // topic on screen.
            Topic remoteTopic = (Topic) note.obj;
            if (previousTopic != null) {
                previousTopic.locked = remoteTopic.locked;
            }
            if (false == isReleased() && topicAdapter != null) {
                topicAdapter.onAction(1, 0, null);
            }
            // A locked topic gets action icon 0, which hides the floating reply button. Unlocking
            // restores the reply button background, and updateQuickAction applies the change.
            getPageConfig().actionIconRes = remoteTopic.locked ? 0 : R.drawable.lanvotec_reply_button_bg;
            updateQuickAction();
        } else if (note.hasName("kt.highlighttopicchange") || note.hasName("kt.unhighlighttopicchange")) {
            //通知底层话题的state变更
            Topic remoteTopic = (Topic) note.obj;
            if (previousTopic != null) {
                previousTopic.highlighted = remoteTopic.highlighted;
            }
            if (false == isReleased() && topicAdapter != null) {
                topicAdapter.onAction(1, 0, null);
            }
        }
    }

    /**
     * Holds the topic as it was before the latest detail response replaced `topic`; counters in
     * the like and favorite notification handlers are applied to this object.
     */
    private Topic previousTopic;

    /**
     * Called after a reply is deleted on the server. The reply count is decremented on both topic
     * objects and the header counters are refreshed before the row is removed. The observer for
     * "kt.deletedreply" is registered here, just before confirmDeleteReply posts that
     * notification.
     */
    public void removeReply(ListItem target) {
        NotificationCenter.addObserver(this, "kt.deletedreply");
        topic.replyCount--;
        previousTopic.replyCount--;
        topicAdapter.updateViews(true);
        // The list view is looked up again from the page root, and the reply is removed through
        // its adapter followed by a refresh.
        ItemAdapter adapter = ItemAdapter.from((ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview));
        adapter.removeItem(target);
        adapter.refresh();
    }

    @Override
    public void onItemAction(final ListItem listItem, int action, final Object data) {
        switch (action) {
            case 0:
                reportReply((Reply) data);
                break;
            case 1:
                confirmDeleteReply(listItem, (Reply) data);
                break;
            case 2:
                TopicActionHelper.likeReply(getContext(), (Reply) data, this);
                break;
            case 3:
            // These codes only ask the user to log in; nothing happens afterwards.
            case 1005:
                PageUtils.requireLogin(this, null);
                break;
            case 4: {
                // Previews a single image. The URL is wrapped in an ImageData and passed under
                // "image_single_url" with the preview flag set.
                ImageData image = new ImageData();
                image.url = (String) data;
                Intent launchMode = new Intent();
                HashMap<String, Object> params = new HashMap<String, Object>();
                launchMode.putExtra("image_isPreview", true);
                params.put("image_single_url", image);
                PageUtils.showImageGallery(launchMode, params, this);
                break;
            }
            case 5:
                TopicActionHelper.unlikeReply(getContext(), (Reply) data, this);
                break;
            case 6: {
                // The menu anchors to the kt_item_menu view inside the tapped row, which is found
                // through the list item, so it opens beside that reply.
                View anchorView = PageUtils.findViewForItem((ListView) getView()
                        .findViewById(R.id.lanvotec_topicrepley_listview), listItem).findViewById(R.id.kt_item_menu);
                PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
                options.anchorView = anchorView;
                options.gravity = Gravity.RIGHT | Gravity.TOP;
                options.menu = new PopupMenu(getContext());
                ((Activity) getContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, options.menu);
                final Reply reply = (Reply) data;
                // Delete is offered only to the reply's author. Manage needs a logged-in user
                // whose PermissionModel.role is not 0.
                if (!reply.creator.isCurrentUser()) {
                    options.menu.removeItem(R.id.kt_menu_delete);
                }
                if (LoginManager.getLoginUser() == null || PermissionModel.role == 0) {
                    options.menu.removeItem(R.id.kt_menu_manage);
                }
                options.itemStyle = new ActionMenu.ActionMenuListener() {

                    @Override
                    public void onMenuOpened(ActionMenu menu) {

                    }

                    @Override
                    public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                        final int id = item.getItemId();
                        if (id == R.id.kt_menu_report) {
                            reportReply((Reply) data);
                        } else if (id == R.id.kt_menu_delete) {
                            confirmDeleteReply(listItem, (Reply) data);
                        } else if (id == R.id.kt_menu_manage) {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("model", reply);
                            // Type 3 marks the managed object as a reply; the topic menu below
                            // passes type 1 for a topic.
                            params.put("type", 3);
                            TopicManagePage tmp = new TopicManagePage(getContext(), null, params);
                            showPageWithAnim(getContext(), tmp);
                        }
                    }
                };
                showPopupMenu(options);
                break;
            }
            case 7:
            case 10:
                // A null topic does nothing, and a demoted topic shows the "reply locked" toast
                // instead. Code 7 always opens the sub-reply page without the keyboard. Code 10
                // shows the keyboard only when the topic is visible: a logged-in user tapping code
                // 10 on a visible topic gets isShowSoftInput true.
                if (topic != null) {
                    if (!topic.demoted) {
                        if (PageUtils.requireLogin(this, null)) {
                            HashMap<String, Object> params3 = new HashMap<String, Object>(1);
                            params3.put("mode", (Reply) data);
                            if (action == 10) {
                                params3.put("isShowSoftInput", topic.isVisible());
                            } else {
                                params3.put("isShowSoftInput", false);
                            }
                            SubReplyPage page = new SubReplyPage(getContext(), null, params3);
                            showPageWithAnim(getContext(), page);
                        }
                        // Breaks out whether or not the login check passed, so the locked toast is
                        // reached only for demoted topics.
                        break;
                    }
                    Analytics.showToast(R.string.kt_tip_reply_locked);
                }
                break;
            case 8: {
                // The row supplies the tapped view under "selectview" and the answer under
                // "replymodel". The view is used as the anchor for the menu.
                HashMap<String, Object> params = (HashMap<String, Object>) data;
                View viewForItem = (View) params.get("selectview");
                ReplyAnswer replyAnswer = (ReplyAnswer) params.get("replymodel");
                showReplyMenu(replyAnswer, viewForItem, listItem);
                break;
            }
            case 9: {
                UserModel model = (UserModel) data;
                HashMap<String, Object> params4 = new HashMap<String, Object>();
                params4.put("mode", model);
                // The profile page is created and shown with the application context from
                // AppContext rather than the page context.
                UserProfilePage page = new UserProfilePage(AppContext.getContext(), null, params4);
                showPageWithAnim(AppContext.getContext(), page);
                break;
            }
            case 50: {
                String url = (String) data;
                // The gallery lists the topic images first and then every vote option icon that is
                // not empty. For example, images a and b plus option icons c and "" give the list
                // a, b, c.
                ArrayList<ImageData> images = new ArrayList<ImageData>();
                if (topic.getImages() != null) {
                    for (String string : topic.getImages()) {
                        ImageData model = new ImageData();
                        model.url = string;
                        images.add(model);
                    }
                }
                if (topic.vote != null && topic.vote.options != null) {
                    for (Vote.VoteOption option : topic.vote.options) {
                        if (!TextUtils.isEmpty(option.iconUrl)) {
                            ImageData model = new ImageData();
                            model.url = option.iconUrl;
                            images.add(model);
                        }
                    }
                }
                // The helper works out where the tapped URL sits, so the gallery opens at that
                // image. The promote flag is passed through to the gallery as well.
                int position = TopicActionHelper.indexOfItem(ItemAdapter.from(listView), url, images);
                Intent launchMode = new Intent();
                HashMap<String, Object> params = new HashMap<String, Object>();
                launchMode.putExtra("image_isPreview", true);
                launchMode.putExtra("image_postion", position);
                launchMode.putExtra("promote_enabled", true);
                params.put("image_urls", images);
                PageUtils.showImageGallery(launchMode, params, this);
                break;
            }
            case 1001:
                TopicActionHelper.deleteTopic(getContext(), (Topic) data, this);
                break;
            case 1002:
                TopicActionHelper.reportTopic(getContext(), (Topic) data, this);
                break;
            case 1003:
                TopicActionHelper.likeTopic(getContext(), (Topic) data, this);
                break;
            case 1004:
                TopicActionHelper.unlikeTopic(getContext(), (Topic) data, this);
                break;
            case 1008: {
                PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
                // The anchor is the first kt_item_menu found in the page view, which is the one in
                // the topic header, not in a reply row.
                View anchorView = getView().findViewById(R.id.kt_item_menu);
                options.anchorView = anchorView;
                options.gravity = Gravity.RIGHT | Gravity.TOP;
                options.menu = new PopupMenu(getContext());
                ((Activity) getContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, options.menu);
                final Topic topic = (Topic) data;
                // These rules are the same as for the reply menu, but they are checked against the
                // topic's creator.
                if (!topic.creator.isCurrentUser()) {
                    options.menu.removeItem(R.id.kt_menu_delete);
                }
                if (LoginManager.getLoginUser() == null || PermissionModel.role == 0) {
                    options.menu.removeItem(R.id.kt_menu_manage);
                }
                options.itemStyle = new ActionMenu.ActionMenuListener() {

                    @Override
                    public void onMenuOpened(ActionMenu menu) {

                    }


                    @Override
                    public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                        final int id = item.getItemId();
                        if (id == R.id.kt_menu_report) {
                            TopicActionHelper.reportTopic(getContext(), (Topic) data, TopicReplyPage.this);
                        } else if (id == R.id.kt_menu_delete) {
                            TopicActionHelper.deleteTopic(getContext(), (Topic) data, TopicReplyPage.this);
                        } else if (id == R.id.kt_menu_manage) {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("model", topic);
                            params.put("type", 1);
                            TopicManagePage tmp = new TopicManagePage(getContext(), null, params);
                            showPageWithAnim(getContext(), tmp);
                        }
                    }
                };
                showPopupMenu(options);
                break;
            }
            case 1010:
                if (PageUtils.requireLogin(this, null)) {
                    // Setting VoteAdapter.locked and disabling the vote button before the request
                    // stops a second vote from being sent while one is in flight. The topic id is
                    // sent as a string.
                    VoteAdapter.locked = true;
                    topicAdapter.voteButton.setEnabled(false);
                    TopicApi.voteTopic("" + topic.topicId, (String) data, new KTNetRequestAdapter() {
                        @Override
                        public void onFinish(KTNetRequest request, boolean result, Object response, Object cookie) {
                            // If the page was released while the vote request ran, the result is
                            // dropped.
                            if (isReleased()) {
                                return;
                            }
                            if (!result) {
                                // Action 2 with argument 0 hands the error to the header so it can
                                // restore its vote controls.
                                topicAdapter.onAction(2, 0, cookie);
                                KTError error = (KTError) cookie;
                                // The error is in cookie (data is the chosen ids): toasting data
                                // showed nothing when a vote failed.
                                PageUtils.showErrorToast(cookie);
                            } else {
                                // On success the chosen ids are stored in extraText and
                                // styleValue, the vote count shown in the header, goes up by one.
                                // The header gets the response through action 2 with argument 1,
                                // and then the count text is redrawn.
                                topic.extraText = (String) data;
                                topic.styleValue++;
                                topicAdapter.onAction(2, 1, response);
                                refreshVoteText();
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs voteHeaderView to be attached. It puts styleValue, formatted by Analytics.formatNumber
     * with 3, into the "vote is ongoing" template.
     */
    private void refreshVoteText() {
        KTCompoundText textView = (KTCompoundText) voteHeaderView.findViewById(R.id.kt_content);
        String text = AppContext.getContext().getString(R.string.kt_vote_is_ongoing);
        String formatedCount = Analytics.formatNumber("" + topic.styleValue, 3);
        textView.setImageText(Analytics.format(text, new Object[]{formatedCount}));
    }

    /**
     * 按页面主体宽度更新列表宽度
     */
    private void applyListWidth(int startIndex, int count) {
        // Copies the current body width from ScreenLayout into the static ScreenLayout.cardWidth.
        int pageWidth = ScreenLayout.bodyRect.width();
        ScreenLayout.cardWidth = pageWidth;
    }

    /**
     * 刷新page，更新底层数据及UI
     */
    private void loadTopic() {
        // Any running pull-refresh is reset before a new detail request starts.
        if (pullRefresher != null) {
            getPullRefreshView().reset();
        }

        // With no topic (after a failed load, or once the page is released) there is nothing to
        // request, so only the refresh spinner is stopped.
        if (topic == null) {
            PullRefreshView refresher = getPullRefreshView();
            refresher.onRefreshComplete();
            return;
        }

        // Every request this page starts has its id recorded through addRequestTag on the base
        // page, as this one is below.
        int reqId = TopicApi.getTopicDetail(this.topic.topicId, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean result, Object data, Object cookie) {
                // A response that arrives after release is ignored, because the view and fields
                // may already be gone.
                if (isReleased()) {
                    return;
                }
                if (!result) {
                    // On failure the spinner stops. A pull-refresh only clears its flag, and an
                    // initial load cancels its loading indicator. Then the content view is forced
                    // on screen.
                    PullRefreshView refreshView = (PullRefreshView) getView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
                    refreshView.onRefreshComplete();
                    if (refreshRequested) {
                        refreshRequested = false;
                    } else {
                        cancelLoading();
                    }
                    forceShowContentView();
                    // With topic set to null, later favorite and share taps show the "content
                    // removed" toast, and another loadTopic ends at the null check.
                    topic = null;
                    KTError error = (KTError) cookie;
                    // For this error code the list is cleared entirely (headers, rows and footer);
                    // for other errors the current content stays. A toast is shown in both cases.
                    if (error.code == 150103) {
                        resetReplyList();
                    }
                    PageUtils.showErrorToast(cookie);
                    return;
                }
                previousTopic = topic;
                topic = (Topic) data;
                //通过获得到已经包括投票子话题的topic的数据，获取子话题的id集合
                if (topic.vote != null && topic.vote.childTopics != null
                        && topic.vote.childTopics.size() > 0) {
                    attachTopicsToReplies(topic.vote.childTopics);
                } else {
                    // setup list headers first
                    setupListHeaders(getView());
                    updateFavoriteIcon(false);
                    topicAdapter.setTopic(topic);
                    updateCloseButton();
                }
            }
        });
        addRequestTag(reqId);
    }

    private void resetReplyList() {
        // Takes every header off the list and sets topicAdapter to null so the next setup rebuilds
        // it. An empty adapter is installed and the footer is set to state 0.
        ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview);
        if (topicAdapter != null && topicAdapter.getRootView() != null) {
            listView.removeHeaderView(topicAdapter.getRootView());
            topicAdapter = null;
        }
        if (voteHeaderView != null) {
            listView.removeHeaderView(voteHeaderView);
            voteHeaderView = null;
        }
        if (rewardHeaderView != null) {
            listView.removeHeaderView(rewardHeaderView);
            rewardHeaderView = null;
        }
        ItemAdapter adapter = new ItemAdapter(getContext(), listView, null);
        listView.setAdapter(adapter);
        setFooterState(0);
    }

    private void loadReplies() {
        // Paging values come from the base ListPage. The page size and limit are captured as
        // finals for the callback, because they are used after the request finishes.
        int offset = getOffset();
        final int pagesize = getPageSize();
        final int limit = getLimit();
        int reqId = TopicApi.listTopicReplies(topic.topicId, offset, pagesize,
                1, new KTNetRequestAdapter() {
                    @Override
                    public void onFinish(KTNetRequest request, boolean result, Object data, Object cookie) {
                        // This callback does not check whether the page was released before it
                        // uses the view.
                        if (refreshRequested) {
                            refreshRequested = false;
                        } else {
                            cancelLoading();
                        }
                        PullRefreshView refreshView = (PullRefreshView) getView().findViewById(R.id.lanvotec_pull_refresh_viewgroup);
                        refreshView.onRefreshComplete();
                        TopicReplyPagination pager = null;
                        // On success the pagination items are wrapped into rows. The floating
                        // reply button is hidden when the topic is not visible, and then the
                        // content view is shown.
                        if (result) {
                            pager = (TopicReplyPagination) data;
                            ArrayList<JsonParsable> items = pager.getItems();
                            showReplies(wrapReplies(items), limit);
                            if (!topic.isVisible()) {
                                getPageConfig().actionIconRes = 0;
                                updateQuickAction();
                            }
                            showContentView();
                        } else {
                            // On failure the error description is shown as a toast, and the
                            // content view is forced on screen so the page does not stay on its
                            // loading state.
                            Analytics.showToast(((KTError) cookie).description);
                            forceShowContentView();
                        }

                        // 延迟0.3秒播放分享按钮动画
                        Handler handler = getHandler();
                        // The delayed message is handled in handleMessage, which plays the
                        // share-button animation in the reward header if one exists.
                        Message msg = handler.obtainMessage(MESSAGE_POST_QUEUE, 0, 0);
                        handler.sendMessageDelayed(msg, 300L);
                        // On failure the pager is null and the error flag is true. replyLoading is
                        // cleared only after applyResult, so updateStatusBarMargin cannot start a
                        // second load before then.
                        applyResult(pager, !result, pagesize);
                        replyLoading = false;
                    }
                });
        addRequestTag(reqId);
    }

    private void shareTopic() {
        // Fills ShareParams from the topic's share fields and the app name formatted into the
        // share text. Reward handling and copying are driven by shareReward and copyEnabled.
        ShareParams sharedModel = new ShareParams();
        String content = getContext().getString(R.string.kt_topic_share);
        content = Analytics.format(content, new Object[]{KTBaseInfo.appName});
        sharedModel.shareTargetId = String.valueOf(topic.topicId);
        sharedModel.text = content;
        sharedModel.link = topic.shareUrl;
        sharedModel.eventName = "elmetia_sns_share_success";
        sharedModel.shareTitle = topic.shareTitle;
        sharedModel.shareSummary = topic.shareSummary;
        sharedModel.rewardOnShare = (topic.shareReward == null) ? false : true;
        sharedModel.rewardOnShare = topic.shareReward != null;//是否不显示奖励
        sharedModel.copyEnabled = false;//是否显示复制
        //dialog样式设为0
        sharedModel.shareType = 0;
        sharedModel.shareTargetId = String.valueOf(topic.topicId);
        // The image is the first topic image, replaced by shareImageUrl when that is not empty.
        // For example, images x and y with an empty shareImageUrl give x; with shareImageUrl z
        // they give z.
        ArrayList<String> url = topic.images;
        if (url != null && !url.isEmpty()) {
            sharedModel.imageUrl = url.get(0);
        }
        if (!TextUtils.isEmpty(topic.shareImageUrl)) {
            sharedModel.imageUrl = topic.shareImageUrl;
        }

        PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
        // The channel menu anchors to the title bar, shifted right by the bar's width, with
        // right-top gravity and layout type 1.
        options.anchorView = getTitleBar();
        options.offsetX = options.anchorView.getWidth();
        options.gravity = Gravity.RIGHT | Gravity.TOP;
        options.layoutType = 1;
        // A callback is attached only when the topic offers a share reward. After a successful
        // share it asks the server for the reward.
        if (topic.shareReward != null) {
            sharedModel.callback = new KTPluginExecutor.CallbackAdapter() {
                @Override
                public void onFailure(KTPluginError error) {

                }

                @Override
                public void onSuccess(Object response) {
                    int requestId = GameApi.fetchSharedInfo(0, String.valueOf(topic.topicId), null, new KTNetRequestAdapter() {
                        @Override
                        public void onFinish(KTNetRequest request, boolean result, Object data, Object cookie) {
                            if (result) {
                                GameReward gameReward = (GameReward) data;
                                // A live reward removes the reward header, opens the reward list
                                // and marks its message as read. An expired one shows a toast and
                                // also removes the header.
                                if (gameReward.hasReward) {
                                    removeRewardHeader();
                                    HashMap<String, Object> params2 = new HashMap<String, Object>();
                                    params2.put("model", gameReward);
                                    RewardListPage page = new RewardListPage(getContext(), null, params2);
                                    showPageWithAnim(getContext(), page);
                                    GameApi.readMessages(gameReward.msgId, null);
                                } else {
                                    Analytics.showToast(R.string.kt_reward_expired);
                                    TopicReplyPage.this.removeRewardHeader();
                                }
                            } else {
                                PageUtils.showErrorToast(cookie);
                            }
                        }
                    });
                    addRequestTag(requestId);
                }
            };
        }
        prepareShareRect(options);
        KTSNSUtils.showShareChannelMenu(TopicReplyPage.this, AppContext.getContext(), sharedModel, options);
    }

    private void removeRewardHeader() {
        // Removing the header twice is harmless: once the field is null, nothing happens.
        if (rewardHeaderView != null) {
            ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview);
            listView.removeHeaderView(rewardHeaderView);
            rewardHeaderView = null;
        }
    }

    private void confirmDeleteReply(final ListItem item, final Reply reply) {
        // Asks for login first. When the user is not logged in, nothing more happens.
        if (!PageUtils.requireLogin(this, null)) {
        } else {
            Context context = getContext();
            String title = context.getString(R.string.kt_warning_delete_content);
            DialogInterface.OnClickListener onConfirmed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A blocking loading indicator covers the page until the delete request
                    // returns; cancelLoading runs first in both outcomes.
                    showLoading(false, false);
                    int requestId = TopicApi.deleteTopicReply(
                            reply.topicId,
                            reply.replyId,
                            new KTNetRequestAdapter() {

                                @Override
                                public void onFinish(KTNetRequest request, boolean result, Object data, Object cookie) {
                                    cancelLoading();
                                    if (result) {
                                        // The row is removed locally before the deletion is
                                        // announced. Other pages receive the reply as note.obj.
                                        removeReply(item);
                                        Notification note = new Notification("kt.deletedreply");
                                        note.obj = reply;
                                        NotificationCenter.post(note);
                                    } else {
                                        KTError error = (KTError) cookie;
                                        Analytics.showToast(error.description);
                                    }
                                }
                            });
                    addRequestTag(requestId);
                }
            };
            DialogUtils.showConfirmDialog(context, null, title, onConfirmed, true);
        }
    }

    private void confirmDeleteReplyItem(final ListItem item, final ReplyAnswer replyItem) {
        // Deletes a single answer under a reply. It follows the same login, confirm and loading
        // steps as confirmDeleteReply.
        if (!PageUtils.requireLogin(this, null)) {
        } else {
            Context context = getContext();
            String title = context.getString(R.string.kt_warning_delete_content);
            DialogInterface.OnClickListener onConfirmed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoading(false, false);
                    int requestId = TopicApi.deleteReplyAnswer(
                            replyItem.replyAnswerId,
                            new KTNetRequestAdapter() {

                                @Override
                                public void onFinish(KTNetRequest request, boolean result,
                                                     Object data, Object cookie) {
                                    cancelLoading();
                                    if (result) {
                                        // Action 10 with the answer lets the row drop that answer
                                        // itself. No notification is posted and the reply count is
                                        // left unchanged.
                                        item.onAction(10, 0, replyItem);
                                    } else {
                                        KTError error = (KTError) cookie;
                                        Analytics.showToast(error.description);
                                    }
                                }
                            });
                    addRequestTag(requestId);
                }

            };
            DialogUtils.showConfirmDialog(context, null, title, onConfirmed, true);

        }
    }

    private void reportReply(Reply reply) {
        // Opens the report page with the reply id under "reportId" and type 3, but only once the
        // user is logged in.
        Context context = getContext();
        if (!PageUtils.requireLogin(this, null)) {
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("reportId", reply.replyId);
            params.put("type", 3);
            ReportPage reportPage = new ReportPage(getContext(), null, params);
            showPageWithAnim(getContext(), reportPage);
        }
    }

    private void showReplyMenu(final ReplyAnswer replyAnswer, View viewForItem,
                               final ListItem listItem) {
        PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
        View anchorView = viewForItem;
        options.anchorView = anchorView;
        options.menu = new PopupMenu(getContext());
        ((Activity) getContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic,
                options.menu);
        // Delete stays unless the user is neither the author nor has a non-zero role. A
        // logged-out user gets no delete item.
        if (LoginManager.getLoginUser() == null || (!replyAnswer.creator.userId.equals(LoginManager.getLoginUser().userId) && LoginManager.getLoginUser().role == 0)) {
            options.menu.removeItem(R.id.kt_menu_delete);
        }
        options.menu.removeItem(R.id.kt_menu_manage);
        options.menu.removeItem(R.id.kt_menu_report);
        options.itemStyle = new ActionMenu.ActionMenuListener() {

            @Override
            public void onMenuOpened(ActionMenu menu) {

            }

            @Override
            public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                final int id = item.getItemId();
                // Delete is the only item this menu can handle.
                if (id == R.id.kt_menu_delete) {
                    //单条评论的删除
                    confirmDeleteReplyItem(listItem, replyAnswer);
                }
            }
        };
        PopupMenuHelper.showMenu((Activity) AppContext.getContext(), options);
    }

    private void attachTopicsToReplies(final ArrayList<Topic> topicList) {
        // The child topic ids are joined with commas and the trailing comma is removed. For
        // example, ids 11, 12 and 13 give "11,12,13", and a null or empty list gives "".
        final int totalCount = topicList == null ? 0 : topicList.size();
        String topicIds = "";
        for (int i = 0; i < totalCount; i++) {
            Topic topic = topicList.get(i);
            topicIds += topic.topicId + ",";
        }
        if (topicIds.length() > 0) {
            topicIds = topicIds.substring(0, topicIds.length() - 1);
        }
        int reqId = TopicApi.fetchTopicSummaries(topicIds, (RequestOptions) null, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean result, Object data, Object cookie) {
                // This callback stops the loading indicator started for the page, since the header
                // setup is continued from here.
                cancelLoading();
                if (result) {
                    Paginator paginator = (Paginator) data;
                    if (paginator != null) {
                        ArrayList<JsonParsable> solutions = paginator.getItems();
                        // Each child topic is matched with its summary by topicId, and the first
                        // match is copied into it by applyTo. Child topics without a summary keep
                        // their data unchanged.
                        for (int i = 0; i < totalCount; i++) {
                            Topic nextTopic = topicList.get(i);
                            int replyCount = solutions == null ? 0 : solutions.size();
                            for (int k = 0; k < replyCount; k++) {
                                Topic.TopicDetail detail = (Topic.TopicDetail) solutions.get(k);
                                if (nextTopic.topicId == detail.topicId) {
                                    detail.applyTo(nextTopic);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Runs whether or not the summary request succeeded, so a failure still shows the
                // topic and loads the replies.
                setupListHeaders(getView());
                updateFavoriteIcon(false);
                topicAdapter.setTopic(topic);
                updateCloseButton();
            }
        });
        addRequestTag(reqId);
    }

    /**
     * 显示从网络获取到的回复列表
     * 设置列表宽度且填充列表及总数据
     */
    private void showReplies(ArrayList<ListItem> replyItems, int offset) {
        // isFirstPage decides between replacing and appending. The first page becomes the new
        // backing list and gets a new adapter; later pages attach each row to the existing adapter
        // and add it to `replies`. replyItems must not be null here, which wrapReplies ensures.
        ItemAdapter adapter = null;
        if (listView != null) {
            if (isFirstPage(offset)) {
                this.replies = replyItems;
                adapter = new ItemAdapter(getContext(), listView, this.replies);
                listView.setAdapter(adapter);
            } else {
                adapter = ItemAdapter.from(listView);
                int count = replyItems == null ? 0 : replyItems.size();
                for (int i = 0; i < count; i++) {
                    ListItem tmp = replyItems.get(i);
                    tmp.attachTo(adapter);
                    this.replies.add(tmp);
                }
                adapter.refresh();
            }
        }
        applyListWidth(offset, replyItems.size());
        if (null != adapter) {
            adapter.refresh();
        }
    }

    /**
     * 显示分享奖励的列表头
     */
    private void showRewardHeader(String[] urls, Bitmap[] bitmaps) {
        // The header is inflated once and kept in rewardHeaderView; later calls only rebind its
        // content.
        final Activity activity = (Activity) getContext();
        boolean isNew = false;
        if (rewardHeaderView == null) {
            rewardHeaderView = activity.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
            isNew = true;
        }
        int rewardCount = topic.shareReward.contents.size();
        Bitmap bitmap = null;
        // The header icon is the first bitmap that loaded, in reward order. If none loaded, the
        // default reward icon is used.
        for (int i = 0; i < rewardCount; i++) {
            bitmap = bitmaps[i];
            if (bitmap != null) {
                break;
            }
        }
        ImageView icon = (ImageView) rewardHeaderView.findViewById(R.id.kt_icon);

        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            icon.setImageResource(R.drawable.lanvotec_icon_reward);
        }
        // The label reads: the campaign-rewards string, a space, then for each reward an optional
        // image key, its name, "x" and its value, with ", " between rewards.
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getString(R.string.kt_campaign_rewards) + " ");

        // 奖励图标以唯一的键插入文本，由KTCompoundText替换成图片
        HashMap<String, Bitmap> textImages = new HashMap<String, Bitmap>();
        for (int i = 0; i < rewardCount; i++) {
            if (bitmaps[i] != null) {
                // The key is the index added to the current time in milliseconds. For example,
                // indexes 0 and 1 at time 1000 give the keys "1000" and "1001", so the keys differ
                // within one call. KTCompoundText swaps each key in the text for the bitmap stored
                // under it.
                final String key = String.valueOf(i + System.currentTimeMillis());
                builder.append(key);
                textImages.put(key, bitmaps[i]);
            }
            KTRewardItem reward = (KTRewardItem) topic.shareReward.contents.get(i);
            builder.append(reward.getName());
            builder.append('x');
            builder.append(reward.getValue());
            if (i < rewardCount - 1) {
                builder.append(", ");
            }
        }
        KTCompoundText label = (KTCompoundText) rewardHeaderView.findViewById(R.id.kt_content);
        label.setTextImageMap(textImages);
        label.setImageText(builder.toString());
        TextView time = (TextView) rewardHeaderView.findViewById(R.id.kt_item_time);
        // time text (remaining seconds of current campaign)
        String prefix = getContext().getResources().getString(R.string.kt_campaign_remain) + " ";
        // The remaining time is hidden but keeps its space when the duration is negative or
        // formatRemain returns null. Otherwise it shows the remain prefix followed by the
        // formatted time.
        long secs = topic.shareReward.duration;
        String suffix = Tools.formatRemain(secs);
        if (0 > secs || null == suffix) {
            time.setVisibility(View.INVISIBLE);
        } else {
            time.setVisibility(View.VISIBLE);
            time.setText(prefix + suffix);
        }
        // Listeners are attached and the header is added to the list only when it was just
        // inflated, so rebinding never adds it twice. Tapping the header opens the share menu.
        if (isNew) {
            // add new reward header
            rewardHeaderView.setOnTouchListener(new TouchListener());
            rewardHeaderView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    shareTopic();
                }
            });
            ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview);
            listView.addHeaderView(rewardHeaderView);
        }
    }

    /**
     * 整理从网络获得的回复列表
     * 将JsonParsable对象转换成ListItem类型的用来展示列表的item数据
     */
    private ArrayList<ListItem> wrapReplies(ArrayList<JsonParsable> replyList) {
        // A null list gives an empty result, never null. Each entry is expected to be a Reply, and
        // the cast fails for any other type.
        int total = replyList == null ? 0 : replyList.size();
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        for (int i = 0; i < total; i++) {
            Reply reply = (Reply) replyList.get(i);
            ListItem item = new TopicReplyAdapter(this, reply);
            list.add(item);
        }
        return list;
    }

    /**
     * 根据话题类型显示或移除投票列表头
     */
    private void updateVoteHeader() {
        // Style 2 leaves any existing vote header as it is. Style 1 needs styleOpts with
        // remainTime above 0, otherwise the header is removed. Style 0 removes it. Style 1 with
        // remainTime 3600 is shown, while remainTime 0 is removed.
        if (topic.style == 2) {
            return;
        } else if (topic.style == 1) {
            if (topic.styleOpts == null || topic.styleOpts.remainTime <= 0) {
                removeVoteHeader();
                return;
            }
        } else if (topic.style == 0) {
            removeVoteHeader();
            return;
        }
        boolean isNew = false;
        Activity activity = (Activity) getContext();
        if (voteHeaderView == null) {
            voteHeaderView = activity.getLayoutInflater().inflate(R.layout.kt_topic_sharecampaign, null);
            isNew = true;
        }
        // The vote header reuses the share campaign layout, so its title and both share button
        // views are hidden.
        TextView title = (TextView) voteHeaderView.findViewById(R.id.kt_item_title);
        title.setVisibility(View.GONE);

        TextView tvbtn = (TextView) voteHeaderView.findViewById(R.id.kt_item_sharecampaign_button);
        tvbtn.setVisibility(View.GONE);

        TextView button = (TextView) voteHeaderView.findViewById(R.id.kt_item_sharecampaign_button_text);
        button.setVisibility(View.GONE);

        // change vote icon
        ImageView vote = (ImageView) voteHeaderView.findViewById(R.id.kt_icon);
        vote.setImageResource(R.drawable.lanvotec_icon_vote);
        vote.setBackgroundResource(R.color.kt_theme_color);
        KTCompoundText text = (KTCompoundText) voteHeaderView.findViewById(R.id.kt_content);

        String voteLabel = AppContext.getContext().getString(R.string.kt_vote_is_ongoing);
        // The vote count text is built the same way as in refreshVoteText.
        String votes = Analytics.formatNumber("" + topic.styleValue, 3);


        text.setImageText(Analytics.format(voteLabel, new Object[]{votes}));

        // time text (remaining seconds of current campaign)
        TextView time = (TextView) voteHeaderView.findViewById(R.id.kt_item_time);
        String prefix = getContext().getResources().getString(R.string.kt_campaign_remain) + " ";
        // Visibility follows the same rule as the reward header, here using styleOpts.remainTime.
        long secs = topic.styleOpts.remainTime;
        String suffix = Tools.formatRemain(secs);
        if (0 > secs || null == suffix) {
            time.setVisibility(View.INVISIBLE);
        } else {
            time.setVisibility(View.VISIBLE);
            time.setText(prefix + suffix);
        }

        // The header is added only when it was just inflated, so an existing vote header keeps its
        // place in the list.
        if (isNew) {
            // add vote header
            ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview);
            listView.addHeaderView(voteHeaderView);
        }
    }

    /**
     * 设置列表头 voteheader rewardheader topicheader
     * 根据网络数据topic状态，显示不同的内容
     * reward vote
     */
    private void setupListHeaders(View rootView) {
        // topicAdapter is created only when it is null. Every path ends by calling loadReplies, so
        // the replies always load after the headers.
        final Activity activity = (Activity) getContext();
        if (topicAdapter == null) {
            topicAdapter = new TopicDetailView(topic, this);
            topicAdapter.updateMedia();
        }
        final ListView list = (ListView) rootView.findViewById(R.id.lanvotec_topicrepley_listview);
        // The reward header needs its icons first, so replies load only after the bitmaps arrive;
        // onFailed falls back to the default icons, so replies still load.
        if (topic.shareReward != null && shareEnabled) {
            int rewardCount = topic.shareReward.contents.size();
            String[] urls = new String[rewardCount];
            for (int i = 0; i < rewardCount; i++) {
                String imageUrl = ((KTRewardItem) topic.shareReward.contents.get(i)).getIcon();
                imageUrl = Tools.getThumbnailUrl(imageUrl, ImageConfig.thumbnailSize, ImageConfig.thumbnailSize);
                urls[i] = imageUrl;
            }

            BitmapUtil.loadBitmaps(urls, BitmapCacheManager.getThumbnailCache(), new BitmapLoadListener() {
                @Override
                public void onFailed(String[] urls) {
                    // Failed loads pass an array of nulls with one slot per URL, so
                    // showRewardHeader falls back to its default icon and still loads the replies.
                    onLoaded(urls, new Bitmap[urls.length]);
                }

                @Override
                public void onLoaded(String[] urls, Bitmap[] bitmaps) {
                    if (!isReleased()) {
                        removeVoteHeader();
                        showRewardHeader(urls, bitmaps);
                        updateVoteHeader();
                        list.removeHeaderView(topicAdapter.getRootView());
                        // The topic header is added with isSelectable false, so tapping it does
                        // not trigger a list item click.
                        list.addHeaderView(topicAdapter.getRootView(), null, false);
                        loadReplies();
                    }
                }
            });
        } else {
            // On the path without a reward, the topic and reward headers are taken off before the
            // vote header is updated. The topic header is then added back last, so it follows the
            // vote header.
            list.removeHeaderView(topicAdapter.getRootView());
            if (rewardHeaderView != null) {
                list.removeHeaderView(rewardHeaderView);
            }
            updateVoteHeader();
            list.removeHeaderView(topicAdapter.getRootView());
            list.addHeaderView(topicAdapter.getRootView(), null, false);
            loadReplies();
        }
    }

    private void removeVoteHeader() {
        // Sets the field to null after removal, so the next updateVoteHeader inflates and adds a
        // fresh header.
        if (voteHeaderView != null) {
            ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topicrepley_listview);
            listView.removeHeaderView(voteHeaderView);
            voteHeaderView = null;
        }
    }

    private void updateFavoriteIcon(boolean animated) {
        // Id 1 is the favorite button that createTitleBar registers. The state is changed only
        // when the selection differs from topic.favorited, so the scale animation plays only on a
        // real change.
        View buttonFavorite = getTitleBar().findViewById(1);
        // update favorite status with (optional) animation
        if (buttonFavorite.isSelected() != topic.favorited) {
            buttonFavorite.setSelected(topic.favorited);
            if (animated) {
                // create icon animation on favorite
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.lanvotec_icon_scale);
                buttonFavorite.startAnimation(anim);

            }
        }
    }

    /**
     * 当话题处于未显示状态，隐藏右下角浮标显示
     */
    private void updateCloseButton() {
        // A visible topic gets the reply button background; a hidden one gets 0, which removes the
        // floating button.
        getPageConfig().actionIconRes = topic.isVisible() ? R.drawable.lanvotec_reply_button_bg : 0;
        updateQuickAction();
    }

    @Override
    public int[] getClickableIds() {
        return new int[]{R.id.lanvotec_topicrepley_listview};
    }

    @Override
    public int[] getFooterTexts() {
        // The two footer messages the base list page shows: one for no more replies and one for no
        // replies yet.
        return new int[]{R.string.kt_no_more_reply, R.string.kt_no_reply_yet};
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        // Sets the layout used by onViewCreated, title style 1, status bar padding, and page name
        // "topic" with page-view tracking.
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_topicreply_layout;
        config.titleStyle = 1;
        config.statusBarPadding = true;
        config.pageName = "topic";
        config.trackPageView = true;
    }

    @Override
    protected View createTitleBar(Context context) {
        final Activity activity = (Activity) context;
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.showBackButton = true;
        options.hideAddButton = true;
        // The favorite button is registered with id 1, and its initial selection comes from
        // topic.favorited, so topic must already be set when the title bar is built. A click only
        // sends the request; the favorite notifications above call updateFavoriteIcon.
        options.addButton(R.drawable.kt_icon_favorite_large, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (topic == null) {
                    Analytics.showToast(R.string.kt_content_already_removed);
                    return;
                }
                if (topic.favorited) {
                    // send request to server
                    TopicActionHelper.unfavoriteTopic(TopicReplyPage.this.getContext(), topic, TopicReplyPage.this);
                } else {
                    // send request to server
                    TopicActionHelper.favoriteTopic(TopicReplyPage.this.getContext(), topic, TopicReplyPage.this);
                }
            }
        }, 1, topic.favorited);
        if (shareEnabled) {
            // Tools.isFastClick adds a second guard on top of the throttled listener before the
            // share menu opens.
            options.addButton(R.drawable.lanvotec_icon_share, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (topic == null) {
                        Analytics.showToast(R.string.kt_content_already_removed);
                    } else if (!Tools.isFastClick()) {
                        shareTopic();
                    }
                }
            });
        }
        return TitleBarFactory.createTitleBar(context, this, options);
    }


    /**
     * The what value for the delayed share-button animation posted at the end of loadReplies.
     */
    private static final int MESSAGE_POST_QUEUE = 1;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_POST_QUEUE:
                if (rewardHeaderView != null) {
                    Animation shakeAni = AnimationUtils.loadAnimation(rewardHeaderView.getContext(), R.anim.kt_button_scale);
                    TextView functionButton = (TextView) rewardHeaderView.findViewById(R.id.kt_item_sharecampaign_button);
                    functionButton.startAnimation(shakeAni);
                }
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }


    @Override
    public void release(Context c) {
        topic = null;
        if (replies != null) {
            replies.clear();
            replies = null;
        }
        topicAdapter = null;
        sharedCheckBox = null;
        super.release(c);
    }

    @Override
    public void onPageAction() {
        // Handles the floating reply button. The user must be logged in, and the page then
        // registers for "kt.createdreply" so the new reply raises topic.replyCount and refreshes
        // the header.
        super.onPageAction();

        if (!PageUtils.requireLogin(this, null)) {
            return;
        }
        NotificationCenter.addObserver(this, "kt.createdreply");
        // show topic draft page
        Context context = getContext();
        HashMap<String, Object> params = new HashMap<String, Object>();
        Intent launchMode = new Intent();
        // The passed-in draft is reused only while its status is 0. A null draft, or one with any
        // other status, makes DraftManager create a new reply draft for the topic.
        TopicDraft localDraft = (draft != null && draft.status == 0) ? draft : null;
        params.put("draft", localDraft == null ? DraftManager.createReplyDraft(context, topic) : localDraft);
        CreateTopicPage tmp = new CreateTopicPage(context, launchMode, params);
        showPageWithAnim(context, tmp);
    }

    @Override
    public void onStart(Context context) {
        // The scroll observers are added here and removed in onStop, so they are active only while
        // the page is started. handleNotification has no branch for them, so only the base page
        // reacts.
        super.onStart(context);
        //listen to scroll up and down
        NotificationCenter.addObserver(this, "kt.scrollup");
        NotificationCenter.addObserver(this, "kt.scrolldown");

    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        //移除监听
        NotificationCenter.removeObserver(this, "kt.scrollup");
        NotificationCenter.removeObserver(this, "kt.scrolldown");

    }

    @Override
    protected void updateStatusBarMargin() {
        // The loading indicator is shown only for a load that is not a pull-refresh. The
        // replyLoading flag keeps this hook from starting a reply request while one is still
        // running.
        if (!refreshRequested) {
            showLoading(false, false);
        }
        if (!replyLoading) {
            replyLoading = true;
            loadReplies();
        }
    }

    @Override
    public void onReset() {
        // Pull-to-refresh entry point. refreshRequested is set before loadTopic so the callbacks
        // stop the spinner instead of calling cancelLoading.
        super.onReset();
        refreshRequested = true;
        loadTopic();
    }
}
