/*
 * Static helpers that turn topic, reply, user, video, keyword and moderation actions into server
 * requests. Each method gets its URL from ApiUrls.buildUrl and builds a KTNetRequest with
 * NetRequests.createRequest. It then adds string, number or byte-array parameters, and may set a
 * method code and a response model before handing the request to NetRequests.send. The int that
 * send returns is passed back unchanged. The class keeps no fields, so calls share no state and
 * need no order among themselves; results reach the caller only through the listener passed in.
 */
package com.elmetia.topic.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.AnswerList;
import com.elmetia.model.EmptyModel;
import com.elmetia.model.FeedItem;
import com.elmetia.model.FeedItem2;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.Reply;
import com.elmetia.model.ReplyAnswer;
import com.elmetia.model.SearchHint;
import com.elmetia.model.TipList;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicCollection;
import com.elmetia.model.TopicWithReply;
import com.elmetia.model.UserModel;
import com.elmetia.model.Vote;
import com.elmetia.model.VideoModel;
import com.elmetia.net.NetRequests;
import com.elmetia.net.NetRequests.RequestOptions;
import com.elmetia.s.pagination.TopicReplyPagination;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicApi
{

	/**
	 * Builds the URL that listTopics sends to; it is recomputed on every call, not cached.
	 */
	public static String topicListPath()
	{
		return ApiUrls.buildUrl("game/topic/list", 3);
	}
	
	/**
	 * Builds the summaries URL used by fetchTopicSummaries, the same way as topicListPath.
	 */
	public static String summariesPath()
	{
		return ApiUrls.buildUrl("game/topic/summaries");
	}
	
	/**
	 * Fetches one page of a category's topics, leaving out topped ones. pageIndex goes out as
	 * "cursor" and pageSize as "count"; for example, (2, 20) sends cursor=2 and count=20.
	 */
	public static int listTopics(int category, int pageIndex, int pageSize, RequestOptions options, KTNetRequestAdapter listener)
	{
		String path = topicListPath();
	    
	    KTNetRequest r = NetRequests.createRequest(path, false, options, listener);
	    r.addParam("cursor", String.valueOf(pageIndex));
	    r.addParam("count", String.valueOf(pageSize));
	    r.addParam("category", category+"");
	    // Keeps topped topics out of this feed; listToppedTopics asks for those on their own with
	    // the same cursor, count and category fields.
	    r.addParam("exclude_topped", "1");
	    // Items under the "topics" key are read as FeedItem, the same model the highlighted,
	    // topped, search and video-list calls use.
	    r.setResponseModel(new Paginator("topics", FeedItem.class));
	    
	    // The int from send is returned untouched, and every other method here does the same.
	    return NetRequests.send(r);
	}
	
	/**
	 * Same parameters and FeedItem model as listTopics, without exclude_topped, against the
	 * highlight list path.
	 */
	public static int listHighlightedTopics(int category, int pageIndex, int pageSize, RequestOptions options, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("game/topic/highlight/list", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, false, options, listener);
		r.addParam("cursor", String.valueOf(pageIndex));
		r.addParam("count", String.valueOf(pageSize));
		r.addParam("category", category+"");
		r.setResponseModel(new Paginator("topics", FeedItem.class));
		return NetRequests.send(r);
	}
	
	/**
	 * Shorthand for listUsers with sortBy and sortType both fixed at 0, so only the page and time
	 * vary.
	 */
	public static int listUsersByTime(RequestOptions options, int pageIndex, int pageSize, long time, KTNetRequestAdapter listener)
	{
		return listUsers(options, pageIndex, pageSize, 0, 0, time, listener);
	}
	
	/**
	 * Unlike the topic lists, this endpoint pages with "pageindex" and "pagesize" rather than
	 * "cursor" and "count"; all five numbers are sent as decimal strings.
	 */
	public static int listUsers(RequestOptions options, int pageIndex, int pageSize, int sortBy, int sortType, long time, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("game/user/list");
		KTNetRequest r = NetRequests.createRequest(path, false, options, listener);
		r.addParam("pageindex", String.valueOf(pageIndex));
		r.addParam("pagesize", String.valueOf(pageSize));
		r.addParam("sortby", String.valueOf(sortBy));
		r.addParam("sorttype", String.valueOf(sortType));
		r.addParam("time", String.valueOf(time));
		r.setResponseModel(new Paginator("users", UserModel.class));
		return NetRequests.send(r);
	}
	
	/**
	 * Uses the createRequest overload without RequestOptions; videoTime is sent under the plain
	 * "time" key, and items under "topics" are read as Topic.
	 */
	public static int listUserTopics(String kuser_id, int pageIndex, int pageSize, long videoTime, KTNetRequestListener listener)
	{
		String path = ApiUrls.buildUrl("user/topic/list", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("user_id", kuser_id);
		r.addParam("time", String.valueOf(videoTime));
		r.addParam("cursor", String.valueOf(pageIndex));
		r.addParam("count", String.valueOf(pageSize));
		r.setResponseModel(new Paginator("topics", Topic.class));
		return NetRequests.send(r);
	}
	
	/**
	 * Fetches notifications received by the user; listSentNotifications differs only in its path.
	 */
	public static int listUserNotifications(String kuser_id, int pageIndex, int pageSize, KTNetRequestListener listener)
	{
		String path = ApiUrls.buildUrl("user/notification/list", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("user_id", kuser_id);
		r.addParam("cursor", String.valueOf(pageIndex));
		r.addParam("count", String.valueOf(pageSize));
		r.setResponseModel(new Paginator("notifications", FeedItem2.class));
		return NetRequests.send(r);
		
	}
	
	/**
	 * 获取用户上传的视频
	 * @param kuser_id
	 * @param pageIndex
	 * @param pageSize
	 * @param videoTime
	 * @param listener
	 * @return
	 */
	public static int listUserVideos(String kuser_id, int pageIndex, int pageSize, long videoTime,KTNetRequestListener listener)
	{
		String path = ApiUrls.buildUrl("game/video/list", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("user_id", kuser_id);
		r.addParam("time", String.valueOf(videoTime));
		// Cursor and count are handed over as ints here, not converted with String.valueOf as in
		// the other list calls. The items under "videos" are still read as Topic.
		r.addParam("cursor", pageIndex);
		r.addParam("count", pageSize);
		r.setResponseModel(new Paginator("videos", Topic.class));
		r.setMethod(1);
		return NetRequests.send(r);
	}
	
	/**
	 * Same fields and FeedItem2 model as listUserNotifications, on the path for notifications the
	 * user sent.
	 */
	public static int listSentNotifications(String kuser_id, int pageIndex, int pageSize, KTNetRequestListener listener)
	{
		String path = ApiUrls.buildUrl("user/notification/list/send", 3);
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("user_id", kuser_id);
		r.addParam("cursor", String.valueOf(pageIndex));
		r.addParam("count", String.valueOf(pageSize));
		r.setResponseModel(new Paginator("notifications", FeedItem2.class));
		return NetRequests.send(r);
	}
	/**
	 * Pages topic videos by cursor and count, plus the otype filter; all three go in as ints and
	 * the items are read as FeedItem.
	 */
	public static int loadTopicVideos(RequestOptions options,int cursor, int count, int otype,KTNetRequestListener listener)
	{
		String path = ApiUrls.buildUrl("game/topic/video/list", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, false, options,listener);
		r.addParam("cursor", cursor);
		r.addParam("count", count);
		r.addParam("otype", otype);
		r.setResponseModel(new Paginator("topics", FeedItem.class));
		return NetRequests.send(r);
	}
	
	/**
	 * 计算某组件中的帖子权限
	 * @param communityId
	 * @param listener
	 * @return
	 */
	public static int getManagePermission(String communityId, KTNetRequestAdapter listener)
	{
		// String.valueOf on a null communityId yields the text "null", so the server gets that
		// word rather than a missing field. The whole reply is read as one PermissionModel.
		String path = ApiUrls.buildUrl("game/manage/permission", 3);
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(communityId));
		r.setMethod(1);
		r.setResponseModel(PermissionModel.class);
		return NetRequests.send(r);
	}
	
	/**
	 * Pages the replies of a topic. count is a long and need_answer is passed through as given.
	 * Replies are read with TopicReplyPagination under "replies", the same model createTopicReply
	 * uses for its response.
	 */
	public static int listTopicReplies(long topicId, int cursor, long count, int needAnswer, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("topic/reply/list", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("topic_id", "" + topicId);
		r.addParam("cursor", String.valueOf(cursor));
		r.addParam("count", String.valueOf(count));
		r.addParam("need_answer", String.valueOf(needAnswer));
		r.setResponseModel(new TopicReplyPagination("replies", Reply.class));
		return NetRequests.send(r);
	}

	/**
	 * Sends both the reply id and its topic id; no response model is set, so the listener gets
	 * whatever NetRequests yields without one.
	 */
	public static int likeTopicReply(long replyId, final long topicId, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("topic/reply/like");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("reply_id", String.valueOf(replyId));
		r.addParam("topic_id", String.valueOf(topicId));
		r.setMethod(1);
		return NetRequests.send(r);
		
	}
	
	/**
	 * Mirror of likeTopicReply with the same two fields, on the delete path.
	 */
	public static int unlikeTopicReply(long replyId, final long topicId, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("topic/reply/like/delete");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("reply_id", String.valueOf(replyId));
		r.addParam("topic_id", String.valueOf(topicId));
		r.setMethod(1);
		return NetRequests.send(r);
		
	}
	
	/**
	 * count is a caller-supplied string sent as is; each entry under "hots" is read as SearchHint.
	 */
	public static int listHotKeywords(String count, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("game/keyword/hots");
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.setMethod(0);
		r.addParam("count", count);
		r.setResponseModel(new Paginator("hots", SearchHint.class));
		return NetRequests.send(r);
		
	}
	
	/**
	 * Sends the keyword and count strings unchanged and reads the whole reply as one TipList.
	 */
	public static int fetchKeywordTips(String keyword, String count, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("game/keyword/tips");
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("keyword", keyword);
		r.setMethod(0);
		r.addParam("count", count);
		r.setResponseModel(TipList.class);
		return NetRequests.send(r);
	}
	
	/**
	 * topicIds is one string sent as is under topic_ids; entries under "summaries" are read as
	 * Topic.TopicDetail rather than as full Topic objects.
	 */
	public static int fetchTopicSummaries(String topicIds, RequestOptions options, KTNetRequestAdapter listener)
	{
		String path = summariesPath();
		// Sent with the user's token (as are the detail, the replies and the moderator's calls):
		// the answer carries the user's own state (is_liked, is_favorited), and the server checks
		// a moderator's permission by it.
		KTNetRequest r = NetRequests.createRequest(path, true, options, listener);
		r.addParam("topic_ids", topicIds);
		r.setMethod(0);
		r.setResponseModel(new Paginator("summaries",Topic.TopicDetail.class));
		return NetRequests.send(r);
	}
	
	/**
	 * Mixes the two paging styles' neighbours: category and keyword as in the feeds, but
	 * "pageindex" and "pagesize" as in listUsers, plus a time value turned to text with string
	 * concatenation.
	 */
	public static int searchTopics(int category, String keyword, int pageIndex, int pageSize, long time, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("game/topic/search");
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("category", category+"");
		r.addParam("pageindex", String.valueOf(pageIndex));
		r.addParam("pagesize", String.valueOf(pageSize));
		r.addParam("time", time + "");
		r.addParam("keyword", keyword);
		r.setResponseModel(new Paginator("topics", FeedItem.class));
		return NetRequests.send(r);
	}
	
	/**
	 * Takes no query fields; only the RequestOptions and the listener shape the request, and items
	 * under "users" are read as UserModel.
	 */
	public static int listPopularUsers(RequestOptions options, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("game/user/popularlist");
		
		KTNetRequest r = NetRequests.createRequest(path, false, options, listener);
		r.setResponseModel(new Paginator("users", UserModel.class));
		return NetRequests.send(r);
	}
	
	/**
	 * Lists collections with no fields at all; entries under "collections" are read as
	 * TopicCollection.
	 */
	public static int listCollections(KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("game/collection/list", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.setResponseModel(new Paginator("collections", TopicCollection.class));
		return NetRequests.send(r);
	}
	
	/**
	 * Unlike listCollections, the reply is read as a single TopicCollection, not as a page.
	 */
	public static int getCollectionDetail(String collectionId, KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("game/collection/detail", 3);
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("collection_id", collectionId);
		r.setResponseModel(TopicCollection.class);
		return NetRequests.send(r);
	}
	
	/**
	 * Counterpart of listTopics' exclude_topped flag: same cursor, count and category fields, but
	 * on the path that returns only topped topics.
	 */
	public static int listToppedTopics(int category, int pageIndex, int pageSize, RequestOptions options,KTNetRequestAdapter listener)
	{
		String path = ApiUrls.buildUrl("game/topic/list/topped", 3);

		KTNetRequest r = NetRequests.createRequest(path, false, options, listener);
		r.addParam("cursor", String.valueOf(pageIndex));
		r.addParam("count", String.valueOf(pageSize));
		r.addParam("category", category + "");
		r.setResponseModel(new Paginator("topics", FeedItem.class));
		
		return NetRequests.send(r);
	}
	/**
	 * 获取某个帖子的详情
	 * @param id
	 * @param listener
	 * @return
	 */
	public static int getTopicDetail(long id, KTNetRequestAdapter listener)
	{
		// The long id is sent as a decimal string and the whole reply is read as one Topic.
		String path = ApiUrls.buildUrl("game/topic/detail");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("topic_id", String.valueOf(id));
		r.setMethod(0);
		r.setResponseModel(Topic.class);
		return NetRequests.send(r);
	}
	
	/**
	 * 创建新回文
	 * @param content
	 * @param images
	 * @param topicId
	 * @param listener
	 * @return
	 */
	public static int createTopicReply(String content, ArrayList<byte[]> images,long topicId,
			KTNetRequestAdapter listener) {
		// Posts a reply to a topic; topicId goes in as a long while content goes in as given.
		String path = ApiUrls.buildUrl("topic/reply/create");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("content", content);
		r.addParam("topic_id", topicId);
		if (images != null) {
			// Each image becomes its own field named by position. For example, three images send
			// images0, images1 and images2; a null or empty list sends none.
			for (int i = 0, length = images.size(); i < length; i++) {
				r.addParam("images" + i, images.get(i));
			}
		}
		r.setMethod(1);
		// The response is read as a reply page, the same model listTopicReplies uses.
		r.setResponseModel(new TopicReplyPagination("replies", Reply.class));
		return NetRequests.send(r);
	}
	/**
	 * 回复回文
	 * @param replyId
	 * @param content
	 * @param replyAnswerId
	 * @param listener
	 * @return
	 */
	public static int createReplyAnswer(long replyId, String content, long replyAnswerId, KTNetRequestAdapter listener)
	{
		// Answers a reply; target_reply_answer_id names the answer being replied to.
		String path = ApiUrls.buildUrl("topic/reply/answer/create", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("reply_id", replyId);
		// String.valueOf turns a null content into the text "null".
		r.addParam("content", String.valueOf(content));
		r.addParam("target_reply_answer_id", replyAnswerId);
		r.setMethod(1);
		return NetRequests.send(r);
	}
	/**
	 * 删除指定回文
	 * @param replyId
	 * @param listener
	 * @return
	 */
	public static int deleteTopicReply(long topicId, long replyId, KTNetRequestAdapter listener)
	{
		// Both the topic id and the reply id are sent, each as a decimal string.
		String path = ApiUrls.buildUrl("topic/reply/delete");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("topic_id", String.valueOf(topicId));
		r.addParam("reply_id", String.valueOf(replyId));
		r.setMethod(1);
		return NetRequests.send(r);
	}
	/**
	 * 删除指定帖子
	 * @param topicId
	 * @param listener
	 * @return
	 */
	public static int deleteTopic(long topicId, KTNetRequestAdapter listener)
	{
		// The response is read as a page of TopicWithReply under "topics", the same model the
		// topic like calls use.
		String path = ApiUrls.buildUrl("game/topic/delete");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("topic_id", String.valueOf(topicId));
		r.setMethod(1);
		r.setResponseModel(new Paginator("topics",TopicWithReply.class));
		return NetRequests.send(r);
	}
	/**
	 * 发布PST内容
	 * @param title
	 * @param content
	 * @param category
	 * @param images
	 * @param listener
	 */
	public static int createTopic(String title, String content, int category, ArrayList<byte[]> images, List<Integer> originSizes, KTNetRequestAdapter listener)
	{
		// Posts a new topic; category goes in as an int and each image as a positional images0,
		// images1… field, as in createTopicReply.
		String path = ApiUrls.buildUrl("game/topic/create");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("category", category);
		// TextUtils.isEmpty is true for null or "", so an untitled post sends no title field at
		// all.
		if (!TextUtils.isEmpty(title)) {
			r.addParam("title", title);
		}
		r.addParam("content", content);
		if (images != null) {
			for (int i = 0, length = images.size(); i < length; i++) {
				r.addParam("images" + i, images.get(i));
			}
		}
		
		// Image sizes ride along as one JSON string. A null or empty size list, or a failure while
		// building it, leaves origin_opts out.
		String buf = buildImageSizeMeta(originSizes);
		if (!TextUtils.isEmpty(buf)) {
			r.addParam("origin_opts", buf);
		}
		
		
		r.setMethod(1);
		
		return NetRequests.send(r);
	}
	
	/**
	 * Builds {"meta":{"meta_version":1,"image_size":[…]}}, one {"w","h"} entry per packed size, in
	 * list order. It returns null for a null or empty list, and also when anything inside the try
	 * throws.
	 */
	private static String buildImageSizeMeta(List<Integer> originSizes) {
		if (originSizes == null || originSizes.isEmpty()) {
			return null;
		}
		
		String result = null;
		try {
			JSONObject object = new JSONObject();
			JSONObject metaObject = new JSONObject();
			
			metaObject.put("meta_version", 1);
			
			JSONArray osobjects = new JSONArray();
			for (Integer i : originSizes) {
				// Unboxing a null element throws, which the catch below turns into a null result
				// for the whole list.
				int value = (int) i;
				JSONObject sobject = new JSONObject();
				// 宽在高16位，高在低16位
				int w = (value >> 16) & 0xFFFF;
				// For example, 1080 shifted left 16 bits plus 1920 is 70780800, which splits back
				// into w=1080 and h=1920. The masks keep each half in 0..65535 even when the int
				// is negative.
				int h = value & 0xFFFF;
				// Width and height are stored as JSON strings, not numbers, e.g.
				// {"w":"1080","h":"1920"}.
				sobject.put("w", String.valueOf(w));
				sobject.put("h", String.valueOf(h));
				osobjects.put(sobject);
			}
			
			metaObject.put("image_size", osobjects);
			object.put("meta", metaObject);
			
			result = object.toString();
		} catch (Exception e) {
			// ignore
		}
		
		return result;
	}
	/**
	 * 上报帖子播放
	 * @param topicId
	 * @param listener
	 */
	public static int reportTopicPlay(int game_id, int topicId, KTNetRequestAdapter listener)
	{
		// Passes false as createRequest's second argument, unlike the other write calls; both ids
		// are boxed with Integer.valueOf before being added.
		String path = ApiUrls.buildUrl("topic/play");
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("game_id", Integer.valueOf(game_id));
		r.addParam("topic_id", Integer.valueOf(topicId));
		r.setMethod(1);
		return NetRequests.send(r);
	}
	
	/**
	 * 创建视频，时长以毫秒传入
	 * @param durMilliTime
	 * @param length
	 * @param category
	 * @param listener
	 * @return
	 */
	public static int createVideo(long durMilliTime, long length,  int category, int width, int height, String title,String content, String signData,KTNetRequestAdapter listener)
	{
		// Integer division truncates, so 2999 ms is sent as a duration of 2 and anything under
		// 1000 ms as 0.
		long durtime = durMilliTime/ 1000;
		String path = ApiUrls.buildUrl("game/video/create/qiniu");
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("duration", durtime);
		r.addParam("length", length);
		// As in createTopic, an empty or null title is left out; content is always added.
		if(!TextUtils.isEmpty(title)){
			r.addParam("title", title);
		}
		r.addParam("content",content);
		r.addParam("category", category);
		
		// signData is passed through as given; width and height go in as ints.
		r.addParam("signdata", signData);
		r.addParam("width", width);
		r.addParam("height", height);
		
		r.setMethod(1);
		// The reply is read as one VideoModel.
		r.setResponseModel(VideoModel.class);
		return NetRequests.send(r);
	}
	/**
	 * 确认视频
	 * @param videoId
	 * @param isConfirm
	 * @param extras
	 * @param listener
	 * @return
	 */
	public static int confirmVideo(int videoId, int isConfirm, Map extras,KTNetRequestListener listener)
	{
		// Confirms or rejects a created video by id; isConfirm is sent as given under "confirm".
		String path = ApiUrls.buildUrl("game/video/confirm");
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("video_id", videoId);
		r.addParam("confirm", isConfirm);
		
		// Extra fields are optional; a null map adds nothing beyond video_id and confirm.
		if(null!=extras)
		{
			for(Object key:extras.keySet())
			{
				// Each key is cast to String, so any non-String key throws ClassCastException
				// before the request is sent. Values are added as they are.
				r.addParam((String) key, extras.get(key));
			}
		}
		
		r.setMethod(1);
		r.setResponseModel(EmptyModel.class);
		return NetRequests.send(r);
	}
	 /**
     * 更改贴子类型接口
     * @param listener
     */
    public static int setTopicCategory(String community_id,String topic_id,int category,KTNetRequestAdapter listener)
    {
		// Changes a topic's category; all three values are sent as strings, so a null id goes out
		// as "null".
		String path = ApiUrls.buildUrl("game/manage/topic/category");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(community_id));
		r.addParam("topic_id", String.valueOf(topic_id));
		r.addParam("category", String.valueOf(category));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    /**
     * 举报
     * @param community_id
     * @param type_id
     * @param type
     * @param listener
     */
    public static int reportTopic(String community_id,String type_id,int type,KTNetRequestAdapter listener)
    {
    	// Moderation report inside a community. type_id and type name what is reported, unlike
    	// reportContent, which posts to the message path.
    	String path = ApiUrls.buildUrl("game/manage/topic/report");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(community_id));
		r.addParam("type_id", String.valueOf(type_id));
		r.addParam("type", String.valueOf(type));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    /**
     * 置顶帖子
     * @param community_id
     * @param topic_id
     * @param listener
     * @return
     */
    public static int topTopic(String community_id, String topic_id,KTNetRequestAdapter listener)
    {
    	// Tops a topic; untopTopic undoes it with the same two fields.
    	String path = ApiUrls.buildUrl("game/manage/topic/top");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(community_id));
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    /**
     * 取消置顶
     * @param community_id
     * @param topic_id
     * @param listener
     */
    public static int untopTopic(String community_id, String topic_id, KTNetRequestAdapter listener)
    {
    	// Same community and topic fields as topTopic, on the untop path.
    	String path = ApiUrls.buildUrl("game/manage/topic/untop");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(community_id));
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    /**
     * 锁定贴子
     * @param community_id
     * @param topic_id
     * @param listener
     */
    public static int lockTopic(String community_id, String topic_id, KTNetRequestAdapter listener)
    {
    	// Locks a topic; unlockTopic takes the same fields on its own path.
    	String path = ApiUrls.buildUrl("game/manage/topic/lock");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(community_id));
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    /**
     * 解锁贴子
     * @param community_id
     * @param topic_id
     * @param listener
     */
    public static int unlockTopic(String community_id, String topic_id, KTNetRequestAdapter listener)
    {
    	// Counterpart of lockTopic with identical parameters.
    	String path = ApiUrls.buildUrl("game/manage/topic/unlock");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(community_id));
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    /**
     * 设置"热门"帖子
     * @param community_id
     * @param topic_id
     * @param listener
     */
    public static int highlightTopic(String community_id, String topic_id, KTNetRequestAdapter listener)
    {
    	// Marks a topic as highlighted; such topics are what listHighlightedTopics pages through
    	// from its own list path.
    	String path = ApiUrls.buildUrl("game/manage/topic/highlight");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(community_id));
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    
    /**
     * 取消设置热门帖子
     * @param communityId
     * @param topic_id
     * @param listener
     */
    public static int unhighlightTopic(String communityId, String topic_id, KTNetRequestAdapter listener)
    {
    	// Removes the highlight; the parameter is named communityId here but is sent under the
    	// same community_id key.
    	String path = ApiUrls.buildUrl("game/manage/topic/unhighlight");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(communityId));
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    
    /**
     * 将帖子加入热门
     * @param community_id
     * @param topic_id
     * @param type
     * @param listener
     */
    public static int insertHotTopic(String community_id, String topic_id, int type, KTNetRequestAdapter listener)
    {
    	// Like the other moderation calls, but with an extra int type that is sent as a decimal
    	// string.
    	String path = ApiUrls.buildUrl("game/manage/topic/hot/insert");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("community_id", String.valueOf(community_id));
		r.addParam("topic_id", String.valueOf(topic_id));
		r.addParam("type", String.valueOf(type));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    /**
     * 删除某条回复回复
     * @param replyAnswerId
     * @param listener
     */
    public static int deleteReplyAnswer(long replyAnswerId, KTNetRequestAdapter listener)
    {
    	// Only the answer id is sent; no topic or reply id goes with it.
    	String path = ApiUrls.buildUrl("topic/reply/answer/delete", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("reply_answer_id", String.valueOf(replyAnswerId));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    /**
     * 获取某条回复回复的详情
     * @param replyId
     * @param listener
     * @return
     */
    public static int getReplyAnswerDetail(long replyId, KTNetRequestListener listener)
    {
    	// The argument is named replyId but is sent as reply_answer_id, and the reply is read as
    	// one AnswerList.
    	String path = ApiUrls.buildUrl("topic/reply/answer/detail", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("reply_answer_id", String.valueOf(replyId));
		r.setResponseModel(AnswerList.class);
		return NetRequests.send(r);
    }
    
    /**
     * Pages the answers under one reply with cursor and count; entries under "answers" are read as
     * ReplyAnswer.
     */
    public static int listReplyAnswers(long reply_id, int cursor, int count, KTNetRequestAdapter listener)
    {
    	String path = ApiUrls.buildUrl("topic/reply/answer/list", 3);
		
		KTNetRequest r = NetRequests.createRequest(path, false, listener);
		r.addParam("reply_id", String.valueOf(reply_id));
		r.addParam("cursor", String.valueOf(cursor));
		r.addParam("count", String.valueOf(count));
		r.setResponseModel(new Paginator("answers", ReplyAnswer.class));
		return NetRequests.send(r);
    }
    
    /**
     * 投票
     * @param vote_id
     * @param ids
     * @param listener
     */
    public static int voteTopic(String vote_id, String ids, KTNetRequestAdapter listener)
    {
    	// vote_id is sent under the topic_id key, and ids is one caller-built string sent
    	// unchanged. The reply is read as one Vote.
    	String path = ApiUrls.buildUrl("topic/vote");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("topic_id", vote_id);
		r.addParam("ids", ids);
		r.setMethod(1);
		r.setResponseModel(Vote.class);
		return NetRequests.send(r);
    }
    
    /**
     * 点赞帖子
     * @param topic_id
     * @param listener
     * @return
     */
    public static int likeTopic(String topic_id, KTNetRequestAdapter listener)
    {
    	// Takes the topic id as a String, unlike favoriteTopic's long; the reply is read as a
    	// TopicWithReply page under "topics".
    	String path = ApiUrls.buildUrl("game/topic/like");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		r.setResponseModel(new Paginator("topics", TopicWithReply.class));
		return NetRequests.send(r);
    }
    
    /**
     * 取消点赞帖子
     * @param topic_id
     * @param listener
     * @return
     */
    public static int unlikeTopic(String topic_id, KTNetRequestAdapter listener)
    {
    	// Mirror of likeTopic with the same field and response model, on the delete path.
    	String path = ApiUrls.buildUrl("game/topic/like/delete");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		r.setResponseModel(new Paginator("topics", TopicWithReply.class));
		return NetRequests.send(r);
    }
    
    
    /**
     * Takes a long id and sets no response model, unlike likeTopic.
     */
    public static int favoriteTopic(long topic_id, KTNetRequestAdapter listener)
    {
    	String path = ApiUrls.buildUrl("game/topic/favorite");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    
    /**
     * Mirror of favoriteTopic on the delete path.
     */
    public static int unfavoriteTopic(long topic_id, KTNetRequestAdapter listener)
    {
    	String path = ApiUrls.buildUrl("game/topic/favorite/delete");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("topic_id", String.valueOf(topic_id));
		r.setMethod(1);
		return NetRequests.send(r);
    }
    
	/**
	 * 举报
	 * @param offendertype 待举报内容类型
	 * @param offenderid 待举报的内容id
	 * @param listener
	 */
	public static int reportContent( long offenderid, int offendertype,String reason,
			KTNetRequestAdapter listener) {
		// The content id comes first in the argument list but goes out as type_id, the type as
		// "type" and the reason as "rtype".
		String path = ApiUrls.buildUrl("message/report/create");
		
		KTNetRequest r = NetRequests.createRequest(path, true, listener);
		r.addParam("type", offendertype);
		r.addParam("type_id", offenderid);
		r.addParam("rtype", reason);
		r.setMethod(1);
		return NetRequests.send(r);
	}
}
