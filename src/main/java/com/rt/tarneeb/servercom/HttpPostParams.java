/*
 * Bundles one queued HTTP request: the caller's id, target URL, optional body and the method to
 * emulate.
 */
package com.rt.tarneeb.servercom;

public class HttpPostParams {
	public String url;
	public String postData;
	public int id;
	public HttpRequestType requestType;
	
	public HttpPostParams(int id, String url, String postData, HttpRequestType requestType ){
		this.id		 		= id;
		this.url 			= url;
		this.postData 		= postData;
		this.requestType 	= requestType;
	}
}
