/*
 * Builds and keeps current the header of a topic detail screen: the creator's name and avatar, a
 * time or locked label, like and reply counts, the title and body, a video or image grid, and an
 * optional vote section. The constructor runs initHeaderView, bindListeners and refresh in that
 * order, so every view field is set before a listener or updateViews touches it. Taps are turned
 * into numeric action codes and passed on through notifyAction. Vote choices live in
 * selectedVotes, which buildVoteItems reads each time updateVoteState rebuilds the list. Results
 * come back through onAction and onItemAction.
 */
package com.elmetia.topic2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.core.ui.ScreenLayout;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.adapter.VoteAdapter;
import com.elmetia.draft.ScaledImageLoader;
import com.elmetia.topic.TopicActionHelper;
import com.elmetia.image.ImageBinder;
import com.elmetia.image2.BitmapCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Topic;
import com.elmetia.model.Vote;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.tools.Tools;
import com.elmetia.video.ui.VideoPlayOptions;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.KTEmojiText;
import com.elmetia.widget.KTListViewInScrollView;
import com.elmetia.widget.KTNoScrollGridView;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TopicDetailView extends ListItem implements ActionListener {

	private Topic topic;
	/**
	 * Format string for the reply count, loaded once in the constructor and filled by
	 * Analytics.format on each refresh.
	 */
	private String repliesCountFormat;
	private View rootView;
	private ImageView avatarImage;
	private TextView timeText;
	ImageBinder avatarLoader;
	KTEmojiText titleText;
	KTEmojiText contentText;
	private ImageView mediaImage;
	private View videoView;
	private ImageView videoImage;
	private ImageView videoMaskImage;
	/**
	 * Only created when video is enabled; otherwise it stays null and is passed to the video
	 * options as it is.
	 */
	private ImageBinder videoLoader;
	private KTNoScrollGridView imageGridView;
	private ActionButton likeButton;
	private ImageView menuButton;
	private TextView voteText;
	public TextView voteButton;
	private KTListViewInScrollView voteList;
	private ItemAdapter voteAdapter = null;
	/**
	 * Vote options the user has picked, one entry per zero-based position; selectVote and
	 * deselectVote keep positions unique. It is public and is not cleared by updateViews, so
	 * choices survive a refresh.
	 */
	public ArrayList<VoteAdapter> selectedVotes = new ArrayList<VoteAdapter>();
	private LinearLayout voteLayout;
	private LinearLayout voteButtonLayout;
	
	private TextView replyCountText;

	public TopicDetailView(Topic topic, ActionListener actionListener) {
		this.topic = topic;
		setActionListener(actionListener);

		// Read before init() runs, because refresh() already formats the reply count with it.
		repliesCountFormat = AppContext.getContext().getString(R.string.kt_replies_count);

		if (SdkConfig.FeatureFlags.isVideoEnabled()) {
			videoLoader = new ImageBinder(this, BitmapCacheManager.getNormalCache());
		}
		init();
	}
	
	private void setupVoteList(ArrayList<ListItem> voteAdapters) {
		voteAdapter = new ItemAdapter(AppContext.getContext(), voteList, voteAdapters);
		voteList.setAdapter(voteAdapter);
	}

	private void init() {

		initHeaderView();

		bindListeners();

		refresh();

	}

	private void initHeaderView() {
		Context context = AppContext.getContext();
		// The context must be an Activity or this cast throws. The layout is inflated with no
		// parent and is exposed only through getRootView, since getView returns null.
		View rootView = ((Activity) context).getLayoutInflater().inflate(R.layout.lanvotec_topic_detail, null);

		avatarImage = (ImageView) rootView.findViewById(R.id.kt_item_avatar);
		TopicActionHelper.bindAdminTag(context, rootView, topic.creator, false);
		TextView nameText = (TextView) rootView.findViewById(R.id.kt_item_title);
		nameText.setText(topic.creator.nickname);

		timeText = (TextView) rootView.findViewById(R.id.kt_item_time);
		// A locked topic shows the bracketed locked label in place of its creation time;
		// updateViews repeats this rule.
		if (topic.locked) {
			timeText.setText("[" + context.getString(R.string.kt_locked) + "]");
		} else {
			timeText.setText("" + Tools.formatTime(context, topic.createTimeMillis));
		}

		likeButton = new ActionButton(context, rootView.findViewById(R.id.kt_like));
		likeButton.setIcon(R.drawable.kt_icon_like);
		likeButton.setCount(topic.likeCount);
		likeButton.setActive(context, topic.liked);
		
		
		replyCountText = (TextView)rootView.findViewById(R.id.lanvotec_topic_detail_replay_count);
		replyCountText.setText(Analytics.format(repliesCountFormat, topic.replyCount));
		if(topic.replyCount >0){
			replyCountText.setVisibility(View.VISIBLE);
		}else{
			replyCountText.setVisibility(View.GONE);
		}
		
		
		videoView = rootView.findViewById(R.id.kt_video);
		videoImage = (ImageView) rootView.findViewById(R.id.lanvotec_video_image);
		videoMaskImage = (ImageView) rootView.findViewById(R.id.lanvotec_video_mask_image);

		if (!SdkConfig.FeatureFlags.isVideoEnabled()) {
			videoView.setVisibility(View.GONE);
		}

		titleText = (KTEmojiText) rootView.findViewById(R.id.kt_item_topic_title);
		contentText = (KTEmojiText) rootView.findViewById(R.id.kt_item_content);

		// For a highlighted topic, TopicActionHelper renders the title when it is non-blank;
		// otherwise it renders into the content view and the title view is hidden. For a normal
		// topic, the trimmed title and the content are set directly, and any empty one is cleared
		// and hidden.
		if (topic.highlighted) {
			if (!TextUtils.isEmpty(topic.title.trim())) {
				titleText.setVisibility(View.VISIBLE);
				TopicActionHelper.setTopicImageText(titleText, topic, false);

				CharSequence text = topic.getContent();
				if (TextUtils.isEmpty(text)) {
					contentText.setText("");
					contentText.setVisibility(View.GONE);
				} else {
					contentText.setVisibility(View.VISIBLE);
					contentText.setImageText(text);
				}
			} else {
				titleText.setVisibility(View.GONE);

				contentText.setVisibility(View.VISIBLE);
				TopicActionHelper.setTopicImageText(contentText, topic, false);
			}
		} else {
			if (TextUtils.isEmpty(topic.title.trim())) {
				titleText.setText("");
				titleText.setVisibility(View.GONE);
			} else {
				titleText.setVisibility(View.VISIBLE);
				titleText.setImageText(topic.title.trim());
			}

			CharSequence text = topic.getContent();
			if (TextUtils.isEmpty(text)) {
				contentText.setText("");
				contentText.setVisibility(View.GONE);
			} else {
				contentText.setVisibility(View.VISIBLE);
				contentText.setImageText(text);
			}
		}
		menuButton = (ImageView) rootView.findViewById(R.id.kt_item_menu);

		voteText = (TextView) rootView.findViewById(R.id.kt_vote_text);
		voteButton = (TextView) rootView.findViewById(R.id.kt_vote_button);
		voteLayout = (LinearLayout) rootView.findViewById(R.id.kt_vote_layout);
		voteButtonLayout = (LinearLayout) rootView.findViewById(R.id.kt_vote_button_layout);

		voteList = (KTListViewInScrollView) rootView.findViewById(R.id.kt_vote_list);

		mediaImage = (ImageView) rootView.findViewById(R.id.kt_item_image);
		imageGridView = (KTNoScrollGridView) rootView.findViewById(R.id.kt_item_gridview);

		avatarLoader = new ImageBinder(avatarImage, BitmapCacheManager.getThumbnailCache());
		avatarLoader.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);

		// Kept in the field only after every child view is looked up.
		this.rootView = rootView;
	}

	/**
	 * Makes one VoteAdapter per vote counter, or none when the topic has no vote counters. A
	 * position gets selected and selectable state only if it is in selectedVotes; every other
	 * position is built with both flags false. A selected entry is marked only when extraText
	 * lists its one-based number, and it can be changed only while time remains and the user has
	 * not voted.
	 */
	private ArrayList<ListItem> buildVoteItems() {
		int voteCount = 0;
		if (topic != null && (topic.vote != null & topic.vote.counters != null)) {
			voteCount = topic.vote.counters.size();
		}
		ArrayList<ListItem> voteAdapters = new ArrayList<ListItem>();

		for (int position = 0; position < voteCount; position++) {
			boolean isSelected = false;
			boolean canSelect = false;
			for (VoteAdapter adapter : selectedVotes) {
				if (position == adapter.position) {
					if (!TextUtils.isEmpty(topic.extraText) && containsOption(position + 1)) {
						isSelected = true;
					} else {
						isSelected = false;
					}
					if (topic.styleOpts.remainTime > 0 && !topic.vote.voted) {
						canSelect = true;
					} else {
						canSelect = false;
					}
					break;
				}
			}
			voteAdapters.add(new VoteAdapter(this, topic, position, canSelect, isSelected));
		}
		return voteAdapters;
	}

	private void refresh() {
		updateViews(false);
	}

	private void bindListeners() {
		menuButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// Each tap is reported with a fixed action code and its payload. The like tap
				// sends 1004 when already liked and 1003 otherwise.
				notifyAction(1008, topic);
			}
		});
		likeButton.getView().setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if (topic.liked) {
					notifyAction(1004, topic);
				} else {
					notifyAction(1003, topic);
				}
			}
		});
		avatarImage.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				notifyAction(1005, topic.creator);
			}
		});
		voteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the chosen options as a one-based comma list built by getSelectedIds.
				notifyAction(1010, getSelectedIds());
			}
		});
	}

	/**
	 * Example: positions 0 and 2 in selectedVotes give "1,3,", and the trailing comma is then cut
	 * to give "1,3". An empty selection returns "".
	 */
	private String getSelectedIds() {
		String ids = "";
		if (selectedVotes != null) {
			for (int i = 0; i < selectedVotes.size(); i++) {
				ids += (selectedVotes.get(i).position + 1) + ",";
			}
			if (ids.length() > 0) {
				ids = ids.substring(0, ids.length() - 1);
			}
		}
		return ids;
	}

	@Override
	public View getView(View convertView, boolean parentOnClickEnable) {
		return null;
	}

	@Override
	public void onAction(int actionType, int resultCode, Object data) {
		switch (actionType) {
		case 1:
			updateViews(true);
			break;
		case 2:
			if (resultCode == 1) {
				Vote vote = (Vote) data;
				// The returned totals and counters replace the topic's own before the list is
				// rebuilt, so counts show the server's result. The voted flag is set even when no
				// Vote came back.
				if (vote != null) {
					topic.vote.topicId = vote.topicId;
					topic.vote.total = vote.total;
					topic.vote.counters = vote.counters;
				}
				topic.vote.voted = true;
				// VoteAdapter.locked is a static field, so this lock is shared by every
				// VoteAdapter, not just this topic's.
				VoteAdapter.locked = true;
				voteButtonLayout.setVisibility(View.GONE);
				updateVoteState();
			} else {
				// Vote not success
				VoteAdapter.locked = false;
				voteButton.setEnabled(true);
			}
			break;
		}
	}

	@Override
	public void onItemAction(ListItem item, int type, Object data) {
		switch (type) {
		case 1:
			// A selection counts only while time remains and no vote was cast. A deselect is
			// applied in any state, and type 3 is passed up as action 50.
			if (topic.styleOpts.remainTime > 0 && !topic.vote.voted)
				selectVote((VoteAdapter) data);
			break;
		case 2:
			deselectVote((VoteAdapter) data);
			break;
		case 3:
			notifyAction(50, data);
			break;
		}
	}

	public void selectVote(VoteAdapter item) {
		// Vote type 1 is single choice. Each item selected before is found by its position string
		// and told to reset through onAction(1, 0, null), and the list is redrawn before the new
		// item becomes the only entry. Any other type adds the item after removing an entry with
		// the same position, so a position is never stored twice.
		if (topic.vote.type == 1) {
			if (voteAdapter != null) {
				for (VoteAdapter adapter : selectedVotes) {
					voteAdapter.findItem("" + adapter.position).onAction(1,
							0, null);
				}
				voteAdapter.refresh();
			}
			selectedVotes.clear();
			selectedVotes.add(item);
		} else {
			for (VoteAdapter adapter : selectedVotes) {
				if (item.position == adapter.position) {
					// Removing during the for-each is followed at once by break, so the iterator
					// is not advanced after the change.
					selectedVotes.remove(adapter);
					break;
				}
			}
			selectedVotes.add(item);
		}
		// The submit button is enabled only while at least one option is chosen.
		voteButton.setEnabled(!selectedVotes.isEmpty());
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
		updateViews(false);
	}

	/**
	 * fromRequest is not read here; both the first refresh and a type-1 action re-run the same
	 * full binding. The vote state is rebuilt first.
	 */
	public void updateViews(boolean fromRequest) {
		updateVoteState();
		Context context = AppContext.getContext();

		likeButton.setCount(topic.likeCount);
		likeButton.setActive(context, topic.liked, true);
		
		if(topic.replyCount >0){
			replyCountText.setVisibility(View.VISIBLE);
		}else{
			replyCountText.setVisibility(View.GONE);
		}
		replyCountText.setText(Analytics.format(repliesCountFormat, topic.replyCount));

		if (LoginManager.isLoggedIn() && LoginManager.getLoginUser().userId.equals(topic.creator.userId)) {
		} 

		// A missing head URL shows the default head drawable in place of a thumbnail request at
		// ImageConfig.avatarSize on each side.
		if (!TextUtils.isEmpty(topic.creator.headUrl)) {
			avatarLoader.displayImage(
					Tools.getThumbnailUrl(topic.creator.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), avatarImage);
		} else {
			avatarImage.setImageResource(R.drawable.lanvotec_default_icon_head);
		}

		if (topic.locked) {
			timeText.setText("[" + AppContext.getContext().getString(R.string.kt_locked) + "]");
		} else {
			timeText.setText("" + Tools.formatTime(AppContext.getContext(), topic.createTimeMillis));
		}

		if (topic.highlighted) {
			if (!TextUtils.isEmpty(topic.title.trim())) {
				titleText.setVisibility(View.VISIBLE);
				TopicActionHelper.setTopicImageText(titleText, topic, false);

				CharSequence text = topic.getContent();
				if (TextUtils.isEmpty(text)) {
					contentText.setText("");
					contentText.setVisibility(View.GONE);
				} else {
					contentText.setVisibility(View.VISIBLE);
					contentText.setImageText(text);
				}
			} else {
				titleText.setVisibility(View.GONE);

				contentText.setVisibility(View.VISIBLE);
				TopicActionHelper.setTopicImageText(contentText, topic, false);
			}
		} else {
			if (TextUtils.isEmpty(topic.title.trim())) {
				titleText.setText("");
				titleText.setVisibility(View.GONE);
			} else {
				titleText.setVisibility(View.VISIBLE);
				titleText.setImageText(topic.title.trim());
			}

			CharSequence text = topic.getContent();
			if (TextUtils.isEmpty(text)) {
				contentText.setText("");
				contentText.setVisibility(View.GONE);
			} else {
				contentText.setVisibility(View.VISIBLE);
				contentText.setImageText(text);
			}
		}
		// Media is bound last, after the text views are filled.
		updateMedia();
	}

	@Override
	protected Object createViewHolder(View convertView) {
		return null;
	}

	public void deselectVote(VoteAdapter item) {
		for (VoteAdapter adapter : selectedVotes) {
			if (item.position == adapter.position) {
				selectedVotes.remove(adapter);
				break;
			}
		}
		voteButton.setEnabled(!selectedVotes.isEmpty());
	}

	/**
	 * Checks whether extraText, a comma-separated list of one-based option numbers, holds the
	 * given number. Example: "2, 12" with option 2 matches the trimmed token "2", but option 1
	 * matches nothing.
	 */
	public boolean containsOption(int option) {
		String options = topic.extraText;
		StringTokenizer st = new StringTokenizer(options, ",");
		// compare whole tokens so that e.g. option 1 does not match "12"
		while (st.hasMoreTokens()) {
			if (st.nextToken().trim().equals(String.valueOf(option))) {
				return true;
			}
		}
		return false;
	}

	public void updateMedia() {
		// Topics with styleData show the video, sized to the body width with a 2.3 aspect ratio in
		// detail mode. Others hide the video and show their images as a single image or a grid at
		// card width, with a new ScaledImageLoader made on each call.
		if (topic.styleData != null) {
			videoView.setVisibility(View.VISIBLE);
			VideoPlayOptions options = new VideoPlayOptions();
			options.width = ScreenLayout.bodyRect.width();
			options.aspectRatio = 2.3;
			options.video = topic.styleData;
			options.topic = topic;
			options.detailMode = true;
			options.container = videoView;
			options.imageBinder = videoLoader;
			PageUtils.bindVideoView(options);
		} else {
			videoView.setVisibility(View.GONE);
			imageBinder = new ScaledImageLoader(mediaImage, null, ScreenLayout.cardWidth);
			PageUtils.showImageGrid(topic.images, mediaImage, imageGridView, false, ScreenLayout.cardWidth, imageBinder, actionListener);
		}
	}

	/**
	 * Only style 1 topics show the vote section; all others hide it. The list is rebuilt from
	 * buildVoteItems on each call.
	 */
	public void updateVoteState() {
		if (topic.style == 1) {
			ArrayList<ListItem> voteItems = buildVoteItems();
			setupVoteList(voteItems);
			voteButton.setEnabled(!selectedVotes.isEmpty());
			int state = 0;
			// State 0 is open, 1 is already voted and 2 is expired. Expiry is checked first, so an
			// expired topic shows the expired text even if the user voted. The static lock is set
			// true only in the expired case.
			if (topic.styleOpts.remainTime <= 0) {
				// vote not permitted
				VoteAdapter.locked = true;
				state = 2;
			} else if (topic.vote.voted) {
				// user has already voted
				state = 1;
			}

			if (state == 2) {
				voteButtonLayout.setVisibility(View.GONE);
				voteText.setText(AppContext.getContext().getResources().getString(R.string.kt_vote_expired));
			} else if (state == 1) {
				voteButtonLayout.setVisibility(View.GONE);
				voteText.setText(AppContext.getContext().getResources().getString(R.string.kt_vote_thank));
			} else {
				// While voting is open, this method does not change the submit row's visibility;
				// only the voted and expired cases hide it.
				voteText.setText(AppContext.getContext().getResources().getString(R.string.kt_vote_now));
			}
		} else {
			voteLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The inflated header view, which the host screen must get here because getView returns null.
	 */
	public View getRootView() {
		return rootView;
	}
}
