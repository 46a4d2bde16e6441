/*
 * Renders one topic summary card with marker icons for share reward, vote and media, a title, the
 * time or a locked label, the author, a content preview, and like and reply counters. A card tap
 * is reported as action 1. An incoming action 3 removes every reply whose id matches its Long
 * payload. An incoming action 1 sets a flag that the next bind passes to the like button and then
 * clears. getView sets the inherited dirty flag after each superclass call, and getImageLoaders
 * returns the item's image binder in a one-element array.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.lanvotec.image.ImageCache;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.TouchListener;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

@SuppressLint("ResourceAsColor")
public class TopicSummaryAdapter extends ListItem {

	private boolean needsRefresh;
	private ImageCache imageCache;
	private Vector<ViewTreeObserver.OnPreDrawListener> preDrawListeners;

	public TopicSummaryAdapter(ActionListener actionListener, Topic data) {
		imageCache = new ImageCache();
		preDrawListeners = new Vector<ViewTreeObserver.OnPreDrawListener>();
		layoutId = R.layout.lanvotec_adapter_item_topic_summary;
		setActionListener(actionListener);
		this.data = data;

		imageBinder = new ScaledImageLoader(this, BitmapCacheManager.getLargeCache(), ScreenLayout.cardWidth);
		imageBinder.setPlaceholderResId(-1);
		// This plain binder on the large cache is the one left in the field and returned by
		// getImageLoaders.
		imageBinder = new ImageBinder(this, BitmapCacheManager.getLargeCache());
	}

	private View.OnClickListener clickListener;

	private View.OnClickListener getClickListener() {
		if (clickListener == null) {
			clickListener = new ThrottledClickListener() {

				@Override
				public void onThrottledClick(View v) {
					notifyAction(1, data);
				}

			};
		}

		return clickListener;
	}

	@Override
	public View getView(View view, boolean restoring) {
		view = super.getView(view, restoring);
		// Set after the superclass call, so the flag is true on return whatever that call did.
		dirty = true;
		return view;
	}


	@Override
	public void onAction(int type, int id, Object data) {
		switch (type) {
			case 3:
				// Removal goes through the iterator, so the list is changed in place without a
				// ConcurrentModificationException, and every reply with that id is removed, not
				// only the first. The payload must be a Long; a null payload throws once the list
				// has an entry.
				if (((Topic) this.data).replies != null) {
					Long replyId = (Long) data;
					List<Reply> koFajian = ((Topic) this.data).replies;
					for (Iterator<Reply> iterator = koFajian.iterator(); iterator.hasNext(); ) {
						long replyIdValue = replyId.longValue();
						Reply reply = iterator.next();
						if (replyIdValue == reply.replyId) {
							iterator.remove();
						}
					}

				}
				break;
			case 1:
				// Only records the request; the like button receives it during the next bindData.
				needsRefresh = true;
				break;
		}
	}

	/**
	 * Shared by all instances and emptied before each use. It builds only the bracketed locked
	 * label.
	 */
	private static StringBuffer textBuffer = new StringBuffer(64);

	@Override
	@SuppressLint("ResourceAsColor")
	protected void bindData(Object holder, boolean restoring) {
		Topic info = (Topic) this.data;
		TopicSummaryHolder h = (TopicSummaryHolder) holder;
		if (this.data == null || h == null) {
			return;
		}

		Context context = AppContext.getContext();

		// mark counts the visible marker icons, and imageFirst records whether a share or vote
		// icon is shown. Example: a share reward plus a vote with count 2 gives mark 2; a share
		// reward with images gives mark 1 and hides the brief icon.
		int mark = 0;
		boolean imageFirst = false;

		{
			if (info.shareReward != null) {
				mark++;
				imageFirst = true;
				h.shareIcon.setVisibility(View.VISIBLE);
				h.shareIcon.setImageResource(R.drawable.kt_share_icon);
			} else {
				h.shareIcon.setVisibility(View.GONE);
			}
		}

		{
			if (info.style == 1) {

				if (info.styleOpts != null && info.styleOpts.count > 0) {
					mark++;
					imageFirst = true;
					h.voteIcon.setVisibility(View.VISIBLE);
					h.voteIcon.setImageResource(R.drawable.kt_vote_icon);
				} else {
					h.voteIcon.setVisibility(View.GONE);
				}
			} else {
				h.voteIcon.setVisibility(View.GONE);
			}
		}

		{
			// The brief icon shows the video icon when styleData is set, otherwise the file icon
			// when images exist, and only when no share or vote icon is visible. Example: no
			// share, not a vote, no styleData and two images gives mark 1 and the file icon.
			if (info.styleData != null && !imageFirst) {
				mark++;
				h.briefIcon.setVisibility(View.VISIBLE);
				h.briefIcon.setImageResource(R.drawable.kt_video_icon);
			} else if (info.images != null && !info.images.isEmpty()) {

				if (info.images.size() > 0 && !imageFirst) {
					mark++;
					h.briefIcon.setVisibility(View.VISIBLE);
					h.briefIcon.setImageResource(R.drawable.lanvotec_icon_openfile_selected);

				} else {
					h.briefIcon.setVisibility(View.GONE);
				}

			} else {
				h.briefIcon.setVisibility(View.GONE);
			}
		}

		CharSequence title;
		// The title falls back to the content and then to an empty string, so the same content can
		// appear as both title and body.
		if (TextUtils.isEmpty(info.title)) {
			title = info.getContent();
		} else {
			title = info.title;
		}

		if (TextUtils.isEmpty(title)) {
			title = "";
		}

		// A highlighted topic gets the tag-style title only while fewer than two markers are
		// visible; with two or more, plain emoji text is used.
		if (info.highlighted && mark < 2) {
			TopicActionHelper.setTagText(h.title, title);
		} else {
			h.title.setImageText(title);
		}

		// A locked topic shows a bracketed locked label in the time field instead of its time.
		if (info.locked) {
			textBuffer.delete(0, textBuffer.length());
			h.time.setText(textBuffer.append('[').append(context.getString(R.string.kt_locked)).append(']').toString());
		} else {
			h.time.setText(String.valueOf(Tools.formatTime(context, info.createTime * 1000)));
		}

		// Without a creator the author text is left as a recycled card had it.
		if (info.creator != null) {
			h.author.setText(info.creator.nickname);
		}

		CharSequence content = info.getContent();
		if (TextUtils.isEmpty(content)) {
			h.content.setText("");
			h.content.setVisibility(View.GONE);
		} else {
			h.content.setVisibility(View.VISIBLE);
			h.content.setImageText(content);
		}

		h.likeInfo.setCount(info.likeCount);
		h.likeInfo.setActive(AppContext.getContext(), info.liked, needsRefresh);
		h.replyInfo.setCount(info.replyCount);

		// The refresh request is consumed here, so only the first bind after an action 1 passes
		// true to the like button.
		needsRefresh = false;
	}

	@Override
	protected boolean isValidHolder(Object holder) {
		// Accepts only non-null TopicSummaryHolder tags, so views tagged by other row types fail
		// this check.
		if (holder != null && holder instanceof TopicSummaryHolder) {
			return true;
		}

		return false;
	}

	@Override
	protected Object createViewHolder(View view) {
		return buildHolder(view);
	}

	@Override
	protected void bindListeners(Object holder) {
		TopicSummaryHolder h = (TopicSummaryHolder) holder;
		if (h != null) {
			h.container.setOnClickListener(getClickListener());
			// A new TouchListener is set on every bind, while the click listener is the one cached
			// per item.
			h.container.setOnTouchListener(new TouchListener());
		}
	}

	protected TopicSummaryHolder buildHolder(View view) {
		TopicSummaryHolder holder = new TopicSummaryHolder();
		holder.root = view;
		Context context = AppContext.getContext();

		holder.shareIcon = (ImageView) view.findViewById(R.id.kt_share_icon);
		holder.voteIcon = (ImageView) view.findViewById(R.id.kt_vote_icon);
		holder.briefIcon = (ImageView) view.findViewById(R.id.kt_brief_icon);
		holder.title = (KTEmojiText) view.findViewById(R.id.kt_summary_title);
		holder.time = (TextView) view.findViewById(R.id.kt_item_summary_time);
		holder.author = (TextView) view.findViewById(R.id.kt_item_summary_author);

		holder.likeInfo = new ActionButton(context,
				view.findViewById(R.id.lanvotec_topic_item_info_like));
		holder.likeInfo.setIcon(R.drawable.kt_icon_like);
		// The like count is preset from this item's topic when the holder is built; bindData sets
		// it again from the topic it binds.
		holder.likeInfo.setCount(((Topic) data).likeCount);
		holder.replyInfo = new ActionButton(context, view.findViewById(R.id.lanvotec_topic_item_info_reply));
		holder.replyInfo.setIcon(R.drawable.lanvotec_icon_reply);
		holder.content = (KTEmojiText) view.findViewById(R.id.kt_item_summary_content);
		holder.container = (LinearLayout) view.findViewById(R.id.lanvotec_topic_item);
		return holder;
	}

	@Override
	protected ImageBinder[] getImageLoaders() {
		return new ImageBinder[] { imageBinder };
	}

	static class TopicSummaryHolder {
		View root;
		ImageView shareIcon;
		ImageView voteIcon;
		ImageView briefIcon;
		KTEmojiText title;
		TextView time;
		TextView author;
		ActionButton likeInfo;
		ActionButton replyInfo;
		KTEmojiText content;
		LinearLayout container;
	}

}
