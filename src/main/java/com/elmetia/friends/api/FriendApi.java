package com.elmetia.friends.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.s.pagination.FriendsActionPagination;
import com.elmetia.model.ActivityItem;
import com.elmetia.model.BatchResult;
import com.elmetia.model.ChatActiveRequest;
import com.elmetia.model.EmptyModel;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.Game;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.model.UserStatus;
import com.elmetia.net.NetRequests;

public class FriendApi {
	public static int listFriendRequests(int cursor, int count, long time, KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.getUrl("friendlist/friendship_requests/list"), true, listener);
		cmd.addParameter("cursor", cursor);
		cmd.addParameter("count", count);
		cmd.addParameter("time", time);
		cmd.setResultModel(new Paginator("requests", FriendRequest.class));
		return NetRequests.send(cmd);
	}
	
	/**
	 * 列出好友动态
	 */
	public static int listFriendActions(int cursor, int count, KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.getUrl("friendlist/action/list"), true, listener);
		cmd.addParameter("cursor", cursor);
		cmd.addParameter("count", (Object) (count+""));
		cmd.setResultModel(new FriendsActionPagination("actions", ActivityItem.class));
		return NetRequests.send(cmd);
	}
	
	public static int listFriends(KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.getUrl("friendlist/friends/list_by"), true, listener);
		cmd.addParameter("joingame", 0);
		cmd.setResultModel(new Paginator("users", UserModel.class));
		return NetRequests.send(cmd);
	}
	
	/**
	 * 拉取最近活跃的用户列表
	 */
	public static int listLivelyUsers(NetRequests.NetRequestOptions requestOptions, int q_count, KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.getUrl("game/user/lively_list/exact"), false, requestOptions, listener);
		cmd.addParameter("count", q_count);
		cmd.setResultModel(new Paginator("users", UserModel.class));
		return NetRequests.send(cmd);
	}
	
	/**
	 * 拉取特定用户玩过游戏列表
	 */
	public static int listUserGames(NetRequests.NetRequestOptions requestOptions, String userIds, KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.getUrl("user/game/list"), false, requestOptions, listener);
		cmd.addParameter("user_id", (Object) (userIds+""));
		cmd.addParameter("pageindex", 0);
		cmd.addParameter("pagesize", 30);
		cmd.addParameter("sortby", 0);
		cmd.addParameter("sorttype", 0);
		cmd.addParameter("time",0);
		cmd.setResultModel(new Paginator("games", Game.class));
		return NetRequests.send(cmd);
	}
	
	/**
	 * 发出好友请求
	 */
	public static int requestFriendship(String userId, KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.getUrl("friendlist/friendships/request"), true, listener);
		cmd.addParameter("target_user_id", (Object) userId);
		cmd.setMethod(1);
		cmd.setResultClass(BatchResult.class);
		return NetRequests.send(cmd);
	}
	
	/**
	 * 查询好友状态
	 */
	public static int showFriendship(String sourceUserId, String targetUserId, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.getUrl("friendlist/friendships/show"), true, listener);
		request.addParameter("source_user_id", (Object) sourceUserId);
		request.addParameter("target_user_id", (Object) targetUserId);
		request.setOption("sign-required", true);
		request.setResultClass(UserStatus.class);
		return NetRequests.send(request);
	}
	
	/**
	 * 按用户标识查询用户
	 */
	public static int listSpecifiedUsers(String userIds, String userType, String specify, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.getUrl("friendlist/user/specify"), true, listener);
		request.addParameter("count", (Object) userIds);
		request.addParameter("user_type", (Object) userType);
		request.addParameter("specify", (Object) specify);
		request.setResultModel(new Paginator("users", UserModel.class));
		return NetRequests.send(request);
	}
	
	/**
	 * 匹配用户名的相关的用户列表
	 */
	public static int searchUsers(String keyword, String cursor, String count, String time, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.getUrl("friendlist/user/search"), true, listener);
		request.addParameter("keyword", (Object) keyword);
		request.addParameter("cursor", (Object) cursor);
		request.addParameter("count", (Object) count);
		request.addParameter("time", (Object) time);
		request.addParameter("search_username", 1);
		request.setResultModel(new Paginator("users", UserModel.class));
		return NetRequests.send(request);
	}
	
	/**
	 * 拒绝所有好友请求
	 */
	public static int denyAllRequests(KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.getUrl("friendlist/friendships/denyall"), true, listener);
		request.setMethod(1);
		request.setResultModel(new FriendsActionPagination("actions", ActivityItem.class));
		return NetRequests.send(request);
	}
	
	/**
	 * 查询特定用户的朋友列表
	 */
	public static int listFriendsBy(String targetUserId, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.getUrl("friendlist/friends/list_by"), true, listener);
		if(!TextUtils.isEmpty(targetUserId))
			request.addParameter("target_user_id", (Object) targetUserId);
		request.addParameter("joingame", 0);
		request.setResultModel(new Paginator("users", UserModel.class));
		return NetRequests.send(request);
	}
	
	
	public static int listActiveChatUsers(KTNetRequestAdapter listenr) {

		KTNetRequest request = NetRequests.createRequest(ApiUrls.getUrl("chat/user/active"), false, listenr);
		request.setMethod(1);
		request.setResultClass(EmptyModel.class);
		return NetRequests.send(request);
	}
	
	public static int removeFriendship(String targetUserId, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.getUrl("friendlist/friendships/remove"), true, listener);
		request.addParameter("target_user_id", (Object) targetUserId);
		request.setMethod(1);
		return NetRequests.send(request);
	}
	
	/**
	 * 接受好友请求
	 */
	public static int acceptFriendship(String requestId, KTNetRequestAdapter actionListener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.getUrl("friendlist/friendships/accept"), true, actionListener);
		request.addParameter("request_id", (Object) requestId);
		request.setMethod(1);
		request.setResultClass(ChatActiveRequest.class);
		return NetRequests.send(request);
	}
	
	/**
	 * 拒绝好友请求
	 */
	public static int denyFriendship(String requestId, KTNetRequestAdapter actionListener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.getUrl("friendlist/friendships/deny"), true, actionListener);
		request.addParameter("request_id", (Object) requestId);
		request.setMethod(1);
		request.setResultModel(new FriendsActionPagination("actions", ActivityItem.class));
		return NetRequests.send(request);
	}
}
