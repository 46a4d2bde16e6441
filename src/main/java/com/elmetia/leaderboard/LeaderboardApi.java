/*
 * Wraps the leaderboard request builders as static calls that turn each network completion into a
 * listener callback. The query methods report first launch with the app context before sending,
 * then pass a KTNetRequestAdapter to LeaderboardRequests. On success the response is cast to
 * FriendLeaderboardPagination and converted to a KTLeaderboardPaginator. On failure the error
 * object is cast to KTError and passed with a null paginator. Every callback echoes leaderboardId
 * back, so one listener can serve several boards. The two friends queries check
 * SdkConfig.friendsEnabled before sending anything.
 */
package com.elmetia.leaderboard;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.SdkConfig;
import com.elmetia.leaderboard.request.LeaderboardRequests;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.s.pagination.FriendLeaderboardPagination;
import com.elmetia.tools.Analytics;

public class LeaderboardApi {

	public static final void getFriendsLeaderboard(String leaderboardId, int cursor, int count, KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
		// With friends disabled and a listener present, the listener gets a failure carrying an
		// error built by the imported tools Analytics class, and no request is sent.
		if(!SdkConfig.friendsEnabled && listener != null) {
			listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, Analytics.createError());
			return;
		}
		com.elmetia.analytics.Analytics.reportFirstLaunch(AppContext.getContext());
		// This variant targets the "last" friends endpoint and keeps cursor and count as ints,
		// which the builder boxes into Integer params.
		LeaderboardRequests.requestFriendsLeaderboardLast(leaderboardId, cursor, count, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest req, boolean success, Object response, Object error) {
				if (success) {
					if(listener != null) {
						// The cast holds because the request builder set a
						// FriendLeaderboardPagination as the response model.
						FriendLeaderboardPagination result = (FriendLeaderboardPagination)response;
						KTLeaderboardPaginator paginator = result.toPaginator();
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, paginator, null);
					}
				} else {
					if(listener != null) {
						// The error object is passed through as a KTError; the paginator is null
						// on this path.
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError)error);
					}
				}

			}
		});
	}

	/**
	 * 获取排行榜成员<br>
	 * @param leaderboardId 排行榜id
	 * @param pageIndex 页索引
	 * @param pageSize 页大小
	 * @param listener 监听器
	 */
	public static void getGameLeaderboard(final String leaderboardId, int pageIndex, int pageSize, final KTLeaderboard.OnGetGameLeaderboardListener listener){
		com.elmetia.analytics.Analytics.reportFirstLaunch(AppContext.getContext());
		// Page numbers are stringified by concatenation: 2 and 20 become "2" and "20", sent as
		// pageindex and pagesize by the deprecated builder. A null type means no type param.
		LeaderboardRequests.requestLeaderboardUsersByPage(leaderboardId,null, "" + pageIndex, "" + pageSize, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest req, boolean success, Object response, Object error) {
				if (success) {
					if(listener != null) {
						FriendLeaderboardPagination result = (FriendLeaderboardPagination)response;
						KTLeaderboardPaginator paginator = result.toPaginator();
						listener.onGetGameLeaderboardResult(true, leaderboardId, paginator, null);
					}
				} else if(listener != null) {
					listener.onGetGameLeaderboardResult(false, leaderboardId, null, (KTError)error);
				}
			}

		});
	}


	/**
	 * Reads users/list with cursor and count rather than page numbers, and always passes a null
	 * type.
	 */
	public static void getLeaderboard(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetLeaderboardListener listener) {
		com.elmetia.analytics.Analytics.reportFirstLaunch(AppContext.getContext());
		// user_id is sent only for a logged-in user, and its value is that user's id.
		LeaderboardRequests.requestLeaderboardUsers(LoginManager.isLoggedIn() ? LoginManager.getLoginUser().userId : null , leaderboardId, null,cursor, count, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest req, boolean success, Object response, Object error) {
				if (success) {
					if(listener != null) {
						FriendLeaderboardPagination result = (FriendLeaderboardPagination)response;
						KTLeaderboardPaginator paginator = result.toPaginator();
						listener.onGetLeaderboardResult(success, leaderboardId, paginator, null);
					}
				} else {
					if(listener != null) {
						listener.onGetLeaderboardResult(success, leaderboardId, null, (KTError)error);
					}
				}
			}
		});
	}

	/**
	 * 向指定的排行榜提交分数<br>
	 * @param leaderboardId 排行榜id
	 * @param score 分数
	 * @param scoreTag 客户端透传数据用来识别分数的标签
	 * @param listener 操作完成后的回调
	 */
	public static void reportScore(final String leaderboardId, final long score, final String scoreTag, final KTLeaderboard.OnReportScoreListener listener) {
		// String.valueOf turns the long score into text, e.g. 1500L becomes "1500" for the scores
		// param. Unlike the queries, first launch is reported only after a successful submit.
		LeaderboardRequests.requestScoreSubmit(leaderboardId, String.valueOf(score), scoreTag, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest req, boolean success, Object response, Object error) {
				if (success) {
					// On success, first launch and the submit_score event are logged before the
					// listener hears of the result.
					com.elmetia.analytics.Analytics.reportFirstLaunch(AppContext.getContext());
					Analytics.logEvent("submit_score");
					listener.onReportScoreResult(success, leaderboardId,score,scoreTag, null);
				} else {
					listener.onReportScoreResult(success, leaderboardId,score,scoreTag, (KTError)error);
				}
			}
		});
	}

	public static void getFriendsLeaderboardPage(final String leaderboardId, int pageIndex, int pageSize, final KTLeaderboard.OnGetFriendsLeaderboardListener listener) {
		if(!SdkConfig.friendsEnabled && listener != null) {
			listener.onGetFriendsLeaderboardResult(false, leaderboardId, null, Analytics.createError());
			return;
		}
		com.elmetia.analytics.Analytics.reportFirstLaunch(AppContext.getContext());
		// The builder sends pageIndex under cursor and pageSize under count, so pageIndex 0 and
		// pageSize 20 go out as cursor="0" and count="20".
		LeaderboardRequests.requestFriendsLeaderboard(leaderboardId,null, "" + pageIndex, "" + pageSize, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest req, boolean success, Object response, Object error) {
				if (success) {
					if(listener != null) {
						FriendLeaderboardPagination result = (FriendLeaderboardPagination)response;
						KTLeaderboardPaginator paginator = result.toPaginator();
						listener.onGetFriendsLeaderboardResult(success, leaderboardId, paginator, null);
					}
				} else if(listener != null) {
					listener.onGetFriendsLeaderboardResult(success, leaderboardId, null, (KTError)error);
				}
			}
		});
	}
	
	/**
	 * Same callback shape as getLeaderboard, but it reads users/list/last, and the builder itself
	 * decides whether to add user_id.
	 */
	public static final void getLeaderboardLast(final String leaderboardId, int cursor, int count, final KTLeaderboard.OnGetLeaderboardListener listener) {
		com.elmetia.analytics.Analytics.reportFirstLaunch(AppContext.getContext());
		LeaderboardRequests.requestLeaderboardUsersLast(leaderboardId, cursor, count, new KTNetRequestAdapter() {
			@Override
			public void onFinish(KTNetRequest req, boolean success, Object response, Object error) {
				if (success) {
					if(listener != null) {
						FriendLeaderboardPagination result = (FriendLeaderboardPagination)response;
						KTLeaderboardPaginator paginator = result.toPaginator();
						listener.onGetLeaderboardResult(success, leaderboardId, paginator, null);
					}
				} else {
					if(listener != null) {
						listener.onGetLeaderboardResult(success, leaderboardId, null, (KTError)error);
					}
				}
			}
		});
	}

}
