/*
 * Part of the stand-in for the game's backend server: the hot page's data. game/mainpage answers
 * the featured content seeded from standin/hot.json (state "hot": topics, topic_images,
 * topic_videos, collections, collection_more, games, as the SDK's DiscoverResult reads them);
 * game/user/lively_list/exact answers up to "count" users, those logged in first.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;


public class HotRoutes {

    public static void register(StandInServer server) {
        server.seed("hot", "hot.json");
        server.route("game/mainpage", (call, s) -> StandInServer.ok(s.state.getJSONObject("hot")));
        server.route("game/user/lively_list/exact", (call, s) -> {
            int count = Integer.parseInt(call.param("count"));
            JSONArray users = s.state.getJSONArray("users");
            JSONArray lively = new JSONArray();
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < users.length() && lively.length() < count; i++) {
                    JSONObject user = users.getJSONObject(i);
                    if (user.has("user_token") == (pass == 0)) {
                        JSONObject copy = new JSONObject(user.toString());
                        copy.remove("password_hash");
                        copy.remove("user_token");
                        lively.put(copy);
                    }
                }
            }
            return StandInServer.ok(new JSONObject().put("users", lively).put("total", lively.length()));
        });
    }
}
