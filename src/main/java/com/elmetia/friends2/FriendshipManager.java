/*
 * Adapts FriendApi calls to the public KTFriendship listener interfaces. Each method first checks
 * SdkConfig.standaloneMode. When it is off, the listener gets a failure with an error from
 * Analytics.createError and no request is sent. Otherwise the method sends the request, converts
 * the parsed model in onFinish, and reports the first-launch analytics event after sending.
 */
package com.elmetia.friends2;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.SdkConfig;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.model.BatchResult;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;
import com.elmetia.sdk.R;

import java.util.ArrayList;

public class FriendshipManager {
	/**
	 * 拉取玩家的好友列表
	 * 
	 * @param listener 结果回调
	 */
	public static void getFriends(final KTFriendship.OnGetFriendsListener listener) {
		if(!SdkConfig.standaloneMode){
			// A null listener is allowed only on this path; the network callback calls the
			// listener without checking for null.
			if(listener!=null) listener.onGetFriendsResult(false, null, 0, com.elmetia.tools.Analytics.createError());
		}else{
			FriendApi.listFriends(new KTNetRequestAdapter() {

				@Override
				public void onFinish(KTNetRequest request, boolean isSuccess, Object resultObject, Object errorObject) {

					if (isSuccess) {
						Paginator userPaginator = (Paginator) resultObject;
						ArrayList<KTUser> result = new ArrayList<KTUser>();
						// Each item is a UserModel because listFriends sets that item class;
						// toUser maps it to the public KTUser.
						for(JsonParsable user : userPaginator.getItems()){
							result.add(((UserModel)user).toUser());
						}
						listener.onGetFriendsResult(isSuccess, result, result.size(), null);
					}
					else {
						listener.onGetFriendsResult(isSuccess, null, 0, (KTError) errorObject);
					}
				}
			});
			// Runs right after sending, whatever the result turns out to be.
			Analytics.reportFirstLaunch(AppContext.getContext());
		}
	}

	/**
	 * 通过用户id添加好友
	 */
	public static void addFriends(ArrayList<String> userIds, final KTFriendship.OnAddFriendsListener listener) {
		if(!SdkConfig.standaloneMode){
			if(listener!=null) listener.onAddFriendResult(false, 0, com.elmetia.tools.Analytics.createError());
		}else{
			// Builds a comma-separated id list. For example, ["a","b"] becomes "a,b," and the
			// trailing comma is trimmed to give "a,b". An empty list sends "".
			String request = "";
			for (String uid : userIds)
				request += uid + ",";
			if (request.length() > 0)
				request = request.substring(0, request.length() - 1);

			FriendApi.requestFriendship(request, new KTNetRequestAdapter() {
	
				@Override
				public void onFinish(KTNetRequest req, boolean isSuccess, Object resultObject, Object errorObj) {
					BatchResult result = (BatchResult) resultObject;
					// A successful response with successCount 0 is still reported as a failure.
					if (!isSuccess || result.successCount == 0) {
						KTError error = (KTError) errorObj;
						if (error == null && result != null && result.successCount == 0) {
							// When nothing was added and the server sent no error, a KTError with
							// code 0 and the kt_update_failed text is supplied.
							error = new KTError(0, AppContext.getContext().getResources().getString(R.string.kt_update_failed));
						}
						listener.onAddFriendResult(false, result != null ? result.successCount : 0, error);
					}
					else {
						listener.onAddFriendResult(isSuccess, result.successCount, null);
					}
				}
			});
			Analytics.reportFirstLaunch(AppContext.getContext());
		}
	}
}
