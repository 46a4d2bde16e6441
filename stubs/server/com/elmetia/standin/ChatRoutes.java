/*
 * Part of the stand-in for the game's backend server: the chat service (in memory). A user logs
 * in to chat with the game's chat app key and the SDK's user id and token; later chat calls are
 * known by that token. A message sent is kept in the receiver's inbox (its file, if any, in the
 * media store) until the receiver polls; a user who has blocked the sender gets nothing (805).
 * It also answers user/profile/by_ids with the profiles of the users chat has seen. The chat's
 * friend picker is answered by FriendRoutes.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatRoutes {

    /** Answer code of a chat call whose token has not logged in to chat. */
    public static final int NOT_LOGGED_IN = 401;
    /** Answer code of a message to a user who has blocked the sender. */
    public static final int BLOCKED = 805;

    private final Map<String, String> userIdsByToken = new HashMap<String, String>();
    private final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
    private final Map<String, List<JSONObject>> inboxes = new HashMap<String, List<JSONObject>>();
    private final Map<String, Set<String>> blocked = new HashMap<String, Set<String>>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private int lastId;

    private interface ChatRoute {
        JSONObject handle(StandInServer.Call call, String userId, StandInServer server) throws Exception;
    }

    public static void register(StandInServer server) {
        final ChatRoutes chat = new ChatRoutes();
        server.route("chat/user/login", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                return chat.login(call, server);
            }
        });
        chat.route(server, "chat/message/send", new ChatRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, String userId, StandInServer server) throws Exception {
                return chat.send(call, userId);
            }
        });
        chat.route(server, "chat/message/poll", new ChatRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, String userId, StandInServer server) throws Exception {
                return chat.poll(userId);
            }
        });
        chat.route(server, "chat/media/get", new ChatRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, String userId, StandInServer server) throws Exception {
                byte[] file = chat.media(call.param("media_id"));
                if (file == null) {
                    return StandInServer.error(404, "no such media");
                }
                return StandInServer.ok(new JSONObject().put("content", Base64.getEncoder().encodeToString(file)));
            }
        });
        chat.route(server, "chat/block/add", new ChatRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, String userId, StandInServer server) throws Exception {
                chat.blockList(userId).add(call.param("user_id"));
                return StandInServer.ok(new JSONObject());
            }
        });
        chat.route(server, "chat/block/remove", new ChatRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, String userId, StandInServer server) throws Exception {
                chat.blockList(userId).remove(call.param("user_id"));
                return StandInServer.ok(new JSONObject());
            }
        });
        chat.route(server, "chat/block/list", new ChatRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, String userId, StandInServer server) throws Exception {
                return StandInServer.ok(new JSONObject().put("user_ids", new JSONArray(chat.blockList(userId))));
            }
        });
        chat.route(server, "chat/user/info", new ChatRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, String userId, StandInServer server) throws Exception {
                String id = call.param("user_id");
                JSONObject info = new JSONObject(chat.profile(id).toString());
                return StandInServer.ok(info.put("blocked", chat.blockList(userId).contains(id)));
            }
        });
        chat.route(server, "chat/group/info", new ChatRoute() {
            @Override
            public JSONObject handle(StandInServer.Call call, String userId, StandInServer server) throws Exception {
                // chat has no way to make groups, so no group is known
                return StandInServer.error(404, "no such group: " + call.param("group_id"));
            }
        });
        server.route("user/profile/by_ids", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONArray users = new JSONArray();
                for (String id : call.param("ids").split(",")) {
                    if (!id.isEmpty()) {
                        users.put(chat.profile(id));
                    }
                }
                return StandInServer.ok(new JSONObject().put("users", users).put("total", users.length()).put("ended", 1));
            }
        });
    }

    /** A chat route for logged-in chat users only. */
    private void route(StandInServer server, String path, final ChatRoute route) {
        server.route(path, new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                String userId;
                synchronized (ChatRoutes.this) {
                    userId = userIdsByToken.get(call.param("user_token"));
                }
                if (userId == null) {
                    return StandInServer.error(NOT_LOGGED_IN, "not logged in to chat");
                }
                synchronized (ChatRoutes.this) {
                    return route.handle(call, userId, server);
                }
            }
        });
    }

    private synchronized JSONObject login(StandInServer.Call call, StandInServer server) throws Exception {
        String appKey = server.state.getJSONObject("baseinfo").optString("chat_app_key");
        if (appKey.isEmpty() || !appKey.equals(call.param("app_key"))) {
            return StandInServer.error(403, "unknown chat app key");
        }
        String userId = call.param("user_id");
        String token = call.param("user_token");
        if (userId == null || userId.isEmpty() || token == null || token.isEmpty()) {
            return StandInServer.error(400, "user_id and user_token are needed");
        }
        userIdsByToken.put(token, userId);
        profiles.put(userId, new JSONObject().put("user_id", userId)
                .put("nickname", call.params.containsKey("nickname") ? call.param("nickname") : "")
                .put("head_url", call.params.containsKey("head_url") ? call.param("head_url") : ""));
        return StandInServer.ok(new JSONObject().put("user_id", userId).put("status", 1));
    }

    private JSONObject send(StandInServer.Call call, String userId) throws Exception {
        String receiverId = call.param("receiver_id");
        if (receiverId == null || receiverId.isEmpty()) {
            return StandInServer.error(400, "receiver_id is needed");
        }
        if (blockList(receiverId).contains(userId)) {
            return StandInServer.error(BLOCKED, "the receiver has blocked you");
        }
        String id = String.valueOf(++lastId);
        long time = System.currentTimeMillis();
        JSONObject message = new JSONObject()
                .put("msg_id", id)
                .put("tag", call.param("tag"))
                .put("sender_id", userId)
                .put("receiver_id", receiverId)
                .put("type", Integer.parseInt(call.param("type")))
                .put("time", time);
        for (String key : new String[] { "content", "extra" }) {
            if (call.params.containsKey(key)) {
                message.put(key, call.param(key));
            }
        }
        if (call.params.containsKey("duration")) {
            message.put("duration", Long.parseLong(call.param("duration")));
        }
        JSONObject answer = new JSONObject().put("msg_id", id).put("time", time);
        byte[] file = call.files.get("file");
        if (file != null) {
            media.put(id, file);
            message.put("media_id", id);
            answer.put("media_id", id);
        }
        List<JSONObject> inbox = inboxes.get(receiverId);
        if (inbox == null) {
            inbox = new ArrayList<JSONObject>();
            inboxes.put(receiverId, inbox);
        }
        inbox.add(message);
        return StandInServer.ok(answer);
    }

    /** What arrived for the user since the last poll; handed over once. */
    private JSONObject poll(String userId) throws Exception {
        List<JSONObject> inbox = inboxes.remove(userId);
        return StandInServer.ok(new JSONObject().put("messages",
                new JSONArray(inbox == null ? new ArrayList<JSONObject>() : inbox)));
    }

    private byte[] media(String mediaId) {
        return mediaId == null ? null : media.get(mediaId);
    }

    private Set<String> blockList(String userId) {
        Set<String> set = blocked.get(userId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            blocked.put(userId, set);
        }
        return set;
    }

    private synchronized JSONObject profile(String userId) throws Exception {
        JSONObject profile = profiles.get(userId);
        return profile != null ? profile
                : new JSONObject().put("user_id", userId).put("nickname", "").put("head_url", "");
    }
}
