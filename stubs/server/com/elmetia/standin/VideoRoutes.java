/*
 * Part of the stand-in for the game's backend server: video topics. It mounts the upload service's
 * stand-in (QiniuUploadHandler) on /qiniu of the same server and points the base info's upload
 * hosts (video_config.host) at it; its video settings come from standin/video.json. An upload is
 * opened with game/video/create/qiniu (a token and key), and game/video/confirm makes the stored
 * file a video topic in the state key "topics". Registered when the server has started, since the
 * upload hosts carry its port.
 */
package com.elmetia.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

public class VideoRoutes {

    public static void register(StandInServer server) {
        final QiniuUploadHandler upload = new QiniuUploadHandler();
        server.mount("/qiniu", upload);
        final String uploadHost = server.getServerAddress() + "/qiniu";
        try (InputStream in = VideoRoutes.class.getResourceAsStream("/standin/video.json")) {
            JSONObject video = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONObject base = server.state.getJSONObject("baseinfo");
            base.put("video_config", video.getJSONObject("video_config")
                    .put("host", new JSONArray().put(uploadHost).put(uploadHost)));
            base.getJSONObject("function_switches").put("video_signature",
                    video.getJSONObject("function_switches").getInt("video_signature"));
            if (!server.state.has("topics")) {
                server.state.put("topics", new JSONArray());
            }
            server.state.put("videos", new JSONArray());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read standin/video.json", e);
        }

        // Opens an upload: the upload token and the key the file is stored under.
        server.route("game/video/create/qiniu", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = AccountRoutes.caller(server, call);
                if (user == null) {
                    return StandInServer.error(401, "Please log in");
                }
                JSONArray videos = server.state.getJSONArray("videos");
                JSONObject video = new JSONObject()
                        .put("video_id", videos.length() + 1)
                        .put("user_id", user.getString("user_id"))
                        .put("status", "uploading");
                for (String name : new String[]{"duration", "length", "title", "content", "category",
                        "signdata", "width", "height"}) {
                    video.put(name, call.param(name) == null ? "" : call.param(name));
                }
                // The upload token here is a random UUID, whereas a token that Qiniu's own upload
                // service accepts is an upload policy signed with an access key.
                video.put("source_data", new JSONObject().put("token", UUID.randomUUID().toString())
                        .put("key", "video/" + user.getString("user_id") + "/" + (videos.length() + 1) + ".mp4"));
                videos.put(video);
                return StandInServer.ok(video);
            }
        });

        // confirm 1: the upload is done and the stored file becomes a video topic; 0 cancelled, -1 failed.
        server.route("game/video/confirm", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject user = AccountRoutes.caller(server, call);
                JSONObject video = find(server.state.getJSONArray("videos"), "video_id", call.param("video_id"));
                if (user == null || video == null || !video.getString("user_id").equals(user.getString("user_id"))) {
                    return StandInServer.error(404, "No such video");
                }
                String key = video.getJSONObject("source_data").getString("key");
                if (!"1".equals(call.param("confirm"))) {
                    video.put("status", "0".equals(call.param("confirm")) ? "cancelled" : "failed");
                    return StandInServer.ok(new JSONObject());
                }
                if (upload.get(key) == null) {
                    return StandInServer.error(400, "The video was not uploaded");
                }
                JSONArray topics = server.state.getJSONArray("topics");
                long topicId = 1;
                for (int i = 0; i < topics.length(); i++) {
                    topicId = Math.max(topicId, topics.getJSONObject(i).optLong("topic_id") + 1);
                }
                JSONObject topic = new JSONObject()
                        .put("topic_id", topicId)
                        .put("creator_id", user.getString("user_id"))
                        .put("title", video.getString("title"))
                        .put("content", video.getString("content"))
                        .put("category", video.optInt("category"))
                        .put("create_time", System.currentTimeMillis() / 1000)
                        .put("style", 2)
                        .put("style_opts", new JSONObject()
                                .put("duration", video.optInt("duration"))
                                .put("signdata", video.getString("signdata"))
                                .put("video_url", "http://" + uploadHost + "/" + key)
                                .put("video_urls", new JSONArray().put(new JSONObject()
                                        .put("q_name", "SD").put("url", "http://" + uploadHost + "/" + key))))
                        .put("play_count", 0);
                topics.put(topic);
                video.put("status", "confirmed").put("topic_id", topicId);
                return StandInServer.ok(new JSONObject());
            }
        });

        // The video topics, newest first, as feed items.
        server.route("game/topic/video/list", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                return StandInServer.ok(page(server, call, null, "topics"));
            }
        });

        // A player's video topics.
        server.route("game/video/list", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                return StandInServer.ok(page(server, call, call.param("user_id"), "videos"));
            }
        });

        // What the topic lists merge into their rows (the list of "topics" by topic_ids).

        // A play of a video topic is counted.
        server.route("topic/play", new StandInServer.Route() {
            @Override
            public JSONObject handle(StandInServer.Call call, StandInServer server) throws Exception {
                JSONObject topic = find(server.state.getJSONArray("topics"), "topic_id", call.param("topic_id"));
                if (topic == null) {
                    return StandInServer.error(404, "No such topic");
                }
                topic.put("play_count", topic.optInt("play_count") + 1);
                return StandInServer.ok(new JSONObject());
            }
        });
    }

    private static JSONObject page(StandInServer server, StandInServer.Call call, String userId, String key) throws Exception {
        JSONArray topics = server.state.getJSONArray("topics");
        JSONArray found = new JSONArray();
        for (int i = topics.length() - 1; i >= 0; i--) {
            JSONObject topic = topics.getJSONObject(i);
            if (topic.optInt("style") == 2 && (userId == null || userId.equals(topic.optString("creator_id")))) {
                found.put(TopicRoutes.topic(server, topic, AccountRoutes.caller(server, call)));
            }
        }
        int cursor = parse(call.param("cursor"), 0);
        int count = parse(call.param("count"), 20);
        JSONArray items = new JSONArray();
        for (int i = cursor; i < found.length() && i < cursor + count; i++) {
            items.put(found.get(i));
        }
        return new JSONObject().put(key, items).put("total", found.length())
                .put("ended", cursor + count >= found.length() ? 1 : 0);
    }

    private static int parse(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; value != null && i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }
}
