/*
 * Part of the stand-in for the game's backend server: friends (all friendlist/* endpoints). Every
 * call is made as the user of its user_token (AccountRoutes.caller); without one it is refused.
 *
 * State keys (seeded from standin/friends.json, then changed by the calls):
 *   "friendships"     array of {"user_id", "friend_id"}: one pair per friendship, read both ways.
 *   "friend_requests" array of {"request_id", "user_id" (who asks), "target_user_id" (who is
 *                     asked), "time" (seconds), "create_at"}: pending requests; accept turns one
 *                     into a friendship, deny/denyall drop them.
 *   "friend_actions"  array of {"type" (topic, reply, like_topic, like_reply), "actor_id",
 *                     "create_time" (seconds), "topic" {...}, "reply" {...}}: what users did; a user's
 *                     feed (friendlist/action/list) shows those of their friends, newest first.
 *   "friend_request_seq" the last request id given out.
 * query/state/messages (the SDK's new-message state) tells of the friend requests waiting.
 * Users are shown as the SDK's UserModel reads them (user_id, nickname, head_url, gender, ...,
 * is_friend) without their password hash, token or email.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FriendRoutes {

    /** The answer to a friends call made without a logged-in user. */
    public static final int NOT_LOGGED_IN = 401;
    public static final int NO_SUCH_REQUEST = 404;

    private interface FriendRoute {
        JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception;
    }

    public static void register(StandInServer server) {
        server.seed(null, "friends.json");
        route(server, "friendlist/friends/list_by", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                String of = call.param("target_user_id");
                if (of == null || of.isEmpty()) {
                    of = me.optString("user_id");
                }
                JSONArray users = new JSONArray();
                for (String id : friendsOf(server, of)) {
                    JSONObject user = AccountRoutes.find(server, "user_id", id);
                    if (user != null) {
                        users.put(shown(server, user, me));
                    }
                }
                return StandInServer.ok(new JSONObject().put("users", users).put("total", users.length()));
            }
        });
        route(server, "friendlist/friendship_requests/list", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                List<JSONObject> mine = new ArrayList<JSONObject>();
                JSONArray all = server.state.getJSONArray("friend_requests");
                for (int i = all.length() - 1; i >= 0; i--) {
                    JSONObject request = all.getJSONObject(i);
                    if (request.optString("target_user_id").equals(me.optString("user_id"))) {
                        mine.add(request);
                    }
                }
                int cursor = number(call.param("cursor"), 0);
                int count = number(call.param("count"), 20);
                JSONArray requests = new JSONArray();
                for (int i = cursor; i < mine.size() && i < cursor + count; i++) {
                    JSONObject request = mine.get(i);
                    JSONObject from = AccountRoutes.find(server, "user_id", request.optString("user_id"));
                    requests.put(new JSONObject(request.toString()).put("user", shown(server, from, me)));
                }
                return StandInServer.ok(new JSONObject().put("requests", requests).put("total", mine.size())
                        .put("ended", cursor + count >= mine.size() ? 1 : 0));
            }
        });
        route(server, "friendlist/friendships/request", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                String myId = me.optString("user_id");
                int sent = 0;
                for (String target : call.param("target_user_id").split(",")) {
                    if (target.equals(myId) || AccountRoutes.find(server, "user_id", target) == null
                            || friendsOf(server, myId).contains(target) || pending(server, myId, target) != null) {
                        continue;
                    }
                    int id = server.state.optInt("friend_request_seq") + 1;
                    server.state.put("friend_request_seq", id);
                    long now = System.currentTimeMillis();
                    server.state.getJSONArray("friend_requests").put(new JSONObject()
                            .put("request_id", String.valueOf(id))
                            .put("user_id", myId)
                            .put("target_user_id", target)
                            .put("time", now / 1000)
                            .put("create_at", String.valueOf(now)));
                    sent++;
                }
                return StandInServer.ok(new JSONObject().put("success_count", sent));
            }
        });
        route(server, "friendlist/friendships/accept", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                JSONObject request = takeRequest(server, me, call.param("request_id"));
                if (request == null) {
                    return StandInServer.error(NO_SUCH_REQUEST, "No such friend request");
                }
                if (!friendsOf(server, me.optString("user_id")).contains(request.optString("user_id"))) {
                    server.state.getJSONArray("friendships").put(new JSONObject()
                            .put("user_id", request.optString("user_id"))
                            .put("friend_id", me.optString("user_id")));
                }
                return StandInServer.ok(new JSONObject()
                        .put("target_user_id", request.optString("user_id"))
                        .put("request_id", request.optString("request_id"))
                        .put("target_chat_active", 0));
            }
        });
        route(server, "friendlist/friendships/deny", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                JSONObject request = takeRequest(server, me, call.param("request_id"));
                if (request == null) {
                    return StandInServer.error(NO_SUCH_REQUEST, "No such friend request");
                }
                return StandInServer.ok(new JSONObject().put("actions", new JSONArray())
                        .put("request_id", request.optString("request_id"))
                        .put("target_user_id", request.optString("user_id")));
            }
        });
        route(server, "friendlist/friendships/denyall", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                JSONArray all = server.state.getJSONArray("friend_requests");
                for (int i = all.length() - 1; i >= 0; i--) {
                    if (all.getJSONObject(i).optString("target_user_id").equals(me.optString("user_id"))) {
                        all.remove(i);
                    }
                }
                return StandInServer.ok(new JSONObject().put("actions", new JSONArray()));
            }
        });
        route(server, "friendlist/friendships/remove", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                String a = me.optString("user_id");
                String b = call.param("target_user_id");
                JSONArray all = server.state.getJSONArray("friendships");
                for (int i = all.length() - 1; i >= 0; i--) {
                    JSONObject pair = all.getJSONObject(i);
                    if (isPair(pair, a, b)) {
                        all.remove(i);
                    }
                }
                return StandInServer.ok(new JSONObject());
            }
        });
        route(server, "friendlist/friendships/show", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                String source = call.param("source_user_id");
                String target = call.param("target_user_id");
                // 0 not friends, 1 friends, 2 the source has asked the target, 3 the same user
                int status = source.equals(target) ? 3 : friendsOf(server, source).contains(target) ? 1
                        : pending(server, source, target) != null ? 2 : 0;
                return StandInServer.ok(new JSONObject().put("status", status));
            }
        });
        route(server, "friendlist/user/specify", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                // suggestions: players who are neither the caller nor already friends
                int count = number(call.param("count"), 20);
                List<String> friends = friendsOf(server, me.optString("user_id"));
                JSONArray users = new JSONArray();
                JSONArray all = server.state.getJSONArray("users");
                for (int i = 0; i < all.length() && users.length() < count; i++) {
                    JSONObject user = all.getJSONObject(i);
                    String id = user.optString("user_id");
                    if (!id.equals(me.optString("user_id")) && !friends.contains(id)) {
                        users.put(shown(server, user, me));
                    }
                }
                return StandInServer.ok(new JSONObject().put("users", users).put("total", users.length()));
            }
        });
        route(server, "friendlist/user/search", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                String keyword = call.param("keyword") == null ? "" : call.param("keyword").toLowerCase();
                List<JSONObject> found = new ArrayList<JSONObject>();
                JSONArray all = server.state.getJSONArray("users");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject user = all.getJSONObject(i);
                    if (!user.optString("user_id").equals(me.optString("user_id"))
                            && (user.optString("nickname").toLowerCase().contains(keyword)
                                || user.optString("username").toLowerCase().contains(keyword))) {
                        found.add(user);
                    }
                }
                int cursor = number(call.param("cursor"), 0);
                int count = number(call.param("count"), 20);
                JSONArray users = new JSONArray();
                for (int i = cursor; i < found.size() && i < cursor + count; i++) {
                    users.put(shown(server, found.get(i), me));
                }
                return StandInServer.ok(new JSONObject().put("users", users).put("total", found.size())
                        .put("ended", cursor + count >= found.size() ? 1 : 0));
            }
        });
        // the player's new-message state: a "friend_request" message while requests newer than
        // the store_data the SDK sends back (the newest request id it was told of) wait for them
        route(server, "query/state/messages", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                int seen = number(call.param("store_data"), 0);
                int newest = seen;
                int waiting = 0;
                JSONArray all = server.state.getJSONArray("friend_requests");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject request = all.getJSONObject(i);
                    int id = number(request.optString("request_id"), 0);
                    if (request.optString("target_user_id").equals(me.optString("user_id")) && id > seen) {
                        newest = Math.max(newest, id);
                        waiting++;
                    }
                }
                JSONArray messages = new JSONArray();
                if (waiting > 0) {
                    messages.put(new JSONObject().put("type", "friend_request")
                            .put("description", waiting + " new friend requests")
                            .put("cta", new JSONObject().put("target", "friend_requests")));
                }
                return StandInServer.ok(new JSONObject().put("store_data", String.valueOf(newest))
                        .put("messages", messages).put("templates", new JSONObject()));
            }
        });
        route(server, "friendlist/action/list", new FriendRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, JSONObject me, StandInServer server) throws Exception {
                List<String> friends = friendsOf(server, me.optString("user_id"));
                List<JSONObject> feed = new ArrayList<JSONObject>();
                JSONArray all = server.state.getJSONArray("friend_actions");
                for (int i = 0; i < all.length(); i++) {
                    if (friends.contains(all.getJSONObject(i).optString("actor_id"))) {
                        feed.add(all.getJSONObject(i));
                    }
                }
                java.util.Collections.sort(feed, new java.util.Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Long.compare(b.optLong("create_time"), a.optLong("create_time"));
                    }
                });
                int cursor = number(call.param("cursor"), 0);
                int count = number(call.param("count"), 30);
                JSONArray actions = new JSONArray();
                for (int i = cursor; i < feed.size() && i < cursor + count; i++) {
                    JSONObject action = new JSONObject(feed.get(i).toString());
                    JSONObject actor = AccountRoutes.find(server, "user_id", action.optString("actor_id"));
                    action.put("actor", shown(server, actor, me));
                    actions.put(action);
                }
                return StandInServer.ok(new JSONObject().put("actions", actions).put("total", feed.size())
                        .put("ended", cursor + count >= feed.size() ? 1 : 0));
            }
        });
    }

    /** The ids of this user's friends, in the order the friendships were made. */
    public static List<String> friendsOf(StandInServer server, String userId) {
        List<String> ids = new ArrayList<String>();
        JSONArray all = server.state.optJSONArray("friendships");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject pair = all.optJSONObject(i);
            if (pair.optString("user_id").equals(userId)) {
                ids.add(pair.optString("friend_id"));
            } else if (pair.optString("friend_id").equals(userId)) {
                ids.add(pair.optString("user_id"));
            }
        }
        return ids;
    }

    private static boolean isPair(JSONObject pair, String a, String b) {
        return (pair.optString("user_id").equals(a) && pair.optString("friend_id").equals(b))
                || (pair.optString("user_id").equals(b) && pair.optString("friend_id").equals(a));
    }

    /** The pending request from one user to another, or null. */
    private static JSONObject pending(StandInServer server, String from, String to) throws Exception {
        JSONArray all = server.state.getJSONArray("friend_requests");
        for (int i = 0; i < all.length(); i++) {
            JSONObject request = all.optJSONObject(i);
            if (request.optString("user_id").equals(from) && request.optString("target_user_id").equals(to)) {
                return request;
            }
        }
        return null;
    }

    /** Removes and returns the caller's request of this id, or null if the caller has none. */
    private static JSONObject takeRequest(StandInServer server, JSONObject me, String requestId) throws Exception {
        JSONArray all = server.state.getJSONArray("friend_requests");
        for (int i = 0; i < all.length(); i++) {
            JSONObject request = all.optJSONObject(i);
            if (request.optString("request_id").equals(requestId)
                    && request.optString("target_user_id").equals(me.optString("user_id"))) {
                all.remove(i);
                return request;
            }
        }
        return null;
    }

    /** A user as another user sees them. */
    private static JSONObject shown(StandInServer server, JSONObject user, JSONObject me) throws Exception {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password_hash");
        copy.remove("user_token");
        copy.remove("email");
        copy.put("is_friend", friendsOf(server, me.optString("user_id")).contains(user.optString("user_id")) ? 1 : 0);
        return copy;
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void route(StandInServer server, String path, final FriendRoute route) {
        server.route(path, new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject me = AccountRoutes.caller(server, call);
                if (me == null) {
                    return StandInServer.error(NOT_LOGGED_IN, "Please log in");
                }
                return route.handle(call, me, server);
            }
        });
    }
}
