/*
 * Runs the video-picking step of a topic draft. It shows either an add tile or the chosen video's
 * thumbnail, duration and size, and writes the accepted video into the shared draft. For videos of
 * 15000 ms or more, while the signature feature is on, it also picks and shows a signature
 * overlay. Setup runs onViewCreated, then initViews, then updateCloseButton, which reloads any
 * video already in the draft or else asks flushPendingNotifications for a video to offer in the
 * hint layout. Picker results, hint taps and reloads all pass through getNavigator to accept
 * selectedVideo, showAddButton clears the choice, and handleNotification re-resolves the signature
 * after bind or signature events.
 */
package com.elmetia.topic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.PreferenceHelper;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppSettings;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.DateFormatter;
import com.elmetia.draft.TopicDraft;
import com.elmetia.ui.AvatarLoader;
import com.elmetia.video.ui.SignatureHelper;
import com.elmetia.video.ui.SignatureManager;
import com.elmetia.video.ui.VideoSelectLayer;
import com.elmetia.video.ui.VideoSelectPage;
import com.elmetia.video.ui.VideoSelectPage.VideoLoadCallback;
import com.elmetia.widget.KTMaskableImageView;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(8)
public class TopicVideoPage extends BasePage {
	/**
	 * Shared draft taken from the "draft" param; this page reads and writes only its video field,
	 * including video.signType.
	 */
	private TopicDraft draft;

	/**
	 * From the "source" param; the value "draft" makes updateSignature read the signature name
	 * from the draft video instead of from preferences.
	 */
	private String source;
	private View selectedVideoLayout;
	private ImageView thumbnailView;
	private ImageView thumbnailDeleteView;
	private TextView thumbnailSizeText;
	private ImageView thumbnailIconView;
	private View videoHintLayout;
	private ImageView videoHintIcon;
	private TextView videoHintText;

	/**
	 * Candidate video, set by the loaders or the picker callback; getNavigator copies it into
	 * draft.video only when it is enabled, and it is cleared when rejected or when onPause hides
	 * the hint.
	 */
	private VideoModel selectedVideo;
	private LinearLayout signatureHintLayout;
	private LinearLayout signatureHintLayoutWindows;
	private SignatureManager signatureModel;
	private LinearLayout selectedVideoAllLayout;
	/**
	 * True once a named signature or the no-signature hint has been settled; while false, a tap on
	 * the whole selected-video area swaps any shown signature hint for signatureNoView.
	 */
	private boolean signatureResolved = false;
	private View signatureNoView;

	/**
	 * Set by updateSignature; handleNotification declares a local of the same name, so it never
	 * changes this field.
	 */
	private String signatureName = "";
	/**
	 * Captured once at construction and used to key the per-user preference
	 * "kt_video_signature_model_" + userId.
	 */
	private String userId;

	public TopicVideoPage(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		draft = (TopicDraft) params.get("draft");
		source = (String) params.get("source");
		userId = LoginManager.getLoginUser().userId;
		AvatarLoader.refreshProfile(true);
	}

	/**
	 * Must run before the other methods, since they all dereference these fields. Each signature
	 * hint layout gets its own inflated nickname layout, so later findViewById calls on each
	 * layout reach separate image views.
	 */
	private void initViews(View root) {
		selectedVideoLayout = root
				.findViewById(R.id.kt_create_topic_selected_video_layout);
		thumbnailView = (ImageView) root
				.findViewById(R.id.lanvotec_video_thumbnail);
		thumbnailDeleteView = (ImageView) root
				.findViewById(R.id.lanvotec_video_thumbnail_delete);
		thumbnailSizeText = (TextView) root
				.findViewById(R.id.kt_video_thumbnail_size);
		thumbnailIconView = (ImageView) root
				.findViewById(R.id.lanvotec_video_thumbnail_icon_iv);
		videoHintLayout = root
				.findViewById(R.id.kt_create_topic_video_hint_layout);
		videoHintIcon = (ImageView) root
				.findViewById(R.id.kt_create_topic_video_hint_iv);
		videoHintText = (TextView) root
				.findViewById(R.id.kt_create_topic_video_hint_tv);
		selectedVideoAllLayout = (LinearLayout) root
				.findViewById(R.id.kt_create_topic_selected_video_all_layout);
		
		signatureHintLayout = (LinearLayout) root.findViewById(R.id.kt_create_topic_video_signature_hint_layout);
		((FrameLayout)signatureHintLayout.findViewById(R.id.kt_create_topic_signature)).addView(((Activity)getContext()).getLayoutInflater().inflate(R.layout.kt_video_signature_nickname_layout, null));
		signatureNoView = root.findViewById(R.id.kt_create_topic_signature_no);
		
		signatureHintLayoutWindows = (LinearLayout) root.findViewById(R.id.kt_create_topic_video_signature_hint_layout_windows);
		((FrameLayout)signatureHintLayoutWindows.findViewById(R.id.kt_create_topic_signature_windows)).addView(((Activity)getContext()).getLayoutInflater().inflate(R.layout.kt_video_signature_nickname_layout, null));
	}

	/**
	 * Makes the thumbnail a square tile and resets it to the add icon, then re-checks the draft's
	 * video. Side = (body width − 24dp) / columns + 0.5 − 5, with 6 columns in landscape and 4
	 * otherwise; e.g. a 1080 px body where 24dp is 72 px gives 1008/4 + 0.5 − 5 = 247.5, cast to
	 * 247 px.
	 */
	private void updateCloseButton() {
		ViewGroup.LayoutParams lp = thumbnailView.getLayoutParams();
		int screenOrientation = getContext().getResources().getConfiguration().orientation;
		int imageWidth = (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 6 : 4;
		lp.width = lp.height = (int) ((ScreenLayout.bodyRect.width() - SysUtils.dipToPx(AppContext.getContext(), 24.0f)) / imageWidth + 0.5 - 5.0);
		thumbnailView.setImageResource(R.drawable.lanvotec_button_add_image_icon);
		thumbnailDeleteView.setVisibility(View.GONE);
		thumbnailSizeText.setVisibility(View.GONE);
		thumbnailIconView.setVisibility(View.GONE);

		// An enabled saved video goes through getNavigator; a disabled or unloadable one is
		// dropped from the draft, with a toast only when disabled, and the hint path runs instead.
		if (draft.video != null && !TextUtils.isEmpty(draft.video.path)) {
			VideoSelectPage.loadVideoInfo(getContext(), draft.video, new VideoLoadCallback() {
				@Override
				public void onVideoLoaded(VideoModel video) {
					selectedVideo = video;
					if (selectedVideo != null) {
						if (selectedVideo.enabled) {
							getNavigator();
						} else {
							// The limits are divided by 1024·1024 and by 60000 with integer
							// division, so any fraction is dropped from the numbers in the toast.
							Analytics.showToast(Analytics.format(AppContext.getContext()
									.getString(R.string.kt_video_exceed), new Object[] {ImageConfig.maxLength / 1024L / 1024L, ImageConfig.maxDuration / 60000L}));
							draft.video = null;
							flushPendingNotifications();
						}
					} else {
						draft.video = null;
						flushPendingNotifications();
					}
				}
			});
		} else {
			draft.video = null;
			flushPendingNotifications();
		}
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		initViews(view);
		updateCloseButton();

		showContentView();
	}

	@Override
	public void onClickedView(View v) {
		super.onClickedView(v);
		int id = v.getId();
		// A visible delete badge means a video is already chosen, so the tile opens the video
		// dialog for draft.video; otherwise it pushes a single-pick VideoSelectPage overlay.
		if (id == selectedVideoLayout.getId()) {
			if (thumbnailDeleteView.getVisibility() == View.VISIBLE) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("KTVideo", draft.video);
				ArrayList<Object> layers = new ArrayList<Object>();
				layers.add(new VideoSelectLayer());
				params.put("layers", layers);
				params.put("creator", LoginManager.getLoginUser());
				Intent intent = new Intent();
				intent.putExtra("pageSource", "topic_create");
				PageUtils.showVideoDialog(intent, params, TopicVideoPage.this);
			} else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("videoMaxCount", 1);
				// The picker reports through this Handler on the main looper, so the view updates
				// run on the UI thread; msg.obj is read as a list of VideoModel, and an empty list
				// resets the page to the add state.
				params.put("videoRequestListener", new Handler(
						Looper.getMainLooper(), new Handler.Callback() {

							@Override
							public boolean handleMessage(Message msg) {
								ArrayList<VideoModel> videos = (ArrayList<VideoModel>) msg.obj;
								if (!videos.isEmpty()) {
									VideoModel video = videos.get(0);
									selectedVideo = video;
									getNavigator();
								} else {
									showAddButton();
								}
								// Returning false lets the Handler's own handleMessage run after
								// this callback.
								return false;
							}
						}));
				VideoSelectPage page = new VideoSelectPage(AppContext.getContext(), null,
						params);
				OverlayController.getPage().push(getContext(), page, null, null);
			}
		} else if (id == videoHintLayout.getId()) {
			// Tapping the hint accepts the offered selectedVideo.
			getNavigator();
		} else if (id == thumbnailDeleteView.getId()) {
			showAddButton();
		} else if (SdkConfig.videoSignature.isEnabled() && id == selectedVideoAllLayout.getId()) {
			// Uses the same 15000 ms threshold as getNavigator; tapping before a signature is
			// settled replaces either hint with signatureNoView.
			if (draft.video != null && draft.video.duration >= 15000 && !signatureResolved) {
				signatureHintLayout.setVisibility(View.GONE);
				signatureHintLayoutWindows.setVisibility(View.GONE);
				signatureNoView.setVisibility(View.VISIBLE);
			}
		} else if (SdkConfig.videoSignature.isEnabled() && (id == signatureHintLayout.getId() || id == signatureHintLayoutWindows.getId() || id == R.id.kt_create_topic_signature_no) ) {
			// Opens the media page with the current video and, when a model exists, the current
			// signature's config name.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("KTVideo", draft.video);
			if (signatureModel != null) {
				params.put("KTVideoSignature", signatureModel.getConfigName());
			}
			PageUtils.openMediaPage(null, params, TopicVideoPage.this);
		}
	}

	/**
	 * Requires selectedVideo to be non-null. A finished bitmap goes to the hint icon while the
	 * hint is visible; otherwise it reaches the tile only if its URL still matches selectedVideo,
	 * so a load for an earlier video cannot overwrite the tile. A failed load leaves the current
	 * image.
	 */
	private void updateStatusBarMargin() {
		BitmapCacheManager.getThumbnailCache().load(selectedVideo.getThumbnail(),
				new ImageLoadListener() {

					@Override
					public void onLoadFailed(String url) {

					}

					@Override
					public void onLoadFinished(String url, Bitmap bitmap) {
						if (videoHintLayout != null && videoHintLayout.getVisibility() == View.VISIBLE) {
							videoHintIcon.setImageBitmap(bitmap);
						} else if (selectedVideo != null && url.equalsIgnoreCase(selectedVideo.getThumbnail())){
							thumbnailView.setImageBitmap(bitmap);
						}
					}
				});
	}

	/**
	 * Asks VideoSelectPage.loadVideos for one video to offer: with a video it shows the hint
	 * layout and its thumbnail, with none it hides the layout. The size text is hidden here
	 * whatever the callback later returns.
	 */
	private void flushPendingNotifications() {
		VideoSelectPage.loadVideos(getContext(), new VideoLoadCallback() {
			@Override
			public void onVideoLoaded(VideoModel video) {
				selectedVideo = video;
				if (selectedVideo == null) {
					videoHintLayout.setVisibility(View.GONE);
				} else {
					videoHintLayout.setVisibility(View.VISIBLE);
					updateStatusBarMargin();
				}
			}
		});

		videoHintText.setVisibility(View.GONE);
	}

	/**
	 * Does nothing without network. Otherwise it hides the hint and, for an enabled selectedVideo,
	 * makes it draft.video and fills the tile with thumbnail, size, duration and delete badge,
	 * plus a signature for 15000 ms or longer; a disabled one is discarded with the limit toast.
	 * Requires selectedVideo to be non-null.
	 */
	private void getNavigator() {
		if (SysUtils.isNetworkAvailable(getContext())) {
			if (videoHintLayout.getVisibility() == View.VISIBLE) {
			}
			videoHintLayout.setVisibility(View.GONE);
			if (selectedVideo.enabled) {
				draft.video = selectedVideo;
				updateStatusBarMargin();
				videoHintText.setVisibility(View.VISIBLE);
				String format = AppContext.getContext().getString(R.string.kt_video_size);
				// Bytes to megabytes rounded to one decimal; e.g. 5,000,000 bytes → 4.768 → 47.68
				// → 48 → "4.8".
				String arg = Math.round(draft.video.size / 1024.0 / 1024.0 * 10) / 10.0 + "";
				String size = Analytics.format(format, new Object[] {arg});
				videoHintText .setText(size);
				
				if (SdkConfig.videoSignature.isEnabled() && draft.video.duration >= 15000) {
					updateSignature();
				}

				thumbnailDeleteView.setVisibility(View.VISIBLE);
				thumbnailSizeText.setVisibility(View.VISIBLE);
				thumbnailIconView.setVisibility(View.VISIBLE);
				thumbnailSizeText.setText(DateFormatter.format(draft.video.duration));
			} else {
				selectedVideo = null;
				Analytics.showToast(Analytics.format(AppContext.getContext().getString(R.string.kt_video_exceed), new Object[] {ImageConfig.maxLength / 1024L / 1024L, ImageConfig.maxDuration / 60000L}));
			}
		}
	}

	/**
	 * Returns to the empty state by clearing draft.video and hiding every video and signature
	 * view; selectedVideo is left as it is.
	 */
	private void showAddButton() {
		draft.video = null;
		thumbnailView.setImageResource(R.drawable.lanvotec_button_add_image_icon);
		videoHintLayout.setVisibility(View.GONE);
		videoHintText.setVisibility(View.GONE);
		thumbnailDeleteView.setVisibility(View.GONE);
		thumbnailSizeText.setVisibility(View.GONE);
		thumbnailIconView.setVisibility(View.GONE);
		signatureNoView.setVisibility(View.GONE);
		signatureHintLayout.setVisibility(View.GONE);
		signatureHintLayoutWindows.setVisibility(View.GONE);
	}

	/**
	 * The name comes from the draft video when source is "draft", else from the per-user
	 * preference when that key exists.
	 */
	private void updateSignature() {
		signatureName = ""; 
		if ("draft".equals(source)) {
			signatureName  = draft.video.signType;
		} else {
			SharedPreferences shared = PreferenceHelper.getPreferences(getContext());
			if (shared.contains("kt_video_signature_model_" + userId)) {
				signatureName = shared.getString("kt_video_signature_model_" + userId, "");
			}
		}
		
		// landscape marks the default-signature path, shown in the windows layout: taken for a
		// non-draft page that needs profile completion or has no stored name, or whenever the name
		// is null or empty.
		boolean landscape = false;
		if (!"draft".equals(source) && (LoginManager.needsProfileCompletion() || signatureName.equals("")) && SdkConfig.videoSignature.isEnabled()) {
			signatureModel = SignatureHelper.getSignature(getContext());
			landscape = true;
		} else if (signatureName == null || signatureName.equals("")) {
			signatureName = "";
			signatureModel = SignatureHelper.getSignature(getContext());
			landscape = true;
		} else {
			signatureModel = SignatureHelper.getSignatureByName(getContext(), signatureName);
		}
		// A named signature that is missing, has no view, or is "default" settles on the
		// no-signature hint.
		if ((signatureModel == null || signatureModel.getView() == null || signatureName.equals("default")) && !landscape) {
			signatureResolved = true;
			// 无配置给个提示
			signatureHintLayout.setVisibility(View.GONE);
			signatureHintLayoutWindows.setVisibility(View.GONE);
			signatureNoView.setVisibility(View.VISIBLE);
			return;
		}
		
		if (landscape) {
			// The default path decorates the windows layout only for a model with a view that
			// isn't "default", then leaves signatureResolved false so a tap on the selected-video
			// area can swap it for signatureNoView.
			if (signatureModel.getView() != null && !signatureModel.getConfigName().equals("default")) {
				ImageView nicknameBgImageView = (ImageView) signatureHintLayoutWindows.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
				nicknameBgImageView.setImageBitmap(signatureModel.getNicknameBackgroundBitmap());
				ImageView imageForeground = (ImageView) signatureHintLayoutWindows.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
				imageForeground.setImageBitmap(signatureModel.getPortraitBeforeBitmap());
				KTMaskableImageView avatarView = (KTMaskableImageView) signatureHintLayoutWindows.findViewById(R.id.kt_create_topic_video_signature_avatar);
				UserModel m = LoginManager.getLoginUser();
				SignatureHelper.bindAvatar(getContext(), m, avatarView, signatureModel.getPortraitMaskBitmap());
			}
			signatureHintLayoutWindows.setVisibility(View.VISIBLE);
			signatureResolved = false;
		} else {
			// The named path decorates the main layout, marks the signature resolved and stores
			// the config name on the draft video.
			if (signatureModel.getView() != null && !signatureModel.getConfigName().equals("default")) {
				ImageView nicknameBgImageView = (ImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
				nicknameBgImageView.setImageBitmap(signatureModel.getNicknameBackgroundBitmap());
				ImageView imageForeground = (ImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
				imageForeground.setImageBitmap(signatureModel.getPortraitBeforeBitmap());
				KTMaskableImageView avatarView = (KTMaskableImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_avatar);
				UserModel m = LoginManager.getLoginUser();
				SignatureHelper.bindAvatar(getContext(), m, avatarView, signatureModel.getPortraitMaskBitmap());
			}
			signatureHintLayout.setVisibility(View.VISIBLE);
			signatureResolved = true;
			draft.video.signType = signatureModel.getConfigName();
		}
	}

	@Override
	protected void handleNotification(Notification notification) {
		// && binds tighter than ||, so the email-bound check applies only to the email
		// notification; the other two always proceed. Only a video that takes a signature (as in
		// getNavigator) has one to update.
		if (notification.hasName("kt_video_signature_ok") || notification.hasName("kt.phone.bind.success") || notification.hasName("kt.email.bind.success") && LoginManager.getLoginUser().emailBound) {
			// Re-reads the per-user signature, falling back to the current model's name, stores it
			// on draft.video, and shows either its decorated hint or signatureNoView.
			if (draft.video == null || draft.video.duration < 15000 || !SdkConfig.videoSignature.isEnabled()) {
				return;
			}
			String signatureName = signatureModel != null ? signatureModel.getConfigName() : "";
			SharedPreferences shared = PreferenceHelper.getPreferences(getContext());
			// When the preference key exists its value wins, even if it is empty.
			if (shared.contains("kt_video_signature_model_" + userId)) {
				signatureName = shared.getString("kt_video_signature_model_" + userId, "");
			}
			signatureModel =  SignatureHelper.getSignatureByName(getContext(), signatureName);
			draft.video.signType = signatureName;
			if (signatureModel != null && signatureModel.getView() != null && !signatureModel.getConfigName().equals("default")) {
				signatureNoView.setVisibility(View.GONE);
				signatureHintLayoutWindows.setVisibility(View.GONE);
				signatureHintLayout.setVisibility(View.VISIBLE);
				signatureResolved = true;
				ImageView nicknameBgImageView = (ImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
				nicknameBgImageView.setImageBitmap(signatureModel.getNicknameBackgroundBitmap());
				ImageView imageForeground = (ImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
				imageForeground.setImageBitmap(signatureModel.getPortraitBeforeBitmap());
				KTMaskableImageView avatarView = (KTMaskableImageView) signatureHintLayout.findViewById(R.id.kt_create_topic_video_signature_avatar);
				UserModel m = LoginManager.getLoginUser();
				SignatureHelper.bindAvatar(getContext(), m, avatarView, signatureModel.getPortraitMaskBitmap());
			} else {
				signatureHintLayout.setVisibility(View.GONE);
				signatureHintLayoutWindows.setVisibility(View.GONE);
				signatureNoView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onConfigReady(PageConfig config) {
		super.onConfigReady(config);
		config.layoutRes = R.layout.kt_create_topic_select_video_layout;
		// The layout and the views whose clicks onClickedView handles.
		config.clickableIds = new int[] {
				R.id.kt_create_topic_selected_video_all_layout,
				R.id.kt_create_topic_selected_video_layout,
				R.id.kt_create_topic_video_hint_layout,
				R.id.lanvotec_video_thumbnail_delete,
				R.id.kt_create_topic_video_signature_hint_layout,
				R.id.kt_create_topic_video_signature_hint_layout_windows,
				R.id.kt_create_topic_signature_no
		};

	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
		// Pausing drops an offered hint video, both the layout and selectedVideo; a video already
		// accepted into draft.video is kept.
		if (videoHintLayout.getVisibility() == View.VISIBLE) {
			videoHintLayout.setVisibility(View.GONE);
			selectedVideo = null;
		}
	}

	@Override
	protected String[] getEventNames() {
		// The same three event names that handleNotification checks.
		return new String[] {"kt.phone.bind.success", "kt.email.bind.success", "kt_video_signature_ok"};
	}
}
