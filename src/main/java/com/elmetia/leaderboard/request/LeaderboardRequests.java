/*
 * Builds and sends the leaderboard HTTP requests. Each method creates a KTNetRequest through
 * NetRequests.createRequest with a URL from ApiUrls.buildUrl and adds its parameters. It then sets
 * a FriendLeaderboardPagination response model over "leaderboards" with RankUser items, so the
 * adapter receives a parsed page. Each returns the int from NetRequests.send. The flag given to
 * createRequest is true for the friends and score endpoints and false for the users lists.
 */
package com.elmetia.leaderboard.request;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.login.LoginManager;
import com.elmetia.model.RankUser;
import com.elmetia.net.NetRequests;
import com.elmetia.s.pagination.FriendLeaderboardPagination;

public class LeaderboardRequests {

	public static int requestFriendsLeaderboard(String boardId, String type, String pageIndex, String pageSize, KTNetRequestAdapter adapter) {
		KTNetRequest req = NetRequests.createRequest(ApiUrls.buildUrl("leaderboard/friends/list"), true, adapter);
		// user_id is added only for a logged-in user; otherwise the request goes without it.
		if(LoginManager.isLoggedIn())
			req.addParam("user_id", LoginManager.getLoginUser().userId);
		req.addParam("leaderboard_id", boardId);
		// type is sent only when non-null; the callers in LeaderboardApi pass null.
		if(type != null) {
			req.addParam("type", type);
		}
		// The string page values go out under cursor and count, not pageindex and pagesize.
		req.addParam("cursor", pageIndex);
		req.addParam("count", pageSize);
		req.setResponseModel(new FriendLeaderboardPagination("leaderboards", RankUser.class));
		return NetRequests.send(req);
	}
	
	public static int requestFriendsLeaderboardLast(String boardId, int cursor, int count, KTNetRequestAdapter adapter) {
		KTNetRequest req = NetRequests.createRequest(ApiUrls.buildUrl("leaderboard/friends/list/last"), true, adapter);
		if(LoginManager.isLoggedIn())
			req.addParam("user_id", LoginManager.getLoginUser().userId);
		req.addParam("leaderboard_id", boardId);
		// Cursor and count are boxed as Integer here, while the other list builders send strings.
		req.addParam("cursor", Integer.valueOf(cursor));
		req.addParam("count", Integer.valueOf(count));
		req.setResponseModel(new FriendLeaderboardPagination("leaderboards", RankUser.class));
		return NetRequests.send(req);
	}

	/**
	 * The caller chooses user_id through friendId; a null friendId leaves the parameter out.
	 */
	public static int requestLeaderboardUsers(String friendId, String boardId, String type, int cursor, int count, KTNetRequestAdapter adapter) {
		KTNetRequest req = NetRequests.createRequest(ApiUrls.buildUrl("leaderboard/users/list"), false, adapter);
		if(friendId != null) {
			req.addParam("user_id", friendId);
		}
		req.addParam("leaderboard_id", boardId);
		if(type != null) {
			req.addParam("type", type);
		}
		// Ints are stringified by concatenation, e.g. cursor 0 and count 50 become "0" and "50".
		req.addParam("cursor", "" + cursor);
		req.addParam("count", "" + count);
		req.setResponseModel(new FriendLeaderboardPagination("leaderboards", RankUser.class));
		return NetRequests.send(req);
	}

	@Deprecated
	public static int requestLeaderboardUsersByPage(String boardId, String type, String pageIndex, String pageSize, KTNetRequestAdapter adapter) {
		KTNetRequest req = NetRequests.createRequest(ApiUrls.buildUrl("leaderboard/users/list"), false, adapter);
		if(LoginManager.isLoggedIn())
			req.addParam("user_id", LoginManager.getLoginUser().userId);
		req.addParam("leaderboard_id", boardId);
		if(type != null) {
			req.addParam("type", type);
		}
		// Same path as requestLeaderboardUsers, but paging goes under pageindex and pagesize.
		req.addParam("pageindex", pageIndex);
		req.addParam("pagesize", pageSize);
		req.setResponseModel(new FriendLeaderboardPagination("leaderboards", RankUser.class));
		return NetRequests.send(req);
	}

	public static int requestLeaderboardUsersLast(String boardId, int cursor, int count, KTNetRequestAdapter adapter) {
		KTNetRequest req = NetRequests.createRequest(ApiUrls.buildUrl("leaderboard/users/list/last"), false, adapter);
		if(LoginManager.isLoggedIn())
			req.addParam("user_id", LoginManager.getLoginUser().userId);
		req.addParam("leaderboard_id", boardId);
		req.addParam("cursor", Integer.valueOf(cursor));
		req.addParam("count", Integer.valueOf(count));
		req.setResponseModel(new FriendLeaderboardPagination("leaderboards", RankUser.class));
		return NetRequests.send(req);
	}



	/**
	 * No user_id is added here, and the score arrives already converted to a string.
	 */
	public static int requestScoreSubmit(String leaderboardId, String scores, String scoreTag, KTNetRequestAdapter adapter) {
		KTNetRequest req = NetRequests.createRequest(ApiUrls.buildUrl("leaderboard/score/submit"), true, adapter);
		req.addParam("leaderboard_id", leaderboardId);
		req.addParam("scores", scores);
		req.addParam("score_tag", scoreTag);
		req.setMethod(1);
		// The same pagination model as the list requests is set, so a submit response is parsed
		// the same way before the adapter sees it.
		req.setResponseModel(new FriendLeaderboardPagination("leaderboards", RankUser.class));
		
		return NetRequests.send(req);
	}


}
