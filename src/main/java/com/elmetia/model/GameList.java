/*
 * Reads a JSON object into a select token and a list of Game entries, each parsed by Game.fromJSON
 * in array order.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameList implements Identifiable,JsonParsable {

    private ArrayList<Game> games;
    private String selectToken;

    public String getSelectToken() {
        return selectToken;
    }

    public ArrayList<Game> getGames() {
        return games;
    }

    @Override
    public void fromJSON(JSONObject json, String args) {
        this.selectToken = json.optString("select_token");
        JSONArray items = json.optJSONArray("games");
        // A missing "games" array counts as zero, so fromJSON always leaves games as a fresh,
        // possibly empty list that replaces any previous one.
        int count = items == null ? 0 : items.length();
        games = new ArrayList<Game>();
        for (int i = 0; i < count; i++) {
            Game game = new Game();
            game.fromJSON(items.optJSONObject(i), null);
            games.add(game);
        }
    }

    @Override
    public String getId() {
        return null;
    }
}
