/*
 * Part of the stand-in for the game's backend server: a player's own account settings and profile
 * (change password / nickname / username, bind an email or a phone, the activation mail, the
 * privacy policy), another player's profile (games played, likes received, favourite topics) and
 * the reply notifications. Friendships are FriendRoutes' (friendlist/*); topics, replies, answers,
 * likes and favourites are TopicRoutes' state, which the lists here read. The area's seed data is
 * standin/profile.json: the games played and the
 * privacy policy; its own state lives under state "profile". Mails the server sends land in state
 * profile.outbox (the stand-in's mail gateway); SMS codes and profile edits are AccountRoutes'.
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
            mailActivation(s, me);
            return StandInServer.ok(new JSONObject().put("result", 1));
        });

        // --- a player's profile ---
        server.route("user/game/list", (call, s) -> {
            JSONArray games = area(s).getJSONObject("user_games").optJSONArray(call.param("user_id"));
            return StandInServer.ok(page("games", games == null ? new JSONArray() : games));
        });
        server.route("user/liker/list", (call, s) -> {
            JSONArray likers = new JSONArray();
            JSONArray likes = TopicRoutes.array(s, "likes");
            long newest = 0;
            for (int i = 0; i < likes.length(); i++) {
                JSONObject like = likes.getJSONObject(i);
                JSONObject topic = TopicRoutes.row(s, "topics", "topic_id", like.optString("topic_id"));
                if (topic != null && topic.optString("creator_id").equals(call.param("user_id"))) {
                    JSONObject liker = user(AccountRoutes.find(s, "user_id", like.getString("user_id")), false);
                    liker.put("last_like_date", like.optLong("time"));
                    liker.put("like_content", new JSONObject().put("type", 1)
                            .put("topic", TopicRoutes.topic(s, topic, null)));
                    likers.put(liker);
                    newest = Math.max(newest, like.optLong("time"));
                }
            }
            return StandInServer.ok(page("likers", likers).put("time", newest));
        });
        server.route("user/topicfavorite/list", (call, s) -> {
            JSONArray topics = new JSONArray();
            JSONArray favorites = TopicRoutes.array(s, "favorites");
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject favorite = favorites.getJSONObject(i);
                JSONObject topic = TopicRoutes.row(s, "topics", "topic_id", favorite.optString("topic_id"));
                if (topic != null && favorite.getString("user_id").equals(call.param("user_id"))) {
                    topics.put(TopicRoutes.topic(s, topic, null).put("is_favorited", 1));
                }
            }
            return StandInServer.ok(page("topics", topics));
        });

        // --- the reply notifications (answers to the player's replies or answers), on TopicRoutes' state ---
        server.route("user/notification/list", (call, s) -> {
            String me = call.param("user_id");
            JSONArray items = new JSONArray();
            JSONArray answers = TopicRoutes.array(s, "answers");
            for (int i = answers.length() - 1; i >= 0; i--) {
                JSONObject answer = answers.getJSONObject(i);
                JSONObject reply = TopicRoutes.row(s, "replies", "reply_id", answer.optString("reply_id"));
                JSONObject target = TopicRoutes.row(s, "answers", "reply_answer_id", answer.optString("target_reply_answer_id"));
                String to = target != null ? target.optString("creator_id") : reply != null ? reply.optString("creator_id") : "";
                if (reply != null && !TopicRoutes.gone(answer) && to.equals(me) && !answer.optString("creator_id").equals(me)) {
                    JSONObject topic = TopicRoutes.row(s, "topics", "topic_id", reply.optString("topic_id"));
                    items.put(new JSONObject().put("type", 1).put("reply_answer", TopicRoutes.answer(s, answer))
                            .put("reply", TopicRoutes.reply(s, reply, null)
                                    .put("topic", topic == null ? null : TopicRoutes.topic(s, topic, null))));
                }
            }
            return StandInServer.ok(page("notifications", items));
        });

    }

    private static JSONObject area(StandInServer server) throws Exception {
        return server.state.getJSONObject("profile");
    }

    /** Puts the mail that activates the user's address in the outbox. */
    static void mailActivation(StandInServer server, JSONObject me) throws Exception {
        String email = me.getString("email");
        area(server).getJSONArray("outbox").put(new JSONObject().put("to", email)
                .put("subject", "Activate your account")
                .put("activation", me.optString("user_id") + "-" + Math.abs(email.hashCode())));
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
}
