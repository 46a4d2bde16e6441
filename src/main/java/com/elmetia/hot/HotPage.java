/*
 * Builds a full-screen home feed of optional sections: featured topics, videos, images, topic
 * collections, promoted games and active users. onViewCreated reads an XML feature list and
 * inflates one layout for each enabled section, in the listed order, then requests the main page
 * data. The response callback refills the shared lists and posts LOAD_DATA_SUCC, whose handler
 * binds each section that has data. When the activeUsers flag is on, a second request fills
 * activeUsers and posts LOAD_USER_DATA_SUCC to bind that row. Topic and reply notifications
 * trigger a cached reload.
 */
package com.elmetia.hot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.lanvotec.notification.Notification;
import com.elmetia.adapter.ActiveUserAdapter;
import com.elmetia.adapter.CollectionItem;
import com.elmetia.adapter.CompositeAdapter;
import com.elmetia.adapter.HotGameAdapter2;
import com.elmetia.adapter.HotImageAdapter;
import com.elmetia.adapter.HotTopicItem;
import com.elmetia.adapter.HotVideoItem;
import com.elmetia.analytics.Analytics;
import com.elmetia.topic.CollectionDetailsController;
import com.elmetia.topic.CollectionsListController;
import com.elmetia.topic.TopicReplyPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.PageAdapter;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.s.pagination.DiscoverResult;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.inbox.InboxPage;
import com.elmetia.model.Game;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicCollection;
import com.elmetia.model.UserModel;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.tools.Tools;
import com.elmetia.phonebinding.UserProfilePage;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTListViewInScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Topic, image, video and collection items receive this page as their ActionListener, so taps on
 * them arrive in onItemAction.
 */
@TargetApi(value = 5)
public class HotPage extends BasePage implements ActionListener {
    /**
     * Used as the id of the inbox title-bar button; flushPendingNotifications and
     * handleNotification pass the same value to PageUtils to toggle that button's new-message
     * mark.
     */
    private static int REFRESH_REQUEST_CODE = 999;
    /**
     * Kept so that the same footer can be removed when a later result reports no more collections.
     */
    private View collectionsFooterView;
    private PageAdapter topicAdapter;
    /**
     * Section flags in the order the XML config lists them; updateCloseButton fills this in
     * onViewCreated, and isFeatureEnabled reads it, including from network callbacks.
     */
    private ArrayList<FeatureFlag> featureFlags;
    private PageAdapter videoAdapter;
    private ItemAdapter collectionAdapter;
    private PageAdapter imageAdapter;
    private ItemAdapter gameAdapter;
    private ItemAdapter activeUserAdapter;

    private AdapterView.OnItemClickListener gameClickListener;
    private AdapterView.OnItemClickListener activeUserClickListener;

    /**
     * Copied from each main page result; decides whether bindCollections shows the footer that
     * opens the full collection list.
     */
    private boolean hasMoreCollections = false;

    /**
     * One entry of the landing page config: a key naming a section and whether that section is on.
     */
    static class FeatureFlag {
        public String key;
        public boolean enabled;

        public void setKey(String key) {
            this.key = key;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * These lists are shared between the network callbacks, which refill them, and the bind
     * methods run from handleMessage; release sets them to null, and both callbacks return early
     * once the page is released.
     */
    private ArrayList<Topic> topics = new ArrayList<Topic>();
    private ArrayList<Topic> videos = new ArrayList<Topic>();
    private ArrayList<TopicCollection> collections = new ArrayList<TopicCollection>();
    private ArrayList<Topic> images = new ArrayList<Topic>();
    private boolean gamesShown;
    private ArrayList<Game> games = new ArrayList<Game>();
    private boolean activeUsersShown;
    private ArrayList<JsonParsable> activeUsers = new ArrayList<JsonParsable>();
    /**
     * Root view saved in onViewCreated so that the game and active user rows can attach their
     * click listeners later.
     */
    private View rootView3;

    public HotPage(Context context, Intent data, HashMap<String, Object> extra) {
        super(context, data, extra);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    /**
     * Drops all data, adapters and listeners; because the listeners are reset to null, the bind
     * methods create fresh ones if the page is shown again.
     */
    @Override
    public void release(Context context) {
        topics = null;
        videos = null;
        collections = null;
        images = null;
        games = null;
        activeUsers = null;
        topicAdapter = null;
        videoAdapter = null;
        collectionAdapter = null;
        imageAdapter = null;
        gameAdapter = null;
        activeUserAdapter = null;

        gameClickListener = null;
        activeUserClickListener = null;

        hasMoreCollections = false;
        super.release(context);
    }

    /**
     * The two horizontal rows whose item clicks this page handles.
     */
    @Override
    public int[] getClickableIds() {
        return new int[]{R.id.lanvotec_hot_activeuser_lv, R.id.lanvotec_hot_game_lv};
    }

    @Override
    protected void onConfigReady(BasePage.PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_hot_layout;
        config.pageName = "home";
        config.trackPageView = true;
    }

    /**
     * Notifications this page subscribes to; handleNotification reacts to each of them.
     */
    @Override
    protected String[] getEventNames() {
        return new String[]{
                "kt.createdreply",
                "kt.deletedreply",
                "kt.createdtopic",
                "kt.deletedtopic",
                "kt.newmsgstatus.changed",
        };
    }

    /**
     * Shows a logo when switch 6 is on, otherwise the hot title text. The inbox button replaces
     * this page with the inbox and is registered under REFRESH_REQUEST_CODE so that its
     * new-message mark can be toggled later.
     */
    @Override
    protected View createTitleBar(Context context) {
        final Activity activity = (Activity) context;
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();

        if (KTBaseInfo.isSwitchOn(6)) {
            options.showLogo = true;
        } else {
            options.title = context.getString(R.string.kt_whats_hot);
        }

        options.addButton(R.drawable.lanvotec_icon_inbox, new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                InboxPage inboxPage = new InboxPage(activity, null, null);
                replacePage(activity, inboxPage);
            }
        }, REFRESH_REQUEST_CODE, false);

        return TitleBarFactory.createTitleBar(context, this, options);
    }

    /**
     * Moves a pager, without animation, to the visit count modulo its page count; for example,
     * visit 7 with 3 pages shows page 1. Nothing changes when the visit count is 0, when the pager
     * is absent because its section was not inflated, or when it has no adapter or no pages yet.
     */
    private void centerPager(int ID) {
        int count = getVisitCount();
        if (count > 0) {
            ViewPager pager = (ViewPager) getView().findViewById(ID);
            if (pager != null) {
                if (pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
                    int item = count % (pager.getAdapter().getCount());
                    pager.setCurrentItem(item, false);
                }
            }
        }
    }


    /**
     * On every start, the topic, image and video pagers move to a page chosen by the visit count.
     */
    @Override
    public void onStart(Context context) {
        super.onStart(context);
        centerPager(R.id.lanvotec_hot_topic_vp);
        centerPager(R.id.lanvotec_hot_image_vp);
        centerPager(R.id.lanvotec_hot_video_vp);
    }

    /**
     * Sends the main page request with the image cache timestamp and the given cache setting; the
     * returned tag lets the base page track the request. Every result arrives in
     * createHotDataCallback.
     */
    private void requestHotData(Context context, boolean useCache) {
        RequestOptions requestOptions = RequestOptions.obtain();
        requestOptions.cacheEnabled = useCache;
        requestOptions.timestamp = ImageConfig.cacheTimestamp;
        requestOptions.addFlags(0x2);
        int request = GameApi.fetchMainPage(requestOptions, createHotDataCallback());
        addRequestTag(request);
    }

    /**
     * Each resume reloads the feed with the cache allowed and resets the pull-to-refresh view.
     */
    @Override
    public void onResume(Context context) {
        super.onResume(context);
        requestHotData(getContext(), true);
        getPullRefreshView().reset();
    }

    /**
     * updateCloseButton must run before any data arrives, because binding looks up the views it
     * inflates and isFeatureEnabled reads the flags it loads. This first request skips the cache,
     * so fresh data is fetched once per view creation.
     */
    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        rootView3 = rootView;
        updateCloseButton();
        flushPendingNotifications();
        hideLoading();

        requestHotData(AppContext.getContext(), false);

        // The open event is logged only when the page was opened with source "show".
        if ("show".equals(sourcePage)) {
            com.elmetia.tools.Analytics.logEvent("community_open");
        }
    }

    @Override
    protected void handleNotification(Notification n) {
        // A topic or reply created or deleted elsewhere refreshes the whole feed, with the cache
        // allowed.
        if (n.hasName("kt.deletedtopic") || n.hasName("kt.createdtopic")
                || n.hasName("kt.deletedreply") || n.hasName("kt.createdreply")) {
            requestHotData(getContext(), true);
        } else if (n.hasName("kt.newmsgstatus.changed") && n.arg1 == 1) {
            // Only a status change with arg1 equal to 1 updates the inbox mark, whose visibility
            // follows ConnectionCheck.isFlagSet(1).
            PageUtils.setNewMsgVisibility(this, REFRESH_REQUEST_CODE, ConnectionCheck.isFlagSet(1));
        }
    }

    /**
     * 刷新消息中心未读消息UI
     */
    private void flushPendingNotifications() {
        // 设置未读消息ui
        PageUtils.setNewMsgVisibility(this, REFRESH_REQUEST_CODE, ConnectionCheck.isFlagSet(1));
        AppContext.getContext();
    }

    /**
     * Maps action codes from item views to pages. The first group opens the user page for data.
     * The second opens the topic reply page with data as "mode" and a page source taken from the
     * item's class. Code 1 opens collection details marked as coming from the home page. Unknown
     * codes are ignored.
     */
    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        switch (action) {
            case 1001:
            case 2001:
            case 3001:
                PageUtils.openUserPage(this, data);
                break;
            case 1002:
            case 2002:
            case 3002:
                HashMap<String, Object> extraData = new HashMap<String, Object>();
                extraData.put("mode", data);
                Intent i = new Intent();
                // Stays null when the item is none of the three classes below, so the extra is
                // then put as null.
                String pageName = null;

                if (item instanceof HotTopicItem) {
                    pageName = "hot_topics";
                } else if (item instanceof HotImageAdapter) {
                    pageName = "hot_images";
                } else if (item instanceof HotVideoItem) {
                    pageName = "hot_videos";
                }

                i.putExtra("pageSource", pageName);
                TopicReplyPage topicReplyPage = new TopicReplyPage(getContext(), i, extraData);
                showPageWithAnim(getContext(), topicReplyPage);
                break;
            case 1:
                HashMap<String, Object> extrai = new HashMap<String, Object>();
                extrai.put("mode", data);
                extrai.put("source", "home_page");
                CollectionDetailsController collectionDetailsController = new CollectionDetailsController(
                        getContext(), null, extrai);
                showPageWithAnim(getContext(), collectionDetailsController);
                break;
            default:
                break;
        }
    }

    /**
     * Wraps each topic in a HotTopicItem, one per pager page, and gives the pager a new adapter on
     * every bind. The start page is the visit count minus one, modulo the page count; for example,
     * visit 7 with 5 topics starts on page 1.
     */
    private void bindTopics(ArrayList<Topic> topics) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        ArrayList<ListItem> newItems = items;
        newItems.clear();
        // A null list gives zero pages.
        int size = topics == null ? 0 : topics.size();
        for (int i = 0; i < size; i++) {
            Topic topic = topics.get(i);
            HotTopicItem item = new HotTopicItem(topic, this);
            newItems.add(item);
        }

        topicAdapter = new PageAdapter(getContext(), newItems);
        ViewPager pager = (ViewPager) getView().findViewById(R.id.lanvotec_hot_topic_vp);
        pager.setAdapter(topicAdapter);
        final int count = topicAdapter.getCount();
        if (count > 0) {
            pager.setCurrentItem((getVisitCount() - 1) % count);
        }

        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Fills data with one CompositeAdapter per two source items, so each pager page shows two
     * items side by side. An odd count leaves one item on the last page; for example, 5 items
     * become pages [0,1], [2,3] and [4]. data is cleared first, so anything it held before is
     * lost.
     */
    private void groupIntoPairs(ArrayList<ListItem> src, ArrayList<ListItem> data) {
        data.clear();
        for (int i = 0; i < src.size(); i = i + 2) {
            CompositeAdapter adapter = new CompositeAdapter(getContext().getResources().getDimensionPixelSize(R.dimen.kt_content_padding));
            if (i < src.size()) {
                adapter.addAdapter(src.get(i));
            }
            if (i + 1 < src.size()) {
                adapter.addAdapter(src.get(i + 1));
            }
            data.add(adapter);
        }
    }

    /**
     * Pairs image topics two per page through groupIntoPairs, then sets the pager height from the
     * screen width before attaching the adapter.
     */
    private void bindImages(ArrayList<Topic> tops) {
        Context context = getContext();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        ArrayList<ListItem> data = new ArrayList<ListItem>();
        ArrayList<ListItem> newItems = items;
        newItems.clear();
        int size = tops == null ? 0 : tops.size();
        for (int i = 0; i < size; i++) {
            Topic top = tops.get(i);
            HotImageAdapter item = new HotImageAdapter(top, this);
            newItems.add(item);
        }
        groupIntoPairs(newItems, data);
        imageAdapter = new PageAdapter(getContext(), data);
        Resources resources = context.getResources();
        // Any orientation other than landscape counts as portrait.
        boolean portraitMode = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? false : true;
        int contentPadding = resources.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft);
        // The height is one tile's width divided by this ratio, so portrait tiles are taller than
        // they are wide and landscape tiles are wider.
        float ratio = portraitMode ? 0.6666667F : 1.5F;

        // Example: a body width of 1080 and a padding of 30 leave 990, which integer division
        // halves to 495. Then 495 / 0.6666667 gives 742 in portrait, and 495 / 1.5 gives 330 in
        // landscape.
        int width = (int) ((ScreenLayout.bodyRect.width() - contentPadding * 3) / 2 / ratio);
        ViewPager pager = (ViewPager) getView().findViewById(R.id.lanvotec_hot_image_vp);
        if (pager != null) {
            ViewGroup.LayoutParams params = pager.getLayoutParams();
            params.height = width;
            pager.setLayoutParams(params);
        } else {
            // Without the image pager the section was never inflated, so nothing is attached, and
            // the new imageAdapter is left unattached.
            return;
        }
        pager.setAdapter(imageAdapter);
        final int count = imageAdapter.getCount();
        if (count > 0) {
            pager.setCurrentItem((getVisitCount() - 1) % count);
        }

        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Pairs video items the same way groupIntoPairs does, sizes the pager from the screen width
     * and the short and long resource integers, and attaches a new adapter.
     */
    private void bindVideos(ArrayList<Topic> tops) {
        Context context = getContext();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        ArrayList<ListItem> data = new ArrayList<ListItem>();
        ArrayList<ListItem> newItems = items;
        newItems.clear();
        int size = tops == null ? 0 : tops.size();
        for (int i = 0; i < size; i++) {
            Topic top = tops.get(i);
            HotVideoItem item = new HotVideoItem(top, this);
            newItems.add(item);
        }
        // Two items per page; an odd count leaves one item on the last page.
        for (int i = 0; i < items.size(); i = i + 2) {
            CompositeAdapter adapter = new CompositeAdapter(getContext().getResources().getDimensionPixelSize(R.dimen.kt_content_padding));
            if (i < items.size()) {
                adapter.addAdapter(items.get(i));
            }
            if (i + 1 < items.size()) {
                adapter.addAdapter(items.get(i + 1));
            }
            data.add(adapter);
        }
        ViewPager pager = (ViewPager) getView().findViewById(R.id.lanvotec_hot_video_vp);
        if (pager != null) {
            ViewGroup.LayoutParams videoParams = new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.FILL_PARENT);
            Resources resources = context.getResources();
            ViewGroup.LayoutParams params = pager.getLayoutParams();
            int contentPadding = resources.getDimensionPixelSize(R.dimen.lanvotec_layout_paddingLeft);
            // Multiplying before dividing keeps integer precision; for example, 495 times a short
            // value of 9 is 4455, and dividing by a long value of 16 gives 278.
            int width = (ScreenLayout.bodyRect.width() - contentPadding * 3) / 2 * resources.getInteger(R.integer.kt_hot_image_short)
                    / resources.getInteger(R.integer.kt_hot_image_long);
            params.height = width;
            pager.setLayoutParams(params);
            videoAdapter = new PageAdapter(getContext(), data);
            pager.setAdapter(videoAdapter);
            final int count = videoAdapter.getCount();
            if (count > 0) {
                pager.setCurrentItem((getVisitCount() - 1) % count);
            }

            // Clearing first stops repeated binds from stacking listeners on the same pager.
            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows at most the first two collections in a list view nested in the scroll view. While the
     * last result said more collections exist, a footer opens the full collection list.
     */
    private void bindCollections(ArrayList<TopicCollection> topicCollections) {
        ArrayList<ListItem> newItems = new ArrayList<ListItem>();
        int size = topicCollections == null ? 0 : topicCollections.size();
        // Five collections give a size of 2, one gives 1, and null gives 0.
        size = size > 2 ? 2 : size;

        for (int i = 0; i < size; i++) {
            CollectionItem item = new CollectionItem(this, topicCollections.get(i));
            newItems.add(item);
        }
        KTListViewInScrollView topicLV = (KTListViewInScrollView) getView().findViewById(R.id.lanvotec_topic_listview);
        topicLV.setFocusable(false);
        collectionAdapter = new ItemAdapter(getContext(), topicLV, newItems);
        if (hasMoreCollections) {
            // The footer is added only when none is present, so repeated binds never add a second
            // one.
            if (topicLV.getFooterViewsCount() == 0) {
                collectionsFooterView = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.lanvotec_adapterview_footer_home, null);
                TextView moreView = (TextView) collectionsFooterView
                        .findViewById(R.id.lanvotec_footerview_text);
                moreView.setText(AppContext.getContext().getString(R.string.kt_more_collections));
                topicLV.addFooterView(collectionsFooterView);
                collectionsFooterView.setOnClickListener(new ThrottledClickListener() {

                    @Override
                    public void onThrottledClick(View v) {
                        CollectionsListController view = new CollectionsListController(getContext(), null, null);
                        showPageWithAnim(getContext(), view);
                    }
                });
            }
        } else {
            // Removal uses the stored footer view, which is the one an earlier bind on this page
            // added.
            if (topicLV.getFooterViewsCount() > 0) {
                topicLV.removeFooterView(collectionsFooterView);
            }
        }
        topicLV.setAdapter(collectionAdapter);
    }

    /**
     * Builds one HotGameAdapter2 per game in a horizontal list, resets the selection to the first
     * game and attaches the click listener through bindGameList.
     */
    private void setGamesGallery(ArrayList<Game> mGameInfoList) {
        Context context = getContext();
        if (!gamesShown) {
            gamesShown = true;
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        int num = mGameInfoList == null ? 0 : mGameInfoList.size();
        for (int i = 0; i < num; i++) {
            Game game = mGameInfoList.get(i);
            HotGameAdapter2 item = new HotGameAdapter2(game);
            items.add(item);
        }

        HorizontalListView Hgo = (HorizontalListView) getView().findViewById(R.id.lanvotec_hot_game_lv);
        gameAdapter = new ItemAdapter(context, Hgo, items);
        Hgo.setAdapter(gameAdapter);
        Hgo.setSelection(0);

        bindGameList(rootView3);

        gameAdapter.notifyDataSetChanged();
        gameAdapter.refresh();
        KTLog.debug("YpHotPage", "setGamesGallery size=" + mGameInfoList.size());
    }

    /**
     * Creates the click listener once and reuses it. The listener reads gameAdapter at click time,
     * so positions resolve against the most recently bound adapter. A click on a game with a
     * download URL logs an event and opens that URL; a null item, game or URL is ignored.
     */
    private void bindGameList(View rootView) {
        if (gameClickListener == null) {
            gameClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int id, long arg3) {
                    HotGameAdapter2 tmp = (HotGameAdapter2) gameAdapter.getItem(id);
                    if (tmp != null) {
                        Game game = (Game) tmp.getData();
                        if (game != null) {
                            String url = game.downloadUrl;
                            if (url != null) {
                                Analytics.logEvent(getContext(), "elmetia_cross_promotion_main", null);
                                com.elmetia.tools.Analytics.openUrl(url);
                            }
                        }
                    }
                }
            };
        }

        HorizontalListView listView = (HorizontalListView) rootView.findViewById(R.id.lanvotec_hot_game_lv);
        listView.setOnItemClickListener(gameClickListener);
    }

    /**
     * Reads the feature flags and, for each enabled key, inflates one section layout into the page
     * layout in the order the config lists them, which sets the on-screen order. The video section
     * also needs the SDK video flag, and games also need switch 0. Keys that are off or unknown
     * add nothing, so later lookups of their views return null.
     */
    private void updateCloseButton() {
        LinearLayout inputRoot = (LinearLayout) ((ViewGroup) getView()).findViewById(R.id.lanvotec_hot_page_layout);
        featureFlags = updateStatusBarMargin();
        LayoutInflater inflate = LayoutInflater.from(AppContext.getContext());
        for (FeatureFlag it : featureFlags) {
            if (it.key.equals("featuredTopic") && it.enabled) {
                inflate.inflate(R.layout.lanvotec_hot_topic_layout, inputRoot);
            } else if (it.key.equals("featuredCollections") && it.enabled) {
                inflate.inflate(R.layout.lanvotec_hot_collections_layout, inputRoot);
            } else if (it.key.equals("featuredVideo") && it.enabled && SdkConfig.FeatureFlags.isVideoEnabled()) {
                inflate.inflate(R.layout.lanvotec_hot_video_layout, inputRoot);
            } else if (it.key.equals("featuredImage") && it.enabled) {
                inflate.inflate(R.layout.lanvotec_hot_image_layout, inputRoot);
            } else if (it.key.equals("promotedGames") && it.enabled && KTBaseInfo.isSwitchOn(0)) {
                inflate.inflate(R.layout.lanvotec_hot_game_layout, inputRoot);
            } else if (it.key.equals("activeUsers") && it.enabled) {
                inflate.inflate(R.layout.lanvotec_hot_activeuser_layout, inputRoot);
            }
        }
    }

    /**
     * Returns the flag of the first entry with this key, or false when no entry matches.
     * featureFlags must already have been loaded by updateCloseButton.
     */
    private boolean isFeatureEnabled(String key) {
        for (FeatureFlag it : featureFlags) {
            if (it.key.equals(key)) {
                return it.enabled;
            }
        }
        return false;
    }

    /**
     * Message codes posted by the two request callbacks; handleMessage dispatches them, so binding
     * runs on the handler's thread.
     */
    private static final int LOAD_DATA_SUCC = 0;
    private static final int LOAD_USER_DATA_SUCC = 1;

    @Override
    public boolean handleMessage(Message msg) {
        // The main data binds every section except active users, which bind separately when their
        // own request finishes. Each message is then passed on to the base page.
        switch (msg.what) {
            case LOAD_DATA_SUCC:
                getNavigator();
                break;
            case LOAD_USER_DATA_SUCC:
                showAddButton();
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }


    /**
     * For each section, shows its container and binds it when its flag is on and its list has
     * data; otherwise hides the container. Topics only need a non-null list, so an empty result
     * still shows the topic pager with no pages. Visibility views are null-checked because a
     * section that was not inflated has no view. The method ends by showing the content view.
     */
    private void getNavigator() {
        View rootView = getView();
        if (null == rootView)
            return;
        if (isFeatureEnabled("featuredTopic") && topics != null) {
            View topicVp = rootView.findViewById(R.id.lanvotec_hot_topic_vp);
            if (null != topicVp) {
                topicVp.setVisibility(View.VISIBLE);
            }
            bindTopics(topics);
        } else {
            View topicVp = rootView.findViewById(R.id.lanvotec_hot_topic_vp);
            if (null != topicVp) {
                topicVp.setVisibility(View.GONE);
            }
        }
        if (isFeatureEnabled("featuredVideo") && videos != null && videos.size() > 0 && SdkConfig.FeatureFlags.isVideoEnabled()) {
            View videoFl = rootView.findViewById(R.id.lanvotec_hot_video_layout);
            if (null != videoFl) {
                videoFl.setVisibility(View.VISIBLE);
            }
            bindVideos(videos);
        } else {
            View videoFl = rootView.findViewById(R.id.lanvotec_hot_video_layout);
            if (null != videoFl) {
                videoFl.setVisibility(View.GONE);
            }
        }
        if (isFeatureEnabled("featuredCollections") && collections != null && collections.size() > 0) {
            View topicFl = rootView.findViewById(R.id.lanvotec_hot_collections_layout);
            if (null != topicFl) {
                topicFl.setVisibility(View.VISIBLE);
            }
            bindCollections(collections);
        } else {
            View topicFl = rootView.findViewById(R.id.lanvotec_hot_collections_layout);
            if (null != topicFl) {
                topicFl.setVisibility(View.GONE);
            }
        }
        if (isFeatureEnabled("featuredImage") && images != null && images.size() > 0) {
            View imageFl = rootView.findViewById(R.id.lanvotec_hot_lvimage_fl);
            if (null != imageFl) {
                imageFl.setVisibility(View.VISIBLE);
            }
            bindImages(images);
        } else {
            View imageFl = rootView.findViewById(R.id.lanvotec_hot_lvimage_fl);
            if (null != imageFl) {
                imageFl.setVisibility(View.GONE);
            }
        }
        // Games need the promotedGames flag, switch 0 and a non-empty list, the same checks the
        // callback applies before filling the list.
        if (isFeatureEnabled("promotedGames") && games != null && games.size() > 0 && KTBaseInfo.isSwitchOn(0)) {
            View gameFl = rootView.findViewById(R.id.lanvotec_hot_topic_rl_bottom);
            if (null != gameFl) {
                gameFl.setVisibility(View.VISIBLE);
            }
            setGamesGallery(games);
        } else {
            View gameFl = rootView.findViewById(R.id.lanvotec_hot_topic_rl_bottom);
            if (null != gameFl) {
                gameFl.setVisibility(View.GONE);
            }
        }
        if (!isFeatureEnabled("activeUsers")) {

        }
        showContentView();
    }

    /**
     * Shows and binds the active user row when its flag is on and users were loaded; otherwise
     * hides the row. Then shows the content view.
     */
    private void showAddButton() {
        View rootView = getView();
        if (null == rootView)
            return;

        if (isFeatureEnabled("activeUsers") && activeUsers != null && activeUsers.size() > 0) {
            View addUserFl = rootView.findViewById(R.id.lanvotec_hot_activeuser_layout);
            if (null != addUserFl) {
                addUserFl.setVisibility(View.VISIBLE);
            }
            bindActiveUsers(activeUsers);
        } else {
            View addUserFl = rootView.findViewById(R.id.lanvotec_hot_activeuser_layout);
            if (null != addUserFl) {
                addUserFl.setVisibility(View.GONE);
            }
        }
        showContentView();
    }

    /**
     * Walks the XML config event by event. Each "item" start tag becomes a FeatureFlag: its key
     * comes from the "key" attribute, and it is enabled when the attribute at index 1, parsed as
     * an integer, is above zero, so "1" is on and "0" is off. A parse or read error is printed,
     * and the flags read so far are returned.
     */
    private ArrayList<FeatureFlag> updateStatusBarMargin() {
        ArrayList<FeatureFlag> features = new ArrayList<FeatureFlag>();
        XmlResourceParser parser = AppContext.getContext().getResources().getXml(R.xml.kt_landing_page_config);
        try {
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG) {
                    if (parser.getName().equals("item")) {
                        FeatureFlag it = new FeatureFlag();
                        it.setKey(parser.getAttributeValue(null, "key"));
                        it.setEnabled(Integer.parseInt(parser.getAttributeValue(1)) > 0);
                        features.add(it);
                    }
                }
                parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return features;
    }

    /**
     * Handles the main page response. A released page returns before touching the nulled lists. On
     * success, each list is cleared, refilled from the result, and LOAD_DATA_SUCC is posted; a
     * null result posts nothing. On failure, the error description is shown as a toast and the
     * content view is forced visible.
     */
    private KTNetRequestAdapter createHotDataCallback() {
        return new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean success, Object resultObj, Object error) {
                if (isReleased()) {
                    return;
                }

                // Loading is cancelled on every finish of a live page, whether it succeeded or
                // failed.
                cancelLoading();

                if (success) {
                    DiscoverResult result = (DiscoverResult) resultObj;

                    if (result != null) {

                        if (topics != null) {
                            topics.clear();
                        }

                        int i = 0;

                        // only the first five topics are kept
                        for (Iterator<Topic> it = result.getTopics().iterator(); it.hasNext(); ) {
                            topics.add(it.next());
                            i++;
                            if (i > 4) {
                                break;
                            }
                        }

                        if (images != null) {
                            images.clear();
                        }

                        images.addAll(result.getTopicImages());

                        if (videos != null) {
                            videos.clear();
                        }

                        videos.addAll(result.getTopicVideos());

                        if (collections != null) {
                            collections.clear();
                        }

                        hasMoreCollections = result.isCollectionMore();
                        collections.addAll(result.getCollections());
                        if (games != null) {
                            games.clear();
                        }
                        // Games are kept only when the switch and the flag allow them; otherwise
                        // the cleared list stays empty, and getNavigator hides the row.
                        if (result.getGames().size() > 0 && KTBaseInfo.isSwitchOn(0) && isFeatureEnabled("promotedGames")) {
                            games.addAll(result.getGames());
                        }
                        // The active user request is chained here with the same cache setting as
                        // this request, so a cached main page is paired with cached users.
                        if (isFeatureEnabled("activeUsers")) {
                            boolean cacheEnabled = request.isCacheEnabled();
                            loadActiveUsers(cacheEnabled);
                        }
                        // Binding is posted instead of done here, so it runs through
                        // handleMessage.
                        Handler hanlder = getHandler();
                        getHandler().sendMessage(hanlder.obtainMessage(LOAD_DATA_SUCC));
                    }
                } else {
                    KTError ktError = (KTError) error;
                    Tools.showToast(ktError.description);
                    forceShowContentView();
                }
            }
        };
    }

    /**
     * Passes 15 to FriendApi.listLivelyUsers with the same timestamp and flags as the main
     * request. LOAD_USER_DATA_SUCC is posted after every finish on a live page, even a failed one.
     * The list is replaced only by a successful, non-null result, so after a failure the users
     * already held are bound again, and the row is hidden if there are none.
     */
    protected void loadActiveUsers(boolean cacheEnabled) {
        RequestOptions requestOptions = RequestOptions.obtain();
        requestOptions.cacheEnabled = cacheEnabled;
        requestOptions.timestamp = ImageConfig.cacheTimestamp;
        requestOptions.addFlags(0x2);
        int request = FriendApi.listLivelyUsers(requestOptions, 15, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean success, Object resultObj, Object error) {
                if (isReleased()) {
                    return;
                }
                if (success) {
                    Paginator result = (Paginator) resultObj;

                    if (result != null) {
                        if (activeUsers != null) {
                            activeUsers.clear();
                        }
                        activeUsers.addAll(result.getItems());
                    }
                }
                Handler hanlder = getHandler();
                getHandler().sendMessage(hanlder.obtainMessage(LOAD_USER_DATA_SUCC));
            }
        });
        addRequestTag(request);
    }

    /**
     * Casts each entry to UserModel and wraps it in an ActiveUserAdapter; the row gets a new
     * adapter, starts at the first user and has its click listener attached.
     */
    private void bindActiveUsers(ArrayList<JsonParsable> mActiveUserInfoList) {
        Context context = getContext();
        if (!activeUsersShown) {
            activeUsersShown = true;
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        int num = mActiveUserInfoList == null ? 0 : mActiveUserInfoList.size();
        for (int i = 0; i < num; i++) {
            ActiveUserAdapter item = new ActiveUserAdapter((UserModel) mActiveUserInfoList.get(i));
            items.add(item);
        }

        HorizontalListView Hlv = (HorizontalListView) getView().findViewById(R.id.lanvotec_hot_activeuser_lv);
        activeUserAdapter = new ItemAdapter(context, Hlv, items);
        Hlv.setAdapter(activeUserAdapter);
        Hlv.setSelection(0);

        bindActiveUserList(rootView3);

        activeUserAdapter.notifyDataSetChanged();
        activeUserAdapter.refresh();
        KTLog.debug("YpHotPage", "setUserGallery size=" + mActiveUserInfoList.size());
    }

    /**
     * Builds the listener once, and it reads activeUserAdapter at click time. A click on a user
     * logs an event and opens that user's profile page with the user as "mode".
     */
    private void bindActiveUserList(View rootView) {
        if (activeUserClickListener == null) {
            activeUserClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int id, long arg3) {
                    ActiveUserAdapter tmp = (ActiveUserAdapter) activeUserAdapter.getItem(id);
                    if (tmp != null) {
                        UserModel user = (UserModel) tmp.getData();
                        if (user != null) {
                            HashMap<String, Object> extraData = new HashMap<String, Object>();
                            Analytics.logEvent(getContext(), "elmetia_cross_active_users_main", null);
                            extraData.put("mode", user);
                            UserProfilePage extraPage = new UserProfilePage(getContext(), null, extraData);
                            showPageWithAnim(getContext(), extraPage);
                        }
                    }
                }
            };
        }

        HorizontalListView listView = (HorizontalListView) rootView.findViewById(R.id.lanvotec_hot_activeuser_lv);
        listView.setOnItemClickListener(activeUserClickListener);
    }

}
