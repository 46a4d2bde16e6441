/*
 * Parses a request about a target user's group chat state; only target_chat_active, target_user_id
 * and request_id are read.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class ChatActiveRequest implements JsonParsable {

	public String targetUserId;
	public String requestId;
	public boolean targetChatActive; // 目标用户是否激活群组聊天

	public String reason;

	@Override
	public void fromJSON(JSONObject json, String key) {
		if (json != null) {
			// Any positive value counts as active.
			targetChatActive = (json.optInt("target_chat_active") > 0) ? true	: false;
			targetUserId = json.optString("target_user_id");
			requestId = json.optString("request_id");
		}
	}

}
