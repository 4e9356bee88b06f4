package com.rt.tarneeb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * These static fields are overwritten by getJsonString on every message and read later by the
     * toast and notification code, so they always hold the values of the latest message. A gameID
     * of "gameId" means the last NotificationMessage could not be parsed.
     */
    private static String memebrID = "memberID";
    private static String serverMessage = "serverMsg";
    private static String gameID = "gameID";
    private static final String KEY_MEMBER_ID = "memberId";
    private static final String KEY_GAME_ID = "gameId";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_PROFILE_IMAGE = "profileImage";

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    private static final String TAG = "GCMIntentService";

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {

    }

    /**
     * Method called on device un registred
     **/
    @Override
    protected void onUnregistered(Context context, String registrationId) {

    }

    /**
     * Method called on Receiving a new message
     **/
    @Override
    protected void onMessage(Context context, Intent intent) {
        updateGameInvitation(intent.getExtras());
    }

    /**
     * Messages are stored even when they repeat, and a repeat posts a status-bar notification.
     * A first-seen pair posts one too, or shows a toast when parsing failed.
     */
    private void updateGameInvitation(Bundle bundle) {
        int count = 0;
        if (bundle != null) {
            String userId = bundle.getString(KEY_MEMBER_ID);
            String gameId = bundle.getString(KEY_GAME_ID);
            String displayName = bundle.getString(KEY_DISPLAY_NAME);
            final SharedPreferences pushNotifDetails = getSharedPreferences("pushnotification", MODE_PRIVATE);
            count = pushNotifDetails.getInt("pushnotificationcount", 0);
            // The pair key is userId and gameId joined by a comma. A missing value becomes
            // "null" in the key.
            if (!isUserIdGameIdExists(pushNotifDetails, userId + "," + gameId)) {
                // getJsonString must run before the gameID check below, because it is the call
                // that sets gameID.
                addMessageToPreferece(pushNotifDetails, getJsonString(bundle));
                upDateUserIDGameIdCache(pushNotifDetails, userId + "," + gameId);
                if(gameID.compareTo("gameId") == 0){
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), serverMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    generateNotification(this, serverMessage);
                }
            } else {
                addMessageToPreferece(pushNotifDetails, getJsonString(bundle));
                upDateUserIDGameIdCache(pushNotifDetails, userId + "," + gameId);
                generateNotification(this, serverMessage);
            }
        }
    }


    /**
     * This has side effects. It parses the "NotificationMessage" extra and sets the static
     * memebrID, serverMessage and gameID fields.
     */
    private String getJsonString(Bundle bundle) {
        StringBuilder jsonString = new StringBuilder();
        for (String key : bundle.keySet()) {

        }

        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
            }
        }

        try {
            // The extra holds a nested JSON string. It must contain "memId", "gameId" and
            // "aps"."alert", or the catch below runs.
            JSONObject jsonObj = new JSONObject(json.getString("NotificationMessage"));
            memebrID = jsonObj.getString("memId");
            serverMessage = jsonObj.getJSONObject("aps").getString("alert");
            gameID = jsonObj.getString("gameId");
        } catch (JSONException e1) {
            // Only gameID is reset here. memebrID and serverMessage keep whatever the previous
            // message set.
            gameID = "gameId";
        }


        // The returned string is built by hand from four fixed keys, not from the parsed object.
        // Values are escaped, and a missing key appears as the quoted text "null".
        jsonString.append("{");

        if (bundle != null) {
            jsonString.append(getJsonPairString(KEY_MEMBER_ID,
                    bundle.getString(KEY_MEMBER_ID), false));
            jsonString.append(getJsonPairString(KEY_GAME_ID,
                    bundle.getString(KEY_GAME_ID), false));
            jsonString.append(getJsonPairString(KEY_DISPLAY_NAME,
                    bundle.getString(KEY_DISPLAY_NAME), false));
            jsonString.append(getJsonPairString(KEY_PROFILE_IMAGE,
                    bundle.getString(KEY_PROFILE_IMAGE), true));
        }
        jsonString.append("}");
        return jsonString.toString();
    }

    private String getJsonPairString(final String name, final String value,
                                     final boolean last) {
        if (last) {
            return "\"" + name + "\":" + JSONObject.quote(String.valueOf(value));
        } else {
            return "\"" + name + "\":" + JSONObject.quote(String.valueOf(value)) + ",";
        }
    }

    private void addMessageToPreferece(SharedPreferences pushNotifDetails, String msg) {
        // Stored messages are numbered from 1. The first message goes under
        // "pushnotificationmsg1", and the count equals the highest index.
        int count = pushNotifDetails.getInt("pushnotificationcount", 0);
        count++;
        SharedPreferences.Editor edit = pushNotifDetails.edit();
        edit.putInt("pushnotificationcount", count);
        edit.putString("pushnotificationmsg" + count, msg);
        edit.commit();
    }

    private void upDateUserIDGameIdCache(SharedPreferences pushNotifDetails, String userIdGameId) {
        String cache = pushNotifDetails.getString("pushnotificationcache", "");
        // Each id is wrapped in quotes, giving "u1,g2""u3,g4", so the contains check in
        // isUserIdGameIdExists matches whole ids rather than substrings.
        cache = cache + "\"" + userIdGameId + "\"";
        SharedPreferences.Editor edit = pushNotifDetails.edit();
        edit.putString("pushnotificationcache", cache);
        edit.commit();
    }

    private boolean isUserIdGameIdExists(SharedPreferences pushNotifDetails, String userIDGameID) {
        String cache = pushNotifDetails.getString("pushnotificationcache", "");
        return cache.contains("\"" + userIDGameID + "\"");
    }

    /**
     * Method called on receiving a deleted message
     **/
    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Method called on Error
     **/
    @Override
    public void onError(Context context, String errorId) {
        handleError(errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {

        return super.onRecoverableError(context, errorId);
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {
        int icon = R.drawable.icon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, THETarneeb.class);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //set intent values to be used in the activity that will open when the user taps the notification
        if(gameID.compareTo("gameId") == 0) {
            notificationIntent.putExtra("fromNotificationBar", false);
            notificationIntent.putExtra("fromNotif", "FRIEND123");
        }else{
            notificationIntent.putExtra("fromNotificationBar", true);
            notificationIntent.putExtra("fromNotif", gameID);
            notificationIntent.putExtra("fromMember", memebrID);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification replaces the extras of any earlier one still showing.
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setWhen(when)
                .setContentTitle(title).setContentText(message).setContentIntent(intent).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Play default notification sound
        notification.defaults |= Notification.DEFAULT_SOUND;

        // Vibrate if vibrate is enabled
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // A fixed id of 0 means each notification replaces the previous one instead of stacking.
        notificationManager.notify(0, notification);
    }

    private void handleError(String errorId) {
        if ("ACCOUNT_MISSING".equals(errorId)) {
        } else if ("AUTHENTICATION_FAILED".equals(errorId)) {
        } else if ("INVALID_PARAMETERS".equals(errorId)) {
        } else if ("INVALID_SENDER".equals(errorId)) {
        } else if ("PHONE_REGISTRATION_ERROR".equals(errorId)) {
        } else if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
        }
    }

}
