/*
 * Lists the users who liked a given user's content, paged through AccountApi.getLikers, and opens
 * the liked topic or reply when a row asks. The user comes from state "mode"; failing that, the
 * logged-in user when "is_myprofile" is set; otherwise the first "page-params" entry as a user id.
 * onViewCreated calls updateStatusBarMargin, which runs updateCloseButton to load a page. Its
 * callback builds LikerAdapter rows, replaces or appends them by offset, and passes the paging
 * state to applyResult. On one's own profile, each query's server time is saved to preferences and
 * read back when rows are built.
 */
package com.elmetia.phonebinding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.account.api.AccountApi;
import com.elmetia.adapter.LikerAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ConnectionCheck;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ListPage;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.SubReplyPage;

import java.util.ArrayList;
import java.util.HashMap;

public class UserLikesPage extends ListPage implements ActionListener {
    private UserModel                   mode;
    private boolean                     isMyProfile;
    private ItemAdapter                 adapter;
    private ArrayList<ListItem>         items;

    /**
     * Static, so it is shared by every instance. Each constructor resets it to "0", and every
     * likers request sends it.
     */
    public static String pageCursor;

    public UserLikesPage(Context context, Intent intent,HashMap<String,Object> state) {
        super(context, intent,state);

        mode = (UserModel)state.get("mode");
        isMyProfile = intent.getBooleanExtra("is_myprofile", false);

        if (mode == null) {
            if (isMyProfile) {
                mode = LoginManager.getLoginUser();
            }else{
                // Here the intent must carry "page-params" with at least one entry.
                ArrayList<String> param = intent.getStringArrayListExtra("page-params");
                String userId = param.get(0);
                UserModel currentUser = new UserModel();
                currentUser.userId = userId;
                mode = currentUser;
            }
        }
        pageCursor = "0";
    }

    @Override
    protected int[] getFooterTexts() {
        // The no-more-likes and no-likes-yet footer strings.
        int[] r = new int[] { R.string.kt_no_more_like, R.string.kt_no_like_yet };
        return r;
    }

    /**
     * Wraps each user in a LikerAdapter. Each row also gets the time stored by the previous query
     * (0 when nothing is stored or for another user's profile) and the own-profile flag.
     */
    private ArrayList<ListItem> buildItems(ArrayList<JsonParsable> array) {
        int count = array == null ? 0 : array.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        long time = 0;
        if ( this.isMyProfile) {
            SharedPreferences sp = PreferenceHelper.getPreferences(getContext());
            // The key is "kt_query_user_likes" followed by the user id, for example
            // kt_query_user_likes42 for id 42.
            time = sp.getLong("kt_query_user_likes" + LoginManager.getLoginUser().userId, 0);
        }
        for (int i = 0; i < count; i++) {
            items.add(new LikerAdapter((UserModel)array.get(i), this,time,isMyProfile));
        }
        return items;
    }

    /**
     * On the first page, a new adapter replaces the list contents and the item list is kept. Later
     * pages are appended to that adapter.
     */
    private void showItems(ArrayList<ListItem> items, int offset) {
        ListView listView = (ListView) getView().findViewById(R.id.lanvotec_topic_listview);
        if (isFirstPage(offset)) {
            this.items = items;
            adapter = new ItemAdapter(getContext(), listView, this.items);
            listView.setAdapter(adapter);
        }else{
            adapter.addItems(items);
            adapter.refresh();
        }
    }

    // Loads one page of likers; on the own profile the server time of this query is stored.
    private void updateCloseButton() {
        // offset is captured before the request so the callback can tell a first page from a later
        // one.
        int offset = getOffset();
        final Context context = getContext();
        final int limit = getPageSize();
        addRequestTag(AccountApi.getLikers(mode.userId, pageCursor, offset, limit, new KTNetRequestAdapter() {

            @Override
            public void onFinish(KTNetRequest req, boolean success, Object result, Object userInfo) {
                if (isReleased()){
                    return;
                }
                cancelLoading();
                getPullRefreshView().onRefreshComplete();
                Paginator paginator = null;
                if (success) {
                    paginator = (Paginator)result;
                    ArrayList<JsonParsable> array = paginator.getItems();
                    ArrayList<ListItem> items = buildItems(array);
                    showItems(items, offset);
                    // Rows are built before the new time is written, so they compare against the
                    // previous query's time.
                    if (isMyProfile) {
                        SharedPreferences.Editor editor = PreferenceHelper.getEditor(getContext());
                        editor.putLong("kt_query_user_likes" + mode.userId, paginator.time);
                        PreferenceHelper.commit(editor);
                    }

                    showContentView();
                }else{
                    PageUtils.showErrorToast(userInfo);
                    forceShowContentView();
                }
                // On failure the paginator stays null and the error flag is true.
                applyResult(paginator, !success, limit);
            }
        }));
    }


    @Override
    protected void onViewCreated(Context context, View retView) {
        super.onViewCreated(context, retView);
        listView = (ListView) retView.findViewById(R.id.lanvotec_topic_listview);
        setupPullRefresh(listView);
        // An empty adapter is installed first so the list has an adapter before any data arrives.
        ItemAdapter pageAdapter = new ItemAdapter(getContext(), listView, null);
        listView.setAdapter(pageAdapter);
        // This call starts the first likers request.
        updateStatusBarMargin();
        hideLoading();
    }

    @Override
    public void onItemAction(ListItem item, int eventType, Object data) {
        // Event 1 opens a user's profile. Event 2 opens the liked content: a topic, or a reply
        // that exists and is not removed. Anything else is ignored.
        switch (eventType) {
            case 1:
                PageUtils.openUserPage(this, data);
                break;
            case 2: {
                UserModel from = (UserModel)data;
                if (from == null || from.likeContent == null || TextUtils.isEmpty(from.likeContent.type)){
                    return ;
                }
                if (from.likeContent.type.equals("topic")){
                    PageUtils.openTopicDetail(getContext(), this, from.likeContent.topic);
                }else if (from.likeContent.type.equals("reply") && from.likeContent.reply!= null && !from.likeContent.reply.isRemoved()){
                    HashMap<String, Object> state = new HashMap<String, Object>(
                            1);
                    state.put("mode", from.likeContent.reply);
                    // This is com.elmetia.topic.SubReplyPage, which receives the liked reply under
                    // "mode".
                    SubReplyPage page = new SubReplyPage(getContext(), null,
                            state);
                    showPageWithAnim(getContext(), page);
                }
            } break;
            default:
                break;
            }
    }

    @Override
    protected void onConfigReady(BasePage.PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_liker_layout;
        config.titleStyle = 1;
        config.pageName  = isMyProfile ? "my_received_likes" : "user_receied_likes";
        if (isMyProfile) {
        }
        config.trackPageView=true;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.showBackButton = true;
        if (isMyProfile) {
            options.title = AppContext.getContext().getString(R.string.kt_likes);
        }else{
            options.title = AppContext.getContext().getString(R.string.kt_likes);
        }
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    public void release(Context context) {
        // On one's own profile, a ConnectionCheck flag is cleared before the references are
        // dropped.
        if (isMyProfile) {
            ConnectionCheck.setFlag(16, false);
        }
        this.mode = null;
        this.items = null;
        super.release(context);
    }

    @Override
    public int[] getClickableIds() {
        return new int[]{R.id.lanvotec_topic_listview};
    }

    /**
     * Overridden to run the likers request.
     */
    @Override
    protected void updateStatusBarMargin() {
        updateCloseButton();
    }

    @Override
    public void onReset() {
        super.onReset();
        // Any notifications held back while the page was inactive are delivered once the page
        // resets.
        flushPendingNotifications();
    }


}
