/*
 * Part of the stand-in for the game's backend server: the message box (game/msgbox/*), the
 * promotion link of a message (game/message/promotion), reward claims (game/rewards/request) and
 * interstitial messages (game/intersitial/*). State "inbox" is seeded from standin/inbox.json:
 * the messages, newest first, with their status ("0" unread, "1" read, "2" reward claimed), the
 * reward items of a reward message and the users who claimed it, and the app secret the game
 * starts the SDK with (reward answers are signed with it as the SDK checks them:
 * md5(secret + msg_id + "type_id%3Dvalue%26type_id%3Dvalue")).
 * Tests and the start put a message in with put(server, message).
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class InboxRoutes {

    public static final int NO_SUCH_MESSAGE = 160101;
    public static final int ALREADY_CLAIMED = 160102;
    public static final int NOT_LOGGED_IN = 150001;

    public static void register(StandInServer server) {
        server.seed("inbox", "inbox.json");
        // the messages newer than last_msg_id (the notices the SDK has not seen yet)
        server.route("game/msgbox/latest", (call, s) -> {
            long after = number(call.param("last_msg_id"));
            JSONArray contents = new JSONArray();
            JSONArray messages = messages(s);
            for (int i = 0; i < messages.length(); i++) {
                if (number(messages.getJSONObject(i).getString("msg_id")) > after) {
                    contents.put(visible(messages.getJSONObject(i)));
                }
            }
            String last = contents.length() > 0 ? contents.getJSONObject(0).getString("msg_id") : String.valueOf(after);
            return StandInServer.ok(new JSONObject().put("contents", contents).put("last_msg_id", last)
                    .put("total", contents.length()));
        });
        // one page, newest first, of the messages older than last_msg_id (0: from the newest)
        server.route("game/msgbox/list", (call, s) -> {
            long before = number(call.param("last_msg_id"));
            int size = (int) number(call.param("pagesize"));
            JSONArray contents = new JSONArray();
            JSONArray messages = messages(s);
            int older = 0;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (before == 0 || number(m.getString("msg_id")) < before) {
                    if (size <= 0 || contents.length() < size) {
                        contents.put(visible(m));
                    } else {
                        older++;
                    }
                }
            }
            String last = contents.length() > 0 ? contents.getJSONObject(contents.length() - 1).getString("msg_id") : "0";
            return StandInServer.ok(new JSONObject().put("contents", contents).put("last_msg_id", last)
                    .put("total", messages.length()).put("ended", older == 0 ? 1 : 0));
        });
        server.route("game/msgbox/read", (call, s) -> {
            for (String id : call.param("msg_ids").split(",")) {
                JSONObject m = find(s, id);
                if (m != null && "0".equals(m.optString("status"))) {
                    m.put("status", "1");
                }
            }
            return StandInServer.ok(new JSONObject());
        });
        server.route("game/msgbox/click", (call, s) -> {
            JSONObject m = find(s, call.param("msg_id"));
            if (m == null) {
                return StandInServer.error(NO_SUCH_MESSAGE, "No such message");
            }
            m.put("clicked", m.optInt("clicked") + 1);
            return StandInServer.ok(new JSONObject());
        });
        server.route("game/message/promotion", (call, s) -> {
            JSONObject m = find(s, call.param("msg_id"));
            if (m == null) {
                return StandInServer.error(NO_SUCH_MESSAGE, "No such message");
            }
            m.put("promotions", m.optInt("promotions") + 1);
            return StandInServer.ok(new JSONObject());
        });
        server.route("game/msgbox/delete", (call, s) -> {
            if (AccountRoutes.caller(s, call) == null) {
                return StandInServer.error(NOT_LOGGED_IN, "Please log in");
            }
            JSONArray messages = messages(s);
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).getString("msg_id").equals(call.param("msg_id"))) {
                    messages.remove(i);
                    return StandInServer.ok(new JSONObject());
                }
            }
            return StandInServer.error(NO_SUCH_MESSAGE, "No such message");
        });
        server.route("game/msgbox/empty", (call, s) -> {
            if (AccountRoutes.caller(s, call) == null) {
                return StandInServer.error(NOT_LOGGED_IN, "Please log in");
            }
            s.state.getJSONObject("inbox").put("messages", new JSONArray());
            return StandInServer.ok(new JSONObject());
        });
        // a reward is claimed once per user; the answer carries its items and their signature
        server.route("game/rewards/request", (call, s) -> {
            JSONObject user = AccountRoutes.caller(s, call);
            if (user == null) {
                return StandInServer.error(NOT_LOGGED_IN, "Please log in");
            }
            String id = call.param("msg_id");
            JSONObject m = find(s, id);
            if (m == null || !m.has("rewards")) {
                return StandInServer.error(NO_SUCH_MESSAGE, "No such reward");
            }
            JSONArray claimedBy = m.optJSONArray("claimed_by");
            if (claimedBy == null) {
                claimedBy = new JSONArray();
                m.put("claimed_by", claimedBy);
            }
            for (int i = 0; i < claimedBy.length(); i++) {
                if (claimedBy.getString(i).equals(user.getString("user_id"))) {
                    return StandInServer.error(ALREADY_CLAIMED, "This reward has been claimed");
                }
            }
            claimedBy.put(user.getString("user_id"));
            m.put("status", "2");
            JSONArray items = m.getJSONArray("rewards");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                text.append(i == 0 ? "" : "%26").append(item.getString("type_id")).append("%3D").append(item.getString("value"));
            }
            String secret = s.state.getJSONObject("inbox").getString("app_secret");
            return StandInServer.ok(new JSONObject().put("msg_id", id).put("contents", items)
                    .put("signature", md5(secret + id + text)));
        });
        server.route("game/intersitial/query", (call, s) -> {
            JSONObject ad = interstitial(s, null, call.param("point"));
            return StandInServer.ok(ad == null ? new JSONObject() : new JSONObject().put("intersitial", ad));
        });
        server.route("game/intersitial/show", (call, s) -> count(s, call, "shows"));
        server.route("game/intersitial/click", (call, s) -> count(s, call, "clicks"));
    }

    /** Puts a message at the top of the inbox with the next id; returns that id. */
    public static String put(StandInServer server, JSONObject message) throws Exception {
        JSONObject inbox = server.state.getJSONObject("inbox");
        String id = String.valueOf(inbox.getInt("next_id"));
        inbox.put("next_id", inbox.getInt("next_id") + 1);
        message.put("msg_id", id);
        if (!message.has("status")) {
            message.put("status", "0");
        }
        JSONArray old = inbox.getJSONArray("messages");
        JSONArray messages = new JSONArray().put(message);
        for (int i = 0; i < old.length(); i++) {
            messages.put(old.get(i));
        }
        inbox.put("messages", messages);
        return id;
    }

    public static JSONObject find(StandInServer server, String id) throws Exception {
        JSONArray messages = messages(server);
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("msg_id").equals(id)) {
                return messages.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray messages(StandInServer server) throws Exception {
        return server.state.getJSONObject("inbox").getJSONArray("messages");
    }

    private static JSONObject count(StandInServer server, StandInServer.Call call, String key) throws Exception {
        JSONObject ad = interstitial(server, call.param("intersitial_id"), call.param("point"));
        if (ad == null) {
            return StandInServer.error(NO_SUCH_MESSAGE, "No such interstitial");
        }
        ad.put(key, ad.optInt(key) + 1);
        return StandInServer.ok(new JSONObject());
    }

    private static JSONObject interstitial(StandInServer server, String id, String point) throws Exception {
        JSONArray ads = server.state.getJSONObject("inbox").getJSONArray("interstitials");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if ((id == null || id.equals(ad.getString("intersitial_id"))) && ad.getString("point").equals(point)) {
                return ad;
            }
        }
        return null;
    }

    /** The message as the SDK's NotificationMessage reads it (without the stand-in's own keys). */
    private static JSONObject visible(JSONObject message) throws Exception {
        JSONObject copy = new JSONObject(message.toString());
        copy.remove("rewards");
        copy.remove("claimed_by");
        copy.remove("promotions");
        return copy;
    }

    private static long number(String text) {
        return text == null || text.isEmpty() || "null".equals(text) ? 0 : Long.parseLong(text);
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
