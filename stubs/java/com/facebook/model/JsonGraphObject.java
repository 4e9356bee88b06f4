// Stands in for the Facebook Android SDK 3.x (not served here) and the Facebook service it talks to.
package com.facebook.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** A graph object read from the service's JSON: a user, or a result with a "data" list. */
public class JsonGraphObject implements GraphUser, GraphMultiResult {

	private final JSONObject mJson;

	public JsonGraphObject(JSONObject json) {
		mJson = json;
	}

	@Override
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = mJson.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, mJson.opt(key));
		}
		return map;
	}

	@Override
	public Object getProperty(String propertyName) {
		return mJson.opt(propertyName);
	}

	@Override
	public String getId() {
		return mJson.optString("id", null);
	}

	@Override
	public String getName() {
		return mJson.optString("name", null);
	}

	@Override
	public String getUsername() {
		return mJson.optString("username", null);
	}

	@Override
	public GraphObjectList<GraphObject> getData() {
		ObjectList<GraphObject> data = new ObjectList<GraphObject>();
		JSONArray array = mJson.optJSONArray("data");
		for (int i = 0; array != null && i < array.length(); i++) {
			data.add(new JsonGraphObject(array.optJSONObject(i)));
		}
		return data;
	}

	private static class ObjectList<T> extends ArrayList<T> implements GraphObjectList<T> {
		@SuppressWarnings("unchecked")
		@Override
		public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
			ObjectList<U> list = new ObjectList<U>();
			for (T item : this) {
				list.add(graphObjectClass.cast(item));
			}
			return list;
		}
	}
}
