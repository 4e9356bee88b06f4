/*
 * Holds app-wide flags, keys, identifiers and one persisted setting recording whether ads were
 * removed. isAdsRemoved and setAdsRemoved both open the private SharedPreferences file "ads" from
 * the Context they are given and use its boolean key "ads". setAdsRemoved also sets the shared
 * forceRedraw field to 1 after saving.
 */
package com.rt.tarneeb.util;

import android.content.Context;
import android.content.SharedPreferences;

public class THEConstants {

	public static final boolean SAMSUNG = false;
	public static final String FLURRY_APP_KEY="YOUR_FLURRY_APP_KEY";
	public static final String CHANNEL_NAME="theta";
	
	public static final String GOOGLE_MARKET_URI = "market://details?id=";
	public static final String SAMSUNG_MARKET_URI = "samsungapps://ProductDetail/";
	
	
	//Push Notification change 
	public static final String PUSH_NOTIFICATION_COUNT="pushnotificationcount";
	public static final String PUSH_NOTIFICATION_PREF = "pushnotification";
	public static final String PUSH_NOTIFICATION_CACHE = "pushnotificationcache";


	public static final String PUSH_NOTIF_SENDER_ID = "YOUR_SENDER_ID";
	public static final String PUSH_NOTIFICATION_MSG = "pushnotificationmsg";
	//Push Notifiation change ends
	

	
	// For integrating fb log
	public static final String KEY_FB_FRIEND_ID = "friendid";
	
	//for in app billling
	public static final int RC_REQUEST = 10001; 
    public static final String BASE_64_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static SharedPreferences ads;

    
    public static final String[] ITEM_ID = new String[] {  
    	  "genius_1", 
    	  "genius_2",
    	  "genius_3",
    	  "genius_4"
   };
    
    /**
     * Returns false until a value has been stored, because false is the default passed to
     * getBoolean.
     */
    public static boolean isAdsRemoved(Context c) {
    	ads = c.getSharedPreferences("ads",0);
    	return ads.getBoolean("ads", false);
    	
    }
    
    public static void setAdsRemoved(Context c, boolean value) {
    	ads = c.getSharedPreferences("ads",0);
    	SharedPreferences.Editor editor=ads.edit();
    	editor.putBoolean("ads",value);
    	// commit writes synchronously, so the value is stored before forceRedraw is raised.
    	editor.commit();
    	forceRedraw = 1;
    }

	
	public static final boolean DEBUG = false;
	
	
	/**
	 * Only setAdsRemoved sets this here, always to 1; nothing shown resets it.
	 */
	public static int forceRedraw;
	public static final String UPNP_THETA_SERVER = "Theta Server";
	public static final int SOCKET_PORT_NUMBER = 9600;

	public static final boolean CHECK_BUILD_EXPIRY = true;
	
}
