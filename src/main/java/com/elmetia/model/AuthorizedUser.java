/*
 * Parses a user record and its list of authorized games, building one AuthorizedGame per array
 * element; getId returns user_id.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorizedUser implements Identifiable, JsonParsable {

    public String                    userId;
    public String                    nickname;
    public String                    headUrl;
    public String                    username;
    public ArrayList<AuthorizedGame> authorizedGames;

    /**
     * json must be non-null, because its keys are read directly with no null check and no key
     * lookup.
     */
    @Override
    public void fromJSON(JSONObject json, String key) {
        userId = json.optString("user_id");
        nickname = json.optString("nickname");
        headUrl = json.optString("head_url");
        username = json.optString("username");
        JSONArray authJson = json.optJSONArray("authorized_games");

        // A missing array gives length 0, so after parsing authorizedGames is always a fresh list,
        // possibly empty, never null.
        int len = authJson == null ? 0 : authJson.length();
        authorizedGames = new ArrayList<AuthorizedGame>();
        for (int i = 0; i < len; i++) {
            AuthorizedGame game = new AuthorizedGame();
            game.fromJSON(authJson.optJSONObject(i), null);
            authorizedGames.add(game);
        }
    }

    @Override
    public String getId() {
        return userId;
    }

}
