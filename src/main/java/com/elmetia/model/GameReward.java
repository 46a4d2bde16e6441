/*
 * Parses a game's reward status and reward contents; each contents element becomes an entry of the
 * rewards list through KTRewardItem.createFromJSON.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameReward implements Identifiable, JsonParsable {

    public int                   gameId;
    public boolean               hasReward;
    public ArrayList<JsonParsable> rewards;

    public String                msgId;

    @Override
    public void fromJSON(JSONObject json, String key) {
        JSONObject gameJson = com.lanvotec.util.JSONUtil.getJSONObject(key, json);

        if (gameJson != null) {
            gameId = gameJson.optInt("game_id");
            // Any positive value means true, so 0, a negative number or a missing key all mean
            // false.
            hasReward = gameJson.optInt("has_reward") > 0;
            JSONObject rewardInfoJson = gameJson.optJSONObject("reward");
            // Without a reward object, msgId and rewards keep their previous values, so rewards
            // stays null on a new instance. With one, rewards is a fresh list even when contents
            // is missing.
            if (rewardInfoJson != null) {
                msgId = rewardInfoJson.optString("msg_id");
                JSONArray contentsArray = rewardInfoJson.optJSONArray("contents");
                int len = contentsArray == null ? 0 : contentsArray.length();
                rewards = new ArrayList<JsonParsable>();
                for (int i = 0; i < len; i++) {
                    JSONObject rewardJson = contentsArray.optJSONObject(i);
                    rewards.add(KTRewardItem.createFromJSON(rewardJson));
                }
            }
        }
    }

    @Override
    public String getId() {
        return null;
    }
}
