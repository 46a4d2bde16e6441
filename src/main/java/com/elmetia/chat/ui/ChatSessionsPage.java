/*
 * Full-screen list of chat sessions, one row per user or group conversation. Each resume asks
 * KTChat for the sessions at most once a second. The result is split into group and user sessions:
 * each group's info is requested, and user profiles are loaded through ChatCache. The list is
 * bound when the profiles arrive, or when every group has answered. New messages and content
 * changes refresh the matching row in place; when no row matches, needsRefresh is set, and
 * onLoadingChanged turns it into another throttled reload. Row actions open a one-to-one chat or a
 * popup menu whose delete item removes the session locally and in KTChat.
 */
package com.elmetia.chat.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.elmetia.adapter.ChatListAdapter;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatGroup;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.widget.menu.ActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(3)
public class ChatSessionsPage extends BasePage implements ActionListener {
    private ListView listView;
    /**
     * The latest session list from the success notification; every bind builds its rows from it.
     */
    private List<KTChatTarget> sessions;
    /**
     * Position of the row last acted on, restored after a rebind; 0 skips setSelection.
     */
    private int selectedPosition;
    /**
     * Group sessions from the latest list; group-info replies update these objects in place.
     */
    private ArrayList<KTChatGroup> groups;
    /**
     * Set when a change could not be shown in place; onLoadingChanged consumes it and triggers a
     * reload.
     */
    private boolean needsRefresh;

    /**
     * Time in milliseconds of the last session request; it starts at 0, so the first request
     * always goes out.
     */
    private long lastRefreshTime;

    public ChatSessionsPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
    }

    /**
     * Targets with a null or empty nickname get no row; each row reads the last message and unread
     * count when it is built.
     */
    private ArrayList<ListItem> buildItems(List<KTChatTarget> targets) {
        ArrayList<ListItem> items = new ArrayList<>();
        for (KTChatTarget target : targets) {
            if (!TextUtils.isEmpty(target.getNickname())) {
                items.add(new ChatListAdapter(this, target, KTChat.getLastMessage(AppContext.getContext(), target), KTChat.getUnreadCount(AppContext.getContext(), target)));
            }
        }
        return items;
    }

    /**
     * When the receiver is a user, the sender's row is refreshed; when it is a group, that group's
     * row is; any other receiver type is ignored.
     */
    private void onMessageReceived(KTChatMessage message) {
        KTChatTarget targetId = message.receiver;
        KTChatTarget targetProfile;
        if (targetId instanceof KTChatUser) {
            targetProfile = message.sender;
        } else if (targetId instanceof KTChatGroup) {
            targetProfile = targetId;
        } else {
            targetProfile = null;
        }
        if (targetProfile != null) {
            refreshSession(targetProfile);
        }
    }

    private void refreshSession(KTChatTarget target) {
        String targetId = target.getId();
        // Nothing happens, not even setting the flag, when the id is empty or no adapter has been
        // bound yet.
        if (!TextUtils.isEmpty(targetId) && listView != null && listView.getAdapter() != null) {
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            ListItem row = adapter.findItem(targetId);
            if (row != null) {
                // The existing row is asked to redraw itself through action 2, with the view
                // currently showing it.
                row.onAction(2, 0, PageUtils.findViewForItem(listView, row));
            } else {
                // A message for a session with no row means the list is stale, so a reload is
                // queued.
                needsRefresh = true;
            }
        }
    }

    private void bindAdapter(ArrayList<ListItem> items) {
        ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
        listView.setAdapter(adapter);
        if (selectedPosition != 0) {
            listView.setSelection(selectedPosition);
        }
    }

    /**
     * Deletes the session in KTChat and refreshes the unread count, then removes the target from
     * the local lists and the adapter, so the row disappears without a reload.
     */
    private void deleteSession(final KTChatTarget target) {
        KTChat.deleteSession(getContext(), target, true);
        ChatCache.updateUnreadCount(getContext());
        sessions.remove(target);
        if (users != null) {
            users.remove(target);
        }
        if (groups != null) {
            groups.remove(target);
        }
        if (listView != null) {
            // Assumes an adapter is already bound; the row is found by the target's id.
            ItemAdapter adapter = ItemAdapter.from(listView);
            adapter.removeItem(target.getId());
            adapter.refresh();
        }
    }

    /**
     * Requests the sessions only if a second has passed. For example, calls at 5000 and 5600 ms
     * send one request, and a call at 6000 ms sends another.
     */
    private void updateCloseButton() {
        if (System.currentTimeMillis() >= lastRefreshTime + 1000) {
            // reload the session list at most once a second
            lastRefreshTime = System.currentTimeMillis();
            KTChat.loadSessions(getContext());
        }
    }

    @Override
    protected void onViewCreated(Context context, View container) {
        super.onViewCreated(context, container);
        // Only the list view is found here; loading starts from onResume.
        listView = (ListView) getView().findViewById(R.id.lanvotec_chat_list_listview);
    }

    /**
     * User sessions from the latest list; these are the targets whose profiles are loaded.
     */
    private ArrayList<KTChatTarget> users;

    @Override
    public void handleNotification(Notification notification) {
        if (notification.hasName("kt.chat.sessionlist.get.success")) {
            // The previous list is replaced as a whole; when the notification carries null, groups
            // and users keep their earlier contents.
            sessions = (List<KTChatTarget>) notification.obj;
            if (sessions != null) {
                // Both lists are reused and cleared, so they hold only this reply's sessions.
                if (groups == null) {
                    groups = new ArrayList<KTChatGroup>();
                } else {
                    groups.clear();
                }
                if (users == null) {
                    users = new ArrayList<KTChatTarget>();
                } else {
                    users.clear();
                }
                // Targets that are neither groups nor users stay in sessions but go into neither
                // list.
                for (int i = 0; i < sessions.size(); i++) {
                    KTChatTarget target = sessions.get(i);
                    if (target instanceof KTChatGroup) {
                        KTChatGroup group = (KTChatGroup) target;
                        groups.add(group);
                    } else if (target instanceof KTChatUser) {
                        users.add(target);
                    }
                }
                // One info request per group; each reply is counted in the group-info branch
                // below.
                for (int i = 0; i < groups.size(); i++) {
                    KTChatGroup target = groups.get(i);
                    KTChat.requestGroupInfo(getContext(), target.getId(), true);
                }
            }
            // With group sessions but no user sessions, the list shows only after every
            // group's info arrives.
            if (users != null && users.size() > 0) {
                // When the profiles arrive, all sessions are bound, groups included, without
                // waiting for the group-info replies.
                hideLoading();
                int loading = ChatCache.loadUserProfiles(false, users, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        cancelLoading();
                        switch (msg.what) {
                            case 3:
                                bindAdapter(buildItems(sessions));
                                showContentView();
                                break;
                            // On failure the error is toasted and the content view is forced, so
                            // the page leaves its loading state even with no list bound.
                            case 4:
                                Analytics.showToast(((KTError) msg.obj).description);
                                forceShowContentView();
                                break;
                        }
                        return false;
                    }
                }));
                addRequestTag(loading);
            } else if (sessions != null && groups.isEmpty()) {
                cancelLoading();
                bindAdapter(buildItems(sessions));
                showContentView();
            }
        } else if (notification.hasName("kt.chat.sessionlist.get.failed")) {
            // A failed fetch swaps this page for the splash page in the default navigator.
            ChatSplashPage nextPage = new ChatSplashPage(AppContext.getContext(), null, null);
            getDefaultNavigator().replacePage(getContext(), nextPage, null, null);
        } else if (notification.hasName("kt.chat.message.receive_success")) {
            onMessageReceived((KTChatMessage) notification.obj);

            // One analytics event is logged for every received message.
            Analytics.logEvent("chat");
        } else if (notification.hasName("kt.friend.delete")) {

        } else if (notification.hasName("kt.chat.session.content.changed")) {
            refreshSession((KTChatTarget) notification.obj);

        } else if (notification.hasName("kt.chat.messages.get.success")) {
            // Messages fetched elsewhere may change the previews, so a reload is queued for when
            // loading ends.
            needsRefresh = true;
        } else if (notification.hasName("kt.chat.user.logout.success")) {
            ChatLoginPage nextPage = new ChatLoginPage(getContext(), null, null);
            showPageWithAnim(getContext(), nextPage);

        } else if (notification.hasName("kt.chat.groupinfo.request.success")) {
            // The reply's name, avatar and member count are copied into the matching group, found
            // by id; replies for unknown ids are not counted.
            KTChatGroup source = (KTChatGroup) notification.obj;
            int size = groups.size();
            for (int i = 0; i < size; i++) {
                KTChatGroup group = groups.get(i);
                if (group.getId().equals(source.getId())) {
                    pendingGroupInfos++;
                    group.setName(source.getName());
                    group.setAvatarUrl(source.getAvatarUrl());
                    group.setMemberCount(source.getMemberCount());
                    break;
                }
            }

            // Binding waits until the count equals the number of groups: with three groups, the
            // first two replies return here and the third binds. This bind happens whether or not
            // user sessions exist.
            if (pendingGroupInfos == 0 || pendingGroupInfos != groups.size()) {
                return;
            }
            bindAdapter(buildItems(sessions));
            showContentView();
            pendingGroupInfos = 0;
        }
    }

    /**
     * Number of group-info replies matched since the last group-driven bind; it is reset to 0
     * after that bind.
     */
    private int pendingGroupInfos;

    @Override
    public void onItemAction(ListItem item, int type, final Object object) {
        // The row's position is recorded for every action, so the next rebind scrolls back to it.
        selectedPosition = item.getPosition();
        switch (type) {
            // Type 2 opens a chat page only for user targets, with chatType 1; a group target does
            // nothing here.
            case 2:
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("target", object);
                if (object instanceof KTChatUser) {
                    params.put("chatType", 1);
                    ChatController chatDetailPage = new ChatController(getContext(), null, params);
                    pushPage(chatDetailPage);
                }
                break;
            // Type 3 shows a popup menu for the row; choosing its delete item removes that
            // session.
            case 3:
                PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
                options.itemStyle = new ActionMenu.ActionMenuListener() {
                    @Override
                    public void onMenuOpened(ActionMenu menu) {

                    }

                    @Override
                    public void onMenuItemClick(ActionMenu menu, MenuItem item) {
                        if (item.getItemId() == R.id.lanvotec_menuitem_chatsessions_delete) {
                            deleteSession((KTChatTarget) object);
                        }
                    }
                };
                options.menuResId = R.menu.lanvotec_menu_chatsessions;
                prepareShareRect(options);
                PopupMenuHelper.showListMenu(getContext(), listView, item, options);
                break;
        }

    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_chat_list_layout;
        config.pageName = "chat_conversations";
        config.trackPageView = true;
        // The select-friend text must be listed here for its clicks to reach onClickedView.
        config.clickableIds = new int[]{
                R.id.lanvotec_chat_splashscreen_selectfriend_text
        };
    }

    @Override
    public void onClickedView(View view) {
        if (view.getId() == R.id.lanvotec_chat_splashscreen_selectfriend_text) {
            SelectFriendPage page = new SelectFriendPage(AppContext.getContext(), new Intent(), null);
            showPageWithAnim(AppContext.getContext(), page);
        }
    }

    @Override
    public void onLoadingChanged(boolean active) {
        if (active) {
            needsRefresh = false;
        }
        if (needsRefresh) {
            needsRefresh = false;
            updateCloseButton();
        }
    }

    @Override
    protected String[] getEventNames() {
        return new String[]{"kt.chat.sessionlist.get.success",
                "kt.chat.sessionlist.get.failed",
                "kt.chat.message.receive_success",
                "kt.friend.delete", "kt.chat.session.content.changed",
                "kt.chat.messages.get.success",
                "kt.chat.user.logout.success",
                "kt.chat.groupinfo.request.success"};
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.title = context.getString(R.string.kt_chat);
        // The title-bar button opens the same friend picker as the select-friend text, through a
        // throttled click listener.
        options.addButton(R.drawable.lanvotec_chat, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                SelectFriendPage selectFriendPageN = new SelectFriendPage(AppContext.getContext(), new Intent(), null);
                ChatSessionsPage.this.showPageWithAnim(AppContext.getContext(), selectFriendPageN);
            }
        });
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Each resume reloads the sessions unless the last request was under a second ago.
        updateCloseButton();
    }
}
