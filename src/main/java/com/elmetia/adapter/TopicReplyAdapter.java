/*
 * Renders one reply to a topic: author, time, trimmed text, like and reply buttons, an image grid,
 * and a nested list of answers to that reply. Clicks are throttled and turned into numbered
 * actions sent through notifyAction, carrying the reply, its creator, an answer or a map. Events
 * that come back through onAction refresh the owning item adapter, and event 2 also makes the next
 * bind animate the like button. The answer list shows the first two answers until the expand link
 * is tapped, and all of them after that. Avatars load through a thumbnail-cache binder; grid
 * images load through a scaled binder sized to ScreenLayout.replyWidth.
 */
package com.elmetia.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Reply;
import com.elmetia.model.ReplyAnswer;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.HashMap;
import java.util.Iterator;

public class TopicReplyAdapter extends ListItem {
	/**
	 * Avatar binder for the reply's author and for every answer's author, over the thumbnail
	 * cache.
	 */
	private ImageBinder headLoader;
	private ImageBinder imageLoader;
	/**
	 * Starts false and is set only by the expand link; nothing in this class clears it.
	 */
	private boolean expanded = false;
	private View.OnClickListener topicClickListener;
	private View.OnClickListener replyClickListener;
	private View.OnClickListener expandClickListener;
	private View.OnClickListener viewAllClickListener;
	/**
	 * The last event id from onAction. bindData reads it once to decide the like animation, then
	 * zeroes it.
	 */
	private int lastEventType;

	public TopicReplyAdapter(ActionListener actionListener, Reply reply) {
		setActionListener(actionListener);
		this.layoutId = R.layout.lanvotec_adapter_item_topicreply;
		this.data = reply;

		this.headLoader = new ImageBinder(this, BitmapCacheManager.getThumbnailCache());
		this.headLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);

		this.imageLoader = new ImageBinder(this, BitmapCacheManager.getNormalCache());
		this.imageLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_image_small);

		// The grid uses this ScaledImageLoader, stored in the inherited imageBinder field and
		// passed to showImageGrid. Its placeholder id is set to -1.
		this.imageBinder = new ScaledImageLoader(this, BitmapCacheManager.getNormalCache(), ScreenLayout.replyWidth);
		this.imageBinder.setPlaceholderResId(-1);
	}

	/**
	 * Clears targetUser and extraTime, which a tap on a sub-reply title sets. This way the
	 * main-button actions address the reply itself, not the last answer picked.
	 */
	private View.OnClickListener createActionListener(final int actionType) {
		return new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				((Reply) TopicReplyAdapter.this.data).targetUser = null;
				((Reply) TopicReplyAdapter.this.data).extraTime = 0;
				notifyAction(actionType, TopicReplyAdapter.this.data);
			}
		};
	}

	/**
	 * Does nothing when no item adapter is attached.
	 */
	private void notifyRefresh() {
		if (getItemAdapter() != null) {
			getItemAdapter().refresh();
		}
	}

	private View.OnClickListener getTopicClickListener() {
		if (topicClickListener == null) {
			topicClickListener = new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					notifyAction(6, TopicReplyAdapter.this.data);
				}
			};
		}
		return topicClickListener;
	}

	/**
	 * The first tap only expands and refreshes, so bindSubReplies then shows every answer. Later
	 * taps send action 7 with the reply, the same action the item layout sends.
	 */
	private View.OnClickListener getExpandClickListener() {
		if (expandClickListener == null) {
			expandClickListener = new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					if (expanded) {
						notifyAction(7, TopicReplyAdapter.this.data);
					} else {
						expanded = true;
						notifyRefresh();
					}
				}
			};
		}
		return expandClickListener;
	}

	private View.OnClickListener createViewAllListener() {
		if (viewAllClickListener == null) {
			viewAllClickListener = new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// 9 opens the author's profile, as the sub-reply avatar does; 3 (the page's
					// "needs login") opened nothing.
					notifyAction(9, ((Reply) TopicReplyAdapter.this.data).creator);
				}
			};
		}
		return viewAllClickListener;
	}

	/**
	 * createViewAllListener assigns the field itself, so its return value is not needed here.
	 */
	private View.OnClickListener getViewAllListener() {
		if (viewAllClickListener == null) {
			createViewAllListener();
		}
		return viewAllClickListener;
	}

	private View.OnClickListener getReplyClickListener() {
		if (replyClickListener == null) {
			replyClickListener = createReplyListener();
		}
		return replyClickListener;
	}

	private ThrottledClickListener createReplyListener() {
		return new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// Picks the action from the current liked state: 5 when likedState is positive,
				// otherwise 2.
				if (((Reply)TopicReplyAdapter.this.data).likedState > 0) {
					notifyAction(5, TopicReplyAdapter.this.data);
				} else {
					notifyAction(2, TopicReplyAdapter.this.data);
				}
			}
		};
	}

	@Override
	public void onAction(int eventId, int eventCode, Object args) {
		// Recorded for every event, including ids with no case below.
		lastEventType = eventId;
		switch (eventId) {
		case 1: {
			notifyRefresh();
		}
			break;
		case 2: {
			notifyRefresh();
		}
			break;

		// Removes the given answer from this reply's list, by equals, then refreshes so the row
		// rebinds without it.
		case 10: {
			ReplyAnswer answer = (ReplyAnswer) args;
			((Reply) this.data).answers.remove(answer);
			notifyRefresh();
		}
		}
	}

	public void bindSubReplies(final ReplyHolder holder, boolean fling) {
		final Reply reply = (Reply) this.data;

		// for recycle, reset all views.
		if (holder.subReplyLayout != null) {
			// After all children are removed, childCount below is 0. Every answer shown therefore
			// gets a freshly inflated view with its own listeners.
			holder.subReplyLayout.removeAllViews();
		}

		// Null or empty answers hide both the answer container and the more link, and binding
		// stops here.
		if (reply.answers == null || reply.answers.isEmpty()) {
			holder.subReplyLayout.setVisibility(View.GONE);
			holder.moreSubReplyView.setVisibility(View.GONE);
			return;
		}

		holder.subReplyLayout.setVisibility(View.VISIBLE);

		// With three or more answers, the more link shows while collapsed, and when expanded only
		// if answerMore is positive; with one or two answers it is hidden. Example: 3 answers,
		// answerMore 0: collapsed shows 2 answers and the link; expanded shows all 3 and no link.
		if (reply.answers.size() > 2) {
			if (expanded) {
				if (reply.answerMore > 0) {
					holder.moreSubReplyView.setVisibility(View.VISIBLE);
				} else {
					holder.moreSubReplyView.setVisibility(View.GONE);
				}
			} else {
				holder.moreSubReplyView.setVisibility(View.VISIBLE);
			}
		} else {
			holder.moreSubReplyView.setVisibility(View.GONE);
		}

		int childCount = holder.subReplyLayout.getChildCount();
		int bindIndex = 0;
		Iterator<ReplyAnswer> iterator = reply.answers.iterator();
		while (iterator.hasNext()) {
			final ReplyAnswer answer = iterator.next();

			View answerView = null;
			if (bindIndex < childCount) {
				answerView = holder.subReplyLayout.getChildAt(bindIndex);
			} else {
				// The app context must be an Activity here, or the cast throws.
				LayoutInflater inflater = ((Activity)AppContext.getContext()).getLayoutInflater();
				answerView = inflater.inflate(R.layout.lanvotec_adapter_item_sub_reply,
						holder.subReplyLayout, false);
				View titleLayout = answerView.findViewById(R.id.kt_item_sub_reply_title_layout);
				final View avatar = answerView.findViewById(R.id.kt_item_avatar);
				avatar.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onThrottledClick(View v) {
						notifyAction(9, answer.creator);
					}
				});

				titleLayout.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onThrottledClick(View v) {
						// Puts this answer's creator and id on the parent reply before sending
						// action 7, so the listener learns which answer is being replied to.
						reply.targetUser = answer.creator;
						reply.extraTime = answer.replyAnswerId;
						notifyAction(7, reply);
					}
				});

				View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// A long press acts only on the signed-in user's own answers, comparing
						// ids converted with Long.valueOf. Action 8 then carries a map with the
						// answer under "replymodel" and the avatar view under "selectview". The
						// handler returns true in every case, so the press is always consumed.
						long creatorId = Long.valueOf(answer.creator.userId);
						if (LoginManager.getLoginUser() != null) {
							long loginUserId = Long.valueOf(LoginManager
									.getLoginUser().userId);
							if (creatorId == loginUserId) {
								HashMap<String, Object> args = new HashMap<String, Object>();
								args.put("replymodel", answer);
								args.put("selectview", avatar);
								notifyAction(8, args);
							}
						}
						return true;
					}
				};
				titleLayout.setOnLongClickListener(longClickListener);
				avatar.setOnLongClickListener(longClickListener);
				// The title, the avatar and the whole answer view share this one long-press
				// handler.
				answerView.setOnLongClickListener(longClickListener);

				holder.subReplyLayout.addView(answerView);
			}
			// A null entry keeps its view slot but hides it, and it still counts toward the
			// two-answer limit.
			if (answer != null) {
				answerView.setVisibility(View.VISIBLE);

				KTEmojiText titleView = (KTEmojiText) answerView
						.findViewById(R.id.kt_item_sub_reply_title);
				UserModel target = answer.targetUser;
				String replyTo = "";
				if (target != null) {
					// The reply-to prefix appears only when the answer targets a user: the
					// localized word, the nickname, then a trailing space.
					replyTo = AppContext.getContext().getString(R.string.kt_create_reply) + " " + target.nickname + " ";
				}
				String creator = answer.creator.nickname + ": ";
				String content = answer.content;
				if (!TextUtils.isEmpty(content)) {
					// Newlines become <br> tags before buildColoredText joins the creator, target
					// and text.
					content = content.replaceAll("\n", "<br>");
				}

				CharSequence text = TopicActionHelper.buildColoredText(creator, replyTo, content);
				titleView.setImageText(text);
				ImageView avatarView = (ImageView) answerView
						.findViewById(R.id.kt_item_avatar);
				PageUtils.loadImage(answer.creator.headUrl, headLoader, avatarView, fling);
				TextView timeView = (TextView) answerView.findViewById(R.id.kt_item_replytoreply_time);
				// createTime is multiplied by 1000L before formatTime; the long literal keeps
				// large values from overflowing int.
				timeView.setText("" + Tools.formatTime(AppContext.getContext(), answer.createTime * 1000L));
			} else {
				answerView.setVisibility(View.GONE);
			}

			++bindIndex;
			// While collapsed, the loop stops after the second slot. Example: 5 answers,
			// collapsed, bind indices 0 and 1 and then break.
			if (!expanded && bindIndex >= 2) {
				break;
			}
		}
	}

	@Override
	protected void bindData(Object viewHolder, boolean fling) {
		Reply reply = (Reply) this.data;
		ReplyHolder holder = (ReplyHolder) viewHolder;

		if (reply != null) {
			Context context = AppContext.getContext();

			// The like animates only on the first bind after event 2; zeroing the field stops
			// later binds from repeating it.
			boolean animated = (lastEventType == 2);
			lastEventType = 0;

			holder.likeButton.setCount(reply.likeCount);
			holder.likeButton.setActive(context, reply.likedState > 0, animated);

			TopicActionHelper.bindAdminTag(context, holder.itemView, reply.creator, false);

			holder.titleView.setText(reply.creator.nickname);
			holder.timeView.setText("" + Tools.formatTime(context, reply.createTime * 1000L));
			// reply.content must be non-null. The view gets the trimmed text and is hidden when
			// that text is empty.
			holder.contentView.setImageText("" + reply.content.trim());

			if (reply.content.trim().length() == 0) {
				holder.contentView.setVisibility(View.GONE);
			} else {
				holder.contentView.setVisibility(View.VISIBLE);
			}

			PageUtils.loadImage(reply.creator.headUrl, headLoader, holder.avatarView, fling);
			// The grid gets imageBinder and the item's actionListener.
			PageUtils.showImageGrid(reply.images,holder.imageView,holder.gridView,fling,ScreenLayout.replyWidth,
					imageBinder,actionListener);
			bindSubReplies(holder, fling);

		}
	}
	
	@Override
	protected boolean isValidHolder(Object viewHolder) {
		return viewHolder != null && viewHolder instanceof ReplyHolder;
	}

	@Override
	protected Object createViewHolder(View convertView) {
		return createHolder(convertView);
	}

	@Override
	protected void bindListeners(Object viewHolder) {
		ReplyHolder holder = (ReplyHolder) viewHolder;

		holder.menuView.setOnClickListener(getTopicClickListener());
		holder.likeButton.getView().setOnClickListener(getReplyClickListener());
		// The reply button and the item layout get new listeners on each call. These clear any
		// sub-reply target before sending actions 10 and 7.
		holder.replyButton.getView().setOnClickListener(createActionListener(10));
		holder.itemLayout.setOnClickListener(createActionListener(7));

		holder.moreSubReplyView.setOnClickListener(getExpandClickListener());
		holder.avatarView.setOnClickListener(getViewAllListener());
		int imageCount = ((Reply) this.data).images == null ? 0 : ((Reply) this.data).images.size();
		if ( imageCount > 0){

		}
	}

	protected ReplyHolder createHolder(View convertView) {
		ReplyHolder holder = new ReplyHolder();
		Context context = AppContext.getContext();
		holder.itemView = convertView;
		holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.lanvotec_item_layout);
		holder.avatarView = (ImageView) convertView.findViewById(R.id.kt_item_avatar);
		holder.titleView = (TextView) convertView.findViewById(R.id.kt_item_title);
		holder.timeView = (TextView) convertView.findViewById(R.id.kt_item_time);
		holder.contentView = (KTEmojiText) convertView.findViewById(R.id.kt_item_content);
		holder.imageView = (ImageView) convertView.findViewById(R.id.kt_item_image);
		holder.gridView = (KTNoScrollGridView) convertView.findViewById(R.id.kt_item_gridview);
		holder.menuView = (ImageView) convertView.findViewById(R.id.kt_item_menu);

		// The like and reply views are wrapped in ActionButton with their icons. bindData updates
		// the like count and active state through this wrapper.
		holder.likeButton = new ActionButton(context, convertView.findViewById(R.id.kt_like));
		holder.likeButton.setIcon(R.drawable.kt_icon_like);
		holder.replyButton = new ActionButton(context, convertView.findViewById(R.id.kt_reply_imageview));
		holder.replyButton.setIcon(R.drawable.lanvotec_icon_reply);

		holder.subReplyTitleView = (TextView) convertView.findViewById(R.id.kt_item_sub_reply_title);
		holder.moreSubReplyView = (TextView) convertView.findViewById(R.id.kt_more_sub_reply_textview);
		holder.subReplyLayout = (LinearLayout) convertView.findViewById(R.id.lanvotec_topic_item_sub_reply);
		return holder;
	}

	@Override
	public void release() {
		// Releases and nulls the avatar and normal-image binders this class created, then calls
		// the base class's release.
		if (headLoader != null) {
			headLoader.release();
			headLoader = null;
		}

		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}

		super.release();
	}

	static class ReplyHolder {
		View itemView;
		ImageView avatarView;
		TextView titleView;
		TextView timeView;
		KTEmojiText contentView;
		ImageView imageView;
		KTNoScrollGridView gridView;
		ImageView menuView;
		ActionButton likeButton;
		ActionButton replyButton;
		TextView subReplyTitleView;
		TextView moreSubReplyView;
		LinearLayout subReplyLayout;
		LinearLayout itemLayout;
	}
}
