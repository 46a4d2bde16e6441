/*
 * Full-screen video playback page that takes a video model from its params map, picks a stream URL
 * by a saved quality index, and drives a player view with a seek bar, a play/pause icon, a quality
 * picker and a completion overlay. A background thread polls the player every 500 ms. It applies
 * queued seek positions, sets the seek bar's max to the duration once that is known, moves the
 * thumb, and posts loading and overlay updates to the page handler. The flags and positions it
 * touches are shared with the UI-thread callbacks. The control icon's drawable level carries the
 * play state: 0 paused, 1 playing, 2 finished, and level 2 turns the next play tap into a replay
 * from the start. Extra Layer views from the params are bound, added and shown or hidden together
 * with the bottom controls.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.CountdownTimer;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.PreferenceHelper;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppSettings;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.DateFormatter;
import com.elmetia.video.VideoUtils;
import com.elmetia.widget.ActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

@TargetApi(5)
public class VideoPlayerLayer extends BasePage implements MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Stopped, released and set to null in onDestroy, after which no other method here guards
     * against null.
     */
    protected VideoPlayer videoView;
    protected ActionButton likeButton;
    private ImageView controlIcon;
    private ProgressBar loadingBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView definitionSelect;
    private SeekBar seekBar;
    private ViewGroup layerContainer;
    /**
     * The visibility of bottomOperation is the reference state for setControlsVisibility and also
     * decides whether the polling loop moves the seek bar thumb.
     */
    private View overlayView, completionOverlay, bottomOperation;
    private LinearLayout definitionOverlay;
    /**
     * Seek positions waiting for the polling thread. playUri inserts at index 0 and the poller
     * removes the last element, so the oldest request is applied first. A Vector is synchronized,
     * which matters because the UI thread and the poller both use it.
     */
    private Vector<Integer> pendingProgress = new Vector<Integer>();
    /**
     * playing is written by the UI thread, by posted runnables and by the poller's logic. isActive
     * goes false in onPause so onResume knows to prepare the player again. completed makes the
     * next touch hide the controls instead of toggling them.
     */
    private boolean playing, isActive = true, completed = false;
    /**
     * Stays 0 until the polling thread stores the player's duration, which it does together with
     * setting the seek bar max.
     */
    private long durationMs;
    /**
     * Position seen on the previous posted tick. Equal consecutive values mean playback is
     * stalled. onPause resets it to 0 so the first tick after a resume does not count as movement.
     */
    private long lastPosition;
    private CountdownTimer hideTimer;
    private VideoTopicLayer completionLayer;
    private KTPromotePosition promotePosition;
    private VideoUtils.PlayDelayStat videoStat;
    private SignatureManager danmakuController;
    /**
     * Guards the one-time VideoUtils.layoutPlayer call. Replay and seek-bar dragging clear it so
     * the layout can run again.
     */
    private boolean wrapAdded;
    private VideoModel videoData;
    private ArrayList<Layer> layers;
    private int topicId;
    private String topicContent;
    private UserModel creator;
    ViewGroup videoWrapLayout;

    /**
     * Contract for extra views shown over the player. bind runs once in onViewCreated before
     * getView is added to the layer container, and setVisible follows every change of the bottom
     * controls.
     */
    public interface Layer {
        View getView();

        void bind(BasePage page, VideoModel video);

        void setVisible(int visibility);
    }

    /**
     * The "KTVideo" and "layers" keys are read unconditionally. The topic id, topic text and
     * creator are set only when their keys are present, so topicId stays 0 otherwise and replay
     * then skips the topic request.
     */
    public VideoPlayerLayer(Context context, Intent intent, HashMap<String, Object> param) {
        super(context, intent, param);
        videoData = (VideoModel) param.get("KTVideo");
        layers = (ArrayList<Layer>) param.get("layers");
        if (param.containsKey("topicId")) {
            topicId = (Integer) param.get("topicId");
        }
        if (param.containsKey("topicContent")) {
            topicContent = (String) param.get("topicContent");
        }
        if (param.containsKey("creator")) {
            creator = (UserModel) param.get("creator");
        }
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.kt_video_player_layout;
        config.pageName = "video_play";
        config.trackPageView = true;
    }

    @Override
    protected View createTitleBar(Context context) {
        return super.createTitleBar(context);
    }

    @Override
    protected void onViewCreated(final Context context, final View view) {
        super.onViewCreated(context, view);
        AudioFocusManager.getInstance().requestFocus();
        videoView = (KTVideoViewExo) view.findViewById(R.id.kt_video_view);
        seekBar = (SeekBar) view.findViewById(R.id.kt_sb);
        currentTimeText = (TextView) view.findViewById(R.id.kt_tv_time_current);
        totalTimeText = (TextView) view.findViewById(R.id.kt_tv_time_total);
        controlIcon = (ImageView) view.findViewById(R.id.kt_iv_ctrl);
        loadingBar = (ProgressBar) view.findViewById(R.id.kt_video_pb);
        overlayView = view.findViewById(R.id.kt_video_overlay);
        definitionSelect = (TextView) view.findViewById(R.id.kt_tv_definition_select);
        definitionOverlay = (LinearLayout) view.findViewById(R.id.kt_video_select_definition_overlay);
        completionOverlay = view.findViewById(R.id.kt_video_completion_overlay);
        layerContainer = (ViewGroup) view.findViewById(R.id.kt_layer_container);
        bottomOperation = view.findViewById(R.id.kt_operation_bottom);
        // danmakuController is created only when the signature feature is enabled, so every later
        // use checks it for null.
        if (SdkConfig.videoSignature.isEnabled()) {
            danmakuController = SignatureHelper.getSignatureByName(getContext(), videoData.signType);
        }
        if (layers != null) {
            for (Layer layer : layers) {
                layer.bind(this, videoData);
                layerContainer.addView(layer.getView());
                // If several layers are VideoTopicLayer, the last one in the list becomes
                // completionLayer.
                if (layer instanceof VideoTopicLayer) {
                    completionLayer = (VideoTopicLayer) layer;
                }
            }
        }
        updateCloseButton();
        bindListeners(view);
        // Runs once: the listener removes itself before acting. It hides the click view and starts
        // playback. Returning false cancels this one drawing pass.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                getView().findViewById(R.id.kt_video_onclick_view).setVisibility(View.GONE);
                updateStatusBarMargin();
                return false;
            }
        });
    }

    /**
     * A VISIBLE request lazily builds the like ActionButton on first use and syncs it with the
     * topic's liked flag. This path needs completionLayer, and onCompletion only asks for VISIBLE
     * when completionLayer is set. Values other than GONE and VISIBLE are ignored.
     */
    private void setLikeLayerVisibility(int visibility) {
        View likeView = completionOverlay.findViewById(R.id.kt_video_completion_like_layout);
        if (visibility == View.GONE) {
            likeView.setVisibility(visibility);
        } else if (visibility == View.VISIBLE) {
            if (likeButton == null) {
                likeButton = new ActionButton(getContext(), likeView);
                likeButton.getView().setBackgroundResource(R.drawable.kt_video_completion_background);
                likeButton.setIcon(R.drawable.kt_icon_video_like);
            }
            likeView.setVisibility(visibility);
            likeButton.setActive(getContext(), completionLayer.topic.liked);
        }
    }

    /**
     * Switches to another stream of the same video. Playback restarts at once through
     * updateStatusBarMargin. The current seek bar progress is queued in pendingProgress, so the
     * poller seeks the new stream there once its duration is positive. For example, progress 42000
     * means seekTo(42000) on the new source.
     */
    private void playUri(final Uri uri) {
        playing = false;
        videoView.stop();
        videoView.setVideoURI(uri);
        // Completion is registered again after the source changes, as onResume also does.
        videoView.setOnCompletionListener(VideoPlayerLayer.this);
        updateStatusBarMargin();
        pendingProgress.add(0, seekBar.getProgress());
        scheduleHideControls(5);
    }

    /**
     * Works as a toggle. If the countdown is running, it stops it and hides the controls at once.
     * Otherwise it starts it: onStart shows the controls and onFinish hides them. The countDown
     * argument only matters when the timer is first built, and every caller passes 5.
     */
    private void scheduleHideControls(int countDown) {
        if (hideTimer == null) {
            hideTimer = new CountdownTimer(countDown, 1);
            hideTimer.setListener(new CountdownTimer.Listener() {
                @Override
                public void onStart(CountdownTimer timer) {
                    setControlsVisibility(View.VISIBLE);
                }

                @Override
                public void onTick(CountdownTimer timer, int seconds) {
                }

                @Override
                public void onFinish(CountdownTimer timer) {
                    // While paused, the controls stay on screen after the countdown ends.
                    if (playing) {
                        setControlsVisibility(View.GONE);
                    }
                }
            });
        }
        if (hideTimer.isRunning()) {
            hideTimer.stop();
            setControlsVisibility(View.GONE);
        } else {
            hideTimer.start();
        }
    }

    /**
     * Wires all click, touch and seek callbacks, and sets up a play-delay stat for the first URL
     * when the model has any URLs. It then starts the polling thread that keeps the UI in step
     * with the player.
     */
    private void bindListeners(View view) {
        view.setOnTouchListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        controlIcon.setOnClickListener(this);
        definitionSelect.setOnClickListener(this);
        definitionOverlay.setOnClickListener(this);
        videoView.setOnCompletionListener(this);
        view.findViewById(R.id.kt_video_completion_reply).setOnClickListener(this);
        view.findViewById(R.id.kt_video_completion_like_layout).setOnClickListener(this);
        boolean collectStatus = (videoData != null && videoData.urls != null && !videoData.urls.isEmpty());
        if (collectStatus) {
            videoStat = new VideoUtils.PlayDelayStat();
            videoStat.url = videoData.urls.get(0).url;
            videoStat.startTime = System.currentTimeMillis();
        }
        // A final copy is needed because the anonymous Runnable reads it.
        final boolean statsEnabled = collectStatus;
        // Polls the player every 500 ms until the page is destroyed
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass is wrapped in try/catch, so one failing poll does not end the loop.
                while (!isReleased()) {
                    try {
                        if (videoView.getView().isEnabled()) {
                            final long duration = videoView.getDuration();

                            // The SeekBar's default max of 100 marks "duration not yet applied".
                            // On the first tick with a positive duration, the poller seeks to the
                            // current progress and sets max to the duration, so from then on
                            // progress is in milliseconds. Queued seeks win over that step, and
                            // each tick consumes one of them.
                            if ((seekBar.getMax() == 100 || pendingProgress.size() > 0) && duration > 0) {
                                try {
                                    if (pendingProgress.size() > 0) {
                                        int position = pendingProgress.remove(pendingProgress.size() - 1);
                                        videoView.seekTo(position);
                                    } else {
                                        videoView.seekTo(seekBar.getProgress());
                                        seekBar.setMax((int) duration);
                                        durationMs = duration;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (playing) {
                                final long position = videoView.getCurrentPosition();
                                // The thumb moves only while the bottom controls are visible and
                                // the position is past 0. The secondary progress shows the
                                // buffered position.
                                if (position > 0 && bottomOperation.getVisibility() == View.VISIBLE) {
                                    seekBar.setProgress((int) position);
                                    seekBar.setSecondaryProgress((int) videoView.getBufferdPosition());
                                }
                                final long currentTime = videoView.getCurrentPosition();
                                // statsEnabled being true means videoStat was created, so it is
                                // not null here.
                                if (statsEnabled && (currentTime != 0 || videoStat.reported)) {
                                    videoStat.markDelayed();
                                }

                                // View changes are posted to the handler with this tick's duration
                                // and position captured. The signature check reads the live
                                // position again when the runnable runs.
                                getHandler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The signature layout is added once, when the position
                                        // falls within 500 ms either side of
                                        // ImageConfig.signature.delayMs. For a delay of 3000 the
                                        // window is 2500 to 3500, wide enough for a 500 ms poll to
                                        // land in it.
                                        if (SdkConfig.videoSignature.isEnabled() && danmakuController != null && danmakuController.getView() != null && !wrapAdded && videoView.getCurrentPosition() >= ImageConfig.signature.delayMs - 500
                                                && videoView.getCurrentPosition() <= ImageConfig.signature.delayMs + 500) {
                                            videoWrapLayout = (ViewGroup) getView().findViewById(R.id.kt_video_view_wrap_layout);
                                            VideoUtils.layoutPlayer(getContext(), danmakuController, (View) videoView, videoWrapLayout, creator, true, topicContent);
                                            wrapAdded = true;
                                        }
                                        // The overlay is shown while the duration is still
                                        // unknown. It is hidden once the position has moved
                                        // between two ticks and the previous tick was not at 0.
                                        if (duration <= 0 && overlayView.getVisibility() == View.GONE) {
                                            overlayView.setVisibility(View.VISIBLE);
                                        } else if (lastPosition != 0 && lastPosition != currentTime && overlayView.getVisibility() == View.VISIBLE) {
                                            overlayView.setVisibility(View.GONE);
                                        }
                                        // Two ticks at the same position mean stalled, so the
                                        // spinner appears. For example, 1500 then 1500 shows it,
                                        // and a next tick at 2000 hides it.
                                        if (lastPosition == currentTime) {
                                            if (loadingBar.getVisibility() == View.GONE) {
                                                loadingBar.setVisibility(View.VISIBLE);
                                            }
                                        } else if (lastPosition != 0 && loadingBar.getVisibility() == View.VISIBLE) {
                                            loadingBar.setVisibility(View.GONE);
                                        }
                                        // A position exactly equal to the stored duration is
                                        // treated as the end: playback is marked stopped and the
                                        // icon goes to the replay level.
                                        if (currentTime != 0 && currentTime == durationMs) {
                                            if (loadingBar.getVisibility() == View.VISIBLE) {
                                                loadingBar.setVisibility(View.GONE);
                                            }
                                            playing = false;
                                            controlIcon.getDrawable().setLevel(2);
                                        }
                                        lastPosition = currentTime;
                                    }
                                });
                            } else {
                                // When not playing, a visible spinner is hidden, and the overlay
                                // is shown instead if the duration is still unknown.
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadingBar.getVisibility() == View.VISIBLE) {
                                            loadingBar.setVisibility(View.GONE);
                                            if (duration <= 0) {
                                                overlayView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        SystemClock.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Does nothing if the bottom bar is already in the requested state. Layers follow every real
     * change. When hiding, GONE is set only when the close animation ends, so until then the bar
     * still reports VISIBLE to this check and to the poller. A value other than VISIBLE or GONE
     * only reaches the layers.
     */
    private void setControlsVisibility(int visibility) {
        if (bottomOperation.getVisibility() != visibility) {
            if (layers != null) {
                for (Layer layer : layers) {
                    layer.setVisible(visibility);
                }
            }
            if (visibility == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(AppContext.getApplicationContext(), R.anim.kt_video_bottom_to_show);
                bottomOperation.startAnimation(animation);
                bottomOperation.setVisibility(View.VISIBLE);
            } else if (visibility == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(AppContext.getApplicationContext(), R.anim.kt_video_bottom_to_close);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomOperation.setVisibility(View.GONE);
                    }
                });
                bottomOperation.startAnimation(animation);
            }
        }
    }

    /**
     * Registers the pause, resume and selection notifications, and resets the time labels and
     * icon. It then sets the video source and builds the quality picker. videoData.urls must not
     * be null, since its size is read before anything else.
     */
    private void updateCloseButton() {
        NotificationCenter.addObserver(this, "kt.activity.pause");
        NotificationCenter.addObserver(this, "kt.activity.resume");
        NotificationCenter.addObserver(this, "kt_video_selected_ok");
        addSubscribedKey("kt.activity.pause");
        addSubscribedKey("kt.activity.resume");
        currentTimeText.setText("00:00");
        totalTimeText.setText("-00:00");
        controlIcon.getDrawable().setLevel(0);
        int size = videoData.urls.size();
        // Defaults to the last entry. When an explicit uri is set, that uri is played, and this
        // index only picks the label shown on the selector.
        int index = size - 1;
        if (videoData.uri != null) {
            videoView.setVideoURI(videoData.uri);
        } else {
            if (size > 0) {
                // The saved index is capped at the last entry. With three URLs, a saved 5 becomes
                // 2 and a saved 1 stays 1.
                index = AppSettings.selectedIndex;
                if (index >= size - 1) {
                    index = size - 1;
                }
                if (!TextUtils.isEmpty(videoData.urls.get(index).url)) {
                    Uri uri = Uri.parse(videoData.urls.get(index).url);
                    if (uri != null) {
                        videoView.setVideoURI(uri);
                    }
                }
            }
        }
        // The selector is shown only when there is more than one quality. The overlay gets one
        // 50x30 dp label per URL, each after the first with a 30 dp left margin. That margin takes
        // effect because the same params object was already attached.
        if (size > 1) {
            definitionSelect.setVisibility(View.VISIBLE);
            definitionSelect.setText(videoData.urls.get(index).qName);
            for (int i = 0; i < videoData.urls.size(); i++) {
                TextView checkView = new TextView(getContext());
                checkView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SysUtils.dipToPx(getContext(), 50), SysUtils.dipToPx(getContext(), 30));
                checkView.setLayoutParams(params);
                if (i > 0) {
                    params.leftMargin = SysUtils.dipToPx(getContext(), 30);
                }
                checkView.setText(videoData.urls.get(i).qName);
                checkView.setTextSize(14f);
                definitionOverlay.addView(checkView);
                checkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView clickView = (TextView) view;
                        String selected = definitionSelect.getText().toString();
                        String clicked = clickView.getText().toString();
                        if (!selected.equals(clicked)) {
                            definitionSelect.setText(clicked);
                            for (int i = 0; i < videoData.urls.size(); i++) {
                                if (videoData.urls.get(i).qName.equals(clicked)) {
                                    SharedPreferences.Editor prefs = PreferenceHelper.getEditor(getContext());
                                    AppSettings.selectedIndex = i;
                                    prefs.putInt("video_urls_selectedIndex", i);
                                    PreferenceHelper.commit(prefs);
                                    playUri(Uri.parse(videoData.urls.get(i).url));
                                    break;
                                }
                            }
                        }
                        definitionOverlay.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            definitionSelect.setVisibility(View.GONE);
        }
    }

    /**
     * Starts playback: sets playing, shows the playing icon level, focuses the player view, starts
     * it and reports "start". Callers are the pre-draw listener and playUri.
     */
    private void updateStatusBarMargin() {
        playing = true;
        controlIcon.getDrawable().setLevel(1);
        videoView.getView().requestFocus();
        videoView.start();
        VideoUtils.reportAction(getContext(), "start");
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.hasName("kt.activity.pause")) {
            onPause(getContext());
        } else if (notification.hasName("kt.activity.resume")) {
            onResume(getContext());
        } else if (notification.hasName("kt_video_selected_ok")) {
            getDefaultNavigator().popPage(getContext());
        }
    }

    /**
     * Only acts once the like button exists and its layout is visible. It passes both the topic's
     * stored liked flag and the new state.
     */
    protected void updateLikeState(boolean isLiked) {
        View likeLayerView = completionOverlay.findViewById(R.id.kt_video_completion_like_layout);
        if (likeButton != null && likeLayerView.getVisibility() == View.VISIBLE) {
            likeButton.setActive(getContext(), completionLayer.topic.liked, isLiked);
        }
    }

    @Override
    public void onDestroy(Context context) {
        if (videoStat != null) {
            if (!videoStat.reported) {
                videoStat.logType = "video.play.canceled";
                videoStat.markDelayed();
                videoStat.threshold = 1;
            }
            Analytics.report(context, videoStat);
        }
        playing = false;
        if (videoWrapLayout != null) {
            videoWrapLayout.removeAllViews();
        }
        if (danmakuController != null) {
            danmakuController.end(true);
        }
        danmakuController = null;
        videoWrapLayout = null;
        videoView.stop();
        videoView.release();
        AudioFocusManager.getInstance().abandonFocus();
        OverlayController.setFullScreen(false);
        videoView = null;
        VideoUtils.reportAction(getContext(), "back");
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        if (!isActive) {
            videoView.prepare();
            isActive = true;
            videoView.setOnCompletionListener(VideoPlayerLayer.this);
            int position = seekBar.getProgress();
            if (position > 1) {
                videoView.seekTo(position);
            }
        }
        scheduleHideControls(5);
        OverlayController.setFullScreen(true);
        if (completionOverlay.getVisibility() == View.VISIBLE) {
            controlIcon.getDrawable().setLevel(2);
        }
        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        if (getDefaultNavigator().getTopPage() == this) {
            overlayView.setVisibility(View.VISIBLE);
            playing = false;
            isActive = false;
            videoView.pause();
            videoView.stop();
            controlIcon.getDrawable().setLevel(0);
            lastPosition = 0;
            OverlayController.setFullScreen(false);
            super.onPause(context);
        }
    }

    @Override
    public void onFinish(Context context) {
        if (TextUtils.isEmpty(videoData.path) && promotePosition != null) {

        }
        // Clears the shared preview container's page stack when one exists.
        if (PageUtils.previewContainer != null) {
            PageUtils.previewContainer.clearStack(getContext());
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == this.controlIcon.getId() || viewId == R.id.kt_video_completion_reply) {
            if (playing) {
                videoView.pause();
                controlIcon.getDrawable().setLevel(0);
                playing = false;
                VideoUtils.reportAction(getContext(), "pause");
            } else {
                if (controlIcon.getDrawable().getLevel() == 2) {
                    videoView.seekTo(0);
                    wrapAdded = false;
                    if (topicId > 0) {
                        PageUtils.sendRequestById(topicId);
                    }
                    completionOverlay.setVisibility(View.GONE);
                    VideoUtils.reportAction(getContext(), "replay");
                } else{
	                VideoUtils.reportAction(getContext(), "resume");
                }
                playing = true;
                controlIcon.getDrawable().setLevel(1);
                videoView.start();
                scheduleHideControls(5);
            }
        } else if (viewId == this.definitionSelect.getId()) {
            // Opening the picker hides the controls and highlights the label that matches the
            // current selection before the overlay is shown.
            setControlsVisibility(View.GONE);
            String current = this.definitionSelect.getText().toString();
            for (int i = 0; i < definitionOverlay.getChildCount(); i++) {
                TextView tv = (TextView) definitionOverlay.getChildAt(i);
                if (tv.getText().toString().equals(current)) {
                    tv.setBackgroundResource(R.drawable.kt_video_definition_tv_background);
                    tv.setTextColor(getContext().getResources().getColor(R.color.kt_theme_color));
                } else {
                    tv.setBackgroundDrawable(null);
                    tv.setTextColor(getContext().getResources().getColor(R.color.lanvotec_base_color_white));
                }
            }
            definitionOverlay.setVisibility(View.VISIBLE);
        } else if (viewId == definitionOverlay.getId()) {
            // A tap on the overlay background closes it and runs the hide countdown again.
            definitionOverlay.setVisibility(View.GONE);
            scheduleHideControls(5);
        } else if (viewId == R.id.kt_video_completion_like_layout) {
            completionLayer.onLikeClicked();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (videoView.getCurrentPosition() >= durationMs) {
            VideoUtils.reportAction(getContext(), "complete");
            controlIcon.getDrawable().setLevel(2);
            playing = false;
            seekBar.setProgress((int) durationMs);
            setControlsVisibility(View.VISIBLE);
            completed = true;
            if (overlayView.getVisibility() == View.VISIBLE) {
                overlayView.setVisibility(View.GONE);
            }
            if (loadingBar.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.GONE);
            }
            if (completionLayer != null) {
                if (completionLayer.topic.liked) {
                    setLikeLayerVisibility(View.GONE);
                } else {
                    setLikeLayerVisibility(View.VISIBLE);
                }
            } else {
                setLikeLayerVisibility(View.GONE);
            }
            completionOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean flag) {
        currentTimeText.setText(DateFormatter.format(progress));
        totalTimeText.setText("-" + DateFormatter.format(durationMs - progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        controlIcon.getDrawable().setLevel(1);
        playing = false;
        if (hideTimer != null) {
            hideTimer.stop();
        }
        wrapAdded = false;
        if (danmakuController != null) {
            danmakuController.end(true);
        }
        completionOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        videoView.seekTo(seekBar.getProgress());
        playing = true;
        controlIcon.getDrawable().setLevel(1);
        videoView.start();
        videoView.getView().requestFocus();
        scheduleHideControls(5);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (completed) {
            completed = false;
            setControlsVisibility(View.GONE);
        } else {
            scheduleHideControls(5);
        }
        return false;
    }

}
