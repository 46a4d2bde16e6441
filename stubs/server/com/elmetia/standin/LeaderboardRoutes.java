/*
 * Part of the stand-in for the game's backend server: leaderboards. State "leaderboard" is seeded
 * from standin/leaderboard.json: the boards (id -> name, icon, scores: user_id, nick_name, score,
 * score_tag); friends boards use FriendRoutes' friendships. A board ranks each user's best score,
 * highest first. leaderboard/score/submit keeps the caller's score; the lists answer one page as
 * the SDK's FriendLeaderboardPagination reads it ("leaderboards" of rows with rank / friend_rank,
 * nick_name, score; my_rank and my_score of the user_id sent). Paging: "cursor" is an offset on
 * users/list, users/list/last and friends/list/last, a page index on friends/list (the SDK sends
 * the page index there under that name), and users/list also takes pageindex / pagesize.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardRoutes {

    public static final int NO_SUCH_BOARD = 170101;

    public static void register(StandInServer server) {
        server.seed("leaderboard", "leaderboard.json");
        server.route("leaderboard/users/list", (call, s) -> {
            if (call.param("pageindex") != null) {
                int size = Integer.parseInt(call.param("pagesize"));
                return page(s, call, false, Integer.parseInt(call.param("pageindex")) * size, size);
            }
            return page(s, call, false, Integer.parseInt(call.param("cursor")), Integer.parseInt(call.param("count")));
        });
        server.route("leaderboard/users/list/last", (call, s) ->
                page(s, call, false, Integer.parseInt(call.param("cursor")), Integer.parseInt(call.param("count"))));
        server.route("leaderboard/friends/list", (call, s) -> {
            int size = Integer.parseInt(call.param("count"));
            return page(s, call, true, Integer.parseInt(call.param("cursor")) * size, size);
        });
        server.route("leaderboard/friends/list/last", (call, s) ->
                page(s, call, true, Integer.parseInt(call.param("cursor")), Integer.parseInt(call.param("count"))));
        server.route("leaderboard/score/submit", (call, s) -> {
            JSONObject user = AccountRoutes.caller(s, call);
            if (user == null) {
                return StandInServer.error(InboxRoutes.NOT_LOGGED_IN, "Please log in");
            }
            JSONObject board = board(s, call.param("leaderboard_id"));
            if (board == null) {
                return StandInServer.error(NO_SUCH_BOARD, "No such leaderboard");
            }
            long score = Long.parseLong(call.param("scores"));
            JSONObject entry = entry(board, user.getString("user_id"));
            if (entry == null) {
                entry = new JSONObject().put("user_id", user.getString("user_id"));
                board.getJSONArray("scores").put(entry);
            }
            if (!entry.has("score") || score > entry.getLong("score")) {
                entry.put("score", score).put("score_tag", call.param("score_tag"));
            }
            entry.put("nick_name", user.optString("nickname")).put("head_url", user.optString("head_url"));
            return page(s, call, false, 0, 0, user.getString("user_id"));
        });
    }

    private static JSONObject page(StandInServer s, StandInServer.Call call, boolean friends, int offset, int count)
            throws Exception {
        JSONObject user = AccountRoutes.caller(s, call);
        String me = call.param("user_id") != null ? call.param("user_id") : user == null ? null : user.getString("user_id");
        if (friends && user == null) {
            return StandInServer.error(InboxRoutes.NOT_LOGGED_IN, "Please log in");
        }
        List<JSONObject> rows = ranked(s, board(s, call.param("leaderboard_id")), friends ? user.getString("user_id") : null);
        if (rows == null) {
            return StandInServer.error(NO_SUCH_BOARD, "No such leaderboard");
        }
        return answer(s, call.param("leaderboard_id"), rows, friends, offset, count, me);
    }

    private static JSONObject page(StandInServer s, StandInServer.Call call, boolean friends, int offset, int count,
            String me) throws Exception {
        List<JSONObject> rows = ranked(s, board(s, call.param("leaderboard_id")), null);
        return answer(s, call.param("leaderboard_id"), rows, friends, offset, count, me);
    }

    private static JSONObject answer(StandInServer s, String id, List<JSONObject> rows, boolean friends, int offset,
            int count, String me) throws Exception {
        JSONObject board = board(s, id);
        JSONObject data = new JSONObject().put("leaderboard_id", id).put("leaderboard_name", board.optString("name"))
                .put("leaderboard_icon", board.optString("icon")).put("total", rows.size());
        JSONArray page = new JSONArray();
        for (int i = offset; i < rows.size() && i < offset + count; i++) {
            JSONObject row = new JSONObject(rows.get(i).toString()).put(friends ? "friend_rank" : "rank", String.valueOf(i + 1));
            row.put("score", String.valueOf(row.getLong("score")));
            page.put(row);
        }
        data.put("leaderboards", page);
        data.put("previous_cursor_str", offset > 0 ? String.valueOf(Math.max(0, offset - count)) : "");
        data.put("next_cursor_str", offset + count < rows.size() ? String.valueOf(offset + count) : "");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getString("user_id").equals(me)) {
                data.put("my_rank", i + 1).put("my_score", String.valueOf(rows.get(i).getLong("score")))
                        .put("my_score_tag", rows.get(i).optString("score_tag"))
                        .put("my_origin_score", rows.get(i).getLong("score"));
            }
        }
        return StandInServer.ok(data);
    }

    /** The board's rows, best first; only the user and their friends when forUser is given. */
    private static List<JSONObject> ranked(StandInServer s, JSONObject board, String forUser) throws Exception {
        if (board == null) {
            return null;
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        List<String> friends = forUser == null ? null : FriendRoutes.friendsOf(s, forUser);
        JSONArray scores = board.getJSONArray("scores");
        for (int i = 0; i < scores.length(); i++) {
            JSONObject row = scores.getJSONObject(i);
            if (forUser == null || forUser.equals(row.getString("user_id")) || friends.contains(row.getString("user_id"))) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
        return rows;
    }

    private static JSONObject board(StandInServer s, String id) throws Exception {
        return id == null ? null : s.state.getJSONObject("leaderboard").getJSONObject("boards").optJSONObject(id);
    }

    private static JSONObject entry(JSONObject board, String userId) throws Exception {
        JSONArray scores = board.getJSONArray("scores");
        for (int i = 0; i < scores.length(); i++) {
            if (scores.getJSONObject(i).getString("user_id").equals(userId)) {
                return scores.getJSONObject(i);
            }
        }
        return null;
    }
}
