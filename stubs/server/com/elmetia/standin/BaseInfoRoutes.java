/*
 * Part of the stand-in for the game's backend server: the base-info endpoint, answering the
 * seeded base info (state "baseinfo").
 */
package com.elmetia.standin;

import org.json.JSONObject;

public class BaseInfoRoutes {

    public static void register(StandInServer server) {
        server.route("game/general/baseinfo", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                return StandInServer.ok(server.state.getJSONObject("baseinfo"));
            }
        });
    }
}
