/*
 * Passes push registration and stored push messages to native code, using the activity saved by
 * the constructor.
 */
package com.rt.tarneeb.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

public class THEPushNotificationWrapper {

    static Activity mContext = null;
    private static final String TAG = "THEPushNotificationWrapper";

    public THEPushNotificationWrapper(Activity ctx) {
        mContext = ctx;
    }

    /**
     * The stored id is passed on even when it is empty; in that case registration has only just
     * been started.
     */
    public static void getRegistrationId() {
        final String regId = GCMRegistrar.getRegistrationId(mContext);
        if (regId.equals("")) {
            GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
        }

        onRegIdReceived(regId);
    }

    /**
     * Messages are stored under pushnotificationmsg1 to pushnotificationmsgN, with N stored as
     * pushnotificationcount; for a count of 2 both are sent in order, and a missing key yields an
     * empty string. Clearing the file afterwards means each message is delivered once.
     */
    public static void getServerMessage() {              	
    	SharedPreferences mPrefs = mContext.getSharedPreferences("pushnotification", Context.MODE_PRIVATE);
		int count = mPrefs.getInt("pushnotificationcount", 0);
		for(int i = 0; i < count; ++i) {
			mPrefs.getAll();
			String value = mPrefs.getString("pushnotificationmsg" + (i+ 1), "");
			onServerMsgReceived(value);	
		}
			
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.clear();
		edit.commit();   		    	
    }

    public native static void onRegIdReceived(String regId);

    public native static void onServerMsgReceived(String message);

}
