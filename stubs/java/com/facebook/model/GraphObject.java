// Stands in for the Facebook Android SDK 3.x (not served here) and the Facebook service it talks to.
package com.facebook.model;

import java.util.Map;

public interface GraphObject {
	Map<String, Object> asMap();

	Object getProperty(String propertyName);
}
