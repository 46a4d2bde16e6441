/*
 * Shows one reply with its thread of sub replies, fetched by the sub reply id in the state map,
 * and lets the user like, answer, delete, report or manage them. The constructor reads
 * "replyAnswerId" and an optional "isShowSoftInput" flag. onViewCreated builds the input panel and
 * calls loadContent. The detail request's callback stores the returned AnswerList as replyData,
 * builds the two list headers, binds their listeners and fills the list. replyData is the shared
 * state: its extraTime and targetUser fields record which sub reply an answer is aimed at, and
 * createReply sends extraTime with the text.
 */
package com.elmetia.phonebinding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.elmetia.adapter.TopicReplyItem;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.InputPanel;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.PopupMenuHelper;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.image.ImageBinder;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AnswerList;
import com.elmetia.model.ImageData;
import com.elmetia.model.Reply;
import com.elmetia.model.ReplyAnswer;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic.ReportPage;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.topic.TopicManagePage;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.ExpressionPanel;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.menu.ActionMenu;
import com.elmetia.widget.menu.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.json.JSONObject;

public class SubReplyPage extends BasePage implements View.OnClickListener, ActionListener, InputPanel.OnSendListener, Observer {

    /**
     * Parent reply and its answers, assigned from the AnswerList in getNavigator. Its extraTime
     * and targetUser fields also carry the current answer target, so header taps and row taps
     * overwrite them.
     */
    private Reply        replyData;
    /**
     * Position of the answer whose id matched extraTime during the first fill, used to scroll the
     * list there. Stays 0 when no answer matches.
     */
    private int                 replyIndex;
    private ListView            replyListView;
    private ExpressionPanel     inputView;
    private InputPanel          inputHelper;
    /**
     * Id of the sub reply the page was opened for, cast from the state map. It is the id requested
     * in getNavigator and seeds replyData.extraTime, so that sub reply is found and targeted after
     * loading.
     */
    private Long                replyAnswerId;
    /**
     * False unless the state map holds "isShowSoftInput". When true, the keyboard opens after
     * loading, but only if the targeted sub reply is found and the reply is visible.
     */
    private boolean showSoftInput;

    private View                headerView;
    private View                profileHeaderView;
    private ActionButton        likeView;

    /**
     * The state map must be non-null and hold a Long under "replyAnswerId". A Boolean under
     * "isShowSoftInput" is optional.
     */
    public SubReplyPage(Context context, Intent intent, HashMap<String,Object> state){
        super(context,intent,state);
        replyAnswerId = (Long)state.get("replyAnswerId");
        if (state.containsKey("isShowSoftInput")){
            showSoftInput = (Boolean)state.get("isShowSoftInput");
        }
    }

    /**
     * Subscribes the page to like and unlike events so the header like button stays in step with
     * changes made elsewhere.
     */
    @Override
    protected String[] getEventNames() {
        return new String[] { "kt.likedreply",
                "kt.unlikedreply" };
    }

    @Override
    public void handleNotification(Notification note) {
        super.handleNotification(note);

        // Both branches redraw from replyData rather than from the notification, so the button
        // shows whatever count and liked state replyData holds when the event arrives. The
        // animation flag is true, unlike the initial set-up in setupHeaderViews.
        if (note.hasName("kt.likedreply")) {
                likeView.setCount(replyData.likeCount);
                likeView.setActive(getContext(), replyData.likedState > 0, true);
        } else if (note.hasName("kt.unlikedreply")) {
                likeView.setCount(replyData.likeCount);
                likeView.setActive(getContext(), replyData.likedState > 0, true);
        }
    }

    /**
     * Dispatches row events from TopicReplyItem: 0 opens the author's profile, 1 aims the input at
     * that sub reply, 3 offers deletion of one's own sub reply, and 50 previews an image. creator
     * stays null unless data is a ReplyAnswer.
     */
    @Override
    public void onItemAction(ListItem item, int eventType, Object data) {
        ReplyAnswer creator = null;
        if (data instanceof ReplyAnswer) {
            creator = (ReplyAnswer)data;
        }

            switch (eventType) {
            case 0: {
                PageUtils.openUserPage(this, creator.creator);
                break;
            }
            case 1: {
                // Answering a sub reply: the input is addressed to the author of that sub reply.
                if (inputHelper.updateCloseButton()) {
                    // When updateCloseButton returns true, only the layout is adjusted and the
                    // input target is left unchanged.
                    inputHelper.adjustLayout();
                }else{
                    if (replyData.isVisible()) {
                        // Stores the answered sub reply's id; createReply passes it to
                        // TopicApi.createReplyAnswer together with the parent reply id.
                        replyData.extraTime = creator.replyAnswerId;
                        replyData.targetUser = creator.creator;
                        // The hint is the create-reply label, a space, the author's nickname and a
                        // colon; for nickname "sam" it reads the label followed by " sam:".
                        String nickName = AppContext.getContext().getString(R.string.kt_create_reply) + " " + creator.creator.nickname + ":";
                        inputHelper.showInput();
                        inputHelper.setHint(nickName);
                    }else{
                        Analytics.showToast(R.string.kt_locked);
                    }
                }

            } break;

                case 3:{
                    // The menu appears only when the sub reply's author id, parsed as a long,
                    // equals the logged-in user's id. Nothing happens when no one is logged in.
                    long userId = Long.parseLong(creator.creator.userId);
                    if(LoginManager.getLoginUser() != null){
                        if(userId == Long.valueOf(LoginManager.getLoginUser().userId)){
                            showReplyMenu(item, creator);
                        }
                    }
                }break;
                // For this event, data is an image URL string. It is wrapped in an ImageData and
                // shown as a single-image preview.
                case 50:
                    String url = (String) data;
                    ImageData imageData = new ImageData();
                    imageData.url = url;
                    Intent intent = new Intent();
                    HashMap<String, Object> state = new HashMap<String, Object>();
                    intent.putExtra("image_isPreview", true);
                    state.put("image_single_url", imageData);
                    PageUtils.showImageGallery(intent, state, this);
                    break;

            }
    }

    /**
     * Anchors the topic menu on the row's avatar, with manage and report removed. Clicking any
     * remaining item calls deleteSubReply, whatever the item's id.
     */
    private void showReplyMenu(ListItem item, final ReplyAnswer data){
        PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
        options.anchorView = PageUtils.findViewForItem(replyListView, item).findViewById(R.id.kt_item_avatar);
        options.menu = new PopupMenu(this.getContext());
        ((Activity)(this.getContext())).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, options.menu);

        options.menu.removeItem(R.id.kt_menu_manage);
        options.menu.removeItem(R.id.kt_menu_report);
        options.itemStyle = new ActionMenu.ActionMenuListener(){

            @Override
            public void onMenuDismiss(ActionMenu menu) {

            }
            @Override
            public void onMenuItemClick(ActionMenu menu, MenuItem mi) {
                deleteSubReply(data);
            }};
            this.showPopupMenu(options);
    }

    /**
     * Runs after a login check and a confirmation dialog. On success, the row is removed locally
     * and kt.deletedsubreply is posted. On failure, the KTError description is shown as a toast.
     */
    private void deleteSubReply(final ReplyAnswer data){
        if (PageUtils.requireLogin(this,null)){
            Context context =  getContext();
            DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideLoading();
                    int reqId = TopicApi.deleteReplyAnswer(data.replyAnswerId, new KTNetRequestAdapter() {
                        @Override
                        public void onFinish(KTNetRequest req, boolean success, Object result, Object error) {
                            cancelLoading();
                            if (success){
                                // getAdapter returns a HeaderViewListAdapter because
                                // setupHeaderViews adds the headers before showReplies calls
                                // setAdapter. The ItemAdapter sits inside it.
                                HeaderViewListAdapter hvt = (HeaderViewListAdapter) replyListView.getAdapter();
                                ItemAdapter adapter = (ItemAdapter)hvt.getWrappedAdapter();
                                // Rows are keyed by the answer id as a string, the same key
                                // showReplies passes to findItem.
                                adapter.removeItem("" + data.replyAnswerId);
                                adapter.refresh();
                                NotificationCenter.postByName("kt.deletedsubreply");
                            }else{
                                Analytics.showToast(((KTError)error).description);
                            }
                        }
                    });
                    addRequestTag(reqId);
                }
            }, true);

        }

    }


    /**
     * Sets this page's layout and its tracked page name.
     */
    @Override
    protected void onConfigReady(BasePage.PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.kt_user_profile_sub_reply_layout;
        config.pageName = "reply_from_newstatus";
        config.trackPageView=true;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.showBackButton = true;
        options.title = AppContext.getContext().getResources().getString(R.string.kt_create_reply);
        return TitleBarFactory.createTitleBar(this.getContext(), this, options);
    }


    /**
     * The input is limited to 200 characters. Its panel is pushed into an ExpressionPanel wrapping
     * the ViewFlipper container, which becomes the sub navigator. loadContent then starts the
     * asynchronous fetch.
     */
    @Override
    protected void onViewCreated(Context context, View retView) {
        super.onViewCreated(context, retView);
        this.replyListView = (ListView) retView.findViewById(R.id.kt_profile_sub_reply_list_view);

        ViewGroup inputPanel = (ViewGroup) retView.findViewById(R.id.kt_input_container);
        inputView = new ExpressionPanel(context, (ViewFlipper) inputPanel);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("maxLength", 200);
        inputHelper = new InputPanel(this.getContext(), params, this);
        inputView.push(getContext(), inputHelper, null, null);
        setSubNavigator(inputView);

        loadContent();
        showContentView();
    }

    /**
     * Handles clicks from both headers. These listeners exist only after bindHeaderListeners runs
     * in the load callback, so replyData is set whenever they fire.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.kt_like) {
            // A likedState of exactly 1 leads to unliking; any other value leads to liking.
            if (replyData.likedState == 1) {
                TopicActionHelper.unlikeReply(getContext(), replyData, this);
            } else {
                TopicActionHelper.likeReply(getContext(), replyData, this);
            }
        } else if (id == R.id.kt_item_avatar) {
            PageUtils.openUserPage(this, replyData.creator);
        } else if (id == R.id.kt_item_title || id == R.id.kt_item_time
                || id == R.id.kt_item_content
                || id == R.id.kt_sub_replay) {
            // Tapping the parent reply aims the answer at the reply itself: extraTime becomes 0
            // and targetUser null.
            if (replyData.isVisible()){
                inputHelper.showInput();
                replyData.extraTime = 0L;
                replyData.targetUser = null;
            }else{
                Analytics.showToast(R.string.kt_locked);
            }

        } else if (id == R.id.kt_item_menu) {
            // Delete stays only for the reply's author. Manage stays only for a logged-in user
            // whose role is not 0. Report is always kept.
            PopupMenuHelper.PopupMenuOptions options = new PopupMenuHelper.PopupMenuOptions();
            options.anchorView = v;
            options.gravity = Gravity.RIGHT | Gravity.TOP;
            options.menu = new PopupMenu(this.getContext());
            ((Activity)this.getContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, options.menu);
            if(!replyData.creator.isCurrentUser()){
                options.menu.removeItem(R.id.kt_menu_delete);
            }

            if (LoginManager.getLoginUser() == null){
                options.menu.removeItem(R.id.kt_menu_manage);
            }else if (LoginManager.getLoginUser().role == 0){
                options.menu.removeItem(R.id.kt_menu_manage);
            }

            options.itemStyle = new ActionMenu.ActionMenuListener(){

                @Override
                public void onMenuDismiss(ActionMenu menu) {
                }

                @Override
                public void onMenuItemClick(ActionMenu menu, MenuItem mi) {
                    int id = mi.getItemId();
                    if(id == R.id.kt_menu_report) {
                        // The report item goes through showAddButton, which opens ReportPage.
                        showAddButton();
                    } else if(id == R.id.kt_menu_delete) {
                        deleteReply();
                    } else if(id == R.id.kt_menu_manage){
                        // TopicManagePage receives this reply under "model" with type 3.
                        HashMap<String,Object> state = new HashMap<String, Object>();
                        state.put("model", replyData);
                        state.put("type", 3);
                        TopicManagePage page = new TopicManagePage(getContext(),null,state);
                        showPageWithAnim(getContext(), page);
                    }
                }};
            this.showPopupMenu(options);

        } else if (id == R.id.kt_user_profile_to_replay_detail) {
            // Opens com.elmetia.topic.SubReplyPage, a different class with the same simple name.
            // It receives this reply under "mode" and a false keyboard flag, and extraTime is
            // cleared first.
            HashMap<String, Object> state = new HashMap<String, Object>(1);
            replyData.extraTime = 0L;
            state.put("mode", replyData);
            state.put("isShowSoftInput", false);
            com.elmetia.topic.SubReplyPage reply = new com.elmetia.topic.SubReplyPage(this.getContext(), null, state);
            pushPage(reply);

        } else if (id == R.id.kt_user_profile_to_topic_detail){


            // The anonymous Topic overrides isRemoved to return false, and only its topicId is
            // copied from replyData before the topic detail opens.
            Topic topic = new Topic(){
                @Override
                public boolean isRemoved(){
                    return false;
                }
            };

            topic.topicId = replyData.topicId;
            PageUtils.openTopicDetail(this.getContext(), this,topic );
        }

    }

    /**
     * After a login check and confirmation, deletes the parent reply by topic and reply id. On
     * success it posts kt.deletedreply with replyData attached and calls transitionToPage with
     * null arguments. On failure it shows the error description as a toast.
     */
    private void deleteReply() {
        if (PageUtils.requireLogin(this, null)) {
            Context context = getContext();
            DialogUtils.showConfirmDialog(context, null, context.getString(R.string.kt_warning_delete_content), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideLoading();
                    int reqId = TopicApi.deleteTopicReply(replyData.topicId,replyData.replyId, new KTNetRequestAdapter() {
                        @Override
                        public void onFinish(KTNetRequest req, boolean success, Object result, Object error) {
                            cancelLoading();
                            if (success){
                                Notification note = new Notification("kt.deletedreply");
                                note.obj = replyData;
                                NotificationCenter.post(note);
                                transitionToPage(getContext(), null, null);
                            }else{
                                Analytics.showToast(((KTError)error).description);
                            }

                        }
                    });
                    addRequestTag(reqId);
                }
            }, true);

        }

    }

    /**
     * After a login check, opens ReportPage for the parent reply, passing its replyId under
     * "reportId" and type 3.
     */
    private void showAddButton() {
        if (PageUtils.requireLogin(this, null)) {

            HashMap<String, Object> state = new HashMap<String, Object>();
            state.put("reportId", replyData.replyId);
            state.put("type", 3);
            ReportPage page = new ReportPage(this.getContext(), null, state);
            showPageWithAnim(getContext(), page);
        }
    }

    /**
     * Called by InputPanel with the entered text.
     */
    @Override
    public void onSend(String content) {
        createReply(content);

    }

    /**
     * With flush true, builds a fresh adapter for the whole thread on first load; with flush
     * false, appends rows to the existing adapter for a just-sent answer. During a flush, the
     * answer whose id equals extraTime sets replyIndex, targetUser and the hint. Example: answer
     * ids 7, 9, 12 with extraTime 9 give replyIndex 1, the list is scrolled with
     * setSelectionFromTop(1, 50dp), and the row keyed "9" receives onAction(0, 1, null).
     */
    private void showReplies(ArrayList<ReplyAnswer> array, boolean flush) {

        // A null array counts as empty. A flush then installs an empty adapter, and an append adds
        // nothing.
        int count = array == null?0:array.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0;i < count;i++){
            ReplyAnswer answer = array.get(i);
            items.add(new TopicReplyItem(this, answer));
            if (flush){
                if (answer.replyAnswerId == replyData.extraTime){
                    replyIndex = i;
                    replyData.targetUser = answer.creator;
                    // Here the hint is just the nickname, without the label and colon that
                    // onItemAction adds.
                    inputHelper.setHint(replyData.targetUser.nickname);
                    if (showSoftInput && replyData.isVisible()){
                        inputHelper.showInput();
                    }
                }
            }
        }
        if (!flush) {
            HeaderViewListAdapter hvt = (HeaderViewListAdapter) replyListView.getAdapter();
            ItemAdapter adapter = (ItemAdapter)hvt.getWrappedAdapter();
            adapter.addItems(items);
            adapter.refresh();

        }else{
            ItemAdapter adapter = new ItemAdapter(this.getContext(), replyListView, items);
            replyListView.setAdapter(adapter);
            // dipToPx turns 50dp into pixels so the offset from the top scales with screen
            // density.
            replyListView.setSelectionFromTop(replyIndex,SysUtils.dipToPx(getContext(), 50));
            ListItem item = adapter.findItem("" + replyData.extraTime);
            // When extraTime matches no row, for example 0, findItem returns null and no row is
            // triggered.
            if (item != null){
                item.onAction(0, 1, null);
                adapter.refresh();
            }
        }
    }

    /**
     * Posts the text as an answer to replyData.replyId, aimed at extraTime (0 means the reply
     * itself). The response supplies only reply_answer_id, so the new answer is assembled locally,
     * appended with showReplies(false), and kt.createsubreply is posted. A failure shows a toast
     * only when userInfo is non-null.
     */
    private void createReply(final String content) {
        final String text = content;
        int reqId = TopicApi.createReplyAnswer(replyData.replyId, text , replyData.extraTime, new KTNetRequestAdapter() {

            @Override
            public void onFinish(KTNetRequest req, boolean success, Object result, Object userInfo) {
                if (success) {
                    JSONObject data = (JSONObject) result;
                    ArrayList<ReplyAnswer> array = new ArrayList<ReplyAnswer>(1);
                    ReplyAnswer reply = new ReplyAnswer();
                    // Stored in seconds, matching the multiplication by 1000 when times are
                    // formatted.
                    reply.createTime = System.currentTimeMillis()/1000;
                    reply.creator = LoginManager.getLoginUser();
                    reply.targetUser = replyData.targetUser;
                    // optLong yields 0 when the response has no reply_answer_id.
                    reply.replyAnswerId = data.optLong("reply_answer_id");
                    reply.content = text;
                    array.add(reply);
                    showReplies(array,false);
                    NotificationCenter.postByName("kt.createsubreply");
                }else if(userInfo != null){
                    PageUtils.showErrorToast(userInfo);
                }

            }
        });
        addRequestTag(reqId);
    }

    /**
     * Shows the loading state and starts the detail request; everything else happens in
     * getNavigator's callback.
     */
    private void loadContent() {
        hideLoading();
        getNavigator();
    }

    /**
     * Must run after setupHeaderViews, which creates headerView and profileHeaderView. The touch
     * listeners call adjustLayout and return false, so the touch still reaches normal scrolling
     * and clicks.
     */
    private void bindHeaderListeners() {
        this.headerView.findViewById(R.id.kt_item_menu).setOnClickListener(this);
        headerView.findViewById(R.id.kt_like).setOnClickListener(this);
        headerView.findViewById(R.id.kt_sub_replay).setOnClickListener(this);
        headerView.findViewById(R.id.kt_item_avatar).setOnClickListener(this);
        headerView.findViewById(R.id.kt_item_title).setOnClickListener(this);
        headerView.findViewById(R.id.kt_item_time).setOnClickListener(this);
        headerView.findViewById(R.id.kt_item_content).setOnClickListener(this);
        headerView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputHelper.adjustLayout();
                return false;
            }});
        replyListView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputHelper.adjustLayout();
                return false;
            }});
        this.profileHeaderView.findViewById(R.id.kt_user_profile_to_replay_detail).setOnClickListener(this);
        this.profileHeaderView.findViewById(R.id.kt_user_profile_to_topic_detail).setOnClickListener(this);


    }

    /**
     * Inflates both headers and adds them before any adapter is set. For a removed reply, the
     * avatar URL is null, the name is "...", the time is empty, and the removed-content text is
     * shown.
     */
    private void setupHeaderViews() {
        headerView = (ViewGroup) View.inflate(AppContext.getContext(), R.layout.kt_topic_sub_replay_list_header,
                null);
        profileHeaderView = View.inflate(AppContext.getContext(), R.layout.kt_user_profile_sub_reply_header2, null);
        replyListView.addHeaderView(headerView);
        replyListView.addHeaderView(profileHeaderView);

        if (replyData != null) {
            ImageView avatar = (ImageView) headerView.findViewById(R.id.kt_item_avatar);
            String imageUrl = replyData.isRemoved() ? null : replyData.getUser().headUrl;
            PageUtils.loadImage(imageUrl, new ImageBinder(avatar, BitmapCacheManager.getThumbnailCache()), avatar, false);
            TextView name = (TextView) headerView.findViewById(R.id.kt_item_title);
            name.setText(replyData.isRemoved() ? "..." : replyData.getUser().nickname);
            TextView time = (TextView) headerView.findViewById(R.id.kt_item_time);

            // getTime is multiplied by 1000L to give milliseconds; the long literal keeps the
            // product from overflowing int.
            time.setText(replyData.isRemoved() ? "" : String.valueOf(Tools.formatTime(this.getContext(), replyData.getTime() * 1000L)));
            KTEmojiText content = (KTEmojiText) headerView.findViewById(R.id.kt_item_content);
            if (replyData.isRemoved()) {
                content.setText(R.string.kt_content_already_removed);
            } else {
                content.setVisibility(View.VISIBLE);
                content.setImageText(replyData.getContent2().trim());
            }
            List<String> mediaUrls = replyData.getImages();
            ImageView singleImage = (ImageView) headerView.findViewById(R.id.kt_item_image);
            View stream = headerView.findViewById(R.id.kt_item_images);
            // With no images, both the single image and the grid are hidden. Otherwise
            // showImageGrid lays them out at the reply width.
            if (mediaUrls == null || mediaUrls.isEmpty()) {
                singleImage.setVisibility(View.GONE);
                stream.setVisibility(View.GONE);
            } else {
                ScaledImageLoader imageLoader = new ScaledImageLoader(singleImage, BitmapCacheManager.getNormalCache(),ScreenLayout.replyWidth);
                imageLoader.setMaxSize(-1);
                PageUtils.showImageGrid(mediaUrls, singleImage, stream, false, ScreenLayout.replyWidth,imageLoader,this);
            }

            // likeView is created here, so like notifications can only redraw it after the first
            // successful load.
            likeView = new ActionButton(getContext(), headerView.findViewById(R.id.kt_like));
            likeView.setIcon(R.drawable.kt_icon_like);
            likeView.setCount(replyData.likeCount);
            likeView.setActive(getContext(), replyData.likedState > 0, false);
            likeView.getView().setVisibility(View.VISIBLE);

            ActionButton action = new ActionButton(getContext(), headerView.findViewById(R.id.kt_sub_replay));
            action.setIcon(R.drawable.lanvotec_icon_reply);
        }
    }

    /**
     * Fetches the thread for replyAnswerId and ignores results that arrive after release. On
     * success the order matters: replyData must be set before the headers read it, the headers
     * must exist before listeners are bound and before showReplies sets the adapter, and extraTime
     * is seeded first so the opening sub reply gets targeted. On failure the error is shown as a
     * toast and the content view is forced visible.
     */
    private void getNavigator() {
        TopicApi.getReplyAnswerDetail(replyAnswerId, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest req, boolean success, Object result, Object error) {
                if (isReleased()){
                    return;
                }
                cancelLoading();
                if (success) {
                    AnswerList data = (AnswerList)result;
                    ArrayList<ReplyAnswer> array = data.answers;
                    replyData = data;
                    replyData.extraTime = replyAnswerId;
                    setupHeaderViews();
                    bindHeaderListeners();
                    showReplies(array,true);

                    showContentView();


                }else{
                    Analytics.showToast(((KTError)error).description);
                    forceShowContentView();
                }

            }
        });

    }

}
