/*
 * Shows the user's incoming friend requests and lets them accept one, delete one, or delete all.
 * Loading runs from updateStatusBarMargin through a login check to fetchRequests, then buildItems
 * and showItems; buildItems also stores the request count through Tools. Accept and delete each
 * lower that stored count by one and remove the row. Accepting posts "kt.friend.accepted" with the
 * server result, and releasing the page posts "kt.friend.requests.clear" saying whether the list
 * ended empty. ConnectionCheck flag 4 is set to false both when the page is built and when it is
 * released.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.adapter.FriendRequestAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.model.ChatActiveRequest;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.phonebinding.UserProfilePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendRequestsPage extends ListPage implements ActionListener {
    /**
     * Passed as is to the request list call.
     */
    private long sinceId;

    public FriendRequestsPage(Context context, Intent intent, HashMap<String, Object> arguments) {
        super(context, intent, arguments);

        ConnectionCheck.setFlag(4, false);
    }

    /**
     * Each FriendRequest becomes a FriendRequestAdapter with this page as its listener. The stored
     * count is set to the size of this response: 3 requests store 3, and a null list stores 0 and
     * gives no rows.
     */
    private ArrayList<ListItem> buildItems(ArrayList<JsonParsable> requests) {
        int count = requests == null ? 0 : requests.size();

        //update request count
        Tools.setRequestCount(getContext(), count);

        ArrayList<ListItem> items = new ArrayList();
        for (int i = 0; i < count; i++) {
            FriendRequest request = (FriendRequest) requests.get(i);
            FriendRequestAdapter item = new FriendRequestAdapter(request, this);
            items.add(item);
        }
        return items;
    }

    /**
     * The offset decides the mode: the first page replaces the adapter, and later pages append to
     * the adapter already on listView and redraw it.
     */
    private void showItems(final ArrayList<ListItem> items, int offset) {
        if (this.isFirstPage(offset)) {
            ItemAdapter listAdapter = new ItemAdapter(getContext(), listView, items);
            listView.setAdapter(listAdapter);
        } else {
            ItemAdapter listAdapter = (ItemAdapter) listView.getAdapter();
            listAdapter.addItems(items);
            listAdapter.refresh();
        }
    }

    /**
     * Denies a single request by its requestId. Success lowers the stored request count by one (5
     * becomes 4) and removes the request's row; failure shows an error toast.
     */
    private void deleteRequest(final FriendRequest request) {
        if (!PageUtils.requireLogin(this, null)) {
            return;
        }
        hideLoading();
        addRequestTag(FriendApi.denyFriendship(request.requestId, new KTNetRequestAdapter() {
            public void onFinish(KTNetRequest r, boolean succeeded, Object result, Object err) {
                cancelLoading();
                if (succeeded) {
                    Context context = AppContext.getContext();
                    Tools.setRequestCount(context, Tools.getRequestCount(context) - 1);
                    FriendRequestsPage.this.removeRequest(request);
                } else {
                    PageUtils.showErrorToast(err);
                }
            }
        }));
    }

    /**
     * Accepts a single request by its requestId; on success the count and row are updated the same
     * way as in deleteRequest.
     */
    private void acceptRequest(final FriendRequest request) {
        if (!PageUtils.requireLogin(this, null)) {
            return;
        }

        hideLoading();
        addRequestTag(FriendApi.acceptFriendship(request.requestId, new KTNetRequestAdapter() {
            public void onFinish(KTNetRequest r, boolean succeeded, Object result, Object err) {
                cancelLoading();
                if (succeeded) {
                    Context context = getContext();
                    Tools.setRequestCount(context, Tools.getRequestCount(context) - 1);
                    FriendRequestsPage.this.removeRequest(request);

                    // The result is cast to ChatActiveRequest, and its reason is set to the
                    // requester's nickname before it is posted as "kt.friend.accepted".
                    Notification n = new Notification("kt.friend.accepted");
                    ChatActiveRequest activeInfo = (ChatActiveRequest) result;
                    activeInfo.reason = request.user.nickname;
                    n.obj = activeInfo;
                    NotificationCenter.post(n);
                } else {
                    PageUtils.showErrorToast(err);
                }
            }
        }));
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        // listView must be set before the first load, since showItems and removeRequest both work
        // through it.
        listView = ((ListView) getView().findViewById(R.id.lanvotec_friendrequest_listview));
        updateStatusBarMargin();
    }

    /**
     * Row action codes: 3 logs an analytics event and opens UserProfilePage with the data as
     * "mode", and 1 accepts the request in data. Code 4 opens a popup menu for the row, whose
     * delete entry denies that request.
     */
    @Override
    public void onItemAction(ListItem item, int code, Object data) {
        switch (code) {
            case 3:
                HashMap<String, Object> arguments = new HashMap();
                Analytics.logEvent(AppContext.getContext(),
                                   "elmetia_cross_active_users_main", null);
                arguments.put("mode", data);
                UserProfilePage profilePage = new UserProfilePage(AppContext.getContext(), null, arguments);
                this.showPageWithAnim(AppContext.getContext(), profilePage);
                break;
            case 1:
                this.acceptRequest((FriendRequest) data);
                break;
            case 4:
                PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
                options.menuResId = R.menu.lanvotec_menu_friendrequests;
                options.itemStyle = new ActionMenu.ActionMenuListener() {
                    @Override
                    public void onMenuOpened(ActionMenu menu) {
                    }

                    @Override
                    public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.kt_menu_delete:
                                FriendRequestsPage.this.deleteRequest((FriendRequest) data);
                                break;
                        }
                    }
                };
                this.prepareShareRect(options);
                PopupMenuHelper.showListMenu(getContext(), this.listView, item, options);
                break;

        }
    }

    @Override
    protected void onConfigReady(BasePage.PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_friendship_request_layout;
        config.pageName = "friends_request";
        config.trackPageView = true;
    }

    /**
     * Finds the row by the request's id through the adapter, removes it by position and redraws.
     * When no rows remain, enterWithAnim is called on this page. Nothing happens if the list view
     * is gone or the request has no id.
     */
    public void removeRequest(FriendRequest request) {
        if (listView != null && request.getId() != null) {
            ItemAdapter adapter = ItemAdapter.from(this.listView);
            int pos = adapter.findPosition(request.getId());
            adapter.removeItem(pos);
            adapter.refresh();
            if (adapter.getCount() <= 0) {
                enterWithAnim(this.getContext());
            }
        }
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.showBackButton = true;
        options.title = AppContext.getContext().getResources().getString(R.string.kt_friend_requests);
        // The delete icon first asks for confirmation in a dialog with delete and cancel buttons.
        options.addButton(R.drawable.lanvotec_icon_delete, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Context context = FriendRequestsPage.this.getContext();
                DialogUtils.showDialog(context, null, context.getString(R.string.kt_warning_delete_content), R.string.kt_delete, R.string.kt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!PageUtils.requireLogin(FriendRequestsPage.this, null)) {
                            return;
                        }
                        hideLoading();
                        // Confirming denies every request in one call. Success sets the stored
                        // count to 0 and calls transitionToPage with null arguments; failure shows
                        // the KTError description.
                        addRequestTag(FriendApi.denyAllRequests(new KTNetRequestAdapter() {
                            @Override
                            public void onFinish(KTNetRequest request, boolean succeeded, Object result, Object error) {
                                cancelLoading();
                                if (succeeded) {
                                    Context context = AppContext.getContext();
                                    Tools.setRequestCount(context, 0);
                                    transitionToPage(context, null, null);
                                } else {
                                    KTError err = (KTError) error;
                                    Tools.showToast(err.description);
                                }
                            }
                        }));
                    }
                }, true);
            }
        });
        View view = TitleBarFactory.createTitleBar(context, this, options);
        return view;
    }


    @Override
    public void release(Context context) {

        ItemAdapter listAdapter = ItemAdapter.from(this.listView);
        // A missing adapter counts as empty, so arg1 is 1 when there is no adapter or no rows and
        // 0 otherwise.
        boolean empty = listAdapter == null || listAdapter.getCount() == 0;
        Notification n = new Notification("kt.friend.requests.clear");
        n.arg1 = empty ? 1 : 0;
        NotificationCenter.post(n);

        // listView is cleared only after the notification, because the emptiness check reads it.
        this.listView = null;

        ConnectionCheck.setFlag(4, false);

        super.release(context);
    }

    //clickable content
    @Override
    public int[] getClickableIds() {
        return new int[]{R.id.lanvotec_friendrequest_listview};
    }

    @Override
    protected void updateStatusBarMargin() {
        // Requests are fetched only when the login requirement is met; otherwise the method
        // returns without a call.
        if (!PageUtils.requireLogin(this, null)) {
            return;
        }
        this.fetchRequests();
    }

    private void fetchRequests() {
        // Asks for up to 200 requests from the current offset. The offset is captured before the
        // call so the reply is placed as the page it was requested for.
        final int offset = getOffset();
        hideLoading();
        addRequestTag(FriendApi.listFriendRequests(offset, 200, this.sinceId, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean succeeded, Object result, Object err) {
                // cancelLoading runs even when the page has already been released; only the list
                // update is skipped.
                cancelLoading();
                if (FriendRequestsPage.this.isReleased()) {
                    return;
                }

                Paginator page = null;

                if (succeeded) {
                    page = (Paginator) result;
                    ArrayList<JsonParsable> requests = page.getItems();
                    ArrayList<ListItem> items = buildItems(requests);
                    showItems(items, offset);
                    showContentView();
                } else {
                    KTError error = (KTError) err;
                    Tools.showToast(error.description);
                    forceShowContentView();
                }
                // applyResult receives the page, or null after a failure, with 200 as the page
                // size.
                applyResult(page, !succeeded, 200);
            }
        }));
    }

    @Override
    public void onReset() {
        super.onReset();
        // After the base reset the adapter's rows are emptied too, which needs listView and its
        // adapter to exist.
        ItemAdapter.from(this.listView).clear();
    }
}
