/*
 * Wraps the Facebook Android SDK session so an Activity can read the signed-in user's id, username
 * and profile fields, list friends, show feed-post web dialogs and launch a friend picker. Each
 * public entry point checks the active Session first. If no session is open, it calls openSession
 * with an action code, and the status callback calls the same entry point again once the state
 * reaches OPENED. Data results and failures go back through the IFacebookListener passed to the
 * constructor, while post outcomes are shown only as Toasts. mMessage, mFromUser and mToUser carry
 * post details from the public call to the deferred dialog, and the host Activity must forward
 * onActivityResult for the picker's choice to reach the listener.
 */
package com.rt.tarneeb.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.rt.tarneeb.PickFriendsActivity;
import com.rt.tarneeb.util.LOG;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class THEFacebookHelper {
    protected static final String TAG = "THEFacebookWrapper";
    /**
     * Action codes passed to openSession so the OPENED callback knows which entry point to resume;
     * they only need to differ from one another.
     */
    private static final int GET_USER_NAME = 0;
    private static final int GET_FRIEND_LIST = 1;
    private static final int POST_REQUEST = 2;
    private static final int GET_USER_ID = 3;
    private static final int POST_FRIEND_REQUEST = 4;
    private static final int PICK_FRIENDS = 5;
    private static final int GET_USER_PERSONAL_DATA = 6;
    private static final int GET_FRIEND_LIST_ID = 7;
    private static final String FBDOMAIN = "@facebook.com";
    /**
     * Receives every data callback and error report; it is called from SDK callbacks and is not
     * checked for null.
     */
    private IFacebookListener mListener;
    /**
     * Set only in openSession's OPENED branch, so a session that was already open when the helper
     * was used leaves it null and checkPublishPermission then requests nothing.
     */
    private Session mSession = null;
    private Activity mContext;
    /**
     * Permissions that checkPublishPermission compares against the session's granted list before
     * either feed dialog is built.
     */
    private final List<String> PERMISSIONS = Arrays.asList("publish_actions"); //$NON-NLS-1$
    /**
     * Request code that onActivityResult matches; it must not collide with other request codes the
     * host Activity starts activities with.
     */
    private static final int PICK_FRIENDS_ACTIVITY = 541;
    /**
     * Post text kept between postOnWall or postOnFriendsWall and the dialog, which may only run
     * later after a session opens; starts empty.
     */
    private String mMessage = ""; //$NON-NLS-1$
    /**
     * Sender id, overwritten by each successful me request and by postOnFriendsWall, and read as
     * the "from" value of the friend feed dialog.
     */
    private String mFromUser;
    /**
     * Target friend id for the friend feed dialog, set only by postOnFriendsWall.
     */
    private String mToUser;

  
    /**
     * Callbacks through which results and failures are delivered; one method is called per
     * completed request.
     */
    public interface IFacebookListener {
        public void userNameReceived(String username);
        public void userIdReceived(String id);
        public void friendsListReceived(String[] friendsList);
        public void friendsListIDReceived(String[] friendsListID);
        public void userPesonalDataReceived(String personalData);
        public void selectedFriendIdReceived(String friendId);
        public void fbError();
    }

    public THEFacebookHelper(Activity ctx, IFacebookListener listener) {
        mContext = ctx;
        mListener = listener;
    }

    public void getUserName() {
        final Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            openSession(GET_USER_NAME);
        } else {
            // The request is started on the UI thread because this method can also be reached from
            // the session status callback.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {

                                LOG.d(TAG, "Got user info :" + user.getId());
                                mFromUser = user.getId();
                                mListener.userNameReceived(user.getUsername()+FBDOMAIN);
                                // A profile with no "gender" entry logs "null".
                                String gender=String.valueOf(user.asMap().get("gender"));
                                Log.d("FACEBOOK_GENDER", gender);
                            } else {
                                LOG.e(TAG,
                                        "Error fetching ID: " + response.getError().getErrorMessage());
                                mListener.fbError();
                            }
                        }
                    });
                }
            });
        }

    }
    
    /**
     * Reports the current user's id through userIdReceived and also stores it in mFromUser. When
     * the session is already open, it first sends a request for the "email" read permission, then
     * issues the me request in the same pass. Gender and email are only logged.
     */
    public void getUserId() {
        final Session session = Session.getActiveSession();
        Session.NewPermissionsRequest newPermissionsRequest = 
                       new Session.NewPermissionsRequest(mContext, Arrays.asList("email"));
        if (session == null || !session.isOpened()) {
            openSession(GET_USER_ID);
        } else {
            session.requestNewReadPermissions(newPermissionsRequest);
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                 // userIdReceived runs before gender and email are read. A missing
                                 // "gender" or "email" entry makes get return null, and the
                                 // resulting NullPointerException is caught here after the id has
                                 // already been delivered.
                                 try{
                                LOG.d(TAG, "Got user info :" + user.getId());
                                mFromUser = user.getId();
                                mListener.userIdReceived(user.getId());
                                String   gender=user.asMap().get("gender").toString();
                                String email=user.asMap().get("email").toString();
                               Log.e("FACEBOOK_GENDER", gender);
                               Log.e("FACEBOOK_EMAIL", email);
                                 }catch (Exception e) {
                                     e.printStackTrace();
                                }
                            } else {
                                LOG.e(TAG,
                                        "Error fetching ID: " + response.getError().getErrorMessage());
                                mListener.fbError();
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Delivers the display names of the user's friends, in response order, in an array sized
     * exactly to the returned list. A failed request yields null and goes to fbError instead.
     */
    public void getFriendsList() {
        final Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            openSession(GET_FRIEND_LIST);
        } else {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> users, Response response) {
                            // A failed request yields no list and is reported as fbError.
                            if (users == null) {
                                mListener.fbError();
                                return;
                            }
                            LOG.d(TAG, "Got users from session" + users.size());
                            String[] usersArray = new String[users.size()];
                            int i = 0;
                            for (GraphUser user : users) {
                                LOG.d(TAG, "user" + user.getName());
                                usersArray[i++] = user.getName();
                            }
                            mListener.friendsListReceived(usersArray);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds, but does not run, a "me/friends" Graph request that asks only for id, name, picture
     * and installed. The caller attaches the callback and executes it.
     */
    private Request createRequest(@SuppressWarnings("hiding") Session session) {
        String fbFriendList = "me/friends";
        Request request = Request.newGraphPathRequest(session, fbFriendList, null);
        Set<String> fields = new HashSet<String>();
        String[] requiredFields = new String[] {
                "id",
                "name",
                "picture",
                "installed"
        };
        fields.addAll(Arrays.asList(requiredFields));
        // The existing parameter bundle is fetched, extended and set back so that "fields" is
        // added to whatever the request already carries.
        Bundle parameters = request.getParameters();
        // Joins the set with commas, such as "id,name,picture,installed". HashSet order is
        // unspecified, which only changes the order of names in the list.
        parameters.putString("fields", TextUtils.join(",", fields));
        request.setParameters(parameters);
        return request;
    }

    /**
     * Expects a paged result with a "data" array; a response without a graph object gives null.
     */
    private List<GraphUser> getResults(Response response) {
        GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
        if (multiResult == null) {
            return null;
        }
        // Each entry of the "data" array is viewed as a GraphUser so that getId and getProperty
        // work on it.
        GraphObjectList<GraphObject> data = multiResult.getData();
        return data.castToListOf(GraphUser.class);
    }

    /**
     * Despite the name, this reports only the ids of friends whose "installed" property is true,
     * not every friend id. It runs the request from createRequest and sends fbError when
     * getResults finds no graph object.
     */
    public void getFriendsListID() {
        final Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            openSession(GET_FRIEND_LIST_ID);
        } else {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request friendRequest = createRequest(session);
                    friendRequest.setCallback(new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            List<GraphUser> friends = getResults(response);
                            if (friends == null) {
                                mListener.fbError();
                                return;
                            }
                            String[] friendsListID = new String[friends.size()];
                            String fbAppUsers="";
                            // Collect the ids of friends who have the app installed
                            for (GraphUser user : friends) {
                                
                                 // Friends without the app normally lack the "installed" property,
                                 // and the null check keeps those entries from reaching the
                                 // Boolean cast and unboxing. For friends A (installed true) and B
                                 // (no property), fbAppUsers ends as "A,".
                                 if(user.getProperty("installed")!=null){
                                   Boolean installed=(Boolean) user.getProperty("installed");
                                   if(installed==true){
                                      Log.d("FB FRIENDS", user.getId());
                                      fbAppUsers+=user.getId()+",";
                                   }
                                  }
                            }
                            // When no friend has the app installed, the array is empty; the
                            // trailing comma from the loop is dropped by split, so "1,2," gives
                            // {"1","2"}.
                            String []appUserIds= fbAppUsers.isEmpty() ? new String[0] : fbAppUsers.split(",");
                            Log.d("FB FRIENDS", fbAppUsers);
                            mListener.friendsListIDReceived(appUserIds);
                        }
                    });
                    // The callback is attached above before the request is executed, so the
                    // response is handled when it arrives.
                    friendRequest.executeAsync();
                }
            });
        }

    }

    public void getUserPersonalData() {
        final Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            openSession(GET_USER_PERSONAL_DATA);
        } else {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                        @SuppressWarnings({
                                "synthetic-access", "unchecked"
                        })
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                mFromUser = user.getId();
                                mListener.userPesonalDataReceived(String.valueOf(user.asMap().get("gender"))
                                        + ";" + String.valueOf(user.asMap().get("first_name"))
                                        + ";" + String.valueOf(user.asMap().get("last_name")) + ";"
                                        + user.getUsername() + FBDOMAIN + ";");
                            } else {
                                LOG.e(TAG,
                                        "Error fetching ID: " + response.getError().getErrorMessage());
                                mListener.fbError();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Stores the message and shows the feed dialog, or defers it until a session opens. True only
     * means the post was started or deferred, not that anything was published. A null message
     * returns false with no side effects.
     */
    public boolean postOnWall(String message) {
        if (message == null) {
            return false;
        }
        mMessage = message;
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            openSession(POST_REQUEST);
        } else {
            postRequest();
        }
        return true;
    }

    /**
     * Stores the sender, target and message for postRequestOnFriendsWall and returns false if
     * either id is null. The message itself is not checked, so null is passed on as the dialog
     * description.
     */
    public boolean postOnFriendsWall(String userId, String friendId, String message) {
        if (friendId == null || userId == null) {
            return false;
        }
        mMessage = message;
        mToUser = friendId;
        mFromUser = userId;
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            openSession(POST_FRIEND_REQUEST);
        } else {
            postRequestOnFriendsWall();
        }
        return true;
    }

    /**
     * The chosen friend's id arrives later through onActivityResult, not from this call.
     */
    public void pickFriend() {
        startPickFriendsActivity();
    }

    // Opens a session and, once opened, resumes the action identified by "from"
    private void openSession(final int from) {
        // With no Activity, nothing is opened and the listener is not told.
        if (mContext != null) {
            // Passing true allows the SDK to show its login UI. The callback can fire several
            // times as the state changes, and only the OPENED case resumes the pending action.
            Session.openActiveSession(mContext, true,new Session.StatusCallback() {

                @Override
                public void call(final Session session, SessionState state, Exception exception) {
                    switch (state) {
                        case CREATED:
                            LOG.d(TAG, "Seesion: CREATED");
                            break;
                        case CREATED_TOKEN_LOADED:
                            LOG.d(TAG, "Seesion: CREATED_TOKEN_LOADED");
                            break;
                        case OPENING:
                            LOG.d(TAG, "Seesion: OPENING");
                            break;
                        case OPENED:
                            LOG.d(TAG, "Facebook session opened");
                            // Remembers the opened session for checkPublishPermission, then calls
                            // the entry point matching "from". That entry point reads the active
                            // session again and now takes its request branch.
                            if (session.isOpened()) {
                                mSession = session;
                                switch (from) {
                                    case GET_USER_NAME:
                                        getUserName();
                                        break;
                                    case PICK_FRIENDS:
                                        startPickFriendsActivity();
                                        break;
                                    case GET_FRIEND_LIST:
                                        getFriendsList();
                                        break;
                                    case GET_FRIEND_LIST_ID:
                                        getFriendsListID();
                                        break;
                                    case POST_REQUEST:
                                        postRequest();
                                        break;
                                    case GET_USER_ID:
                                        getUserId();
                                        break;
                                    case POST_FRIEND_REQUEST:
                                        postRequestOnFriendsWall();
                                        break;
                                    case GET_USER_PERSONAL_DATA:
                                        getUserPersonalData();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case OPENED_TOKEN_UPDATED:
                            LOG.d(TAG, "Seesion: OPENED_TOKEN_UPDATED");
                            break;
                        // A failed login is reported through fbError for every action except
                        // POST_REQUEST, so a deferred own-wall post ends with no listener call.
                        case CLOSED_LOGIN_FAILED:
                            LOG.d(TAG, "Seesion: CLOSED_LOGIN_FAILED");
                            if (from != POST_REQUEST) {

                                mListener.fbError();
                            }
                            break;
                        case CLOSED:
                            LOG.d(TAG, "Seesion: CLOSED");
                            break;
                        default:
                            break;
                    }
                }

            });
        }
    }

    /**
     * Reads the stored ids and message when the runnable runs, not when it is posted. It returns
     * silently if either id is missing, for example when postOnFriendsWall was never called.
     */
    private void postRequestOnFriendsWall() {
        if (mFromUser == null || mToUser == null) {
            return;
        }

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                publishFriendFeedDialog(mFromUser, mToUser, mMessage);
            }
        });
    }

    /**
     * Asks for publish permission if mSession lacks it, then shows a feed dialog addressed from
     * user_uid to friend_uid with fixed name, caption, link and picture and the message as
     * description. The outcome is shown only as a Toast, and the listener is not called.
     */
    private void publishFriendFeedDialog(String user_uid, String friend_uid, String data) {
        checkPublishPermission();
        if (user_uid == null || friend_uid == null) {
            return;
        }
        final Activity activity = mContext;
        Bundle params = new Bundle();
        params.putString("from", "" + user_uid);//$NON-NLS-1$
        params.putString("to", friend_uid);//$NON-NLS-1$
        params.putString("name", "Tarneeb");//$NON-NLS-1$
        params.putString("caption", "The best card gaming experience ");//$NON-NLS-1$
        params.putString("description", data); //$NON-NLS-1$
        params.putString("link", "http://www.cardgame.example/");//$NON-NLS-1$
        params.putString("picture", "http://www.cardgame.example/content/images/player.png");//$NON-NLS-1$

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(mContext,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // No error with a post_id means success. No error and no post_id is
                        // treated as the Cancel button, a cancel exception as the close button,
                        // and any other error as a failure.
                        if (error == null) {
                            // When the story is posted, echo the success
                            // and the post Id.
                            final String postId = values.getString("post_id");//$NON-NLS-1$
                            if (postId != null) {
                                Toast.makeText(activity,
                                        "Posted story, id: " + postId,//$NON-NLS-1$
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // User clicked the Cancel button
                                Toast.makeText(activity,
                                        "Publish cancelled",//$NON-NLS-1$
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            // User clicked the "x" button
                            Toast.makeText(activity,
                                    "Publish cancelled",//$NON-NLS-1$
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Generic, ex: network error
                            Toast.makeText(activity,
                                    "Error posting story",//$NON-NLS-1$
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                })
                .build();
        feedDialog.show();
    }

    /**
     * Posts to the UI thread because this is also called from the session status callback.
     * mMessage is read when the runnable executes.
     */
    private void postRequest() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                publishFeedDialog(mMessage);
            }
        });
    }

    /**
     * Same flow as publishFriendFeedDialog but without "from" and "to" parameters and without an
     * id check. Outcomes are reported only as Toasts.
     */
    private void publishFeedDialog(String data) {
        checkPublishPermission();
        final Activity activity = mContext;
        Bundle params = new Bundle();
        params.putString("name", "Tarneeb");//$NON-NLS-1$
        params.putString("caption", "The best card gaming experience ");//$NON-NLS-1$
        params.putString("description", data); //$NON-NLS-1$
        params.putString("link", "http://www.cardgame.example/");//$NON-NLS-1$
        params.putString("picture", "http://www.cardgame.example/content/images/player.png");//$NON-NLS-1$

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(mContext,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error == null) {
                            // When the story is posted, echo the success
                            // and the post Id.
                            final String postId = values.getString("post_id");//$NON-NLS-1$
                            if (postId != null) {
                                Toast.makeText(activity,
                                        "Posted story, id: " + postId,//$NON-NLS-1$
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // User clicked the Cancel button
                                Toast.makeText(activity,
                                        "Publish cancelled",//$NON-NLS-1$
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            // User clicked the "x" button
                            Toast.makeText(activity,
                                    "Publish cancelled",//$NON-NLS-1$
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Generic, ex: network error
                            Toast.makeText(activity,
                                    "Error posting story",//$NON-NLS-1$
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                })
                .build();
        feedDialog.show();
    }

    /**
     * Requests the PERMISSIONS publish permissions when mSession is set and has not been granted
     * all of them. The callers build and show their dialog right after this returns, without
     * waiting on the permission request.
     */
    private void checkPublishPermission() {
        if (mSession != null) {
            List<String> permissions = mSession.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                Session.NewPermissionsRequest newPermissionsRequest = 
                        new Session.NewPermissionsRequest(mContext, PERMISSIONS);
                mSession.requestNewPublishPermissions(newPermissionsRequest);
            }
        }
    }

    /**
     * Returns true when every element of subset appears in superset, checked with contains; an
     * empty subset gives true, and duplicates in subset are simply checked again.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the active session and clears its cached token, so later calls go through openSession
     * and login again. With no active session, or one already closed, it does nothing.
     */
    public void closeSession() {

        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                LOG.d("test", " Clearing Token Information");
                session.closeAndClearTokenInformation();

            }
        }
    }

    /**
     * Opens the friend picker for a result under PICK_FRIENDS_ACTIVITY, or first opens a session
     * and retries through the PICK_FRIENDS code.
     */
    private void startPickFriendsActivity() {
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            openSession(PICK_FRIENDS);
        } else {
            Intent intent = new Intent(mContext, PickFriendsActivity.class);
            PickFriendsActivity.populateParameters(intent, null, false, true);
            mContext.startActivityForResult(intent, PICK_FRIENDS_ACTIVITY);
        }
    }

    /**
     * Returns true for the picker's request code even when no data came back, such as a cancel, so
     * the host can tell the result was consumed. The "friendid" extra is passed on as is and may
     * be null. Any other request code returns false for the host to handle.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FRIENDS_ACTIVITY) {
            if (data != null && data.getExtras() != null) {
                String id = data.getExtras().getString("friendid");
                mListener.selectedFriendIdReceived(id);
            }
            return true;
        }
        return false;
    }

}
