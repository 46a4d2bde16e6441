/*
 * Part of the stand-in for the game's backend server: a player's own account settings and profile
 * (change password / nickname / username, bind an email or a phone, the activation mail, the
 * privacy policy), another player's profile (games played, friendship, friends, likes received,
 * favourite topics) and the sub-reply thread a notification opens. The area's
 * seed data is standin/profile.json: one more user (carol / secret3, no email yet), and the
 * friendships, games, topics, likes, favourites and replies the pages list; its own state lives
 * under state "profile". Mails the server sends land in state profile.outbox (the stand-in's mail
 * gateway); SMS codes and profile edits are AccountRoutes'.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ProfileRoutes {

    public static final int NOT_LOGGED_IN = 11101;
    public static final int WRONG_OLD_PASSWORD = 150202;
    public static final int USERNAME_TAKEN = 150111;
    public static final int RENAMED_ALREADY = 150112;
    public static final int WRONG_VERIFY_CODE = 150113;
    public static final int NOT_FOUND = 404;

    public static void register(StandInServer server) {
        JSONObject data;
        try (InputStream in = ProfileRoutes.class.getResourceAsStream("/standin/profile.json")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            data = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONArray users = server.state.getJSONArray("users");
            JSONArray more = (JSONArray) data.remove("users");
            for (int i = 0; i < more.length(); i++) {
                users.put(more.get(i));
            }
            data.put("outbox", new JSONArray());
            server.state.put("profile", data);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read standin/profile.json", e);
        }

        // --- the account's own settings (each needs the caller's user_token) ---
        server.route("user/account/resetpwd", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            if (!me.optString("password_hash").equals(call.param("password"))) {
                return StandInServer.error(WRONG_OLD_PASSWORD, "The old password is wrong");
            }
            me.put("password_hash", call.param("newpassword"));
            return StandInServer.ok(new JSONObject());
        });
        server.route("account/rename", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            String name = call.param("newusername");
            if (me.has("newusername")) {
                return StandInServer.error(RENAMED_ALREADY, "The username can be changed only once");
            }
            if (AccountRoutes.find(s, "username", name) != null || AccountRoutes.find(s, "newusername", name) != null) {
                return StandInServer.error(USERNAME_TAKEN, "This username is taken");
            }
            me.put("newusername", name);
            return StandInServer.ok(user(me, true));
        });
        server.route("user/account/privacypolicy", (call, s) ->
                StandInServer.ok(new JSONObject().put("content", area(s).getString("privacy_policy"))));

        // --- binding an email or a phone number ---
        server.route("account/bind_check", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            String prefix = call.param("account_prefix");
            boolean phone = prefix != null && !prefix.isEmpty();
            JSONObject owner = AccountRoutes.find(s, phone ? "phone_number" : "email", call.param("account_name"));
            int result = owner != null ? -1 : me.has("password_hash") ? 1 : 2;
            return StandInServer.ok(new JSONObject().put("result", result));
        });
        server.route("account/bind", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            String name = call.param("account_name");
            String prefix = call.param("account_prefix");
            boolean phone = prefix != null && !prefix.isEmpty();
            if (AccountRoutes.find(s, phone ? "phone_number" : "email", name) != null) {
                return StandInServer.ok(new JSONObject().put("result", -1));
            }
            if (phone) {
                String sent = AccountRoutes.sentCode(s, prefix, name);
                if (sent == null || !sent.equals(call.param("verifycode"))) {
                    return StandInServer.error(WRONG_VERIFY_CODE, "The verification code is wrong");
                }
                me.put("phone_number", name).put("phone_regioncode", prefix);
            } else {
                me.put("email", name).put("email_active", 0);
            }
            String password = call.param("password");
            if (password != null && !password.isEmpty()) {
                me.put("password_hash", password);
            }
            return StandInServer.ok(new JSONObject().put("result", 1));
        });
        server.route("user/email/send/activition", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            String email = call.param("email");
            if (!email.equals(me.optString("email"))) {
                return StandInServer.ok(new JSONObject().put("result", 0));
            }
            area(s).getJSONArray("outbox").put(new JSONObject().put("to", email)
                    .put("subject", "Activate your account")
                    .put("activation", me.optString("user_id") + "-" + Math.abs(email.hashCode())));
            return StandInServer.ok(new JSONObject().put("result", 1));
        });

        // --- a player's profile ---
        server.route("user/game/list", (call, s) -> {
            JSONArray games = area(s).getJSONObject("user_games").optJSONArray(call.param("user_id"));
            return StandInServer.ok(page("games", games == null ? new JSONArray() : games));
        });
        server.route("friendlist/friendships/show", (call, s) -> {
            String me = call.param("source_user_id");
            String them = call.param("target_user_id");
            int status = friends(s, me, them) ? 1 : requested(s, me, them) >= 0 ? 2 : 0;
            return StandInServer.ok(new JSONObject().put("status", status));
        });
        server.route("friendlist/friendships/request", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            String them = call.param("target_user_id");
            int count = 0;
            if (!friends(s, me.getString("user_id"), them) && requested(s, me.getString("user_id"), them) < 0) {
                area(s).getJSONArray("friend_requests").put(new JSONArray().put(me.getString("user_id")).put(them));
                count = 1;
            }
            return StandInServer.ok(new JSONObject().put("success_count", count));
        });
        server.route("friendlist/friendships/remove", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            JSONArray pairs = area(s).getJSONArray("friendships");
            for (int i = pairs.length() - 1; i >= 0; i--) {
                if (isPair(pairs.getJSONArray(i), me.getString("user_id"), call.param("target_user_id"))) {
                    pairs.remove(i);
                }
            }
            return StandInServer.ok(new JSONObject());
        });
        server.route("friendlist/friends/list_by", (call, s) -> {
            String of = call.param("target_user_id");
            if (of == null) {
                JSONObject me = AccountRoutes.caller(s, call);
                of = me == null ? null : me.getString("user_id");
            }
            JSONArray users = new JSONArray();
            JSONArray pairs = area(s).getJSONArray("friendships");
            for (int i = 0; i < pairs.length(); i++) {
                JSONArray pair = pairs.getJSONArray(i);
                if (pair.getString(0).equals(of) || pair.getString(1).equals(of)) {
                    String other = pair.getString(0).equals(of) ? pair.getString(1) : pair.getString(0);
                    users.put(user(AccountRoutes.find(s, "user_id", other), false));
                }
            }
            return StandInServer.ok(page("users", users));
        });
        server.route("user/liker/list", (call, s) -> {
            JSONArray likers = new JSONArray();
            JSONArray likes = area(s).getJSONArray("likes");
            long newest = 0;
            for (int i = 0; i < likes.length(); i++) {
                JSONObject like = likes.getJSONObject(i);
                if (like.getString("user_id").equals(call.param("user_id"))) {
                    JSONObject liker = user(AccountRoutes.find(s, "user_id", like.getString("liker_id")), false);
                    liker.put("last_like_date", like.getLong("time"));
                    liker.put("like_content", new JSONObject().put("type", 1)
                            .put("topic", topic(s, like.getLong("topic_id"))));
                    likers.put(liker);
                    newest = Math.max(newest, like.getLong("time"));
                }
            }
            return StandInServer.ok(page("likers", likers).put("time", newest));
        });
        server.route("user/topicfavorite/list", (call, s) -> {
            JSONArray topics = new JSONArray();
            JSONArray favorites = area(s).getJSONArray("favorites");
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject favorite = favorites.getJSONObject(i);
                if (favorite.getString("user_id").equals(call.param("user_id"))) {
                    topics.put(topic(s, favorite.getLong("topic_id")).put("is_favorited", 1));
                }
            }
            return StandInServer.ok(page("topics", topics));
        });

        // --- the sub-reply thread a reply notification opens ---
        server.route("user/notification/list", (call, s) -> {
            JSONArray items = new JSONArray();
            JSONArray answers = area(s).getJSONArray("reply_answers");
            for (int i = answers.length() - 1; i >= 0; i--) {
                JSONObject answer = answers.getJSONObject(i);
                if (answer.optString("target_user_id").equals(call.param("user_id"))
                        && !answer.getString("creator_id").equals(call.param("user_id"))) {
                    items.put(new JSONObject().put("type", 1).put("reply_answer", answer(s, answer))
                            .put("reply", reply(s, find(s, "replies", "reply_id", answer.getLong("reply_id")), false)));
                }
            }
            return StandInServer.ok(page("notifications", items));
        });
        server.route("topic/reply/answer/detail", (call, s) -> {
            JSONObject answer = find(s, "reply_answers", "reply_answer_id", Long.parseLong(call.param("reply_answer_id")));
            JSONObject reply = answer == null ? null : find(s, "replies", "reply_id", answer.getLong("reply_id"));
            if (reply == null) {
                return StandInServer.error(NOT_FOUND, "This reply was deleted");
            }
            return StandInServer.ok(reply(s, reply, true));
        });
        server.route("topic/reply/answer/create", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            JSONObject reply = find(s, "replies", "reply_id", Long.parseLong(call.param("reply_id")));
            if (reply == null) {
                return StandInServer.error(NOT_FOUND, "This reply was deleted");
            }
            JSONObject target = find(s, "reply_answers", "reply_answer_id", Long.parseLong(call.param("target_reply_answer_id")));
            JSONArray answers = area(s).getJSONArray("reply_answers");
            JSONObject answer = new JSONObject().put("reply_answer_id", 6001 + answers.length())
                    .put("reply_id", reply.getLong("reply_id")).put("topic_id", reply.getLong("topic_id"))
                    .put("content", call.param("content")).put("creator_id", me.getString("user_id"))
                    .put("target_user_id", target != null ? target.getString("creator_id") : reply.getString("creator_id"))
                    .put("create_time", System.currentTimeMillis() / 1000);
            answers.put(answer);
            return StandInServer.ok(answer(s, answer));
        });
        server.route("topic/reply/answer/delete", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            JSONArray answers = area(s).getJSONArray("reply_answers");
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                if (answer.getLong("reply_answer_id") == Long.parseLong(call.param("reply_answer_id"))) {
                    if (!answer.getString("creator_id").equals(me.getString("user_id"))) {
                        return StandInServer.error(403, "Only its writer can delete this reply");
                    }
                    answers.remove(i);
                    return StandInServer.ok(new JSONObject());
                }
            }
            return StandInServer.error(NOT_FOUND, "This reply was deleted");
        });
        server.route("topic/reply/delete", (call, s) -> {
            JSONObject me = AccountRoutes.caller(s, call);
            if (me == null) {
                return notLoggedIn();
            }
            JSONArray replies = area(s).getJSONArray("replies");
            for (int i = 0; i < replies.length(); i++) {
                JSONObject reply = replies.getJSONObject(i);
                if (reply.getLong("reply_id") == Long.parseLong(call.param("reply_id"))) {
                    if (!reply.getString("creator_id").equals(me.getString("user_id"))) {
                        return StandInServer.error(403, "Only its writer can delete this reply");
                    }
                    replies.remove(i);
                    return StandInServer.ok(new JSONObject());
                }
            }
            return StandInServer.error(NOT_FOUND, "This reply was deleted");
        });

    }

    private static JSONObject area(StandInServer server) throws Exception {
        return server.state.getJSONObject("profile");
    }

    private static JSONObject notLoggedIn() throws Exception {
        return StandInServer.error(NOT_LOGGED_IN, "Please log in");
    }

    /** A user as the SDK's UserModel reads it, with its counts; the token only for its owner. */
    static JSONObject user(JSONObject stored, boolean own) throws Exception {
        JSONObject copy = new JSONObject(stored.toString());
        copy.remove("password_hash");
        copy.put("password", stored.has("password_hash") ? 1 : 0);
        if (!own) {
            copy.remove("user_token");
        }
        return copy;
    }

    private static JSONObject page(String key, JSONArray items) throws Exception {
        return new JSONObject().put(key, items).put("total", items.length()).put("ended", 1);
    }

    private static JSONObject find(StandInServer server, String list, String key, long id) throws Exception {
        JSONArray items = area(server).getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong(key) == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject creator(StandInServer server, String userId) throws Exception {
        JSONObject stored = AccountRoutes.find(server, "user_id", userId);
        return stored == null ? new JSONObject().put("user_id", userId) : user(stored, false);
    }

    private static JSONObject topic(StandInServer server, long topicId) throws Exception {
        JSONObject topic = new JSONObject(find(server, "topics", "topic_id", topicId).toString());
        topic.put("creator", creator(server, (String) topic.remove("creator_id")));
        return topic;
    }

    private static JSONObject answer(StandInServer server, JSONObject stored) throws Exception {
        JSONObject answer = new JSONObject(stored.toString());
        answer.put("creator", creator(server, (String) answer.remove("creator_id")));
        answer.put("target_user", creator(server, (String) answer.remove("target_user_id")));
        return answer;
    }

    private static JSONObject reply(StandInServer server, JSONObject stored, boolean withAnswers) throws Exception {
        JSONObject reply = new JSONObject(stored.toString());
        reply.put("creator", creator(server, (String) reply.remove("creator_id")));
        reply.put("topic", topic(server, reply.getLong("topic_id")));
        if (withAnswers) {
            JSONArray answers = new JSONArray();
            JSONArray all = area(server).getJSONArray("reply_answers");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getLong("reply_id") == reply.getLong("reply_id")) {
                    answers.put(answer(server, all.getJSONObject(i)));
                }
            }
            reply.put("answers", answers);
        }
        return reply;
    }

    private static boolean isPair(JSONArray pair, String a, String b) throws Exception {
        return (pair.getString(0).equals(a) && pair.getString(1).equals(b))
                || (pair.getString(0).equals(b) && pair.getString(1).equals(a));
    }

    private static boolean friends(StandInServer server, String a, String b) throws Exception {
        JSONArray pairs = area(server).getJSONArray("friendships");
        for (int i = 0; i < pairs.length(); i++) {
            if (isPair(pairs.getJSONArray(i), a, b)) {
                return true;
            }
        }
        return false;
    }

    private static int requested(StandInServer server, String from, String to) throws Exception {
        JSONArray requests = area(server).getJSONArray("friend_requests");
        for (int i = 0; i < requests.length(); i++) {
            JSONArray r = requests.getJSONArray(i);
            if (r.getString(0).equals(from) && r.getString(1).equals(to)) {
                return i;
            }
        }
        return -1;
    }
}
