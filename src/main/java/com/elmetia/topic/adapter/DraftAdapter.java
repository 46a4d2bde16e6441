/*
 * Renders one saved topic or reply draft as a list row. The overridden ListItem hooks build a
 * DraftViewHolder from the layout, attach click handlers and copy TopicDraft fields into the
 * views. bindData picks the header label from the draft type and shows a video player only for
 * topic drafts. It lays out attached images through a thumbnail loader and, for replies, shows a
 * preview of the original topic. Taps on the row, the reply preview and the edit, delete and
 * resend buttons go to the ActionListener as numeric action codes together with the draft.
 */
package com.elmetia.topic.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.draft.TopicDraft;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.video.ui.VideoPlayOptions;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 主题帖子，草稿跟帖+发布
 */
@SuppressLint("ResourceAsColor")
public class DraftAdapter extends ListItem {

	/**
	 * Loader for the attached image thumbnails, scaled to ImageConfig.thumbnailSize; the inherited
	 * imageBinder is kept apart from it and only feeds the video view.
	 */
	private ImageBinder queueAdapter;

	public DraftAdapter(ActionListener listener, TopicDraft data) {
		this.layoutId = R.layout.lanvotec_adapter_item_draft;
		this.setActionListener(listener);
		this.data = data;
		// The thumbnail loader gets placeholder id -1, while the video binder below keeps whatever
		// placeholder ImageBinder starts with.
		queueAdapter = new ScaledImageLoader(this, null, ImageConfig.thumbnailSize);
		queueAdapter.setPlaceholderResId(-1);
		// Video binder backed by the normal bitmap cache; showVideo hands it to
		// PageUtils.bindVideoView through VideoPlayOptions.
		imageBinder = new ImageBinder(this, BitmapCacheManager.getNormalCache());
	}

	/**
	 * Switches the row into video mode by hiding the single image and the grid, showing the video
	 * container and camera icon and keeping the play icon hidden. PageUtils.bindVideoView then
	 * fills the container with a 1.67 aspect ratio and autoplay on. The refresh flag is passed
	 * through unchanged as noFade.
	 */
	private void showVideo(final DraftViewHolder holder, boolean refresh) {
		holder.image.setVisibility(View.GONE);
		holder.images.setVisibility(View.GONE);
		holder.videoView.setVisibility(View.VISIBLE);
		holder.cameraIcon.setVisibility(View.VISIBLE);
		holder.playIcon.setVisibility(View.GONE);
		VideoPlayOptions options = new VideoPlayOptions();
		options.aspectRatio = 1.67;
		options.video = ((TopicDraft) data).video;
		// The draft's originalTopic is attached to the player options even for topic drafts, the
		// only kind that reach this method.
		options.topic = ((TopicDraft) data).originalTopic;
		options.autoPlay = true;
		options.container = holder.videoView;
		options.noFade = refresh;
		options.imageBinder = imageBinder;
		PageUtils.bindVideoView(options);
	}

	@Override
	public View getView(View convertView, boolean reset) {
		View v = super.getView(convertView, reset);
		// Sets the inherited dirty flag on every call, after the base getView has returned its
		// view.
		this.dirty = true;
		return v;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void bindData(Object holder, boolean reset) {
		TopicDraft data = (TopicDraft) this.data;
		final DraftViewHolder viewHolder = (DraftViewHolder) holder;
		Context context = AppContext.getContext();

		// Returns without touching any view if there is no draft or the holder is null.
		if (this.data == null || viewHolder == null) {
			return;
		}

		// lastModifiedTime goes to Tools.formatTime unscaled, whereas UserTopicAdapter multiplies
		// its time by 1000 first.
		viewHolder.time.setText(String.valueOf(Tools.formatTime(context, data.lastModifiedTime)));
		// Empty or null content hides the body. Otherwise the text is trimmed and capped at five
		// lines.
		if (TextUtils.isEmpty(data.content)) {
			viewHolder.content.setVisibility(View.GONE);
		} else {
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.content.setMaxLines(5);
			viewHolder.content.setImageText(data.content.trim());
		}
		if (TextUtils.isEmpty(data.title)) {
			viewHolder.heading.setVisibility(View.GONE);
		} else {
			viewHolder.heading.setVisibility(View.VISIBLE);
			viewHolder.heading.setImageText(data.title.trim());
		}
		// Type 1 is a reply draft and type 0 a new topic; any other value leaves the title with
		// whatever text it already had.
		if (data.type == 1) {
			viewHolder.title.setText(context.getText(R.string.kt_create_reply));
		} else if (data.type == 0) {
			viewHolder.title.setText(context.getText(R.string.kt_create_topic));
		}

		// 展示视频
		if (SdkConfig.FeatureFlags.isVideoEnabled() && data.video != null && data.type == 0) {
			String path = data.video.path;
			// A video with a local path is shown only while that file still exists. A missing file
			// hides just the video container. A video with no path at all is shown anyway.
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					showVideo(viewHolder, reset);
				} else {
					viewHolder.videoView.setVisibility(View.GONE);
				}
			} else {
				showVideo(viewHolder, reset);
			}
		} else {
			viewHolder.videoView.setVisibility(View.GONE);
		}

		// 展示图片
		List<String> images = new ArrayList<String>();
		// Flattens each attached image to its path; data.images must be non-null, and an empty
		// list yields an empty path list for showImageGrid.
		for (int i = 0; i < data.images.size(); i++) {
			images.add(data.images.get(i).path);
		}
		// Images are laid out for every draft, after the video branch, using the thumbnail loader
		// and the row's action listener.
		PageUtils.showImageGrid(images, viewHolder.image, viewHolder.images, reset, ImageConfig.thumbnailSize, queueAdapter, actionListener);

		// 显示原贴
		if (data.type == 1) {
			// For reply drafts originalTopic must be non-null. If the original has images but
			// empty text, the preview shows the image label in brackets, for example "[" + label +
			// "]", instead of an empty line.
			Topic original = data.originalTopic;
			boolean onlyEmoji = false;
			boolean isImageOnly = original.images != null && !original.images.isEmpty();
			CharSequence str = original.getContent();
			onlyEmoji = isImageOnly && TextUtils.isEmpty(str);
			if (onlyEmoji) {
				viewHolder.reply.setText('[' + AppContext.getContext().getString(R.string.kt_tip_chattype_image) + ']');
			} else {
				viewHolder.reply.setImageText(str);
			}
			viewHolder.replyLayout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.replyLayout.setVisibility(View.GONE);
		}

		// 提示错误
		if (TextUtils.isEmpty(data.failureReason)) {
			viewHolder.errorText.setVisibility(View.GONE);
		} else {
			viewHolder.errorText.setVisibility(View.VISIBLE);
			viewHolder.errorText.setText(data.failureReason);
		}
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		// Accepts only holders built by createHolder; null or any other holder type is rejected.
		return (holder != null && ((holder instanceof DraftViewHolder)));
	}

	@Override
	protected Object createViewHolder(View v) {
		return createHolder(v);
	}

	@Override
	protected void bindListeners(Object holder) {
		DraftViewHolder viewHolder = (DraftViewHolder) holder;

		if (viewHolder != null) {
			// Tapping the original-topic preview sends action 6 with the draft.
			viewHolder.replyLayout.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					DraftAdapter.this.notifyAction(6, DraftAdapter.this.data);
				}
			});
			// The row itself and the edit button both send action 3, so either starts the same
			// handling.
			viewHolder.root.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					DraftAdapter.this.notifyAction(3, DraftAdapter.this.data);
				}
			});
			viewHolder.editAction.getView().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					DraftAdapter.this.notifyAction(3, DraftAdapter.this.data);
				}
			});
			// Delete sends action 4 and resend sends action 5, each carrying the draft.
			viewHolder.deleteAction.getView().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					DraftAdapter.this.notifyAction(4, DraftAdapter.this.data);
				}
			});
			viewHolder.resendAction.getView().setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					DraftAdapter.this.notifyAction(5, DraftAdapter.this.data);
				}
			});

		}
	}

	/**
	 * Looks up every view once per inflated row. It caps the reply preview at two lines and hides
	 * the video container up front when the video feature is off. The edit, delete and resend
	 * views are wrapped in ActionButtons, each with its own label and icon.
	 */
	protected DraftViewHolder createHolder(View rootView) {
		DraftViewHolder viewHolder = new DraftViewHolder();
		viewHolder.root = rootView;
		viewHolder.title = (TextView) rootView.findViewById(R.id.kt_item_title);
		viewHolder.time = (TextView) rootView.findViewById(R.id.lanvotec_topic_item_create_time);
		viewHolder.playTime = (TextView) rootView.findViewById(R.id.lanvotec_video_play_time);
		viewHolder.reply = (KTEmojiText) rootView.findViewById(R.id.lanvotec_topic_item_reply);
		viewHolder.reply.setMaxLines(2);
		viewHolder.replyLayout = (RelativeLayout) rootView.findViewById(R.id.lanvotec_topic_item_reply_layout);
		viewHolder.videoView = rootView.findViewById(R.id.kt_video);
		if (!SdkConfig.FeatureFlags.isVideoEnabled()) {
			viewHolder.videoView.setVisibility(View.GONE);
		}
		viewHolder.content = (KTEmojiText) rootView.findViewById(R.id.kt_item_content);
		viewHolder.heading = (KTEmojiText) rootView.findViewById(R.id.kt_item_heading);
		viewHolder.image = (ImageView) rootView.findViewById(R.id.lanvotec_topic_item_image);
		viewHolder.playIcon = (ImageView) rootView.findViewById(R.id.lanvotec_video_play);
		viewHolder.cameraIcon = (ImageView) rootView.findViewById(R.id.lanvotec_video_camera);
		viewHolder.videoImage = (ImageView) rootView.findViewById(R.id.lanvotec_video_image);
		viewHolder.maskImage = (ImageView) rootView.findViewById(R.id.lanvotec_video_mask_image);
		viewHolder.images = (KTNoScrollGridView) rootView.findViewById(R.id.lanvotec_topic_item_gridview);

		Context c = AppContext.getContext();
		viewHolder.editAction = new ActionButton(c, rootView.findViewById(R.id.kt_edit));
		viewHolder.editAction.setLabel(AppContext.getContext().getResources().getString(R.string.kt_edit));
		viewHolder.editAction.setIcon(R.drawable.lanvotec_draft_icon_edit);

		viewHolder.deleteAction = new ActionButton(c, rootView.findViewById(R.id.kt_delete));
		viewHolder.deleteAction.setLabel(AppContext.getContext().getResources().getString(R.string.kt_delete));
		viewHolder.deleteAction.setIcon(R.drawable.lanvotec_draft_icon_delete);

		viewHolder.resendAction = new ActionButton(c, rootView.findViewById(R.id.kt_resend));
		viewHolder.resendAction.setLabel(AppContext.getContext().getResources().getString(R.string.kt_resend));
		viewHolder.resendAction.setIcon(R.drawable.lanvotec_draft_icon_resend);
		viewHolder.errorText = (TextView) rootView.findViewById(R.id.kt_error_description);
		return viewHolder;
	}

	/**
	 * Exposes both the video binder and the thumbnail loader to the base class.
	 */
	@Override
	protected ImageBinder[] getImageLoaders() {
		return new ImageBinder[] { this.imageBinder, queueAdapter };
	}

	/**
	 * Caches the view references that createHolder looks up so bindData and bindListeners avoid
	 * repeated findViewById calls.
	 */
	static class DraftViewHolder {
		View root;
		TextView title;
		TextView time;
		KTEmojiText reply;
		KTEmojiText content;
		KTEmojiText heading;
		ImageView image;
		KTNoScrollGridView images;
		ActionButton editAction;
		ActionButton deleteAction;
		ActionButton resendAction;
		RelativeLayout replyLayout;
		TextView errorText;
		View videoView;
		ImageView videoImage;
		ImageView playIcon;
		ImageView cameraIcon;
		TextView playTime;
		ImageView maskImage;

	}
}
