/*
 * Bridges native code to a Facebook helper through static state, so every request entry point is
 * static; only the constructor, closeSession and onActivityResult are instance members. The
 * constructor stores the activity, and each request lazily builds one helper whose listener
 * forwards results to the native callbacks. Posting to a friend's wall is a chain: fetch the
 * user's id, notify the caller, pick a friend, then post the stored message. closeSession drops
 * the helper and the next request rebuilds it.
 */
package com.rt.tarneeb.servercom;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.rt.tarneeb.facebook.THEFacebookHelper;

import java.util.Arrays;
import java.util.List;

public class THEFacebookWrapper {

	private static final List<String>	PERMISSIONS		  	= Arrays.asList("publish_actions");
	private static 		IFriendSelectionListner mPostListner = null;
	private static 		String					mMessage	  = "";
	private static 		String  			    mFromUser;
	private static 		String					mToUser;
	private static		THEFacebookHelper		mFBHelper	  = null;
	/**
	 * Set only while a friend-wall post waits for the user's id, and it decides whether an id
	 * result or an error goes to the posting chain or to native code. Because it is static, any
	 * user id result that arrives meanwhile is taken as the poster's id.
	 */
	private	static 		boolean 				isForPosting  = false;

	private static final int GET_USER_NAME			   		  = 0;
	private static final int GET_FRIEND_LIST		   		  = 1;
	private static final int POST_REQUEST 			   		  = 2;
	private static final int GET_USER_ID			   		  = 3;
	private static final int POST_FRIEND_REQUEST	   		  = 4;
	private static final int PICK_FRIENDS			   		  = 5;
	private static final int GET_USER_PERSONAL_DATA	   		  = 6;

	public static native void onUserNameReceived(String name);
	public static native void onUserIdReceived(String id);
	public static native void onFriendsListReceived(String[] friendsList);
	public static native void onFriendsListIDReceived(String[] friendsListID);
	public static native void onFbError();
	public static native void onUserPersonalDataReceived(String data);

	protected static final String TAG 					= "THEFacebookWrapper";
	private static Session 		mSession 				= null;
	private static Activity 	mContext 				= null;

	public interface IFriendSelectionListner{
		public void friendSelected();
	}

	/**
	 * Must run before any request, since initiateFBHelper hands this stored activity to the
	 * helper.
	 */
	public THEFacebookWrapper(Activity ctx){
		mContext = ctx;
	}

	public static void initiateFBHelper(){
		mFBHelper = new THEFacebookHelper(mContext, new THEFacebookHelper.IFacebookListener() {

			@Override
			public void userNameReceived(String userName) {
				onUserNameReceived(userName);
			}

			@Override
			public void userIdReceived(String userId) {
				// During a friend-wall post the id belongs to the poster. The code keeps it,
				// clears the flag so later ids reach native code, tells the caller, then opens the
				// friend picker.
				if(isForPosting){
					mFromUser = userId;
					isForPosting = false;
					mPostListner.friendSelected();
					getSelectedFriendId();
				}
				else{
					onUserIdReceived(userId);
				}
			}

			@Override
			public void friendsListReceived(String[] friendsList) {
				onFriendsListReceived(friendsList);
			}

			@Override
			public void friendsListIDReceived(String[] friendsListID) {
				onFriendsListIDReceived(friendsListID);
			}

			@Override
			public void fbError() {
				// An error in the middle of a post ends the chain: the flag is cleared and the
				// caller's listener is notified instead of native code.
				if(isForPosting == false){
					onFbError();
				}
				else{
					isForPosting = false;
					mPostListner.friendSelected();
				}
			}

			@Override
			public void selectedFriendIdReceived(String userId) {
				// Last link of the chain: posts mMessage from the id stored in userIdReceived to
				// the friend that was picked.
				mFBHelper.postOnFriendsWall(mFromUser, userId, mMessage);
			}

			@Override
			public void userPesonalDataReceived(String personalData) {
				onUserPersonalDataReceived(personalData);
			}
		});
	}

	public static void getUserName(){

		if(mFBHelper == null){
			initiateFBHelper();
		}

		mFBHelper.getUserName();
	}

	public static void getUserId(){
		// Unlike the other getters, an exception from building or calling the helper is printed
		// and dropped here.
		try{
			if(mFBHelper == null){
				initiateFBHelper();
			}

			mFBHelper.getUserId();


		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void getFriendsList(){

		if(mFBHelper == null){
			initiateFBHelper();
		}

		mFBHelper.getFriendsList();
	}

	public static void getFriendsListID(){

		if(mFBHelper == null){
			initiateFBHelper();
		}

		mFBHelper.getFriendsListID();
	}

	public static void getUserPersonalData(){

		if(mFBHelper == null){
			initiateFBHelper();
		}

		mFBHelper.getUserPersonalData();
	}

	/**
	 * Hands the message on to the helper, which logs in when needed and publishes the feed dialog.
	 */
	public static boolean postOnWall(String message){

		if(mFBHelper == null){
			initiateFBHelper();
		}

		return mFBHelper.postOnWall(message);
	}

	/**
	 * Stores the state the listener reads later and starts the chain, then returns true at once,
	 * before anything is posted.
	 */
	public static boolean postOnFriendsWall(String message, IFriendSelectionListner listner){

		if(mFBHelper == null){
			initiateFBHelper();
		}

		mPostListner = listner;
		mMessage	 = message;
		isForPosting  = true;
		mFBHelper.getUserId();
		return true;
	}

	public static void getSelectedFriendId(){

		if(mFBHelper == null){
			initiateFBHelper();
		}

		mFBHelper.pickFriend();

	}

	/**
	 * Nulling the helper makes the next request build a fresh one with a new listener.
	 */
	public void closeSession(){
		if(mFBHelper != null){
			mFBHelper.closeSession();
			mFBHelper = null;
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data){

		// Returns false when no helper exists, for instance after closeSession, or when the helper
		// does not claim the result.
		if(mFBHelper != null && mFBHelper.onActivityResult(requestCode, resultCode, data)){
			return true;
		}
		return false;
	}
}
