/*
 * Lists the signed-in user's friends so one can be chosen to open a one-to-one chat. After the
 * view is created, updateCloseButton binds the list and empty-state views and calls
 * loadFriendList, which resets friendLists and requests friends from FriendApi. A successful
 * response is posted to the page handler as message 0. handleMessage then keeps only users flagged
 * isFriend, switches between the list and the no-friend layout, and rebuilds the adapter. Typing
 * in the title-bar search field filters the stored friends by nickname into a separate result map,
 * clearing the field shows the full list again, and choosing a friend pushes a ChatController.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.KTLog;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.adapter.FriendAdapter;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.KTEmojiText;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectFriendPage extends BasePage implements ActionListener {
    private ListView listView;
    private LinearLayout noFriendLayout;
    /**
     * Holds fetched friends under friendListKey only; search results go into a separate map built
     * for each query, so this map keeps the full list for restoring after a search is cleared. It
     * is set to null in release.
     */
    private HashMap<String, ArrayList<JsonParsable>> friendLists;
    private final String friendListKey = "friendlist";
    private final String searchListKey = "searchlist";

    public SelectFriendPage(Context context, Intent intent, HashMap<String, Object> savedData) {
        super(context, intent, savedData);
        setNavigator(OverlayController.getPage());
    }

    @Override
    public int[] getClickableIds() {
        return new int[] {
            R.id.lanvotec_friends_listview
        };
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {
        // Action 1 only asks for login. Action 2 expects data to be a UserModel, copies it into a
        // KTChatUser, and opens a chat with chatType 1 by pushing ChatController with no intent,
        // then transitioning. Other action codes do nothing.
        switch (action) {
            case 1:
                PageUtils.requireLogin(this, null);
                break;
            case 2:
                HashMap<String, Object> savedData = new HashMap<String, Object>();
                UserModel user = (UserModel) data;
                KTChatUser toUser = new KTChatUser();
                ChatCache.copyUserInfo(user, toUser);
                savedData.put("target", toUser);
                savedData.put("chatType", 1);
                ChatController controller = new ChatController(getContext(), null, savedData);
                pushPage(controller);
                transitionToPage(getContext(), null, null);
                break;
        }
    }

    @Override
    protected void onViewCreated(Context context, View inflaterView) {
        super.onViewCreated(context, inflaterView);
        // UI init
        updateCloseButton();
        // Inflation goes through getContext() cast to Activity, so the page context must be an
        // Activity or this throws ClassCastException.
        View footer = ((Activity) getContext()).getLayoutInflater().inflate(
                R.layout.lanvotec_adapterview_footer_normal, null);
        KTEmojiText button = (KTEmojiText) footer
                .findViewById(R.id.lanvotec_footerview_text);
        button.setText(context.getString(R.string.kt_tip_select_chat_friend));
        listView.addFooterView(footer);
    }

    @Override
    protected void handleNotification(Notification notification) {
        // On logout the page opens ChatLoginPage with animation instead of keeping the friend
        // list.
        if (notification.hasName("kt.chat.user.logout.success")) {
            ChatLoginPage pages = new ChatLoginPage(getContext(), null, null);
            showPageWithAnim(getContext(), pages);

        } else if (notification.hasName("kt.friend.delete")) {
            // A deleted friend triggers a full reload: the views are looked up again and a new
            // friend request is sent.
            updateCloseButton();
        }

    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_chat_selectfriends_layout;
        config.pageName = "chat_select_friend";
        config.trackPageView = true;
    }

    @Override
    protected String[] getEventNames() {
        return new String[] {
                "kt.friend.requests.clear", "kt.friend.delete", "kt.newmsgstatus.changed",
                "kt.chat.user.logout.success"
        };
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.title = context.getString(R.string.kt_select_friend);
        options.showBackButton = true;
        options.addSearchButton();
        // Each edit runs searchFriends with the whole field text, so every keystroke rebuilds the
        // result list.
        options.textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field matches every friend, because indexOf of an empty string returns
                // 0, so deleting all the text shows the full list in search mode.
                searchFriends(s.toString());
            }
        };
        options.clearListener = new KTClearableEditText.OnClearListener() {

            @Override
            public void onClear(KTClearableEditText view) {
                // Clearing restores the unfiltered list stored in friendLists.
                refreshAdapter(friendLists, false);
            }
        };
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // After release the message is dropped without reaching super.handleMessage, because
        // listView and friendLists are null by then.
        if (isReleased()) {
            return false;
        }

        // update friends view
        switch (msg.what) {
            case 0:
                // updateFriendList must run first so both hasFriends checks see the new data. For
                // example, a page of 3 users where 2 have isFriend set stores those 2, shows the
                // list and hides noFriendLayout; a page with none keeps the map empty and shows
                // noFriendLayout instead.
                updateFriendList((Paginator) msg.obj);
                listView.setVisibility(hasFriends() ? View.VISIBLE : View.GONE);
                refreshAdapter(friendLists, false);
                noFriendLayout.setVisibility(hasFriends() ? View.GONE : View.VISIBLE);
                break;

            default:
                break;
        }
        // Every message, including what 0, is still passed to the base handler.
        return super.handleMessage(msg);
    }

    @Override
    public void release(Context context) {
        this.friendLists = null;
        this.listView = null;
        super.release(context);
    }

    private void updateCloseButton() {
        // The views are fetched from getView() on every call, so the method can be run again after
        // a friend deletion; it ends by starting a new fetch.
        listView = (ListView) getView().findViewById(R.id.lanvotec_friends_listview);
        PageUtils.installScrollListener(listView);
        noFriendLayout = (LinearLayout) getView()
                .findViewById(R.id.lanvotec_chat_selectfriends_nofriend_layout);
        // load friend list data
        loadFriendList();

    }

    /**
     * load friend list data
     */
    protected void loadFriendList() {
        // The map is replaced before the login check, so a logged-out user still gets an empty,
        // non-null map and hasFriends returns false.
        this.friendLists = new HashMap<String, ArrayList<JsonParsable>>();
        if (!PageUtils.requireLogin(this, null)) {
            return;
        }
        KTLog.debug("KTChatSelectFriendController", "getListData");
        hideLoading();
        int request = FriendApi.listFriends(new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean success, Object obj, Object error) {
                // The callback may arrive after the page is released; it then returns without
                // touching any views.
                if (isReleased()) {
                    return;
                }
                cancelLoading();
                Handler handler = getHandler();
                if (success) {
                    Paginator paginator = (Paginator) obj;
                    // Success is not applied here but posted as message 0 with the Paginator, so
                    // the list update happens in handleMessage.
                    handler.sendMessage(handler.obtainMessage(0, paginator));
                    showContentView();
                } else {
                    // Failure shows an error toast built from the error object and still shows the
                    // content.
                    PageUtils.showErrorToast(error);
                    forceShowContentView();
                }
            }
        });
        addRequestTag(request);
    }

    /**
     * add the friend list to the list
     */
    private void updateFriendList(Paginator paginator) {
        KTLog.debug("KTChatSelectFriendController", "updateView4FriendList");
        ArrayList<JsonParsable> list = paginator.getItems();
        // Returns early on a null or empty page, leaving friendLists as it was.
        if (list == null || list.isEmpty()) {
            return;
        }
        ArrayList<JsonParsable> friendList = new ArrayList<JsonParsable>();
        for (JsonParsable item : list) {
            UserModel suser = (UserModel) item;
            // Only users flagged isFriend are kept, and every item is cast to UserModel.
            if (suser.isFriend) {
                friendList.add(item);
            }
        }
        if (friendList != null && !friendList.isEmpty()) {
            // The list is stored only when it is non-empty, and it replaces any earlier list under
            // the same key rather than adding to it.
            friendLists.put(friendListKey, friendList);
        }
    }

    /**
     * filter friend list
     */
    private void searchFriends(String s) {
        HashMap<String, ArrayList<JsonParsable>> searchLists = new HashMap<String, ArrayList<JsonParsable>>();
        ArrayList<JsonParsable> filterFriends = new ArrayList<JsonParsable>();
        if (friendLists.get(friendListKey) != null) {
            for (JsonParsable item : friendLists.get(friendListKey)) {
                UserModel userModel = (UserModel) item;
                // Case-sensitive substring match on nickname, which must not be null. For example,
                // with nicknames Anna, Hannah and Bo, the query nna keeps Anna and Hannah, while
                // the query an keeps Hannah only.
                if (userModel.nickname.indexOf(s) != -1) {
                    filterFriends.add(item);
                }
            }
        }
        // When nothing matches, a toast is shown but the list is still refreshed, which leaves it
        // empty.
        if (filterFriends.size() == 0) {
            Analytics.showToast(R.string.kt_search_friend_noresults);
        }
        searchLists.put(searchListKey, filterFriends);
        refreshAdapter(searchLists, true);
    }

    private void refreshAdapter(HashMap<String, ArrayList<JsonParsable>> lists, boolean searching) {
        ArrayList<ListItem> items = buildAdapterItems(lists, searching);
        // A new ItemAdapter is created on each call instead of updating the existing one.
        ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
        listView.setAdapter(adapter);
    }

    private ArrayList<ListItem> buildAdapterItems(HashMap<String, ArrayList<JsonParsable>> lists,
            boolean searching) {
        // Returns null once the page view is gone.
        if (getView() == null) {
            return null;
        }

        ArrayList<ListItem> adapeterItems = new ArrayList<ListItem>();
        if (searching) {
            ArrayList<JsonParsable> searchFrindList = lists.get(searchListKey);
            if (searchFrindList == null || searchFrindList.size() == 0) {
            } else {
                for (JsonParsable item : searchFrindList) {
                    // Each UserModel is wrapped in a FriendAdapter that receives this page, an
                    // ActionListener, as its first argument.
                    adapeterItems.add(new FriendAdapter(this, (UserModel) item));
                }
            }
        } else {
            // The literal friendlist is the same key as friendListKey.
            ArrayList<JsonParsable> frindList = lists.get("friendlist");
            if (frindList == null || frindList.size() == 0) {
            } else {
                for (JsonParsable item : frindList) {
                    adapeterItems.add(new FriendAdapter(this, (UserModel) item));
                }
            }
        }
        return adapeterItems;
    }

    protected boolean hasFriends() {
        boolean hasFriends = false;
        // True only when the map exists and its friendListKey list has at least one entry.
        if (friendLists != null) {
            ArrayList<JsonParsable> friendList = friendLists.get(friendListKey);
            if (friendList != null && !friendList.isEmpty()) {
                hasFriends = true;
            }
        }
        return hasFriends;
    }

}
