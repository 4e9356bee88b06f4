/*
 * Gives native code a static interface to local-network play: it starts and stops the discovery
 * service, hosts a server, closes clients, drives the TCP poller and lists discovered servers as
 * JSON. The activity saved by the constructor must be a THETarneeb. Readiness is reported by
 * queueing the native onWifiReady on its GL thread once the service reports that it has started.
 * Most other methods forward directly to the upnp and TCP wrappers.
 */
package com.rt.tarneeb.wifiplay;

import android.app.Activity;

import com.rt.tarneeb.THETarneeb;
import com.rt.tarneeb.servercom.THETCPServerWrapper;
import com.rt.tarneeb.upnp.THEUpnpHelper;
import com.rt.tarneeb.util.LOG;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class THEWifiPlayHelper
{
	static Activity mContext = null;
	
	public THEWifiPlayHelper(Activity ctx) {
		mContext = ctx;		
	}
	
	//starts the upnp service
	public static void initiateWifiPlay() {			
		THEUpnpHelper.startService(new THEUpnpHelper.IConnectionListener() {
			@Override
			public void onServiceStarted() {
				//call back cpp function to tell wifi is ready
				runOnGlThread(new Runnable() {
					
					@Override
					public void run() {
						onWifiReady();						
					}
				});
			}
		});								
	}

	//closes the connection and the upnp service
	public static void closeWifiPlay() {
		// The TCP connection is closed before the discovery service is stopped.
		THETCPServerWrapper.closeConnection();
		THEUpnpHelper.stopService();
	}	
	
	//starts new hosting server
	public static void createServer(String name) {		
		THEUpnpHelper.hostServer(name);
	}	
	
	//stops hosting server
	public static void stopServer() {
		THEUpnpHelper.stopServer();
	}
	
	//closes client
	public static void closeClient(String ip) {
		LOG.d("wifihelper", "closing client with ip " + ip);
		THETCPServerWrapper.closeClient(ip);
	}		
	
	//returns server list as json
	public static String getJSONServerList(String name) {
		Map<String, String> deviceList = THEUpnpHelper.getDeviceList(name);
		return getJSONString(deviceList);
	}
	
	/**
	 * Builds a flat JSON object of device name to IP by holding one entry back, so a comma is
	 * written only while another entry follows. For {A=1.1, B=2.2} it gives {"A":"1.1","B":"2.2"},
	 * and an empty map gives {}. Entries follow the map's iteration order.
	 */
	private static String getJSONString(Map<String, String> deviceList) {
		Iterator<Entry<String, String>> it = deviceList.entrySet().iterator();
		StringBuilder jsonString = new StringBuilder();
		jsonString.append("{");
		if(it.hasNext()) {
			Entry<String, String> pairs = it.next();
			String ip = pairs.getValue();
			String deviceName = pairs.getKey();
			while(it.hasNext()) {				
				jsonString.append(getJsonPairString(deviceName, ip, false));
				
				pairs = it.next();
				ip = pairs.getValue();
				deviceName = pairs.getKey();				
			}			
			//last pair has no trailing comma
			jsonString.append(getJsonPairString(deviceName, ip, true));
		}
		jsonString.append("}");
		return jsonString.toString();
	}
	
	private static String getJsonPairString(String key, String value, boolean isLast) {
		// JSONObject.quote adds the surrounding quotes and escapes characters such as quotes and
		// backslashes.
		return isLast ? JSONObject.quote(key) + ":" + JSONObject.quote(value)
				: JSONObject.quote(key) + ":" + JSONObject.quote(value) + ","; 
	}
	
	static void runOnGlThread(Runnable pRunnable)
	{
		((THETarneeb)mContext).runOnGLThread(pRunnable);		
	}
	
	public static void startPoller()
	{
		THETCPServerWrapper.startPoller();
	}	
	
	public static void endPoller()
	{
		THETCPServerWrapper.endPoller();
	}	
	
	public static void updatePoller()
	{
		THETCPServerWrapper.updatePoller();
	}
	
	//native callback telling that wifi is ready
	public native static void onWifiReady();
}
