/*
 * Holds one page of a friends leaderboard: the generic Paginator state, leaderboard metadata, and
 * the current user's rank and score. fromJSON lets the superclass parse first, then overwrites the
 * cursors and total from this response's own keys and rebuilds the item list by creating an
 * itemClass instance for each entry. toPaginator copies all of this into a KTLeaderboardPaginator
 * and converts each item to a KTUser, so it only reflects data after fromJSON has run.
 */
package com.elmetia.s.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonParsable;
import com.elmetia.model.Paginator;
import com.elmetia.model.RankUser;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendLeaderboardPagination extends Paginator {

    public String leaderboardId;
    
    public String leaderboardName;
    
    public String leaderboardIcon;
    
    public int myRank;
    
    public String myScore;
    
    public String myScoreTag;
    
    /**
     * Unlike the string myScore, this is read as a number from my_origin_score and is 0 when that
     * key is absent.
     */
    public long myOriginScore;
    
    public String periodicalSummaryId;

    public FriendLeaderboardPagination(String name, Class itemClazz) {
        super(name, itemClazz);
    }
    
    /**
     * Every item is cast to RankUser, so itemClass must be RankUser or a subclass, or a
     * ClassCastException is thrown. The item count comes from the converted list, so 5 parsed rows
     * give setItemCount(5).
     */
    public KTLeaderboardPaginator toPaginator() {
        KTLeaderboardPaginator leaderboardPaginator = new KTLeaderboardPaginator();
        
        leaderboardPaginator.setLeaderboardIcon(leaderboardIcon);
        leaderboardPaginator.setLeaderboardId(leaderboardId);
        leaderboardPaginator.setLeaderboardName(leaderboardName);
        leaderboardPaginator.setNextCursor(nextCursorStr);
        leaderboardPaginator.setPreviousCursor(previousCursorStr);
        leaderboardPaginator.setTotal(total);
        leaderboardPaginator.setMyRank(myRank);
        leaderboardPaginator.setMyScore(myScore);
        leaderboardPaginator.setMyScoreTag(myScoreTag);
        leaderboardPaginator.setMyOriginScore(myOriginScore);
        leaderboardPaginator.setPeriodicalSummaryId(periodicalSummaryId);
        
        ArrayList<KTUser> userList = new ArrayList<KTUser>();
        for(JsonParsable item : items) {
            KTUser user = ((RankUser)item).toUser();
            userList.add(user);
        }
        
        leaderboardPaginator.setItemCount(userList.size());
        leaderboardPaginator.setUsers(userList);
        
        return leaderboardPaginator;
    }
    
    @Override
    public void fromJSON(JSONObject json, String type) {
        // The superclass runs first so that the assignments below win for the cursors, total and
        // items.
        super.fromJSON(json, type);
        // Past the superclass call, a null json changes none of this class's fields and leaves
        // them as the previous parse set them.
        if(json != null) {
            leaderboardId = json.optString("leaderboard_id");
            leaderboardName = json.optString("leaderboard_name");
            leaderboardIcon = json.optString("leaderboard_icon");
            previousCursorStr = json.optString("previous_cursor_str");
            nextCursorStr = json.optString("next_cursor_str");
            // optInt and optString fall back to 0 and an empty string for absent keys, so missing
            // metadata never leaves a field null here.
            total = json.optInt("total");
            myRank = json.optInt("my_rank");
            myScore = json.optString("my_score");
            myScoreTag = json.optString("my_score_tag");
            myOriginScore = json.optLong("my_origin_score");
            periodicalSummaryId = json.optString("periodical_summary_id");
            
            JSONArray objectArray = json.optJSONArray(itemsKey);
            int arrLen = objectArray == null ? 0 : objectArray.length();
            JSONObject objectJson = null;
            // A fresh list on each call stops entries from piling up across parses.
            items = new ArrayList<JsonParsable>();
            for(int i=0; i<arrLen; i++) {
                try {
                    if(itemClass != null && JsonParsable.class.isAssignableFrom(itemClass)) {
                        // newInstance needs an accessible no-argument constructor. When it fails,
                        // the error is logged and that entry is skipped, so the list can be
                        // shorter than the array. When itemClass is null or not a JsonParsable, no
                        // items are added at all.
                        JsonParsable item = (JsonParsable)itemClass.newInstance();
                        objectJson = objectArray.optJSONObject(i);
                        item.fromJSON(objectJson, type);
                        items.add(item);
                    }
                } catch (InstantiationException ee) {
                    KTLog.error("KTFriendLeaderboardPagination", "", ee);
                } catch (IllegalAccessException ee) {
                    KTLog.error("KTFriendLeaderboardPagination", "", ee);
                }
            }
        }
    }
}
