// Stands in for the Facebook Android SDK 3.x (not served here) and the Facebook service it talks to.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
