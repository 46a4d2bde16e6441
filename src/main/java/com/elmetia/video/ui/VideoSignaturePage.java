/*
 * Shows a video with a horizontal list of signature overlays, lets the user pick one and stores
 * the pick for the logged-in user. onViewCreated finds the views, then updateCloseButton sets the
 * description text, loads the video and signatures and calls setupSignatureList, which preselects
 * the signature named in the page data and wires the list clicks. Each selection stops the player,
 * seeks near the end of the signature time, and uses playbackHandler to lay out the overlay later
 * and pause playback 5000 ms after that. The OK button either posts "kt_video_signature_ok", which
 * this page observes to save the choice and move on, or first offers account binding in a dialog.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.PreferenceHelper;
import com.lanvotec.util.SysUtils;
import com.elmetia.adapter.SignatureAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AudioFocusManager;
import com.elmetia.core.BindingState;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.ui.AvatarLoader;
import com.elmetia.video.VideoUtils;
import com.elmetia.widget.DialogBuilder;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.KTLinkableTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoSignaturePage extends BasePage implements MediaPlayer.OnCompletionListener, View.OnClickListener, ActionListener {
    private           VideoPlayer     videoPlayer;
    private           ImageView       backButton;
    private           ImageView       okButton;
    private           KTLinkableTextView  descriptionView;
    private           boolean         isPlaying;
    private ViewGroup playContainer;
    private ItemAdapter adapter;
    private List<SignatureManager> signatures;
    private AdapterView.OnItemClickListener itemClickListener;
    private View contentView;
    private Handler playbackHandler;
    private String linkText = "";
    /**
     * Used as the seek offset back from the end of the signature duration and as the delay, or
     * twice the delay, before the overlay is laid out.
     */
    private int switchDelay = 1000;
    /**
     * Index of the preselected list item, used with itemWidth to scroll the list; stays 0 when
     * nothing matches the current signature.
     */
    int selectedIndex = 0;
    int itemWidth = 0;
    private VideoModel video;
    private SignatureManager currentSignature;
    private ArrayList<SignatureAdapter> selectedItems;
    private String modelKey;

    /**
     * Expects the page data to hold a VideoModel under "KTVideo" and a signature name under
     * "KTVideoSignature"; modelKey is the logged-in user's id and keys both the tryout check and
     * the saved preference.
     */
    public VideoSignaturePage(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        AvatarLoader.refreshProfile(true);
        video = (VideoModel) data.get("KTVideo");
        String signatureName = (String) data.get("KTVideoSignature");
        this.currentSignature = SignatureHelper.getSignatureByName(this.getContext(), signatureName);
        this.selectedItems = new ArrayList<>();
        this.modelKey = LoginManager.getLoginUser().userId;

    }

    /**
     * Does nothing when the signature has no view, so playbackHandler then keeps whatever it held
     * before.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void playVideo(final SignatureManager signature, final String key) {

        if (signature.getView() != null) {
            VideoUtils.layoutPlayer(this.getContext(), signature, (View) videoPlayer, playContainer, LoginManager.getLoginUser(), true, key);
            playbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message arg0) {
                    videoPlayer.pause();
                    return false;
                }
            });
            // Pauses the player 5000 ms after the signature layout. Every other path that
            // reassigns playbackHandler first clears message 0, so a pending pause from an earlier
            // signature does not fire on the new one.
            playbackHandler.sendEmptyMessageDelayed(0, 5000);

        }

    }

    /**
     * Must run after onViewCreated has assigned videoPlayer, playContainer and contentView, since
     * both the preselection and the click listener use them.
     */
    private void setupSignatureList(List<SignatureManager> signatures) {
        final Context context = this.getContext();
        final ArrayList<ListItem> items = new ArrayList<ListItem>();
        int count = signatures == null ? 0 : signatures.size();
        for (int i = 0; i < count; ++i) {
            SignatureAdapter item = new SignatureAdapter(this, signatures.get(i), this.getContext());

            // Matches by config name, so the list item is tied to the signature resolved in the
            // constructor even when they are different objects.
            if (currentSignature != null && currentSignature.getConfigName().equals(signatures.get(i).getConfigName())) {
                final SignatureManager signature = signatures.get(i);
                selectedItems.add(item);
                item.onAction(2, 0, null);
                // Picking the previous index for the last item keeps the scroll from going past
                // the list end, e.g. with 6 items a match at index 5 scrolls to index 4; with one
                // item the index becomes -1 and no scroll happens.
                if (i == count - 1)
                    selectedIndex = i - 1;
                else
                    selectedIndex = i;
                // Width in pixels of one list item, 150 dp converted for this screen, used as the
                // scroll step.
                itemWidth = SysUtils.dipToPx(getContext(), 150.0F);
                this.currentSignature.end(true);
                this.playContainer.removeAllViews();
                // Any earlier pending message 0 is cancelled before the handler is replaced, so an
                // old playVideo or pause cannot fire later.
                if (playbackHandler != null) {
                    playbackHandler.removeMessages(0);
                }

                this.playbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message arg0) {
                        playVideo(signature, "");
                        return false;
                    }
                });
                // Lays out the overlay after 2 × switchDelay = 2000 ms, giving the player time to
                // start from the seek point.
                this.playbackHandler.sendEmptyMessageDelayed(0, switchDelay * 2);
                videoPlayer.getView().requestFocus();
                // Seeks to one switchDelay before the signature duration; for example a duration
                // of 6000 ms makes playback resume at 5000 ms.
                videoPlayer.seekTo(ImageConfig.signature.duration - switchDelay);
                this.isPlaying = true;
                // Starting is deferred 500 ms through the page handler; this runnable is separate
                // from playbackHandler and is not cancelled with message 0.
                getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        videoPlayer.start();
                    }
                }, 500);
            }
            items.add(item);
        }

        final HorizontalListView listView = (HorizontalListView) this.getView().findViewById(R.id.kt_video_signature_vp);
        adapter = new ItemAdapter(context, listView, items);
        // The list adapter builds its own holders, so each preselected item is looked up again by
        // key and given action 2 so the holder shows as selected.
        int selectSize = selectedItems.size();
        for (int i = 0; i < selectSize; i++)
        {
            ListItem mItem = adapter.findItem(selectedItems.get(i).getKey());
            if (mItem != null)
                mItem.onAction(2, 0, null);
        }
        listView.setAdapter(adapter);
        // Scrolls only when the selection is past the second item; the 350 ms delay lets the list
        // lay out before scrollTo moves it by itemWidth × selectedIndex pixels over 500 ms.
        if (selectedIndex > 1) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    listView.scrollTo(itemWidth * selectedIndex, 500);
                }
            }, 350);
        }
        adapter.notifyDataSetChanged();
        adapter.refresh();
        // The listener is built once and reused if this method runs again, capturing adapter and
        // selectedItems through the page fields.
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    SignatureAdapter item = (SignatureAdapter) adapter.getItem(i);
                    // Tapping the item that is already selected only refreshes the adapter and
                    // leaves playback alone.
                    if (!selectedItems.contains(item)) {
                        if (!selectedItems.isEmpty()) {
                            for (int j = 0; j < selectedItems.size(); j++) {
                                // Entries taken out of selectedItems get action 1 on their
                                // holders, the opposite of the action 2 that marks a selection.
                                SignatureAdapter removed = selectedItems.remove(j);
                                ListItem removedHolder = adapter.findItem(removed.getKey());
                                if (removedHolder != null)
                                    removedHolder.onAction(1, 0, null);
                            }
                        }
                        selectedItems.add(item);
                        ListItem holder = adapter.findItem(item.getKey());
                        if (holder != null) {
                            holder.onAction(2, 0, null);
                            final SignatureManager signature = (SignatureManager) item.getData();
                            // With an overlay view, the player is stopped, reloaded with the same
                            // URI and restarted at duration − switchDelay, and the overlay follows
                            // after switchDelay (1000 ms), half the delay used at page start.
                            if (signature.getView() != null) {
                                signature.end(true);
                                playContainer.removeAllViews();
                                videoPlayer.stop();
                                if (video.uri != null)
                                    videoPlayer.setVideoURI(video.uri);
                                videoPlayer.seekTo(ImageConfig.signature.duration - switchDelay);
                                videoPlayer.start();
                                if (playbackHandler != null) {
                                    playbackHandler.removeMessages(0);
                                }
                                playbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                                    @Override
                                    public boolean handleMessage(Message arg0) {
                                        playVideo(signature, "");
                                        return false;
                                    }
                                });
                                playbackHandler.sendEmptyMessageDelayed(0, switchDelay);
                            } else {
                                signature.end(true);
                                playContainer.removeAllViews();
                            }
                        }
                    }
                    adapter.refresh();
                }
            };
        }
        ((HorizontalListView) contentView.findViewById(R.id.kt_video_signature_vp)).setOnItemClickListener(itemClickListener);
    }

    /**
     * Both buttons send their clicks to onClick, which tells them apart by view id.
     */
    private void bindListeners(View view) {
        this.backButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);

    }

    /**
     * Registers for "kt_video_signature_ok" first, so the notification posted by
     * updateStatusBarMargin reaches handleNotification; it then fills the description, sets the
     * video URI and builds the signature list.
     */
    private void updateCloseButton() {
        NotificationCenter.addObserver(this, "kt_video_signature_ok");
        boolean isEmailBound = BindingState.isEmailBindingMode();

        if (LoginManager.needsProfileCompletion() && SdkConfig.videoSignature.isEnabled()) {
            String description = "";
            // Chooses one of four texts: "verify" wording when a tryout is enabled for this user
            // and "try verify" wording otherwise, each in an email or phone form based on the
            // binding mode.
            if (SignatureHelper.isTryoutEnabled(getContext(), this.modelKey)) {
                description = isEmailBound ?
                        getContext().getString(R.string.kt_verify_email_signature) :
                        getContext().getString(R.string.kt_verify_number_signature);
            } else {
                description = isEmailBound ?
                        getContext().getString(R.string.kt_try_verify_email_signature) :
                        getContext().getString(R.string.kt_try_verify_number_signature);
            }

            if (isEmailBound)
                linkText = getContext().getString(R.string.kt_click_email_signature);
            else
                linkText = getContext().getString(R.string.kt_click_number_signature);

            // Only the linkText part of the description can be clicked, and the click handler
            // compares the clicked text with it before acting.
            descriptionView.addLinkText(linkText);
            descriptionView.setOnTextLinkClickListener(new KTLinkableTextView.OnTextLinkClickListener() {
                @Override
                public void onTextLinkClick(View view, String text) {
                    // Registers for the bind result notifications before opening account binding,
                    // so a success can finish the page through handleNotification.
                    if (linkText.equals(text)) {
                        NotificationCenter.addObserver(VideoSignaturePage.this, "kt.email.bind.success");
                        NotificationCenter.addObserver(VideoSignaturePage.this, "kt.email.bind.failure");
                        NotificationCenter.addObserver(VideoSignaturePage.this, "kt.phone.bind.success");
                        NotificationCenter.addObserver(VideoSignaturePage.this, "kt.phone.bind.failure");
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("source_module", "video_signature");
                        data.put("source_submodule", "text_link");
                        Analytics.putData("account_binding", data);
                        if (LoginManager.needsProfileCompletion())
                            PageUtils.bindAccount(VideoSignaturePage.this, 3);
                        descriptionView.invalidate();
                    }
                }
            });
            descriptionView.setLinkableText(description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        int lastIndex = video.urls.size() - 1;
        if (video.uri != null)
            videoPlayer.setVideoURI(video.uri);

        signatures = SignatureHelper.getSignatures(getContext());

        setupSignatureList(signatures);
    }

    /**
     * Sends the current selection as the notification payload; this page's own observer, set in
     * updateCloseButton, saves it and leaves the page.
     */
    private void updateStatusBarMargin() {
        Notification notification = new Notification("kt_video_signature_ok");
        notification.obj = selectedItems;
        NotificationCenter.post(notification);
    }

    /**
     * Needs the page context to be an Activity. Yes opens account binding with the same observers
     * and analytics as the text link, tagged "action_done"; No leaves the page without saving.
     */
    private void flushPendingNotifications() {
        Activity activity = (Activity) this.getContext();
        String tips = null;
        if (BindingState.isEmailBindingMode())
            tips = activity.getString(R.string.kt_notice_email_signature);
        else
            tips = activity.getString(R.string.kt_notice_number_signature);

        final DialogBuilder signatureDialog = new DialogBuilder(activity, R.layout.lanvotec_dialog);
        signatureDialog.setTitle(activity.getString(R.string.kt_signature));
        signatureDialog.setMessage(tips);
        signatureDialog.setPositiveButton(activity.getString(R.string.kt_verify_confirm_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface arg0, int arg1) {
                NotificationCenter.addObserver(VideoSignaturePage.this, "kt.email.bind.success");
                NotificationCenter.addObserver(VideoSignaturePage.this, "kt.email.bind.failure");
                NotificationCenter.addObserver(VideoSignaturePage.this, "kt.phone.bind.success");
                NotificationCenter.addObserver(VideoSignaturePage.this, "kt.phone.bind.failure");
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("source_module", "video_signature");
                data.put("source_submodule", "action_done");
                Analytics.putData("account_binding", data);
                if (LoginManager.needsProfileCompletion())
                    PageUtils.bindAccount(VideoSignaturePage.this, 3);
            }
        });
        signatureDialog.setNegativeButton(activity.getString(R.string.kt_verify_confirm_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface arg0, int arg1) {
                exitWithAnim(getContext());
            }
        });
        signatureDialog.show();
    }

    /**
     * Views must be assigned before updateCloseButton runs, since it uses descriptionView,
     * videoPlayer, playContainer and contentView; audio focus taken here is given up in onDestroy.
     */
    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        AudioFocusManager.getInstance().requestFocus();
        this.contentView = contentView;
        // The player view is cast to KTVideoViewExo and used through the VideoPlayer interface.
        this.videoPlayer = (KTVideoViewExo) contentView.findViewById(R.id.kt_video_signature_view);
        this.backButton = (ImageView) contentView.findViewById(R.id.kt_video_signature_layer_selecter_back);
        this.okButton = (ImageView) contentView.findViewById(R.id.kt_video_signature_layer_selecter_ok);
        this.playContainer = (ViewGroup) contentView.findViewById(R.id.kt_video_signature_play);
        this.descriptionView = (KTLinkableTextView) contentView.findViewById(R.id.kt_video_signature_des);

        this.updateCloseButton();
        this.bindListeners(contentView);
    }

    @Override
    protected void handleNotification(Notification notification) {
        super.handleNotification(notification);

        // Saves and finishes on the OK notification, on any phone bind success, and on an email
        // bind success only once the profile no longer needs completion.
        if (notification.hasName("kt_video_signature_ok")
                || notification.hasName("kt.phone.bind.success")
                || (notification.hasName("kt.email.bind.success") && !LoginManager.needsProfileCompletion())) {
            SharedPreferences.Editor preferenceEditor = PreferenceHelper.getEditor(getContext());
            // Only the first selected key is stored, e.g. for modelKey "42" under
            // "kt_video_signature_model_42"; with no selection the editor is still committed and
            // the page still moves on.
            if (selectedItems != null && selectedItems.size() > 0) {
                String selectKey = selectedItems.get(0).getKey();
                preferenceEditor.putString("kt_video_signature_model_" + modelKey, selectKey);
            }
            PreferenceHelper.commit(preferenceEditor);
            this.transitionToPage(getContext(), null, null);
        }
    }

    @Override
    public void onItemAction(ListItem item, int action, Object data) {

    }

    /**
     * Sets the layout, hides the standard close button and turns on page view tracking under the
     * given page name.
     */
    @Override
    protected void onConfigReady(PageConfig config) {
        super.onConfigReady(config);
        config.layoutRes = R.layout.kt_video_signature_player_layout;
        config.hideCloseButton = true;
        config.pageName = "video_edit_signiture";
        config.trackPageView = true;
    }

    /**
     * Uses the base title bar as it is.
     */
    @Override
    protected View createTitleBar(Context context) {
        View statusbar = super.createTitleBar(context);

        return statusbar;
    }

    /**
     * Stops and releases the player before dropping it, and cancels message 0 so a delayed
     * playVideo or pause does not run after the player is gone.
     */
    @Override
    public void onDestroy(Context context) {
        this.isPlaying = false;
        this.video = null;
        this.videoPlayer.stop();
        this.videoPlayer.release();
        AudioFocusManager.getInstance().abandonFocus();
        this.videoPlayer = null;
        this.backButton = null;
        this.okButton = null;
        this.descriptionView = null;
        this.playContainer = null;
        this.adapter = null;
        if (signatures != null) {
            this.signatures.clear();
            this.signatures = null;
        }
        if (this.selectedItems != null) {
            this.selectedItems.clear();
            this.selectedItems = null;
        }
        // currentSignature is null when the constructor could not resolve the signature name from
        // the page data.
        if (this.currentSignature != null)
            this.currentSignature.end(true);
        this.currentSignature = null;
        this.itemClickListener = null;
        if (playbackHandler != null) {
            playbackHandler.removeMessages(0);
            playbackHandler = null;
        }
        // Full screen is turned off after the base teardown, matching the switch made in onShow.
        super.onDestroy(context);
        OverlayController.setFullScreen(false);
    }

    /**
     * Full screen is on only while the page is shown; onHide and onDestroy turn it off.
     */
    @Override
    public void onShow(Context context) {
        OverlayController.setFullScreen(true);
        super.onShow(context);
    }

    @Override
    public void onHide(Context context) {
        OverlayController.setFullScreen(false);
        super.onHide(context);
    }

    /**
     * The OK path shows the binding dialog only when a tryout is enabled, the feature is on, the
     * profile still needs completion and the first selection is missing or not "default"; every
     * other case posts the OK notification directly.
     */
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == this.backButton.getId()) {
            this.exitWithAnim(this.getContext());
        } else if (viewId == this.okButton.getId()) {
            if (!SignatureHelper.isTryoutEnabled(getContext(), this.modelKey) && SdkConfig.videoSignature.isEnabled()) {
                updateStatusBarMargin();
            } else if (LoginManager.needsProfileCompletion() && SdkConfig.videoSignature.isEnabled()) {
                if (selectedItems != null && selectedItems.size() > 0 && selectedItems.get(0).getKey().equals("default"))
                    updateStatusBarMargin();
                else
                    this.flushPendingNotifications();
            } else
                updateStatusBarMargin();
        }
    }

    /**
     * Only clears the playing flag; playback is not restarted here.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        isPlaying = false;
    }
}
