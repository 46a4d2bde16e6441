/*
 * Shows the signed-in user's friend list along with a strip that sums up pending friend requests.
 * Loading starts in updateStatusBarMargin. A page passed in by the caller is used once; otherwise
 * the list is fetched, and either way the result is posted to the page handler as message 0.
 * Handling message 0 fills the list and, unless an add-friends action is pending, fetches friend
 * requests. That result returns as message 2 and updates the request badge and avatar strip.
 * friendsByGroup holds the current lists keyed by friendListKey or searchKey and is turned into a
 * new adapter on every refresh.
 */
package com.elmetia.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.adapter.FriendKtAdapter;
import com.elmetia.adapter.FriendsAdderAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.friends2.AddFriendsManager;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FriendsListPage extends ListPage implements TextWatcher, ActionListener {
    private RelativeLayout requestLayout; // 好友请求包括“好友请求”和“好友请求头像”两个标签，这个为图标和数字提示
    private TextView newMsgText; // 好友请求中的提示数字

    private LinearLayout newMsgLayout;
    private ItemAdapter requestAdapter;// 好友请求列表
    private final String friendListKey = "friendlist";// 好友列表key
    private final String searchKey = "search";// 搜索key
    /**
     * Cap on avatars in the request strip, set to 5 in the constructor for both orientations.
     */
    private int maxRequestShown;
    /**
     * Total pending requests from the last request fetch. It is compared with the count stored
     * through Tools to work out how many are new, and it is written there when the requests page
     * opens.
     */
    private int requestCount;
    /**
     * First page of friends handed in by FriendsEntryPage. updateStatusBarMargin uses it once and
     * then clears it, so later reloads go to the network.
     */
    private Paginator pagination;
    /**
     * Recreated empty at the start of every load in updateStatusBarMargin, and set to null in
     * release.
     */
    private HashMap<String, ArrayList<JsonParsable>> friendsByGroup;
    private ArrayList<JsonParsable> cachedItems;

    public FriendsListPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        // A handed-in page is ignored while an add-friends action is pending; onResume then
        // redirects instead.
        if (!AddFriendsManager.hasAddFriendsAction() && data != null) {
            pagination = (Paginator) data.get("pagination");
        }
        boolean portrait = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait) {
            // 两种方向显示数量相同
        }
        maxRequestShown = 5;
        setNavigator(OverlayController.getPage());
    }

    /**
     * Takes a pending add-friends action by clearing it and pushing AddFriendsPage. It returns
     * true when that happened, so onResume skips its own refresh.
     */
    private boolean handleLoginRedirect() {
        boolean hasAction = AddFriendsManager.hasAddFriendsAction();
        if (hasAction) {
            AddFriendsManager.clearAddFriendsAction();
            Intent intent = new Intent();
            AddFriendsPage addPage = new AddFriendsPage(AppContext.getContext(), intent, null);
            pushPage(addPage);
        }
        return hasAction;
    }

    /**
     * Order matters. updateCloseButton binds the view fields first, showFooter then starts loading
     * the data, and hideFooter attaches the request click handlers to the views just bound.
     */
    private void refreshViews() {
        updateCloseButton();
        showFooter();
        hideFooter();
    }

    private void openFriendRequests() {
        // Storing the current total marks all requests as seen, so showRequestSummary later treats
        // an equal count as nothing new.
        Tools.setRequestCount(getContext(), requestCount);
        FriendRequestsPage friendRequestsPage = new FriendRequestsPage(AppContext.getContext(), new Intent(), null);
        showPageWithAnim(AppContext.getContext(), friendRequestsPage);
    }

    // 获取好友请求
    private void fetchFriendRequests() {
        int listFriendRequests = FriendApi.listFriendRequests(0, 20, 0L, new KTNetRequestAdapter() {

            @Override
            public void onFinish(KTNetRequest req, boolean success, Object resp, Object error) {
                Handler handler = getHandler();
                // Message 4 is queued before the released check, so every completion sends it;
                // handleMessage drops it if the page is released by then.
                handler.sendEmptyMessageDelayed(4, 2);
                KTLog.debug("YpMyFirendsPage", "get friendrequest complete");
                if (isReleased()) {
                    return;
                }
                if (success) {
                    KTLog.debug("YpMyFirendsPage", "get friendrequest success");
                    Paginator pagination = (Paginator) resp;
                    int what = 2;
                    Message message = handler.obtainMessage(what, pagination);
                    // The result goes through the handler as message 2, so showRequestSummary runs
                    // from handleMessage rather than inside this callback.
                    handler.sendMessageDelayed(message, 10);
                    showContentView();
                } else {
                    PageUtils.showErrorToast(error);
                    forceShowContentView();
                }
            }
        });
        addRequestTag(listFriendRequests);
    }

    /***
     * 刷新好友列表
     * 
     * @param isSearch
     *            是否为搜索
     */
    private ArrayList<ListItem> buildListItems(HashMap<String, ArrayList<JsonParsable>> map, boolean isSearch) {
        // Returns null when the view is gone, and an empty list when the chosen group is missing
        // or empty. Otherwise each entry is cast to UserModel and wrapped in a FriendKtAdapter,
        // keeping the list order.
        ArrayList<ListItem> adapterList = null;
        if (getView() == null) {
            return adapterList;
        }
        adapterList = new ArrayList<ListItem>();
        if (isSearch) {
            ArrayList<JsonParsable> searchList = map.get(searchKey);
            if (searchList == null || searchList.size() == 0) {
                // 搜索列表为空
                return adapterList;
            }

            for (JsonParsable userModel : searchList) {
                FriendKtAdapter adapter = new FriendKtAdapter(this, (UserModel) userModel);
                adapterList.add(adapter);
            }
        } else {
            // 更新好友列表
            ArrayList<JsonParsable> friendList = map.get(friendListKey);
            int friendListSize = friendList == null ? 0 : friendList.size();
            if (friendList == null || friendListSize == 0) {
                // 没有好友时，把缓存的好友请求数置为0
                String friendRequestCount = "0";
                // With no friends, the cached request count for this user is reset to "0" under a
                // key that ends with the user id.
                PreferenceHelper.putString(getContext(), "rms_community_datacache_type", "rms_community_datacache_name_friendship_request_count" + LoginManager.getLoginUser().userId,
                        friendRequestCount);
            }
            if (friendList == null || friendListSize == 0) {
                return adapterList;
            }
            for (JsonParsable jsonParsable : friendList) {
                FriendKtAdapter adapter = null;
                adapter = new FriendKtAdapter(this, (UserModel) jsonParsable);
                adapterList.add(adapter);
            }
        }
        return adapterList;
    }

    /***
     * 更新好友列表
     */
    private void updateFriendList(Paginator pagination) {
        KTLog.debug("YpMyFirendsPage", "updateView4FriendList");
        // Replaces the whole friend group with the new page's items, then builds a new adapter.
        friendsByGroup.put(friendListKey, pagination.getItems());
        refreshFriendsAdapter(friendsByGroup, false);
    }

    /***
     * 删除好友，刷新列表
     * 
     * @param userId
     *            好友id
     */
    private void removeFriend(String userId) {
        // Works on a copy, so the list stored in friendsByGroup is swapped out rather than changed
        // in place; a missing group yields an empty list.
        ArrayList<JsonParsable> list = new ArrayList<JsonParsable>();
        if (friendsByGroup.get(friendListKey) != null) {
            for (JsonParsable user : friendsByGroup.get(friendListKey)) {
                list.add(user);
            }
        }
        Iterator<JsonParsable> iterator = list.iterator();
        while (iterator.hasNext()) {
            UserModel user = (UserModel) iterator.next();
            // Every entry with a matching userId is removed, not only the first one.
            if (userId.equals(user.userId)) {
                iterator.remove();
            }
        }
        friendsByGroup.put(friendListKey, list);
        refreshFriendsAdapter(friendsByGroup, false);
    }

    private void showRequestGallery(ArrayList<UserModel> items) {
        if (getView() == null) {
            return;
        }
        ArrayList<ListItem> arr = new ArrayList<ListItem>();
        int count = items == null ? 0 : items.size();
        // Clamps to maxRequestShown. For 8 items and a cap of 5, only the first five become
        // FriendsAdderAdapter entries.
        count = count > maxRequestShown ? maxRequestShown : count;
        for (int i = 0; i < count; i++) {
            FriendsAdderAdapter friendsAdderAdapter = new FriendsAdderAdapter(items.get(i));
            arr.add(friendsAdderAdapter);
        }
        HorizontalListView requestList = (HorizontalListView) getView().findViewById(R.id.lanvotec_friendrequest_listview);
        // A new adapter replaces the previous one on every call.
        requestAdapter = new ItemAdapter(getContext(), requestList, arr);
        requestList.setAdapter(requestAdapter);
        requestList.setSelection(0);
        requestAdapter.notifyDataSetChanged();
        requestAdapter.refresh();
        KTLog.info("YpMyFirendsPage", "setFriendRequestGallery size=" + items.size());
    }

    /**
     * 更新好友请求 1、如果好友请求数为0或与记下的数量相同，不显示这个区域 2、否则更新请求区域的UI显示
     */
    private void showRequestSummary(Paginator pagination) {

        KTLog.debug("YpMyFirendsPage", "updateView4FriendRequests");
        refreshFriendsAdapter(friendsByGroup, false);
        // Set after the friend adapter refresh and before the visibility checks below, which
        // depend on it.
        requestCount = pagination.total;
        // 设置是否显示好友请求区域
        if (requestCount > 0) {
            int preCount = Tools.getRequestCount(getContext());
            // An equal stored count means nothing is new. The badge area is hidden and only the
            // plain request row is shown; clicking it opens FriendRequestsPage without updating
            // the stored count.
            if (requestCount == preCount) {
                requestLayout.setVisibility(View.GONE);
                if (getView() != null) {
                    View requestTip = getView().findViewById(R.id.lanvotec_friendspage_friends_request_view);
                    requestTip.setVisibility(View.VISIBLE);
                    requestTip.setOnClickListener(new ThrottledClickListener() {
                        public void onThrottledClick(View v) {
                            FriendRequestsPage friendRequestsPage = new FriendRequestsPage(AppContext.getContext(), new Intent(), null);
                            showPageWithAnim(AppContext.getContext(), friendRequestsPage);
                        }
                    });
                    requestTip.setOnTouchListener(new TouchListener());
                }
                return;
            }
            // Shows how many requests arrived since the stored count. If the stored count is
            // larger, the full total is shown instead. Example: total 7 and stored 4 gives 3;
            // total 2 and stored 5 gives 2.
            int offset = requestCount - preCount;
            int displayCount = offset < 0 ? requestCount : offset;
            int needReadCount = pagination.total;
            String displayText = String.valueOf(displayCount);
            // A total of 100 or more shows "N" in place of a number. The total decides this, not
            // the count of new requests.
            displayText = (needReadCount >= 100) ? "N" : displayText;
            newMsgText.setText(displayText);
            requestLayout.setVisibility(View.VISIBLE);
            // At most five avatars, and never more than the badge number. The loop adds before it
            // checks, so at least one request is used: with 3 new requests, the first three
            // requests supply head images.
            int maxCount = Math.min(displayCount, 5);
            ArrayList<JsonParsable> friendRequest = pagination.getItems();
            ArrayList<UserModel> arr = new ArrayList<UserModel>();
            int count = 0;
            for (JsonParsable ytFriendRequest : friendRequest) {
                // Only the head URL is copied into a fresh UserModel for the avatar strip.
                UserModel user = new UserModel();
                user.headUrl = ((FriendRequest) ytFriendRequest).user.headUrl;
                arr.add(user);
                count++;
                if (count >= maxCount) {
                    break;
                }
            }
            showRequestGallery(arr);
        } else {
            // With no pending requests, both the badge area and the request row are hidden.
            requestLayout.setVisibility(View.GONE);
            if (getView() != null) {
                getView().findViewById(R.id.lanvotec_friendspage_friends_request_view).setVisibility(View.GONE);
            }
        }
    }

    private void refreshFriendsAdapter(HashMap<String, ArrayList<JsonParsable>> map, boolean isSearch) {
        // A new ItemAdapter is built on every refresh rather than the old one being updated.
        ItemAdapter friendlistAdapter = new ItemAdapter(getContext(), listView, buildListItems(map, isSearch));
        listView.setAdapter(friendlistAdapter);
    }

    private void setRequestsVisible(boolean visible) {
        requestLayout.setVisibility(View.GONE);
        int visibility = visible ? View.GONE : View.VISIBLE;

        getView().findViewById(R.id.lanvotec_friendspage_friends_request_view).setVisibility(visibility);
    }

    /**
     * Starts the data load through updateStatusBarMargin. onResume calls it to reload when the
     * stored request count has changed.
     */
    public void showFooter() {
        updateStatusBarMargin();
    }

    /**
     * Both the request row and the badge area share one throttled listener that opens the requests
     * page. requestLayout must already be bound by updateCloseButton.
     */
    public void hideFooter() {
        Activity context = (Activity) getContext();
        final ThrottledClickListener requestClickListener = new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                openFriendRequests();
            }
        };
        getView().findViewById(R.id.lanvotec_friendspage_friends_request_view).setOnClickListener(requestClickListener);
        requestLayout.setOnClickListener(requestClickListener);
        requestLayout.setOnTouchListener(new TouchListener());
    }

    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        // listView is bound here before setupPullRefresh; refreshViews binds it again through
        // updateCloseButton.
        listView = (ListView) getView().findViewById(R.id.lanvotec_friends_listview);
        setupPullRefresh(listView);
        refreshViews();
    }

    public void onClickedView(View clickedView) {
        int viewId = clickedView.getId();
        // This mask id is the one clickable id declared in onConfigReady.
        if (R.id.lanvotec_friendrequest_mask == viewId) {
            openFriendRequests();
        }
    }

    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.hasName("kt.friend.requests.clear")) {
            setRequestsVisible(notification.arg1 > 0);
        } else if (notification.hasName("kt.friend.delete")) {
            // A deleted friend arrives as a UserModel in obj; only its userId is used.
            removeFriend(((UserModel) notification.obj).userId);
        } else if (notification.hasName("kt.newmsgstatus.changed")) {
            int flag = notification.arg1;
            int count = notification.arg2;
            if (flag == 4 && count > 0) {
            }
        }
    };

    /**
     * Event 1 carries user data from a list item and opens that user's page; other events are
     * ignored.
     */
    public void onItemAction(ListItem src, int event, Object data) {
        switch (event) {
        case 1:
            // User
            PageUtils.openUserPage(this, data);
            break;
        }
    };

    @Override
    protected void onConfigReady(final PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_friendslist_layout;
        config.pageName = "friends";
        config.trackPageView = true;
        config.clickableIds = new int[] { R.id.lanvotec_friendrequest_mask };
    }

    @Override
    protected String[] getEventNames() {
        // These names must match the branches in handleNotification for the page to receive those
        // events.
        return new String[] { "kt.friend.delete", "kt.friend.requests.clear", "kt.newmsgstatus.changed" };
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected View createTitleBar(final Context context) {
        Activity activity = (Activity) context;
        TitleBarFactory.TitleBarOptions option = new TitleBarFactory.TitleBarOptions();
        option.title = context.getString(R.string.kt_my_friends);
        option.showBackButton = true;
        option.addButton(R.drawable.lanvotec_button_addfriend_icon, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Context context = getContext();
                AddFriendsPage addFriendsPage = new AddFriendsPage(context, null, null);
                showPageWithAnim(context, addFriendsPage);
            }
        });

        return TitleBarFactory.createTitleBar(context, this, option);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Clears view and data references and any pending add-friends action before the base release.
     * Network callbacks check isReleased, so they stop before reaching these fields.
     */
    public void release(Context context) {
        pagination = null;
        requestAdapter = null;
        cachedItems = null;
        friendsByGroup = null;
        listView = null;
        newMsgLayout = null;
        requestLayout = null;
        newMsgText = null;
        AddFriendsManager.clearAddFriendsAction();
        super.release(context);
    }

    public int[] getClickableIds() {
        return new int[] { R.id.lanvotec_friends_listview };
    }

    public void onResume(Context context) {
        super.onResume(context);

        boolean redirected = handleLoginRedirect();
        if (redirected) {
            // 即将跳转到找朋友页面，所以这里不处理
            return;
        }

        // Zero means requests were never loaded or none exist, so there is nothing to compare.
        if (requestCount == 0) {
            return;
        }
        int count = Tools.getRequestCount(context);
        // If the stored count differs, for example because another page saved a new value, that
        // value is adopted and the whole page reloads through showFooter.
        if (requestCount != count) {
            requestCount = count;
            showFooter();
        }
    };

    /**
     * Binds the list view, installs its scroll listener and looks up the badge views. It must run
     * before any method that uses requestLayout or newMsgText.
     */
    public void updateCloseButton() {
        listView = (ListView) getView().findViewById(R.id.lanvotec_friends_listview);
        PageUtils.installScrollListener(listView);
        newMsgLayout = (LinearLayout) getView().findViewById(R.id.lanvotec_tabindicator_new_msg_layout);
        requestLayout = (RelativeLayout) getView().findViewById(R.id.lanvotec_friendspage_friends_request_layout);
        newMsgText = (TextView) getView().findViewById(R.id.lanvotec_tabindicator_new_msg);
    }

    @Override
    protected void updateStatusBarMargin() {
        // A fresh map on every load drops any earlier friend or search lists.
        friendsByGroup = new HashMap<String, ArrayList<JsonParsable>>();
        // The handed-in page is posted as message 0 and cleared, so this branch runs at most once.
        // setFooterState(2) is applied without any network request.
        if (pagination != null) {
            Handler handler = getHandler();
            Message message = handler.obtainMessage(0, pagination);
            message.sendToTarget();
            pagination = null;
            setFooterState(2);
            return;
        }
        // The list is fetched only when PageUtils.requireLogin returns true.
        if (PageUtils.requireLogin(this, null)) {
            KTLog.debug("YpMyFirendsPage", "getListData");
            hideLoading();
            int listFriendsRequest = FriendApi.listFriends(new KTNetRequestAdapter() {

                public void onFinish(KTNetRequest req, boolean success, Object resp, Object error) {
                    boolean showRetry = false;
                    // The released check comes before cancelLoading, so a closed page is left
                    // untouched.
                    if (isReleased()) {
                        return;
                    }
                    cancelLoading(); // 获取列表进行提示显示加载完毕
                    Handler handler = getHandler();
                    if (success) {
                        Paginator pagination = (Paginator) resp;
                        Message message = handler.obtainMessage(0, pagination);
                        // Message 0 fills the list, and handleMessage then chains the
                        // friend-request fetch.
                        handler.sendMessage(message);
                        applyResult(pagination, showRetry, 20);
                    } else {
                        PageUtils.showErrorToast(error);
                    }
                }
            });
            addRequestTag(listFriendsRequest);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Once released, the message is dropped and false is returned without reaching the base
        // handler.
        if (isReleased()) {
            return false;
        }
        switch (msg.what) {
        case 0:
            // 好友列表
            Paginator pager = (Paginator) msg.obj;
            updateFriendList(pager);
            if (!AddFriendsManager.hasAddFriendsAction()) {
                fetchFriendRequests();
            }
            break;
        case 2:
            // 好友请求
            Paginator data = (Paginator) msg.obj;
            showRequestSummary(data);
            break;
        // Sent from the friend-request callback a moment after it completes.
        case 4:
            cancelLoading();
            break;
        }
        // Every handled message is still passed on to the base handler.
        return super.handleMessage(msg);
    };

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    protected int[] getFooterTexts() {
        return new int[] { 0, R.string.kt_tip_addfriends_now };
    }
}
