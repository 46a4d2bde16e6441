/*
 * Builds and sends the friend-related network requests. Each static method creates a request for
 * one endpoint path through ApiUrls.buildUrl, adds parameters, sets the model the response is
 * parsed into, and passes it to NetRequests.send, returning that call's int. Results reach the
 * caller through the supplied KTNetRequestAdapter. The methods share no state, so they can be
 * called in any order. List endpoints parse into Paginator or FriendsActionPagination, keyed by
 * the JSON array name; the write calls use setMethod(1).
 */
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
	/**
	 * Fetches a page of incoming friend requests. cursor and count select the page, time is passed
	 * through unchanged, and the items under "requests" are parsed as FriendRequest.
	 */
	public static int listFriendRequests(int cursor, int count, long time, KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/friendship_requests/list"), true, listener);
		cmd.addParam("cursor", cursor);
		cmd.addParam("count", count);
		cmd.addParam("time", time);
		cmd.setResponseModel(new Paginator("requests", FriendRequest.class));
		return NetRequests.send(cmd);
	}
	
	/**
	 * 列出好友动态
	 */
	public static int listFriendActions(int cursor, int count, KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/action/list"), true, listener);
		cmd.addParam("cursor", cursor);
		// count is sent as a string here, while listFriendRequests sends it as an int. For
		// example, 20+"" gives "20", and the Object cast picks the Object overload of addParam.
		cmd.addParam("count", (Object) (count+""));
		// FriendsActionPagination reads the "actions" array into ActivityItem objects.
		cmd.setResponseModel(new FriendsActionPagination("actions", ActivityItem.class));
		return NetRequests.send(cmd);
	}
	
	/**
	 * Sends joingame=0 and no target_user_id, so this is the same request listFriendsBy makes for
	 * an empty id.
	 */
	public static int listFriends(KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/friends/list_by"), true, listener);
		cmd.addParam("joingame", 0);
		cmd.setResponseModel(new Paginator("users", UserModel.class));
		return NetRequests.send(cmd);
	}
	
	/**
	 * 拉取最近活跃的用户列表
	 */
	public static int listLivelyUsers(NetRequests.RequestOptions requestOptions, int q_count, KTNetRequestAdapter listener) {
		// Unlike the friendlist calls, this passes false as the second createRequest argument and
		// forwards the caller's RequestOptions.
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.buildUrl("game/user/lively_list/exact"), false, requestOptions, listener);
		cmd.addParam("count", q_count);
		cmd.setResponseModel(new Paginator("users", UserModel.class));
		return NetRequests.send(cmd);
	}
	
	/**
	 * 拉取特定用户玩过游戏列表
	 */
	public static int listUserGames(NetRequests.RequestOptions requestOptions, String userIds, KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.buildUrl("user/game/list"), false, requestOptions, listener);
		// Concatenating with "" turns a null userIds into the text "null" instead of dropping the
		// parameter.
		cmd.addParam("user_id", (Object) (userIds+""));
		// Paging and sorting are fixed: page index 0, 30 games, sort fields 0 and time 0. Callers
		// cannot ask for a later page.
		cmd.addParam("pageindex", 0);
		cmd.addParam("pagesize", 30);
		cmd.addParam("sortby", 0);
		cmd.addParam("sorttype", 0);
		cmd.addParam("time",0);
		cmd.setResponseModel(new Paginator("games", Game.class));
		return NetRequests.send(cmd);
	}
	
	/**
	 * 发出好友请求
	 */
	public static int requestFriendship(String userId, KTNetRequestAdapter listener) {
		KTNetRequest cmd = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/friendships/request"), true, listener);
		// Accepts one id or several; addFriends joins several ids with commas before calling this.
		cmd.addParam("target_user_id", (Object) userId);
		cmd.setMethod(1);
		// BatchResult carries successCount, which FriendshipManager.addFriends uses to decide
		// whether the call succeeded.
		cmd.setResponseModel(BatchResult.class);
		return NetRequests.send(cmd);
	}
	
	/**
	 * 查询好友状态
	 */
	public static int showFriendship(String sourceUserId, String targetUserId, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/friendships/show"), true, listener);
		request.addParam("source_user_id", (Object) sourceUserId);
		request.addParam("target_user_id", (Object) targetUserId);
		// Among these requests, only this one sets the "sign-required" extra.
		request.putExtra("sign-required", true);
		request.setResponseModel(UserStatus.class);
		return NetRequests.send(request);
	}
	
	/**
	 * 按用户标识查询用户
	 */
	public static int listSpecifiedUsers(String userIds, String userType, String specify, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/user/specify"), true, listener);
		request.addParam("count", (Object) userIds);
		request.addParam("user_type", (Object) userType);
		request.addParam("specify", (Object) specify);
		request.setResponseModel(new Paginator("users", UserModel.class));
		return NetRequests.send(request);
	}
	
	/**
	 * 匹配用户名的相关的用户列表
	 */
	public static int searchUsers(String keyword, String cursor, String count, String time, KTNetRequestAdapter listener) {
		// All paging values arrive as strings and are passed unchanged; search_username=1 is
		// always added.
		KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/user/search"), true, listener);
		request.addParam("keyword", (Object) keyword);
		request.addParam("cursor", (Object) cursor);
		request.addParam("count", (Object) count);
		request.addParam("time", (Object) time);
		request.addParam("search_username", 1);
		request.setResponseModel(new Paginator("users", UserModel.class));
		return NetRequests.send(request);
	}
	
	/**
	 * 拒绝所有好友请求
	 */
	public static int denyAllRequests(KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/friendships/denyall"), true, listener);
		request.setMethod(1);
		// The response is parsed with the same actions pagination that listFriendActions uses.
		request.setResponseModel(new FriendsActionPagination("actions", ActivityItem.class));
		return NetRequests.send(request);
	}
	
	/**
	 * 查询特定用户的朋友列表
	 */
	public static int listFriendsBy(String targetUserId, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/friends/list_by"), true, listener);
		// TextUtils.isEmpty is true for both null and "", so either way target_user_id is left out
		// and the request matches listFriends.
		if(!TextUtils.isEmpty(targetUserId))
			request.addParam("target_user_id", (Object) targetUserId);
		request.addParam("joingame", 0);
		request.setResponseModel(new Paginator("users", UserModel.class));
		return NetRequests.send(request);
	}
	
	
	public static int listActiveChatUsers(KTNetRequestAdapter listenr) {

		// Sends no parameters and passes false as the second argument; it parses into EmptyModel,
		// so callers learn only success or failure.
		KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("chat/user/active"), false, listenr);
		request.setMethod(1);
		request.setResponseModel(EmptyModel.class);
		return NetRequests.send(request);
	}
	
	public static int removeFriendship(String targetUserId, KTNetRequestAdapter listener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/friendships/remove"), true, listener);
		request.addParam("target_user_id", (Object) targetUserId);
		request.setMethod(1);
		// No response model is set here, unlike the other write calls.
		return NetRequests.send(request);
	}
	
	/**
	 * 接受好友请求
	 */
	public static int acceptFriendship(String requestId, KTNetRequestAdapter actionListener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/friendships/accept"), true, actionListener);
		request.addParam("request_id", (Object) requestId);
		request.setMethod(1);
		// Accepting parses into ChatActiveRequest, while denyFriendship parses into the actions
		// pagination.
		request.setResponseModel(ChatActiveRequest.class);
		return NetRequests.send(request);
	}
	
	/**
	 * 拒绝好友请求
	 */
	public static int denyFriendship(String requestId, KTNetRequestAdapter actionListener) {
		KTNetRequest request = NetRequests.createRequest(ApiUrls.buildUrl("friendlist/friendships/deny"), true, actionListener);
		request.addParam("request_id", (Object) requestId);
		request.setMethod(1);
		request.setResponseModel(new FriendsActionPagination("actions", ActivityItem.class));
		return NetRequests.send(request);
	}
}
