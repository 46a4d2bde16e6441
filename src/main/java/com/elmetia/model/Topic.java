/*
 * Models a topic post and its parsing from JSON, including nested creator, share, vote, link and
 * video data, plus two nested helper models. fromJSON fills the fields from a server object, parse
 * wraps it, and toJson writes a subset back as a JSON string. getContent layers each LinkInfo's
 * spans over the raw text in list order. TopicDetail carries the per-user state and replies of a
 * detail response and copies them onto an existing Topic with applyTo.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.Identifiable;
import com.elmetia.topic.adapter.LinkInfo;
import com.elmetia.topic.adapter.TopicData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic implements Identifiable, TopicData, JsonParsable {
	/**
	 * Filled only from extend_opts.links; when extend_opts lacks links it becomes null, and when
	 * extend_opts is missing the previous list is kept.
	 */
	private List<LinkInfo> links;

	public long topicId;
	public String content;
	public UserModel creator;
	public int likeCount;
	public boolean locked;
	public boolean liked;
	public boolean demoted;
	public boolean topped;
	public boolean reported;
	public boolean favorited;
	/**
	 * Server times are in seconds; the Millis fields hold the same values times 1000 and are set
	 * together in fromJSON.
	 */
	public long createTime;
	public long modifyTime;
	public long createTimeMillis;
	public long modifyTimeMillis;
	public String title;
	public String url;
	public int replyCount;
	public int favoriteCount;
	public boolean highlighted;
	public int style;
	public int styleValue;

	public int category;
	public String extraText;

	public int position; // Index among the parent vote's child topics.
	public ArrayList<String> images;
	public Vote vote;
	public ArrayList<Reply> replies;
	public String shareUrl;
	public String shareImageUrl;
	public String shareTitle;
	public String shareSummary;
	public ShareReward shareReward;
	public String platform;

	// 视频定制
	public VideoOpts styleOpts;
	public VideoModel styleData;

	/**
	 * Creates a fresh Topic, so fields absent from the JSON keep their defaults.
	 */
	public static Topic parse(JSONObject json) {
		Topic topic = new Topic();
		topic.fromJSON(json, null);
		return topic;
	}

	@Override
	public String getId() {
		return String.valueOf(topicId);
	}

	@Override
	public TopicData getParent() {
		return null;
	}

	@Override
	public String getHeading() {
		return title;
	}

	@Override
	public CharSequence getContent() {
		// Each LinkInfo receives the result of the previous one, so with two links the second
		// applies its spans to text already carrying the first's.
		CharSequence content = this.content;
		List<LinkInfo> linkInfoList = getLinks();
		if (linkInfoList != null && !linkInfoList.isEmpty()) {
			for (LinkInfo info : linkInfoList) {
				content = info.applySpans(content);
			}
		}
		return content;
	}

	@Override
	public List<String> getImages() {
		return images;
	}

	public List<LinkInfo> getLinks() {
		return links;
	}

	@Override
	public UserModel getUser() {
		return creator;
	}

	@Override
	public long getTime() {
		return createTime;
	}

	@Override
	public boolean isRemoved() {
		// Removed only when title, content and images are all empty and there is no video; a
		// video-only topic still counts as present.
		return TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && (images == null || images.isEmpty())&& styleData==null;
	}
	/**
	 * Whether topic is visible.
	 * 
	 * @return <b>true</b> if the topic is neither locked nor demoted; <b>false</b> otherwise.
	 */
	public boolean isVisible() {
		return !locked && !demoted;
	}

	@Override
	public VideoModel getVideo() {
		// Only the style 2 branch of fromJSON assigns styleData in this class.
		return styleData;
	}

	public String toJson() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("platform", platform);
			json.put("topic_id", topicId);
			json.put("title", title);
			json.put("content", content);
			json.put("create_time", createTime);
			json.put("modify_time", modifyTime);
			json.put("like_count", likeCount);
			json.put("is_liked", liked);
			json.put("is_reported", reported);
			json.put("is_favorited", favorited);
			json.put("url", url);
			json.put("reply_count", replyCount);
			json.put("favorite_count", favoriteCount);
			json.put("highlighted", highlighted);
			json.put("topped", topped);
			json.put("locked", locked);
			json.put("share_url", shareUrl);
			json.put("category", category);
			json.put("image_url", shareImageUrl);
			json.put("summary", shareSummary);

			// Images are written as objects with a "url" key, the same shape fromJSON reads.
			if (images != null) {
				JSONArray jsonImages = new JSONArray();
				for (String image : images) {
					JSONObject jsonImage = new JSONObject();
					jsonImage.put("url", image);
					jsonImages.put(jsonImage);
				}
				json.put("images", jsonImages);
			}
			json.put("creator", creator.toJson());
			return json.toString();
		} catch (Exception e) {
			KTLog.error("KTTopicModel", "", e);
			return null;
		}
	}

	@Override
	public void fromJSON(JSONObject json, String args) {
		if (json != null) {
			platform = json.optString("platform");
			topicId = json.optLong("topic_id");
			// A zero or missing topic_id falls back to click_value.
			if (topicId == 0) {
				topicId = json.optLong("click_value");
			}
			JSONObject creatorJson = json.optJSONObject("creator");
			if (creatorJson != null) {
				creator = UserModel.create(creatorJson);
			}
			title = json.optString("title");
			if (title != null) {
				title = title.trim();
			}
			content = json.optString("content");
			if (content != null) {
				content = content.trim();
			}
			likeCount = json.optInt("like_count");
			createTime = json.optLong("create_time");
			createTimeMillis = createTime * 1000;
			modifyTime = json.optLong("modify_time");
			modifyTimeMillis = modifyTime * 1000;
			// The single topped value splits into two flags: positive means topped, negative means
			// demoted and zero neither; for example, -1 sets demoted, which isVisible then hides.
			topped = json.optInt("topped") > 0;
			demoted = json.optInt("topped") < 0;
			locked = json.optInt("locked") > 0;
			url = json.optString("url");
			shareUrl = json.optString("share_url");
			JSONObject shareInfo = json.optJSONObject("share_options");
			if (shareInfo != null) {
				shareImageUrl = shareInfo.optString("image_url");
				shareTitle = shareInfo.optString("title");
				shareSummary = shareInfo.optString("summary");
			}
			JSONArray imgs = json.optJSONArray("images");
			// An images array keeps only non-empty urls; without the array, a non-empty url field
			// becomes the single image.
			if (imgs != null) {
				images = new ArrayList<String>();
				for (int i = 0; i < imgs.length(); i++) {
					String image = imgs.optJSONObject(i).optString("url");
					if (!TextUtils.isEmpty(image)) {
						images.add(image);
					}
				}
			} else if (!TextUtils.isEmpty(url)) {
				images = new ArrayList<String>();
				images.add(url);
			}
			JSONObject shareReward = json.optJSONObject("share_reward");
			if (shareReward != null) {
				// An absent share_reward leaves any earlier reward in place.
				this.shareReward = ShareReward.create(shareReward);
			}
			replyCount = json.optInt("reply_count");
			favoriteCount = json.optInt("favorite_count");
			highlighted = json.optInt("highlighted") > 0;
			// is_liked, is_reported and is_favorited become true only when positive; toJson writes
			// them back as booleans.
			liked = json.optInt("is_liked") > 0;
			reported = json.optInt("is_reported") > 0;
			favorited = json.optInt("is_favorited") > 0;
			style = json.optInt("style");
			// Style 2 is a video topic.
			if (style == 2) {
				if (styleData == null) {
					styleData = new VideoModel();
				}
				// The timestamp comes from style_value as an int, which is read again for
				// styleValue below.
				styleData.timestamp = json.optInt("style_value");
				// 视频定制
				JSONObject styleOpts = json.optJSONObject("style_opts");
				if (styleOpts != null) {
					styleData.duration = styleOpts.optLong("duration");
					styleData.signType = styleOpts.optString("signdata");
					JSONArray urls = styleOpts.optJSONArray("video_urls");
					// A missing video_urls array adds no urls.
					for (int i = 0; urls != null && i < urls.length(); i++) {
						JSONObject urlJson = urls.optJSONObject(i);
						VideoModel.VideoUrl url = new VideoModel.VideoUrl();
						url.qName = urlJson.optString("q_name");
						url.url = urlJson.optString("url");
						styleData.urls.add(url);
					}
				}
				// For videos the first image becomes the thumbnail and the images list is emptied,
				// so getImages no longer returns it.
				if (images != null && !images.isEmpty()) {
					styleData.thumbnailUrl = images.get(0);
					images.clear();
				}
			}
			styleValue = json.optInt("style_value");
			// style_opts is also parsed into VideoOpts for every style, not only video topics.
			JSONObject jsonStyleOpts = json.optJSONObject("style_opts");
			if (jsonStyleOpts != null) {
				styleOpts = VideoOpts.parse(jsonStyleOpts);
			}
			JSONObject voteJson = json.optJSONObject("vote_data");
			if (voteJson != null) {
				vote = Vote.parse(voteJson);
			}
			category = json.optInt("category");
			JSONObject extendOpts = json.optJSONObject("extend_opts");
			if (extendOpts != null) {
				JSONArray jsonLinks = extendOpts.optJSONArray("links");
				if (jsonLinks != null) {
					// The list object is created once and then cleared, so a reparse replaces the
					// links rather than appending to them.
					if (links == null) {
						links = new ArrayList<LinkInfo>();
					}
					links.clear();
					for (int i = 0; i < jsonLinks.length(); i++) {
						LinkInfo link = new LinkInfo();
						link.fromJSON(jsonLinks.optJSONObject(i), null);
						links.add(link);
					}
				} else {
					links = null;
				}
			}
		}
	}

	/**
	 * Video options of a topic.
	 */
	public static class VideoOpts implements Identifiable, JsonParsable {
		final String durationKey = "duration";
		final String videoUrlKey = "video_url";

		/**
		 * duration is read here as an int, while the video branch of Topic.fromJSON reads the same
		 * key as a long.
		 */
		public int duration;
		public String videoUrl;
		/** Vote topics (style 1): number of options, and seconds left before the vote closes. */
		public int count;
		public long remainTime;

		public static VideoOpts parse(JSONObject json) {
			VideoOpts videoOpts = new VideoOpts();
			videoOpts.fromJSON(json, null);
			return videoOpts;
		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public void fromJSON(JSONObject json, String args) {
			if (json != null) {
				duration = json.optInt(durationKey);
				videoUrl = json.optString(videoUrlKey);
				count = json.optInt("count");
				remainTime = json.optLong("remain_time");
			}
		}
	}

	/**
	 * Detail of topic.
	 */
	public static class TopicDetail implements Identifiable, JsonParsable {
		public long topicId;
		boolean liked;
		boolean favorited;
		ShareReward shareReward;
		ArrayList<Reply> replies = null;

		/**
		 * The constructor is package-private, so instances are created only by code in this
		 * package.
		 */
		TopicDetail() {
		}

		@Override
		public String getId() {
			return String.valueOf(this.topicId);
		}

		/**
		 * Overwrites the topic's favorited, liked, replies and share reward, even with null when
		 * the detail JSON lacked them.
		 */
		public void applyTo(Topic topic) {
			topic.favorited = favorited;
			topic.liked = liked;
			topic.replies = this.replies;
			topic.shareReward = this.shareReward;
		}

		@Override
		public void fromJSON(JSONObject json, String tag) {
			if (json != null) {
				topicId = json.optLong("topic_id");
				liked = json.optInt("is_liked") > 0;
				favorited = json.optInt("is_favorited") > 0;
				JSONArray items = json.optJSONArray("replies");
				// Replies are parsed one by one with Reply.parse, keeping server order.
				if (items != null) {
					replies = new ArrayList<Reply>();
					for (int i = 0; i < items.length(); i++) {
						Reply reply = new Reply();
						reply = Reply.parse(items.optJSONObject(i));
						replies.add(reply);
					}
				}
				// The json parameter is reused for the share_reward object; nothing after this
				// reads the outer object.
				json = json.optJSONObject("share_reward");
				if (json != null) {
					shareReward = ShareReward.create(json);
				}
			}
		}
	}
}
