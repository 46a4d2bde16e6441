/*
 * Shows the user's blocked contacts and lets them be unblocked or opened as profiles.
 * onViewCreated subscribes to the block-list result notifications and asks KTChat for the list. On
 * success it toggles between the list and the empty layout, then loads the users' profiles through
 * ChatCache with a main-thread handler that builds and binds the rows. Each BlockedUserAdapter row
 * reports taps back through onItemAction. A successful unblock, received through getEventNames,
 * requests the list again, so the result handler rebinds the rows.
 */
package com.elmetia.chat.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.adapter.BlockedUserAdapter;
import com.elmetia.chat.ChatCache;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic2.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(5)
public class BlockedUsersPage extends BasePage implements ActionListener {
    /**
     * The three views are looked up in onViewCreated; onDestroy drops blockedList and divider.
     */
    private ListView blockedList;
    private ImageView divider;
    private LinearLayout emptyLayout;

    public BlockedUsersPage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
    }

    /**
     * Builds one BlockedUserAdapter row per target, in list order, with this page as each row's
     * action listener; an empty list gives no rows.
     */
    private ArrayList<ListItem> buildItems(List<KTChatTarget> targets) {
        ArrayList<ListItem> items = new ArrayList<>();
        for (KTChatTarget target : targets) {
            items.add(new BlockedUserAdapter(this, target));
        }
        return items;
    }

    /**
     * A new adapter is set on every call, so a reload replaces all rows rather than merging them.
     */
    private void bindAdapter(ArrayList<ListItem> items) {
        ItemAdapter adapter = new ItemAdapter(getContext(), blockedList, items);
        blockedList.setAdapter(adapter);
    }

    @Override
    protected void onViewCreated(Context context, View container) {
        super.onViewCreated(context, container);
        // Views are read from getView() after super.onViewCreated, which must have inflated the
        // layout set in onConfigReady.
        blockedList = (ListView) getView().findViewById(R.id.lanvotec_chat_blocked_users_listview);
        PageUtils.installScrollListener(blockedList);
        emptyLayout = (LinearLayout) getView().findViewById(R.id.lanvotec_chat_no_blocked_users_layout);
        divider = (ImageView) getView().findViewById(R.id.lanvotec_chat_blocked_users_line);
        // The result observers are added before the request, so a reply posted while loadBlockList
        // runs still reaches this page.
        NotificationCenter.addObserver(this, "kt.chat.blocklist.get.success");
        NotificationCenter.addObserver(this, "kt.chat.blocklist.get.failed");
        reloadBlockedUsers();
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.hasName("kt.chat.blocklist.get.success")) {
            // Raw list of targets from the notification; it may be null.
            final List list = (List) notification.obj;
            // A non-empty list shows the list and divider and hides the empty layout; a null or
            // empty list shows only the empty layout.
            if (blockedList != null && (list != null && !list.isEmpty())) {
                blockedList.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            } else {
                blockedList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
            }

            // The page's loading state is hidden before the profile request; every handler message
            // then calls cancelLoading.
            hideLoading();
            // The handler runs on the main looper, so the view work in its callback happens on the
            // UI thread whichever thread ChatCache replies from.
            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    cancelLoading();
                    // Message 3 means the profiles are ready and the rows are built from the same
                    // list; message 4 carries a KTError whose description is toasted; other codes
                    // only cancel loading.
                    switch (msg.what) {
                        case 3:
                            bindAdapter(buildItems(list));
                            showContentView();
                            break;
                        case 4:
                            Analytics.showToast(((KTError) msg.obj).description);
                            break;
                    }
                    return false;
                }
            });
            // The value returned by the profile load is passed to addRequestTag.
            int loading = ChatCache.loadUserProfiles(false, list, handler);
            addRequestTag(loading);

        } else if (notification.hasName("kt.chat.blocklist.get.failed")) {
            // A failed fetch is shown as an empty list, and forceShowContentView replaces the
            // loading view.
            blockedList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            forceShowContentView();

        } else if (notification.hasName("kt.chat.user.unblock.success")) {
            // Reloading sends a new block-list result notification, which rebinds the list without
            // the unblocked user.
            reloadBlockedUsers();
        } else if (notification.hasName("kt.chat.user.unblock.failed")) {
            Analytics.showToast(R.string.kt_update_failed);
        }

    }

    @Override
    public void onItemAction(ListItem item, int type, Object object) {
        switch (type) {
            case 1:
                final KTChatTarget target = (KTChatTarget) object;
                // The warning text is formatted with the target's nickname as its only argument.
                String title = Analytics.format(AppContext.getContext().getString(R.string.kt_warning_unblock_chatuser), new Object[]{target.getNickname()});
                DialogUtils.showDialog(getContext(), AppContext.getContext().getString(R.string.kt_unblock), title, R.string.kt_confirm, R.string.kt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs from the dialog's click listener; the target is cast to KTChatUser
                        // before unblocking.
                        KTChat.unblockUser(getContext(), (KTChatUser) target);
                    }
                }, true);
                break;
            case 2:
                UserModel user = new UserModel();
                // Only userId is filled in the model handed to the profile page.
                user.userId = ((KTChatTarget) object).getId();
                PageUtils.openUserPage(this, user);
                break;
        }

    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_chat_blocked_users_layout;
        config.pageName = "black_list";
        config.trackPageView = true;

    }

    @Override
    protected String[] getEventNames() {
        // Only the unblock results come through the base page's event list; the block-list results
        // were added as observers in onViewCreated.
        return new String[]{"kt.chat.user.unblock.success", "kt.chat.user.unblock.failed"};
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.title = context.getString(R.string.kt_blocked_list);
        options.showBackButton = true;
        return TitleBarFactory.createTitleBar(context, this, options);
    }


    @Override
    public void onDestroy(Context context) {
        // View references are dropped before the base page's teardown runs.
        blockedList = null;
        divider = null;
        super.onDestroy(context);
    }

    @Override
    public int[] getClickableIds() {
        return new int[]{R.id.lanvotec_chat_blocked_users_listview};
    }

    /**
     * Only sends the request; the list arrives later as a block-list success or failure
     * notification.
     */
    protected void reloadBlockedUsers() {
        KTChat.loadBlockList(getContext());
    }
}
