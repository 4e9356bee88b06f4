// Stands in for the Facebook Android SDK 3.x (not served here) and the Facebook service it talks to.
package com.facebook;

import com.facebook.model.GraphObject;

/** The Graph service's answer: a graph object, or an error. */
public class Response {
	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response(GraphObject graphObject, FacebookRequestError error) {
		mGraphObject = graphObject;
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		// Unlike the SDK, which can wrap the object as any GraphObject interface, this casts and
		// throws for others.
		return mGraphObject == null ? null : graphObjectClass.cast(mGraphObject);
	}
}
