/*
 * Wraps one feed entry whose JSON "type" picks the concrete model: "topic" builds a Topic,
 * "promotion" builds a Game, and any other type or null JSON leaves item null.
 */
package com.elmetia.model;

import com.elmetia.core.Identifiable;

import org.json.JSONObject;

public class FeedItem implements Identifiable, JsonParsable {
	public Identifiable item;

	@Override
	public void fromJSON(JSONObject json, String args) {
		if (json != null) {
			String type = json.optString("type");
			if ("topic".equals(type)) {
				item = new Topic();
				((Topic) item).fromJSON(json, args);
			} else if ("promotion".equals(type)) {
				item = new Game();
				((Game) item).fromJSON(json, args);
			}
		}
	}

	@Override
	public String getId() {
		return null;
	}
}
