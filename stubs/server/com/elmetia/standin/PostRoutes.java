/*
 * Part of the stand-in for the game's backend server: posting topics and replies (images kept as
 * the server's files), a player's own content lists, collections and the share reward. Topics
 * and replies live in state "topics" and "replies", stored as TopicRoutes stores them
 * (creator_id) and answered through it; collections (with the ids of
 * their topics) and rewards come from standin/post.json.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;

public class PostRoutes {

    public static final int NOT_LOGGED_IN = 150001;
    public static final int NO_SUCH_TOPIC = 150103;

    public static void register(StandInServer server) {
        server.seed(null, "post.json");
        server.route("game/topic/create", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = AccountRoutes.caller(server, call);
                if (user == null) {
                    return StandInServer.error(NOT_LOGGED_IN, "Please log in");
                }
                JSONArray topics = topics(server);
                JSONObject topic = new JSONObject()
                        .put("topic_id", nextId(server))
                        .put("title", call.params.containsKey("title") ? call.param("title") : "")
                        .put("content", call.param("content"))
                        .put("category", Integer.parseInt(call.param("category")))
                        .put("creator_id", user.getString("user_id"))
                        .put("create_time", System.currentTimeMillis() / 1000)
                        .put("images", images(server, call));
                topics.put(topic);
                user.put("topic_count", user.optInt("topic_count") + 1);
                return StandInServer.ok(TopicRoutes.topic(server, topic, user));
            }
        });
        server.route("topic/reply/create", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = AccountRoutes.caller(server, call);
                if (user == null) {
                    return StandInServer.error(NOT_LOGGED_IN, "Please log in");
                }
                JSONObject topic = findTopic(server, call.param("topic_id"));
                if (topic == null) {
                    return StandInServer.error(NO_SUCH_TOPIC, "This topic has been deleted");
                }
                JSONObject reply = new JSONObject()
                        .put("reply_id", TopicRoutes.nextId(server, "replies", "reply_id"))
                        .put("topic_id", topic.getLong("topic_id"))
                        .put("content", call.param("content"))
                        .put("creator_id", user.getString("user_id"))
                        .put("create_time", System.currentTimeMillis() / 1000)
                        .put("images", images(server, call));
                TopicRoutes.array(server, "replies").put(reply);
                return StandInServer.ok(new JSONObject().put("topic_id", call.param("topic_id"))
                        .put("replies", new JSONArray().put(TopicRoutes.reply(server, reply, user))));
            }
        });
        // the player's own lists: topics, replies they sent, videos (the replies they got: ProfileRoutes)
        server.route("user/topic/list", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONArray mine = new JSONArray();
                JSONArray topics = topics(server);
                for (int i = topics.length() - 1; i >= 0; i--) {
                    JSONObject topic = topics.getJSONObject(i);
                    if (call.param("user_id").equals(topic.optString("creator_id"))
                            && topic.optInt("style") != 2 && !TopicRoutes.gone(topic)) {
                        mine.put(TopicRoutes.topic(server, topic, AccountRoutes.caller(server, call)));
                    }
                }
                return StandInServer.ok(page(call, "topics", mine));
            }
        });
        server.route("user/notification/list/send", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                return StandInServer.ok(page(call, "notifications", replies(server, call.param("user_id"))));
            }
        });
        server.route("game/collection/list", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                return StandInServer.ok(new JSONObject().put("collections", server.state.getJSONArray("collections"))
                        .put("ended", 1));
            }
        });
        server.route("game/collection/detail", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONArray collections = server.state.getJSONArray("collections");
                for (int i = 0; i < collections.length(); i++) {
                    JSONObject collection = collections.getJSONObject(i);
                    if (collection.getString("collection_id").equals(call.param("collection_id"))) {
                        collection.put("view_count", collection.optInt("view_count") + 1);
                        // its topics are stored topics (topic_ids), answered as the topic routes answer them
                        JSONArray topics = new JSONArray();
                        JSONArray ids = collection.getJSONArray("topic_ids");
                        for (int j = 0; j < ids.length(); j++) {
                            JSONObject topic = TopicRoutes.row(server, "topics", "topic_id", ids.getString(j));
                            if (topic != null) {
                                topics.put(TopicRoutes.topic(server, topic, AccountRoutes.caller(server, call)));
                            }
                        }
                        return StandInServer.ok(new JSONObject(collection.toString()).put("topics", topics));
                    }
                }
                return StandInServer.error(NO_SUCH_TOPIC, "This collection has been deleted");
            }
        });
        // sharing a topic (type 0) or a collection (type 1) with a share reward puts one message
        // holding the reward into the game's inbox (InboxRoutes, one for the device: the SDK sends
        // this call without the user), claimed there once
        server.route("game/share/shared", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject reward = server.state.getJSONObject("share_rewards")
                        .optJSONObject(call.param("type") + ":" + call.param("type_id"));
                JSONObject answer = new JSONObject().put("game_id", 1).put("has_reward", 0);
                if (reward != null) {
                    String key = call.param("type") + "/" + call.param("type_id");
                    JSONObject shared = sharedRewards(server);
                    if (!shared.has(key)) {
                        shared.put(key, InboxRoutes.put(server, new JSONObject().put("type", "reward")
                                .put("title", "Share reward").put("content", "Thanks for sharing")
                                .put("create_time", System.currentTimeMillis() / 1000)
                                .put("rewards", reward.getJSONArray("contents"))));
                    }
                    JSONObject message = InboxRoutes.find(server, shared.getString(key));
                    if (message != null && message.optJSONArray("claimed_by") == null) {
                        answer.put("has_reward", 1).put("reward", new JSONObject().put("msg_id", message.getString("msg_id"))
                                .put("contents", reward.getJSONArray("contents")));
                    }
                }
                return StandInServer.ok(answer);
            }
        });
    }

    /**
     * Once the server has its address: serves the share rewards' icons (seeded as the names of the
     * server's files) and turns those names into their URLs.
     */
    static void started(StandInServer server) {
        try (InputStream in = PostRoutes.class.getResourceAsStream("/standin/reward.png")) {
            server.files.put("reward.png", in.readAllBytes());
            JSONArray topics = topics(server);
            for (int i = 0; i < topics.length(); i++) {
                iconUrls(server, topics.getJSONObject(i).optJSONObject("share_reward"));
            }
            JSONArray collections = server.state.getJSONArray("collections");
            for (int i = 0; i < collections.length(); i++) {
                iconUrls(server, collections.getJSONObject(i).optJSONObject("share_reward"));
            }
            JSONObject rewards = server.state.getJSONObject("share_rewards");
            for (java.util.Iterator<String> keys = rewards.keys(); keys.hasNext(); ) {
                iconUrls(server, rewards.getJSONObject(keys.next()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot serve the share rewards' icons", e);
        }
    }

    private static void iconUrls(StandInServer server, JSONObject reward) throws Exception {
        JSONArray contents = reward == null ? new JSONArray() : reward.getJSONArray("contents");
        for (int i = 0; i < contents.length(); i++) {
            String icon = contents.getJSONObject(i).optString("icon_url");
            if (!icon.isEmpty() && !icon.startsWith("http")) {
                contents.getJSONObject(i).put("icon_url", server.getFileUrl(icon));
            }
        }
    }

    static JSONArray topics(StandInServer server) throws Exception {
        if (!server.state.has("topics")) {
            server.state.put("topics", new JSONArray());
        }
        return server.state.getJSONArray("topics");
    }

    static JSONObject findTopic(StandInServer server, String topicId) throws Exception {
        JSONArray topics = topics(server);
        for (int i = 0; i < topics.length(); i++) {
            if (String.valueOf(topics.getJSONObject(i).getLong("topic_id")).equals(topicId)) {
                return topics.getJSONObject(i);
            }
        }
        return null;
    }

    /** type/type id of each shared thing -> the inbox message holding its reward */
    private static JSONObject sharedRewards(StandInServer server) throws Exception {
        if (!server.state.has("shared_rewards")) {
            server.state.put("shared_rewards", new JSONObject());
        }
        return server.state.getJSONObject("shared_rewards");
    }

    /** A new id above every topic and reply id so far. */
    private static synchronized long nextId(StandInServer server) throws Exception {
        long id = server.state.optLong("last_post_id", 100);
        JSONArray topics = topics(server);
        for (int i = 0; i < topics.length(); i++) {
            id = Math.max(id, topics.getJSONObject(i).getLong("topic_id"));
        }
        server.state.put("last_post_id", id + 1);
        return id + 1;
    }

    /** Keeps the call's uploaded images0..N as the server's files and answers their urls. */
    private static JSONArray images(StandInServer server, StandInServer.Call call) throws Exception {
        JSONArray images = new JSONArray();
        for (int i = 0; call.files.containsKey("images" + i); i++) {
            String name = "post-" + System.nanoTime() + "-" + i + ".jpg";
            server.files.put(name, call.files.get("images" + i));
            images.put(new JSONObject().put("url", server.getFileUrl(name)));
        }
        return images;
    }

    /** The replies this user wrote, as notifications (FeedItem2 type 0: topic and reply), newest first. */
    private static JSONArray replies(StandInServer server, String userId) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray replies = TopicRoutes.array(server, "replies");
        for (int i = replies.length() - 1; i >= 0; i--) {
            JSONObject reply = replies.getJSONObject(i);
            JSONObject topic = TopicRoutes.row(server, "topics", "topic_id", reply.optString("topic_id"));
            if (userId.equals(reply.optString("creator_id")) && !TopicRoutes.gone(reply) && topic != null) {
                result.put(new JSONObject().put("type", 0).put("topic", TopicRoutes.topic(server, topic, null))
                        .put("reply", TopicRoutes.reply(server, reply, null)));
            }
        }
        return result;
    }

    /** One page of items from cursor (an item offset) with count items, and whether it is the last. */
    private static JSONObject page(StandInServer.Call call, String key, JSONArray all) throws Exception {
        int cursor = Integer.parseInt(call.params.containsKey("cursor") ? call.param("cursor") : "0");
        int count = Integer.parseInt(call.params.containsKey("count") ? call.param("count") : "20");
        JSONArray items = new JSONArray();
        for (int i = cursor; i < all.length() && i < cursor + count; i++) {
            items.put(all.get(i));
        }
        return new JSONObject().put(key, items).put("total", all.length())
                .put("ended", cursor + count >= all.length() ? 1 : 0);
    }
}
