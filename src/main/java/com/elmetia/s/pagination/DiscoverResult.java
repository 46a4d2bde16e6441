/*
 * Parses a discover response into five separate lists (topics, topic images, topic videos, topic
 * collections and games) and a flag saying whether more collections exist. fromJSON fills each
 * list from its own JSON array. The getters hand out those same list objects, so a caller holding
 * one sees the contents change after a later parse.
 */
package com.elmetia.s.pagination;

import com.elmetia.model.Game;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicCollection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each list is created once and is only cleared and refilled, never replaced, so references taken
 * from the getters stay valid across parses.
 */
public class DiscoverResult implements Listable{

    private ArrayList<Topic> topics = new ArrayList<Topic>();
    private ArrayList<Topic> topicImages = new ArrayList<Topic>();
    private ArrayList<Topic> topicVideos = new ArrayList<Topic>();
    private ArrayList<TopicCollection> collections = new ArrayList<TopicCollection>();
    private ArrayList<Game> games = new ArrayList<Game>();
    private boolean collectionMore = false;

    public ArrayList<Topic> getTopics() {
        return topics;
    }

    public ArrayList<Topic> getTopicImages() {
        return topicImages;
    }

    public ArrayList<Topic> getTopicVideos() {
        return topicVideos;
    }

    public boolean isCollectionMore() {
        return collectionMore;
    }

    public ArrayList<TopicCollection> getCollections() {
        return collections;
    }

    public ArrayList<Game> getGames() {
        return games;
    }

    @Override
    public void fromJSON(JSONObject json, String type) {
        // Clearing first means a reused instance reflects only the latest JSON. A missing or
        // non-array key leaves the list empty rather than keeping old entries.
        topics.clear();
        JSONArray array = json.optJSONArray("topics");
        // optJSONArray yields null when the key is absent, and a length of 0 then skips the loop.
        int length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            Topic topic = Topic.parse(array.optJSONObject(i));
            topics.add(topic);
        }

        topicImages.clear();
        array = json.optJSONArray("topic_images");
        length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            Topic topic = Topic.parse(array.optJSONObject(i));
            topicImages.add(topic);
        }
        
        topicVideos.clear();
        array = json.optJSONArray("topic_videos");
        length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            Topic topic = Topic.parse(array.optJSONObject(i));
            topicVideos.add(topic);
        }

        // A missing key reads as 0, which gives false. For example, 3 gives true, while 0 or -1
        // gives false.
        collectionMore = json.optInt("collection_more") > 0 ? true : false;
        collections.clear();
        array = json.optJSONArray("collections");
        length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            // Collections are built through TopicCollection.create, while the other lists use
            // their item type's parse method.
            TopicCollection collection = TopicCollection.create(array
                    .optJSONObject(i));
            collections.add(collection);
        }

        games.clear();
        array = json.optJSONArray("games");
        length = array == null ? 0 : array.length();
        for (int i = 0; i < length; i++) {
            Game game = Game.parse(array.optJSONObject(i));
            games.add(game);
        }
    }
}
