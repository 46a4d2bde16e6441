/*
 * Shows one option of a topic's vote as a list row. The constructor takes everything for a single
 * option index from the topic: counts, total, icon, text, the child topic matching the option and
 * a display mode. bindData then draws either a result view with count, percentage and proportional
 * bar, or a choosing view with a check box. bindListeners turns taps into listener actions. The
 * static locked flag is shared by every instance and, while set, stops rows from reacting to row
 * taps.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig.FeatureFlags;
import com.elmetia.core.feature.FeatureStatus;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.OverlayController;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.model.Topic;
import com.elmetia.model.VideoModel;
import com.elmetia.model.Vote;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;

import java.util.ArrayList;

public class VoteAdapter extends ListItem {
	public Topic topic;
	/**
	 * Holds one entry per option: the id of the child topic whose topicId equals that option's
	 * typeId, or 0 when none does.
	 */
	public ArrayList selections;
	public VideoModel owner;
	public Topic matchedItem;
	/**
	 * The zero-based option index, shown to the user as index + 1.
	 */
	public int position;
	/**
	 * After the constructor's loops, this holds the topicId of the last child topic; onItemClick
	 * passes it to showErrorToast.
	 */
	public int selectedId;
	/**
	 * Ends as this option's typeId and is compared with userChoice to tell whether the option
	 * still has its child topic.
	 */
	public int currentIndex;
	public int userChoice;

	public VoteAdapter(ActionListener listener, Topic topic, int index, boolean checked, boolean voted) {
		this.layoutId = R.layout.kt_vote_item;
		setActionListener(listener);
		this.position = index;
		this.data = topic.vote.options.get(index);
		this.topic = topic;
		this.preselected = voted;
		selections = new ArrayList();
		// For example, options with typeIds 7 and 9 and a single child topic with topicId 9 give
		// selections [0, 9].
		for (int i = 0; i < topic.vote.options.size(); i++) {
			this.currentIndex = topic.vote.options.get(i).typeId;
			selections.add(Integer.valueOf(0));
			for (int j = 0; j < topic.vote.childTopics.size(); j++) {
				this.selectedId = (int) topic.vote.childTopics.get(j).topicId;
				if (this.currentIndex == this.selectedId) {
					selections.set(i, this.selectedId);
				}
			}
		}
		// The element is boxed as an Object and converted through its string form. Continuing the
		// example, index 1 gives userChoice 9 and currentIndex 9, a match, while index 0 gives 0
		// against 7 and the option is shown as removed. An option whose typeId is 0 matches even
		// without a child topic.
		this.userChoice = Integer.parseInt(String.valueOf(selections.get(index)));
		this.currentIndex = topic.vote.options.get(index).typeId;
		// owner is the matching child's styleData and stays null without a match; onItemClick
		// checks for that.
		for (Topic t : topic.vote.childTopics) {
			if (t.topicId == ((Vote.VoteOption) this.data).typeId) {
				this.owner = t.styleData;
				this.matchedItem = t;
				break;
			}
		}
		BitmapLoader thumbCache = BitmapCacheManager.getInstance().getThumbnailCache();
		imageBinder = new ImageBinder(this, thumbCache);
		this.voteType = topic.vote.type;
		// Mode 2 applies when the style count is zero or less, mode 1 when the user has voted, and
		// mode 0 otherwise. Modes 1 and 2 draw results, and mode 0 draws the choosing view.
		if (topic.styleOpts.count <= 0) {
			displayMode = 2;
		} else if (topic.vote.voted) {
			displayMode = 1;
		} else {
			displayMode = 0;
		}
		this.voted = topic.vote.counters.get(index).selected;
		this.totalVotes = topic.vote.total;
		this.voteCount = topic.vote.counters.get(index).count;
		this.imageUrl = topic.vote.options.get(index).iconUrl;
		this.optionTitle = topic.vote.options.get(index).desc;
		
		this.noText = hasNoText(topic);
		this.checked = checked;
		// Because the flag is static, building any row clears it for every existing row.
		locked = false;
	}


	/**
	 * Comes from the voted constructor argument. Like voted and checked, it highlights the row in
	 * result modes.
	 */
	private boolean preselected;

	/**
	 * True when options is null or no option has an icon URL, in which case no option reserves
	 * image space.
	 */
	private boolean noText;
	private int displayMode;
	private int voteType;
	private int voteCount;
	private int totalVotes;
	private String imageUrl;
	private String optionTitle;
	private boolean voted;
	private boolean checked;
	public static boolean locked;

	private int getVotePercent() {
		if (voteCount > 0 && totalVotes > 0) {
			// Integer arithmetic truncates, so 1 of 3 votes gives 33.
			return voteCount * 100 / totalVotes;
		}
		return 0;
	}

	private int getBarWidth() {
		Resources r = AppContext.getContext().getResources();
		int bodyWidth = ScreenLayout.bodyRect.width();
		if (TextUtils.isEmpty(imageUrl)) {
			bodyWidth = (bodyWidth - 2 * r.getDimensionPixelSize(R.dimen.kt_card_hpadding)
					- r.getDimensionPixelSize(R.dimen.kt_card_hpadding));
		} else {
			bodyWidth = (bodyWidth - 2 * r.getDimensionPixelSize(R.dimen.kt_card_hpadding)
					- r.getDimensionPixelSize(R.dimen.kt_vote_image_width)
					- r.getDimensionPixelSize(R.dimen.kt_card_hpadding));
		}
		// An option without an icon, in a vote where some option has one, still subtracts the
		// image width so its bar is measured like the others. For the same reason, its image view
		// is made INVISIBLE rather than GONE, which keeps the space.
		bodyWidth = noText || !TextUtils.isEmpty(imageUrl) ? bodyWidth
				: ScreenLayout.bodyRect.width() - 2 * r.getDimensionPixelSize(R.dimen.kt_card_hpadding)
					- r.getDimensionPixelSize(R.dimen.kt_vote_image_width)
					- r.getDimensionPixelSize(R.dimen.kt_card_hpadding);
		// With no votes at all this is 0.0 / 0, which is NaN, and the int cast turns that into a
		// width of zero.
		double voteRatio = (double)voteCount / totalVotes;
		return (int)(bodyWidth * voteRatio);
	}

	@Override
	public void onAction(int type, int subType, Object obj) {
		// The base handling runs first; type 1 then also clears this row's check.
		super.onAction(type, subType, obj);
		switch (type) {
		case 1:
			checked = false;
			break;

		default:
			break;
		}
	}

	@Override
	protected void bindData(Object viewHolder, boolean sync) {
		Vote.VoteOption voteOption = (Vote.VoteOption) this.data;
		Holder holder = (Holder) viewHolder;
		// show the video style vote item
		if (voteOption.type == 1) {
			holder.videoPlay.setVisibility(View.VISIBLE);
		} else {
			holder.videoPlay.setVisibility(View.GONE);
		}

		if ((voteOption != null) && (holder != null)) {
			if (noText) {
				holder.images.setVisibility(View.GONE);
			} else if (!TextUtils.isEmpty(imageUrl)) {
				imageBinder.displayImage(Tools.getThumbnailUrl(imageUrl, ImageConfig.voteImageSize, ImageConfig.voteImageSize), holder.images, !sync);
				holder.images.setVisibility(View.VISIBLE);
			} else {
				holder.images.setVisibility(View.INVISIBLE);
			}
			// For example, position 0 with the title "Red" shows "1. Red".
			holder.titleView.setText(position + 1 +  ". " + optionTitle);
		}

		if (displayMode == 2 || displayMode == 1) {
			// When the option has no matching child topic, the mask is shown, the image hidden and
			// the title replaced by the removed-content string.
			if (this.currentIndex != this.userChoice) {
				holder.videoPlayMask.setVisibility(View.VISIBLE);
				holder.images.setVisibility(View.GONE);
				holder.titleView.setText(R.string.kt_content_already_removed);
			} else {
				holder.videoPlayMask.setVisibility(View.GONE);
			}
			Resources r = AppContext.getContext().getResources();
			// This equals voted || preselected || checked. Any one of them highlights the row and
			// appends the kt_voted string after the count and percentage.
			if (this.voted ? true : preselected ? true : this.checked) {
				holder.layout.setBackgroundColor(r.getColor(R.color.kt_theme_highlighted_item_background));
				holder.percent.setText(
						Analytics.formatNumber(Integer.toString(this.voteCount), 3) + " " + "(" + getVotePercent() + "%)"+ AppContext.getContext().getString(R.string.kt_voted));
			} else {
				holder.layout.setBackgroundResource(R.drawable.lanvotec_listview_item_bg);
				holder.percent.setText(Analytics.formatNumber(Integer.toString(this.voteCount), 3) + " " +"(" + getVotePercent() + "%)");
			}
			holder.checkBox.setVisibility(View.GONE);
			holder.percent.setTextAppearance(AppContext.getContext(), R.style.lanvotec_secondary_text_light);
			holder.bar.setWidth(getBarWidth());
		} else {
			// In the choosing view, both vote types hide the bar and the title, and the option
			// text moves into the percent view.
			if (this.voteType == 1) {
				holder.bar.setVisibility(View.GONE);
				holder.titleView.setVisibility(View.GONE);

			} else if (this.voteType == 2) {
				holder.bar.setVisibility(View.GONE);
				holder.titleView.setVisibility(View.GONE);
			}
			holder.percent.setTextAppearance(AppContext.getContext(), R.style.lanvotec_menu_text);
			if (this.currentIndex == this.userChoice) {
				holder.percent.setText(optionTitle);
				holder.videoPlayMask.setVisibility(View.GONE);
			} else {
				holder.videoPlayMask.setVisibility(View.VISIBLE);
				holder.images.setVisibility(View.GONE);
				holder.percent.setText(R.string.kt_content_already_removed);
			}
			// The check box mirrors the checked field on every bind.
			holder.checkBox.setChecked(checked);
		}
		holder.root.setEnabled(true);
		holder.root.setClickable(true);
	}

	public boolean hasNoText(Topic topic) {
		if (topic.vote.options == null) {
			return true;
		}
		boolean noText = true;
		for (int i = 0; i < topic.vote.options.size(); i++) {
			if (!TextUtils.isEmpty(topic.vote.options.get(i).iconUrl)) {
				noText = false;
				break;
			}
		}
		return noText;
	}
	@Override
	protected Object createViewHolder(View view) {
		return createHolder(view);
	}

	@Override
	protected void bindListeners(Object viewHolder) {
		final Holder holder = (Holder) viewHolder;
		// Tapping the image of a type 1 option runs onItemClick only when a matching child topic
		// exists. For other options, the tap sends action 3 with the icon URL.
		holder.images.setOnClickListener(new ThrottledClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				if (((Vote.VoteOption)data).type == 1) {
					if (currentIndex == userChoice){
						onItemClick();
					}
				}else{
					notifyAction(3, imageUrl);	
				}
			}
		});
		// locked is read both when listeners are bound and again at tap time, so a row bound while
		// locked has no row click until it is rebound.
		if (locked) {
			holder.root.setOnClickListener(null);
		} else {
			holder.root.setOnClickListener(new ThrottledClickListener() {
				@Override
				public long getIntervalMillis() {
					// Overrides ThrottledClickListener's interval with 200 ms.
					return 200;
				}
				@Override
				public void onThrottledClick(View v) {
					if (!locked) {
						// Type 1 rows can only be turned on here, which sends action 1 with this
						// adapter; turning off arrives through onAction type 1. Rows without a
						// matching child topic ignore the tap.
						if (voteType == 1 && !checked && currentIndex == userChoice) {
							checked = true;
							notifyAction(1, VoteAdapter.this);
							return;
						}
						// Type 2 rows toggle. The check box's current state picks action 2 when
						// unchecking and action 1 when checking, and the field and box are updated
						// together.
						if (voteType == 2) {
							if (holder.checkBox.isChecked()) {
								if (currentIndex == userChoice) {
									checked = false;
									holder.checkBox.setChecked(false);
									notifyAction(2, VoteAdapter.this);
								}
							} else if (currentIndex == userChoice) {
								checked = true;
								holder.checkBox.setChecked(true);
								notifyAction(1, VoteAdapter.this);
							}
						}
					}
				}
			});
		}
	}


	protected Holder createHolder(View view) {
		Holder holder = new Holder();
		holder.images = (ImageView) view.findViewById(R.id.lanvotec_vote_images);
		holder.videoPlay = (ImageView) view.findViewById(R.id.lanvotec_vote_video_play);
		holder.videoPlayMask = (ImageView) view.findViewById(R.id.lanvotec_vote_video_play_mask);
		holder.titleView = (TextView) view.findViewById(R.id.lanvotec_vote_title);
		holder.checkBox = (CheckBox) view.findViewById(R.id.lanvotec_vote_check);
		holder.bar = (TextView) view.findViewById(R.id.lanvotec_vote_bar);
		holder.percent = (TextView) view.findViewById(R.id.lanvotec_vote_percent);
		holder.layout = (LinearLayout) view.findViewById(R.id.lanvotec_vote_layout);
		holder.root = view;
		return holder;
	}

	static class Holder {
		ImageView images;
		ImageView videoPlay;
		ImageView videoPlayMask;
		TextView titleView;
		CheckBox checkBox;
		View root;
		TextView bar;
		TextView percent;
		LinearLayout layout;
	}

	public void onItemClick() {
		FeatureStatus f = FeatureFlags.getVideoStatus();
		// Either of these two reason strings stops here with the version-support toast.
		if ("osVersion".equalsIgnoreCase(f.reason)) {
			Analytics.showToast(R.string.kt_app_version_support);
			return;
		}
		if ("plugin".equalsIgnoreCase(f.reason)) {
			Analytics.showToast(R.string.kt_app_version_support);
			return;
		}
		// Only options with a matching child topic continue. If that child topic has no style
		// data, the removed-content toast is shown instead.
		if (this.currentIndex == this.userChoice) {
			if (this.owner == null) {
				Analytics.showToast(R.string.kt_content_already_removed);
				return;
			}
			PageUtils.showErrorToast(this.selectedId);
			// Opens the player for the child topic's style data over the current top page, whose
			// result is cast to BasePage.
			PageUtils.openVideoPlayer(this.owner, this.matchedItem,
					(BasePage) OverlayController.getPage().getTopPage());
		}
	}
}
