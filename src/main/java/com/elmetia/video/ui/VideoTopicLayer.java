/*
 * Drives the topic overlay for a video player page: a back control and favorite, like and reply
 * buttons whose state and counts come from the held Topic. The player calls bind, which stores the
 * player, builds the buttons from the inflated layout, registers for five notification names and
 * attaches click handlers. bind must run before any tap or notification, since both use the player
 * field. Like and favorite taps go to TopicActionHelper, and notifications with the matching names
 * arrive in update, which refreshes the button concerned. A login notification fetches the topic
 * detail again, applies it to the topic and runs bind anew.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.draft.DraftManager;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.model.VideoModel;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic.CreateTopicPage;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.widget.ActionButton;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts both as a player layer and as an Observer of NotificationCenter, so it holds the player and
 * the topic that the button state is read from.
 */
public class VideoTopicLayer implements VideoPlayerLayer.Layer, Observer {
    protected Topic topic;
    private VideoPlayerLayer player;
    private View rootView;
    private ActionButton favoriteLayer;
    private ActionButton likeLayer;
    private ActionButton replyLayer;

    /**
     * The layout is inflated once here with no parent. Buttons and listeners do not exist until
     * bind runs.
     */
    public VideoTopicLayer(Topic topic) {
        this.topic = topic;
        rootView = View.inflate(AppContext.getContext(), R.layout.kt_video_layer_for_topic, null);
    }

    private void bindClickListeners(View view) {
        final Context context = AppContext.getContext();

        // Finishes the player only while it is not yet released, so a tap after release does
        // nothing.
        view.findViewById(R.id.kt_back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!player.isReleased()) {
                    player.onFinish(context);
                }
            }
        });

        favoriteLayer.getView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // An action is taken only when requireLogin returns true. The current favorited
                // flag picks the direction, so a tap on an active button unfavorites.
                boolean isFavorite = topic.favorited;
                if (PageUtils.requireLogin(player, null)) {
                    if (isFavorite) {
                        TopicActionHelper.unfavoriteTopic(context, topic, player);
                    } else {
                        TopicActionHelper.favoriteTopic(context, topic, player);
                    }
                }
            }
        });

        likeLayer.getView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onLikeClicked();
            }
        });

        replyLayer.getView().setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // A locked topic only shows a toast, and this is checked before the login
                // requirement.
                if (topic.locked) {
                    Analytics.showToast(R.string.kt_tip_reply_locked);
                } else if (PageUtils.requireLogin(player, null)) {
                    // Clears the player's navigator stack, then pushes a CreateTopicPage onto the
                    // overlay page with an empty intent and a reply draft for this topic under the
                    // key "draft".
                    player.getDefaultNavigator().clearStack(AppContext.getContext());
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("draft", DraftManager.createReplyDraft(context, topic));
                    Intent intent = new Intent();
                    final CreateTopicPage page = new CreateTopicPage(context, intent, params);
                    OverlayController.getPage().push(AppContext.getContext(), page, null, null);
                }
            }
        });
    }

    /**
     * The status only picks the button. 0 and 1 refresh the like button, and 2 and 3 refresh the
     * favorite button. Any other value does nothing. The active state is read from the topic, not
     * from the status, so 0 and 1 have the same effect. For example, "kt.likedtopic" passes 0, and
     * the like button then shows topic.liked and topic.likeCount.
     */
    private void updateActionButtons(int status) {
        final Context context = AppContext.getContext();
        switch (status) {
            case 0: // like
            case 1: {
                // unlike
                likeLayer.setActive(context, topic.liked, true);
                likeLayer.setCount(topic.likeCount);
                player.updateLikeState(true);
            }
            break;
            case 2: // favorite
            case 3: {
                // unfavorite
                favoriteLayer.setActive(context, topic.favorited, true);
                favoriteLayer.setCount(topic.favoriteCount);
            }
            break;
        }
    }

    /**
     * Each button wraps a child view of rootView. The reply button gets no active state, only
     * topic.replyCount. This runs on every bind, including the rebind after a detail reload.
     */
    private void initLayers() {
        favoriteLayer = new ActionButton(AppContext.getContext(), rootView.findViewById(R.id.kt_video_favorite_layout));
        favoriteLayer.getView().setBackgroundResource(R.drawable.kt_video_title_background);
        favoriteLayer.setIcon(R.drawable.kt_icon_video_favorite);
        favoriteLayer.setActive(AppContext.getContext(), topic.favorited);
        favoriteLayer.setCount(topic.favoriteCount);

        likeLayer = new ActionButton(AppContext.getContext(), rootView.findViewById(R.id.kt_video_like_layout));
        likeLayer.getView().setBackgroundResource(R.drawable.kt_video_title_background);
        likeLayer.setIcon(R.drawable.kt_icon_video_like);
        likeLayer.setActive(AppContext.getContext(), topic.liked);
        likeLayer.setCount(topic.likeCount);

        replyLayer = new ActionButton(AppContext.getContext(), rootView.findViewById(R.id.kt_video_reply_layout));
        replyLayer.getView().setBackgroundResource(R.drawable.kt_video_title_background);
        replyLayer.setIcon(R.drawable.kt_icon_video_reply);
        replyLayer.setCount(topic.replyCount);
        // Notifications are registered here, so none are delivered before bind.
        NotificationCenter.addObserver(VideoTopicLayer.this, "kt.unfavoritedtopic");
        NotificationCenter.addObserver(VideoTopicLayer.this, "kt.favoritedtopic");
        NotificationCenter.addObserver(VideoTopicLayer.this, "kt.likedtopic");
        NotificationCenter.addObserver(VideoTopicLayer.this, "kt.unlikedtopic");
        NotificationCenter.addObserver(VideoTopicLayer.this, "kt.loginregister.finish");
    }

    /**
     * load the topic detail info
     */
    private void loadTopicDetail() {

        // load data
        final KTNetRequestAdapter callback = new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean success, Object result, Object results) {
                // Results that arrive after the player is released are dropped.
                if (!player.isReleased()) {
                    if (success) {
                        Paginator data = (Paginator) result;
                        if (data != null) {
                            ArrayList<JsonParsable> items = data.getItems();
                            // Only the first item is used, and it is cast to Topic.TopicDetail. It
                            // is applied onto the held topic. Rebinding with the same player and
                            // null data then rebuilds the buttons from the updated fields.
                            if (items.size() > 0) {
                                Topic.TopicDetail detailInfo = (Topic.TopicDetail) items.get(0);
                                detailInfo.applyTo(topic);
                                VideoTopicLayer.this.bind(player, null);
                                player.updateLikeState(false);
                            }
                        }

                    } else {
                        // On failure the results object is cast to KTError and its description is
                        // shown as a toast.
                        KTError error = (KTError) results;
                        Analytics.showToast(error.description);
                    }
                }
            }
        };
        // The topic id is passed as a string. The returned request id is handed to the player via
        // addRequestTag.
        final int requestId = TopicApi.fetchTopicSummaries(topic.topicId + "", null, callback);
        player.addRequestTag(requestId);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void setVisible(int visible) {
        // VISIBLE shows the root at once and animates the top part in. GONE animates the top part
        // out and hides the root only when the animation ends. Other values, such as INVISIBLE,
        // are ignored.
        final View topView = rootView.findViewById(R.id.kt_video_top_layout);
        switch (visible) {
            case View.VISIBLE: {
                Animation animationShow = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_title_to_show);
                topView.startAnimation(animationShow);
                rootView.setVisibility(View.VISIBLE);
            }
            break;

            case View.GONE: {
                Animation animationClose = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.kt_video_title_to_close);
                animationClose.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rootView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                topView.startAnimation(animationClose);
            }
        }
    }

    @Override
    public void bind(BasePage page, VideoModel data) {
        // The page is cast to VideoPlayerLayer, so any other BasePage throws ClassCastException.
        // The VideoModel argument is not used.
        this.player = (VideoPlayerLayer) page;
        initLayers();
        bindClickListeners(rootView);
    }

    /**
     * Uses the same login gating as the favorite button. topic.liked decides between unlike and
     * like.
     */
    protected void onLikeClicked() {
        if (PageUtils.requireLogin(player, null)) {
            if (topic.liked) {
                TopicActionHelper.unlikeTopic(AppContext.getContext(), topic, player);
            } else {
                TopicActionHelper.likeTopic(AppContext.getContext(), topic, player);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications are ignored until bind has set the player, and once the player is
        // released.
        if (player != null && !player.isReleased()) {
            if (null != data && data instanceof Notification) {
                Notification nf = (Notification) data;

                // A notification that carries the same Topic replaces the held topic before the buttons
                // are refreshed. This way the counts shown come from the sender's copy. One that
                // carries another topic is ignored.
                if (nf.obj instanceof Topic) {
                    // Topic ids are compared as strings. A mismatch returns before any button is
                    // touched.
                    if (!(((Topic) nf.obj).topicId + "").equals(topic.topicId + "")) {
                        return;
                    }
                    topic = (Topic) nf.obj;
                }

                if (nf.hasName("kt.unfavoritedtopic")) {
                    updateActionButtons(3);
                } else if (nf.hasName("kt.favoritedtopic")) {
                    updateActionButtons(2);
                } else if (nf.hasName("kt.likedtopic")) {
                    updateActionButtons(0);
                } else if (nf.hasName("kt.unlikedtopic")) {
                    updateActionButtons(1);
                } else if (nf.hasName("kt.loginregister.finish") && player != null) {
                    loadTopicDetail();
                }
            }
        }
    }

}
