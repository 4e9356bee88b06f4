/*
 * Carries a request's outcome back: the caller's id, the response or null, and an error code.
 */
package com.rt.tarneeb.servercom;

import org.apache.http.HttpResponse;

public class HttpResponseParams {
	public HttpResponse response;
	public int id;
	int errorState;
	
	public HttpResponseParams (int id, HttpResponse response, int errorState){
		this.id			  = id;
		this.response 	  = response;
		this.errorState   = errorState;
	}
}
