/*
 * Part of the stand-in for the game's backend server: the community's topics (forum). Its seed is
 * standin/topics.json, whose top-level keys are merged into server.state. The state keys (other
 * routes classes that post topics or replies write into the same arrays, with the same fields):
 *
 *   "topics"     [{topic_id (long), creator_id (user_id string), title, content, category (int),
 *                  create_time (seconds), topped (1 pinned, 0, -1 demoted), locked (0/1),
 *                  highlighted (0/1), images [{url}], style (0 text, 1 vote, 2 video), style_opts, play_count (video),
 *                  vote_data {type (1 one choice, 2 several), end_time, options [{desc, icon_url}]}, share_reward,
 *                  deleted (0/1), quarantined (0/1)}]
 *   "replies"    [{reply_id, topic_id, creator_id, content, images [{url}], create_time, deleted}]
 *   "answers"    [{reply_answer_id, reply_id, topic_id, creator_id, content,
 *                  target_reply_answer_id, create_time, deleted}]      (sub-replies)
 *   "likes"      [{topic_id, user_id, time (seconds; seeded rows)}]   "favorites" [{topic_id, user_id}]
 *   "reply_likes" [{reply_id, user_id}]         "votes" [{topic_id, user_id, ids [1-based]}]
 *   "reports"    [{type, type_id, rtype, user_id}]   (message/report/create, a player's report)
 *   "moderators" [{user_id, role, permission [..]}]  (game/manage/permission)
 *   "hot_keywords" [{keyword, type}]             "hot_inserts" [{topic_id, type}]
 *
 * Ids: a new row takes the largest id of its array + 1 (nextId). Counts (like_count,
 * reply_count, favorite_count) and the caller's own state (is_liked, is_favorited, a vote's
 * select/voted) are worked out from these arrays when a topic is answered. Deleted and
 * quarantined rows are left in place and no longer listed. Lists page by an item offset
 * ("cursor") and answer "ended" 1 on the last page.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TopicRoutes {

    /** Answer code of a topic (or reply) that does not exist or was deleted. */
    public static final int NO_SUCH_TOPIC = 150103;
    public static final int NOT_LOGGED_IN = 150101;
    public static final int NOT_ALLOWED = 150403;

    private interface Filter {
        boolean accept(JSONObject topic);
    }

    public static void register(StandInServer server) {
        server.seed(null, "topics.json");
        list(server, "game/topic/list", null);
        list(server, "game/topic/list/topped", new Filter() {
            public boolean accept(JSONObject t) {
                return t.optInt("topped") > 0;
            }
        });
        list(server, "game/topic/highlight/list", new Filter() {
            public boolean accept(JSONObject t) {
                return t.optInt("highlighted") > 0;
            }
        });
        server.route("game/topic/search", new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                final String word = call.param("keyword").toLowerCase(Locale.ROOT);
                int size = Integer.parseInt(call.param("pagesize"));
                List<JSONObject> found = topics(server, category(call), new Filter() {
                    public boolean accept(JSONObject t) {
                        return (t.optString("title") + " " + t.optString("content")).toLowerCase(Locale.ROOT).contains(word);
                    }
                });
                return page(server, call, "topics", found, Integer.parseInt(call.param("pageindex")) * size, size);
            }
        });
        server.route("game/topic/summaries", new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = AccountRoutes.caller(server, call);
                JSONArray summaries = new JSONArray();
                for (String id : call.param("topic_ids").split(",")) {
                    JSONObject t = id.isEmpty() ? null : row(server, "topics", "topic_id", id);
                    if (t == null) {
                        continue;
                    }
                    JSONArray replies = new JSONArray();
                    for (JSONObject r : rows(server, "replies", "topic_id", id)) {
                        if (replies.length() < 3) {
                            replies.put(reply(server, r, user));
                        }
                    }
                    summaries.put(new JSONObject().put("topic_id", t.getLong("topic_id"))
                            .put("is_liked", has(server, "likes", "topic_id", id, user))
                            .put("is_favorited", has(server, "favorites", "topic_id", id, user))
                            .put("replies", replies).putOpt("share_reward", t.optJSONObject("share_reward")));
                }
                return StandInServer.ok(new JSONObject().put("summaries", summaries));
            }
        });
        server.route("game/topic/detail", new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject t = row(server, "topics", "topic_id", call.param("topic_id"));
                if (t == null) {
                    return StandInServer.error(NO_SUCH_TOPIC, "This topic has been deleted");
                }
                return StandInServer.ok(topic(server, t, AccountRoutes.caller(server, call)));
            }
        });
        server.route("topic/reply/list", new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = AccountRoutes.caller(server, call);
                List<JSONObject> replies = new ArrayList<JSONObject>();
                for (JSONObject r : rows(server, "replies", "topic_id", call.param("topic_id"))) {
                    replies.add(reply(server, r, user));
                }
                JSONObject page = page(server, call, "replies", replies,
                        Integer.parseInt(call.param("cursor")), Integer.parseInt(call.param("count")));
                page.getJSONObject("data").put("topic_id", call.param("topic_id"));
                return page;
            }
        });
        server.route("topic/reply/answer/list", new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                List<JSONObject> answers = new ArrayList<JSONObject>();
                for (JSONObject a : rows(server, "answers", "reply_id", call.param("reply_id"))) {
                    answers.add(answer(server, a));
                }
                return page(server, call, "answers", answers,
                        Integer.parseInt(call.param("cursor")), Integer.parseInt(call.param("count")));
            }
        });
        server.route("topic/reply/answer/detail", new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                // the reply holding the answer, with all its answers and its topic (a notification's thread)
                JSONObject a = row(server, "answers", "reply_answer_id", call.param("reply_answer_id"));
                JSONObject r = a == null ? null : row(server, "replies", "reply_id", a.optString("reply_id"));
                if (r == null) {
                    return StandInServer.error(NO_SUCH_TOPIC, "This reply has been deleted");
                }
                JSONArray answers = new JSONArray();
                for (JSONObject each : rows(server, "answers", "reply_id", r.optString("reply_id"))) {
                    answers.put(answer(server, each));
                }
                JSONObject t = row(server, "topics", "topic_id", r.optString("topic_id"));
                return StandInServer.ok(reply(server, r, AccountRoutes.caller(server, call)).put("answers", answers)
                        .put("answer_more", 0).put("topic", t == null ? null : topic(server, t, null)));
            }
        });
        userRoute(server, "topic/reply/answer/create", new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                JSONObject r = row(server, "replies", "reply_id", call.param("reply_id"));
                if (r == null) {
                    return StandInServer.error(NO_SUCH_TOPIC, "This reply has been deleted");
                }
                JSONObject a = new JSONObject().put("reply_answer_id", nextId(server, "answers", "reply_answer_id"))
                        .put("reply_id", r.getLong("reply_id")).put("topic_id", r.getLong("topic_id"))
                        .put("creator_id", user.getString("user_id")).put("content", call.param("content"))
                        .put("target_reply_answer_id", Long.parseLong(call.param("target_reply_answer_id")))
                        .put("create_time", System.currentTimeMillis() / 1000);
                array(server, "answers").put(a);
                return StandInServer.ok(answer(server, a));
            }
        });
        userRoute(server, "topic/reply/answer/delete", new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                return delete(row(server, "answers", "reply_answer_id", call.param("reply_answer_id")), user, null);
            }
        });
        userRoute(server, "game/topic/delete", new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                return delete(row(server, "topics", "topic_id", call.param("topic_id")), user, "topics");
            }
        });
        userRoute(server, "topic/reply/delete", new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                return delete(row(server, "replies", "reply_id", call.param("reply_id")), user, null);
            }
        });
        mark(server, "game/topic/like", "likes", "topic_id", true);
        mark(server, "game/topic/like/delete", "likes", "topic_id", false);
        mark(server, "game/topic/favorite", "favorites", "topic_id", true);
        mark(server, "game/topic/favorite/delete", "favorites", "topic_id", false);
        mark(server, "topic/reply/like", "reply_likes", "reply_id", true);
        mark(server, "topic/reply/like/delete", "reply_likes", "reply_id", false);
        userRoute(server, "topic/vote", new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                JSONObject t = row(server, "topics", "topic_id", call.param("topic_id"));
                if (t == null || t.optJSONObject("vote_data") == null) {
                    return StandInServer.error(NO_SUCH_TOPIC, "This topic has been deleted");
                }
                if (voteOf(server, call.param("topic_id"), user) != null) {
                    return StandInServer.error(NOT_ALLOWED, "You have already voted");
                }
                JSONArray ids = new JSONArray();
                for (String id : call.param("ids").split(",")) {
                    ids.put(Integer.parseInt(id.trim()));
                }
                array(server, "votes").put(new JSONObject().put("topic_id", t.getLong("topic_id"))
                        .put("user_id", user.getString("user_id")).put("ids", ids));
                return StandInServer.ok(vote(server, t, user));
            }
        });
        userRoute(server, "message/report/create", new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                array(server, "reports").put(new JSONObject().put("type", Integer.parseInt(call.param("type")))
                        .put("type_id", call.param("type_id")).put("rtype", call.param("rtype"))
                        .put("user_id", user.getString("user_id")));
                return StandInServer.ok(new JSONObject());
            }
        });
        registerManage(server);
        server.route("game/keyword/hots", new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONArray all = array(server, "hot_keywords");
                JSONArray hots = new JSONArray();
                for (int i = 0; i < all.length() && i < Integer.parseInt(call.param("count")); i++) {
                    hots.put(all.get(i));
                }
                return StandInServer.ok(new JSONObject().put("hots", hots));
            }
        });
        server.route("game/keyword/tips", new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                // titles of listed topics that hold the typed text
                final String word = call.param("keyword").toLowerCase(Locale.ROOT);
                JSONArray tips = new JSONArray();
                for (JSONObject t : topics(server, 0, null)) {
                    String title = t.optString("title");
                    if (tips.length() < Integer.parseInt(call.param("count")) && title.toLowerCase(Locale.ROOT).contains(word)) {
                        tips.put(title);
                    }
                }
                return StandInServer.ok(new JSONObject().put("tips", tips));
            }
        });
    }

    /** The moderator's calls (game/manage/...): each checks the caller's permission, then changes the topic. */
    private static void registerManage(StandInServer server) {
        server.route("game/manage/permission", new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = AccountRoutes.caller(server, call);
                JSONObject m = user == null ? null : row(server, "moderators", "user_id", user.getString("user_id"));
                return StandInServer.ok(new JSONObject().put("role", m == null ? 0 : m.getInt("role"))
                        .put("permission", m == null ? new JSONArray() : m.getJSONArray("permission")));
            }
        });
        flag(server, "lock", "locked", 1);
        flag(server, "unlock", "locked", 0);
        flag(server, "top", "topped", 1);
        flag(server, "untop", "topped", 0);
        flag(server, "highlight", "highlighted", 1);
        flag(server, "unhighlight", "highlighted", 0);
        flag(server, "category", "category", -1);
        manage(server, "game/manage/topic/report", "topic_report", new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                boolean reply = "3".equals(call.param("type"));
                JSONObject row = row(server, reply ? "replies" : "topics", reply ? "reply_id" : "topic_id", call.param("type_id"));
                if (row == null) {
                    return StandInServer.error(NO_SUCH_TOPIC, "This topic has been deleted");
                }
                row.put("quarantined", 1);
                return StandInServer.ok(new JSONObject());
            }
        });
        manage(server, "game/manage/topic/hot/insert", null, new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                int type = Integer.parseInt(call.param("type"));
                String key = type == 0 ? "topic_insert_topic" : type == 1 ? "topic_insert_image" : "topic_insert_video";
                if (!allowed(server, user, key)) {
                    return StandInServer.error(NOT_ALLOWED, "No permission");
                }
                array(server, "hot_inserts").put(new JSONObject().put("topic_id", Long.parseLong(call.param("topic_id"))).put("type", type));
                return StandInServer.ok(new JSONObject());
            }
        });
    }

    /** game/manage/topic/NAME sets the topic's field to value (-1: to the "category" sent), with permission topic_NAME. */
    private static void flag(StandInServer server, String name, final String field, final int value) {
        manage(server, "game/manage/topic/" + name, "topic_" + name, new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                JSONObject t = row(server, "topics", "topic_id", call.param("topic_id"));
                if (t == null) {
                    return StandInServer.error(NO_SUCH_TOPIC, "This topic has been deleted");
                }
                t.put(field, value >= 0 ? value : Integer.parseInt(call.param("category")));
                return StandInServer.ok(new JSONObject());
            }
        });
    }

    private static void manage(StandInServer server, String path, final String permission, final UserRoute route) {
        userRoute(server, path, new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                if (permission != null && !allowed(server, user, permission)) {
                    return StandInServer.error(NOT_ALLOWED, "No permission");
                }
                return route.handle(call, user, server);
            }
        });
    }

    private static boolean allowed(StandInServer server, JSONObject user, String permission) {
        JSONObject m = row(server, "moderators", "user_id", user.optString("user_id"));
        JSONArray granted = m == null ? new JSONArray() : m.optJSONArray("permission");
        for (int i = 0; i < granted.length(); i++) {
            if (permission.equals(granted.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private interface UserRoute {
        JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception;
    }

    /** A route for a logged-in user only: the caller is the user of the call's token. */
    private static void userRoute(StandInServer server, String path, final UserRoute route) {
        server.route(path, new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = AccountRoutes.caller(server, call);
                if (user == null) {
                    return StandInServer.error(NOT_LOGGED_IN, "Please log in");
                }
                return route.handle(call, user, server);
            }
        });
    }

    /** Adds (on) or removes the caller's row {key: the id sent, user_id} in the array. */
    private static void mark(StandInServer server, String path, final String array, final String key, final boolean on) {
        userRoute(server, path, new UserRoute() {
            public JSONObject handle(StandInServer.Call call, JSONObject user, StandInServer server) throws Exception {
                String id = call.param(key);
                if (row(server, key.equals("topic_id") ? "topics" : "replies", key, id) == null) {
                    return StandInServer.error(NO_SUCH_TOPIC, "This topic has been deleted");
                }
                JSONArray rows = array(server, array);
                for (int i = rows.length() - 1; i >= 0; i--) {
                    JSONObject r = rows.getJSONObject(i);
                    if (r.optString(key).equals(id) && r.optString("user_id").equals(user.getString("user_id"))) {
                        rows.remove(i);
                    }
                }
                if (on) {
                    rows.put(new JSONObject().put(key, Long.parseLong(id)).put("user_id", user.getString("user_id")));
                }
                return StandInServer.ok(new JSONObject().put("topics", new JSONArray()));
            }
        });
    }

    /** Marks the row deleted if the caller wrote it. */
    private static JSONObject delete(JSONObject row, JSONObject user, String what) throws Exception {
        if (row == null) {
            return StandInServer.error(NO_SUCH_TOPIC, "This topic has been deleted");
        }
        if (!row.optString("creator_id").equals(user.getString("user_id"))) {
            return StandInServer.error(NOT_ALLOWED, "You can only delete your own posts");
        }
        row.put("deleted", 1);
        return StandInServer.ok(new JSONObject().put("topics", new JSONArray()));
    }

    private static void list(StandInServer server, String path, final Filter filter) {
        server.route(path, new StandInServer.Route() {
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                final boolean excludeTopped = "1".equals(call.param("exclude_topped"));
                return page(server, call, "topics", topics(server, category(call), new Filter() {
                    public boolean accept(JSONObject t) {
                        return !(excludeTopped && t.optInt("topped") > 0) && (filter == null || filter.accept(t));
                    }
                }), Integer.parseInt(call.param("cursor")), Integer.parseInt(call.param("count")));
            }
        });
    }

    private static int category(StandInServer.Call call) {
        String c = call.param("category");
        return c == null || c.isEmpty() ? 0 : Integer.parseInt(c);
    }

    /** Listed topics (not deleted or quarantined) of the category (0: all) that pass the filter, newest first, as the SDK reads them. */
    private static List<JSONObject> topics(StandInServer server, int category, Filter filter) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = array(server, "topics");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.getJSONObject(i);
            if (!gone(t) && (category == 0 || t.optInt("category") == category) && (filter == null || filter.accept(t))) {
                out.add(t);
            }
        }
        java.util.Collections.sort(out, new java.util.Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("create_time"), a.optLong("create_time"));
            }
        });
        return out;
    }

    /** {key: items[from, from + count) (topics as the SDK reads them), total, ended, time}. */
    private static JSONObject page(StandInServer server, StandInServer.Call call, String key, List<JSONObject> items,
            int from, int count) throws Exception {
        JSONObject user = AccountRoutes.caller(server, call);
        JSONArray page = new JSONArray();
        for (int i = Math.max(from, 0); i < items.size() && i < from + count; i++) {
            JSONObject item = items.get(i);
            page.put(key.equals("topics") ? topic(server, item, user) : item);
        }
        return StandInServer.ok(new JSONObject().put(key, page).put("total", items.size())
                .put("ended", from + count >= items.size() ? 1 : 0).put("time", System.currentTimeMillis() / 1000));
    }

    /** A stored topic as the SDK's Topic reads it, with counts and the caller's state. */
    static JSONObject topic(StandInServer server, JSONObject t, JSONObject user) throws Exception {
        JSONObject out = new JSONObject(t.toString());
        String id = t.getString("topic_id");
        out.put("type", "topic");
        out.put("creator", creator(server, t.optString("creator_id")));
        out.put("like_count", rows(server, "likes", "topic_id", id).size());
        out.put("favorite_count", rows(server, "favorites", "topic_id", id).size());
        out.put("reply_count", rows(server, "replies", "topic_id", id).size());
        out.put("is_liked", has(server, "likes", "topic_id", id, user));
        out.put("is_favorited", has(server, "favorites", "topic_id", id, user));
        if (t.optInt("style") == 2) {
            // a video topic: style_value is its play count (topic/play)
            out.put("style_value", t.optInt("play_count"));
        }
        if (t.optJSONObject("vote_data") != null) {
            // a vote topic: style_value is the number of voters, style_opts.remain_time the seconds left
            out.put("vote_data", vote(server, t, user));
            out.put("style_value", rows(server, "votes", "topic_id", id).size());
            JSONObject opts = t.has("style_opts") ? new JSONObject(t.getJSONObject("style_opts").toString()) : new JSONObject();
            long left = t.getJSONObject("vote_data").optLong("end_time") - System.currentTimeMillis() / 1000;
            out.put("style_opts", opts.put("count", t.getJSONObject("vote_data").getJSONArray("options").length())
                    .put("remain_time", Math.max(left, 0)));
        }
        return out;
    }

    /** The topic's vote as the SDK's Vote reads it: an option's counter counts the votes naming it (ids are 1-based). */
    private static JSONObject vote(StandInServer server, JSONObject t, JSONObject user) throws Exception {
        JSONObject vote = new JSONObject(t.getJSONObject("vote_data").toString());
        String id = t.getString("topic_id");
        JSONObject mine = voteOf(server, id, user);
        int options = vote.getJSONArray("options").length();
        JSONArray counters = new JSONArray();
        int total = 0;
        for (int o = 1; o <= options; o++) {
            int count = 0;
            for (JSONObject v : rows(server, "votes", "topic_id", id)) {
                count += contains(v.getJSONArray("ids"), o) ? 1 : 0;
            }
            total += count;
            counters.put(new JSONObject().put("count", count).put("select", mine != null && contains(mine.getJSONArray("ids"), o) ? 1 : 0));
        }
        return vote.put("topic_id", t.getLong("topic_id")).put("counters", counters).put("total", total)
                .put("voted", mine != null ? 1 : 0);
    }

    private static JSONObject voteOf(StandInServer server, String topicId, JSONObject user) {
        for (JSONObject v : rows(server, "votes", "topic_id", topicId)) {
            if (user != null && v.optString("user_id").equals(user.optString("user_id"))) {
                return v;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray a, int value) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    /** A stored reply as the SDK's Reply reads it, with its first two answers. */
    static JSONObject reply(StandInServer server, JSONObject r, JSONObject user) throws Exception {
        JSONObject out = new JSONObject(r.toString());
        String id = r.getString("reply_id");
        out.put("creator", creator(server, r.optString("creator_id")));
        out.put("like_count", rows(server, "reply_likes", "reply_id", id).size());
        out.put("is_liked", has(server, "reply_likes", "reply_id", id, user));
        List<JSONObject> answers = rows(server, "answers", "reply_id", id);
        JSONArray first = new JSONArray();
        for (int i = 0; i < answers.size() && i < 2; i++) {
            first.put(answer(server, answers.get(i)));
        }
        out.put("answers", first).put("answer_more", Math.max(answers.size() - 2, 0));
        return out;
    }

    static JSONObject answer(StandInServer server, JSONObject a) throws Exception {
        JSONObject out = new JSONObject(a.toString());
        out.put("creator", creator(server, a.optString("creator_id")));
        JSONObject target = row(server, "answers", "reply_answer_id", a.optString("target_reply_answer_id"));
        if (target != null) {
            out.put("target_user", creator(server, target.optString("creator_id")));
        }
        return out;
    }

    private static JSONObject creator(StandInServer server, String userId) throws Exception {
        JSONObject u = AccountRoutes.find(server, "user_id", userId);
        JSONObject m = row(server, "moderators", "user_id", userId);
        return new JSONObject().put("user_id", userId).put("nickname", u == null ? "" : u.optString("nickname"))
                .put("head_url", u == null ? "" : u.optString("head_url")).put("gender", u == null ? 0 : u.optInt("gender"))
                .put("role", m == null ? 0 : m.optInt("role"));
    }

    private static int has(StandInServer server, String array, String key, String id, JSONObject user) {
        for (JSONObject r : rows(server, array, key, id)) {
            if (user != null && r.optString("user_id").equals(user.optString("user_id"))) {
                return 1;
            }
        }
        return 0;
    }

    static boolean gone(JSONObject row) {
        return row.optInt("deleted") > 0 || row.optInt("quarantined") > 0;
    }

    /** The first row whose key equals value and that is not deleted, or null. */
    static JSONObject row(StandInServer server, String array, String key, String value) {
        List<JSONObject> found = rows(server, array, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Rows (oldest first) whose key equals value, deleted or quarantined ones left out. */
    static List<JSONObject> rows(StandInServer server, String array, String key, String value) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = server.state.optJSONArray(array);
        for (int i = 0; all != null && value != null && i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            if (value.equals(r.optString(key, null)) && !gone(r)) {
                out.add(r);
            }
        }
        return out;
    }

    static JSONArray array(StandInServer server, String name) throws Exception {
        if (!server.state.has(name)) {
            server.state.put(name, new JSONArray());
        }
        return server.state.getJSONArray(name);
    }

    /** The largest id in the array + 1. */
    public static long nextId(StandInServer server, String array, String key) throws Exception {
        long max = 0;
        JSONArray all = array(server, array);
        for (int i = 0; i < all.length(); i++) {
            max = Math.max(max, all.getJSONObject(i).optLong(key));
        }
        return max + 1;
    }
}
