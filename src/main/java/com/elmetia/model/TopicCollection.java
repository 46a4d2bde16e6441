/*
 * Parses a topic collection: descriptive fields, a list of Topic objects, share options and an
 * optional ShareReward. create builds a new instance and runs fromJSON with no cache string.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicCollection implements Identifiable, JsonParsable {
    public String collectionId;
    public String title;
    public String content;
    public String iconUrl;
    public String coverIconUrl;
    public ArrayList<Topic> topics;
    public boolean flagged;
    public int viewCount;
    public int likeCount;
    public long createDate;
    public long createTimeMs;
    public String shareUrl;
    public String shareTitle;
    public String shareSummary;
    public String shareImageUrl;
    public ShareReward shareReward;

    @Override
    public String getId() {
        return collectionId;
    }

    @Override
    public void fromJSON(JSONObject json, String cachedJson) {
        if(json != null) {
            collectionId = json.optString("collection_id");
            title = json.optString("title");
            content = json.optString("content");
            iconUrl = json.optString("icon_url");
            coverIconUrl = json.optString("cover_icon_url");
            // Any flag above 0 counts as flagged, so a missing key or 0 gives false.
            flagged = json.optInt("flag") > 0;
            viewCount = json.optInt("view_count");
            likeCount = json.optInt("like_count");
            createDate = json.optLong("create_date");
            // create_date is multiplied by 1000 into createTimeMs, e.g. 1500 becomes 1500000. Both
            // are 0 when the key is missing.
            createTimeMs = createDate * 1000;
            JSONArray topicsArr = json.optJSONArray("topics");
            // topics stays null when the array is absent, and an empty array gives an empty list.
            // Each entry goes to Topic.parse as optJSONObject returns it, which is null for a
            // non-object entry.
            if(topicsArr != null) {
                topics = new ArrayList<Topic>();
                for(int i = 0; i < topicsArr.length(); ++i) {
                    JSONObject obj = topicsArr.optJSONObject(i);
                    Topic t = Topic.parse(obj);
                    topics.add(t);
                }
            }

            shareUrl = json.optString("share_url");

            JSONObject shareObj = json.optJSONObject("share_options");
            // The three share fields are set only when share_options exists, while shareUrl is
            // read from the top level on every parse.
            if(shareObj != null) {
                shareImageUrl = shareObj.optString("image_url");
                shareTitle = shareObj.optString("title");
                shareSummary = shareObj.optString("summary");
            }

            JSONObject rewardObj = json.optJSONObject("share_reward");
            // shareReward stays null without a share_reward object.
            if(rewardObj != null) {
                shareReward = ShareReward.create(rewardObj);
            }
        }
    }

    public static TopicCollection create(JSONObject json) {
        TopicCollection tc = new TopicCollection();
        tc.fromJSON(json, null);
        return tc;
    }
}
