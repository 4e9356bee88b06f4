/*
 * Drives the Facebook bridge against an account that each test sets through Session.setAccount,
 * and checks what reaches the native side. Each test calls THEFacebookWrapper methods. It then
 * either waits for one native call, or settles the main looper and the GL thread with
 * settledFacebookCalls and compares the whole list of Facebook calls. The account is set before
 * start() runs, and signOut clears it after each test. Wall posts are checked through the latest
 * toast text and the feed that WebDialog keeps per user id.
 */
package com.rt.tarneeb.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.rt.tarneeb.Game;
import com.rt.tarneeb.PickFriendsActivity;
import com.rt.tarneeb.R;
import com.rt.tarneeb.servercom.THEFacebookWrapper;
import com.rt.tarneeb.util.THEMessageWrapper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Facebook jobs, from THETarneeb through THEFacebookWrapper, with an account signed in at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends Game {

	@Before
	public void signIn() throws Exception {
		// Three friends, of whom only ids 200 and 400 are marked installed; the friend-id test
		// relies on that split, and the picker test relies on 400 being third.
		Session.setAccount(new JSONObject("{\"id\":\"100\",\"name\":\"Ali Khalil\",\"username\":\"ali.k\",\"first_name\":\"Ali\","
				+ "\"last_name\":\"Khalil\",\"gender\":\"male\",\"email\":\"ali@mail.example\"}"), Arrays.asList(
				new JSONObject("{\"id\":\"200\",\"name\":\"Sara\",\"installed\":true}"),
				new JSONObject("{\"id\":\"300\",\"name\":\"Omar\"}"),
				new JSONObject("{\"id\":\"400\",\"name\":\"Huda\",\"installed\":true}")));
		start();
	}

	@After
	public void signOut() {
		// Both arguments are null so the next test starts with no account at all.
		Session.setAccount(null, null);
	}

	@Test
	public void theProfileArrivesAfterLogin() {
		THEFacebookWrapper.getUserName();
		// The session is read between the name and id requests and compared at the end, so the id
		// request must reuse the session opened for the name rather than open a new one.
		Session login = Session.getActiveSession();
		THEFacebookWrapper.getUserId();
		// The user name arrives as the username followed by a fixed domain, not as the email field
		// of the account.
		assertEquals(Arrays.asList("THEFacebookWrapper.onUserNameReceived(ali.k@facebook.com)",
				"THEFacebookWrapper.onUserIdReceived(100)"), settledFacebookCalls());
		assertSame(login, Session.getActiveSession());
		THEFacebookWrapper.getUserPersonalData();
		// The fields are gender, first name, last name and the same name-as-mail value, each
		// followed by a semicolon.
		assertEquals("THEFacebookWrapper.onUserPersonalDataReceived(male;Ali;Khalil;ali.k@facebook.com;)",
				awaitCall("THEFacebookWrapper.onUserPersonal"));
	}

	@Test
	public void aFailedLoginIsAnFbError() {
		// Clearing the account after start makes every request fail; each of the two requests
		// gives its own onFbError rather than one shared error.
		Session.setAccount(null, null);
		THEFacebookWrapper.getUserName();
		THEFacebookWrapper.getUserId();
		assertEquals(Arrays.asList("THEFacebookWrapper.onFbError()", "THEFacebookWrapper.onFbError()"), settledFacebookCalls());
	}

	@Test
	public void aProfileWithoutGenderArrives() throws Exception {
		Session.setAccount(new JSONObject("{\"id\":\"100\",\"username\":\"ali.k\",\"first_name\":\"Ali\",\"last_name\":\"Khalil\"}"),
				Arrays.asList());
		THEFacebookWrapper.getUserName();
		THEFacebookWrapper.getUserPersonalData();
		assertEquals(Arrays.asList("THEFacebookWrapper.onUserNameReceived(ali.k@facebook.com)",
				"THEFacebookWrapper.onUserPersonalDataReceived(null;Ali;Khalil;ali.k@facebook.com;)"), settledFacebookCalls());
	}

	@Test
	public void failedFriendsRequestsAreFbErrors() {
		THEFacebookWrapper.getUserId();
		awaitCall("THEFacebookWrapper.onUserIdReceived");
		THEFacebookWrapper.getFriendsList();
		THEFacebookWrapper.getFriendsListID();
		// Closing the session before settling makes both friend requests fail, while the id that
		// arrived earlier stays first in the list.
		Session.getActiveSession().closeAndClearTokenInformation();
		assertEquals(Arrays.asList("THEFacebookWrapper.onUserIdReceived(100)", "THEFacebookWrapper.onFbError()",
				"THEFacebookWrapper.onFbError()"), settledFacebookCalls());
	}

	/** Runs the main looper until nothing is left to run (failing if that takes 100 tasks), then the GL thread's queue; returns the Facebook calls that reached the native side. */
	private List<String> settledFacebookCalls() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The loop is capped at 100 tasks so a task that keeps posting itself trips the assert
		// below instead of hanging the test.
		for (int task = 0; task < 100 && !main.isIdle(); task++) {
			main.runOneTask();
		}
		assertTrue("the main looper keeps running", main.isIdle());
		AtomicBoolean glDone = new AtomicBoolean();
		// Calls queued earlier on the GL thread run before this marker, so once the flag is set
		// they have reached the native side.
		activity.runOnGLThread(() -> glDone.set(true));
		await(glDone::get);
		return nativeCalls().stream().filter(call -> call.startsWith("THEFacebookWrapper.")).collect(Collectors.toList());
	}

	@Test
	public void theFirstFriendIdsBeforeLoginAreThoseWithTheGame() {
		THEFacebookWrapper.getFriendsListID();
		// Before any login, only friends marked installed are listed: 200 and 400, not 300.
		assertEquals("THEFacebookWrapper.onFriendsListIDReceived([200, 400])", awaitCall("THEFacebookWrapper."));
		THEFacebookWrapper.getFriendsList();
		// The names list has all three friends in account order, installed or not.
		assertEquals("THEFacebookWrapper.onFriendsListReceived([Sara, Omar, Huda])", awaitCall("THEFacebookWrapper.onFriendsListReceived"));
	}

	@Test
	public void aPostOnTheOwnWallIsPublished() {
		assertTrue(THEFacebookWrapper.postOnWall("I won"));
		// The post succeeds without a picker; the toast names a story under the signed-in id 100.
		await(() -> "Posted story, id: 100_1".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("I won", WebDialog.getFeed("100").get(0).getString("description"));
	}

	@Test
	public void aPostOnAPickedFriendsWallIsPublished() throws Exception {
		// postOnFacebookFriendWall is private, so it is reached through reflection.
		Method post = THEMessageWrapper.class.getDeclaredMethod("postOnFacebookFriendWall", String.class);
		post.setAccessible(true);
		post.invoke(null, "Join my table");
		// onMsgSent is reported right away, before any friend is picked.
		assertEquals("THEMessageWrapper.onMsgSent()", awaitCall("THEMessageWrapper."));

		ShadowActivity shadow = shadowOf(activity);
		await(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(PickFriendsActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The picker is built from the very intent the game started, so whatever extras the game
		// put there reach it.
		ActivityController<PickFriendsActivity> picker = Robolectric.buildActivity(PickFriendsActivity.class, pick.intent).setup();
		ListView list = (ListView) picker.get().findViewById(R.id.friend_picker_fragment);
		// The list fills asynchronously; a count of 3 means every friend of the account has
		// loaded.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Position 2 is the third friend, id 400, whose wall then gets the post.
		list.performItemClick(null, 2, 2);
		assertTrue(picker.get().isFinishing());
		ShadowActivity pickerShadow = shadowOf(picker.get());
		assertEquals(Activity.RESULT_OK, pickerShadow.getResultCode());
		// The picker's result is handed back by hand, as the shadow does not pass it between the
		// two activities itself.
		shadow.receiveResult(pick.intent, pickerShadow.getResultCode(), pickerShadow.getResultIntent());

		await(() -> "Posted story, id: 400_1".equals(ShadowToast.getTextOfLatestToast()));
		// The post sits on the friend's feed with the signed-in id 100 as its sender.
		assertEquals("100", WebDialog.getFeed("400").get(0).getString("from"));
	}

	@Test
	public void closingTheSessionLogsOut() {
		THEFacebookWrapper.getUserId();
		awaitCall("THEFacebookWrapper.onUserIdReceived");
		Session session = Session.getActiveSession();
		assertTrue(session.isOpened());
		// Pausing, stopping and destroying the activity closes the session and clears the email
		// permission; controller is nulled once it has been torn down here.
		controller.pause().stop().destroy();
		controller = null;
		assertTrue(session.isClosed());
		assertFalse(session.getPermissions().contains("email"));
	}
}
