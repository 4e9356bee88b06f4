// Stands in for the Google Analytics v3 SDK (not served here) and the Analytics service.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Builds a hit's fields under the Analytics parameter names. */
public class MapBuilder {
	private final Map<String, String> mFields = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public MapBuilder set(String key, String value) {
		if (value != null) {
			mFields.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mFields);
	}
}
