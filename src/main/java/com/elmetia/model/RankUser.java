/*
 * Holds one leaderboard row parsed from the object JSONUtil.getJSONObject selects with key and
 * json, and converts it into the public KTUser type through toUser. gameUserId comes from
 * login_user_id and nickname from nick_name. getId returns the friend rank text.
 */
package com.elmetia.model;

import android.text.TextUtils;

import com.elmetia.core.Identifiable;
import com.elmetia.open.KTUser;

import org.json.JSONObject;

public class RankUser implements Identifiable, JsonParsable {
    public String  friendRank;

    public String  rank;
    public String  score;

    public String  scoreTag;
    public long    originScore;

    public String  userId;
    public String  nickname;
    public String  headUrl;
    public String  gameUserId;
    public int     gender;
    private int    isFriend;
    private String city;
    private String province;
    private String country;

    public KTUser toUser() {
        KTUser user = new KTUser();
        user.setUserId(userId);
        user.setNickname(nickname);
        user.setHeaderUrl(headUrl);
        user.setScore(score);
        // Prefers rank and falls back to friendRank when rank is empty; with both empty the rank
        // is 0. For example, rank "" and friendRank "12" give 12.
        String rankText = rank;
        if (TextUtils.isEmpty(rank)) {
            rankText = friendRank;
        }
        // A non-empty rank text must be a decimal integer, or Long.parseLong throws
        // NumberFormatException out of toUser.
        user.setRank(TextUtils.isEmpty(rankText) ? 0 : Long.parseLong(rankText));
        user.setScoreTag(scoreTag);
        user.setOriginScore(originScore);
        user.setGameUserId(gameUserId);
        user.setGender(gender);
        user.setCity(city);

        return user;
    }

    @Override
    public void fromJSON(JSONObject json, String key) {
        JSONObject userJson = com.lanvotec.util.JSONUtil.getJSONObject(key, json);
        if (userJson != null) {
            // optString yields an empty string for a missing key, so the rank fields are never
            // null after parsing a selected object. If no object is selected, all fields keep
            // their previous values.
            friendRank = userJson.optString("friend_rank");
            rank = userJson.optString("rank");
            score = userJson.optString("score");
            scoreTag = userJson.optString("score_tag");
            originScore = userJson.optLong("origin_score");
            userId = userJson.optString("user_id");
            nickname = userJson.optString("nick_name");
            headUrl = userJson.optString("head_url");
            gameUserId = userJson.optString("login_user_id");
            gender = userJson.optInt("gender");
            isFriend = userJson.optInt("is_friend");
            city = userJson.optString("city");
            province = userJson.optString("province");
            country = userJson.optString("country");
        }
    }

    @Override
    public String getId() {
        return friendRank;
    }

}
