/*
 * Models the vote attached to a topic, read from JSON by fromJSON or parse. Parsing builds three
 * lists in server order: VoteCounter tallies, VoteOption choices each stamped with its array
 * index, and child Topic objects each stamped with their position. Each list is created fresh on
 * every non-null parse, so a missing array yields an empty list rather than null.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vote data of a topic.
 *
 */
public class Vote implements Identifiable, JsonParsable {
    /**
     * topicId is read as an int here, while Topic keeps its id as a long.
     */
    public int topicId;
    public int type;
    public ArrayList<VoteOption> options;
    public ArrayList<VoteCounter> counters;
    public int total;
    public int endTime;
    public boolean voted;
    public ArrayList<Topic> childTopics;

    @Override
    public String getId() {
        return String.valueOf(this.topicId);
    }

    /**
     * Represents a statistic in vote.
     */
    public static class VoteCounter implements Identifiable,JsonParsable {
        /**
         * Number of counts.
         */
        public int count;
        /**
         * true -- selected.
         */
        public boolean selected;

        @Override
        public String getId() {
            return null;
        }

        @Override
        public void fromJSON(JSONObject json, String tag) {
            if (json != null) {
                this.count = json.optInt("count");
                // Any positive "select" value marks the counter selected; zero or missing leaves
                // it unselected.
                this.selected = json.optInt("select") > 0;
            }
        }
    }

    /**
     * Represents an option for vote.
     */
    public static class VoteOption implements Identifiable, JsonParsable {
        /**
         * Description text.
         */
        public String desc;
        /**
         * Image URL.
         */
        public String iconUrl;
        /**
         * Type info of this option.
         *
         * @see Vote
         */
        public int type;
        /**
         * Type id info of this option.
         *
         * @see Vote
         */
        public int typeId;

        /**
         * Position of the option in the options array, set by Vote.fromJSON rather than read from
         * JSON.
         */
        public int index;

        /**
         * Parse data from json object.
         */
        public static VoteOption parse(JSONObject json){
            VoteOption voteOption = new VoteOption();
            voteOption.fromJSON(json, null);
            return voteOption;
        }
        @Override
        public String getId() {
            // The id is the index as text, so the third option gives "2".
            return index + "";
        }

        @Override
        public void fromJSON(JSONObject json, String tag) {
            if (json != null) {
                this.desc = json.optString("desc");
                this.iconUrl = json.optString("icon_url");
                this.type = json.optInt("type");
                this.typeId = json.optInt("type_id");
            }
        }
    }

    public static Vote parse(JSONObject json) {
        Vote vote = new Vote();
        vote.fromJSON(json, null);
        return vote;
    }

    @Override
    public void fromJSON(JSONObject json, String tag) {
        // Null JSON leaves all fields, including the lists, as they were.
        if (json != null) {
            this.topicId = json.optInt("topic_id");
            this.total = json.optInt("total");

            JSONArray jsonCounters = json.optJSONArray("counters");
            // counters is created even when the array is missing, so callers can iterate it
            // without a null check.
            this.counters = new ArrayList<VoteCounter>();
            if (jsonCounters != null) {
                for (int i = 0; i < jsonCounters.length(); i++) {
                    VoteCounter counter = new VoteCounter();
                    counter.fromJSON(jsonCounters.optJSONObject(i), null);
                    counters.add(counter);
                }
            }
            this.voted = json.optInt("total") > 0;
            this.type = json.optInt("type");
            // end_time is kept as a raw int without unit conversion.
            this.endTime = json.optInt("end_time");

            this.voted = json.optInt("voted") > 0;

            JSONArray jsonOptions = json.optJSONArray("options");
            this.options = new ArrayList<VoteOption>();
            if (jsonOptions != null) {
                for (int i = 0; i < jsonOptions.length(); i++) {
                    VoteOption opt = VoteOption.parse(jsonOptions.optJSONObject(i));
                    // The index is assigned after parsing, so options [a, b] get indexes 0 and 1,
                    // which getId then returns.
                    opt.index = i;
                    options.add(opt);
                }
            }
            JSONArray jsonTopics = json.optJSONArray("child_topics");
            this.childTopics = new ArrayList<Topic>();
            if (jsonTopics != null) {
                for (int i = 0; i < jsonTopics.length(); i++) {
                    Topic topic = Topic.parse(jsonTopics.optJSONObject(i));
                    // position records the child's place in child_topics, so the first child has
                    // position 0.
                    topic.position = i;
                    childTopics.add(topic);
                }
            }
        }
    }
}
