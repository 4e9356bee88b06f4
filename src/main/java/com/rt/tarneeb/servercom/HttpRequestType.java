/*
 * Selects the headers and body handling a queued request gets.
 */
package com.rt.tarneeb.servercom;

public enum HttpRequestType {
	GET,
	POST,
	PUT,
	DELETE
}
