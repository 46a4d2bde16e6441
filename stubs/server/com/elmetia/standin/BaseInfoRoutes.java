/*
 * Part of the stand-in for the game's backend server: the base-info endpoint, answering the
 * seeded base info (state "baseinfo"). A seeded "data_stats" without a url gets this server's own
 * address, so the SDK's stats uploads come back here.
 */
package com.elmetia.standin;

import org.json.JSONObject;

public class BaseInfoRoutes {

    public static void register(StandInServer server) {
        server.route("game/general/baseinfo", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject stats = server.state.getJSONObject("baseinfo").optJSONObject("data_stats");
                if (stats != null && stats.optString("url").isEmpty()) {
                    stats.put("url", "http://" + server.getServerAddress());
                }
                return StandInServer.ok(server.state.getJSONObject("baseinfo"));
            }
        });
    }
}
