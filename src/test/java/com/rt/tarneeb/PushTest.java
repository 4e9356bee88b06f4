/*
 * Tests the push path in Robolectric. push broadcasts a GCM receive intent to the app, and
 * runStartedServices runs each GCMIntentService start that the receiver queued, because
 * Robolectric records started services without running them. The checks read the
 * "pushnotification" preferences, the notification manager's shadow, toasts, and the native calls
 * logged under NativeLog.TAG. Every test starts the game activity first, so the bridges that
 * THETarneeb creates exist.
 */
package com.rt.tarneeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.rt.tarneeb.util.THEPushNotificationWrapper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Push messages and registration, delivered through the manifest's GCM receiver to GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends Game {

	private Application app;

	@Before
	public void startGame() {
		start();
		app = activity.getApplication();
	}

	/** Runs the GCMIntentService starts that the receiver asked for, as the system would. */
	private void runStartedServices() {
		// Idling first delivers the broadcast, so the receiver has queued its service starts
		// before the loop reads them.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Each queued intent gets a new service instance, started with flags 0 and start id 1.
			Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		}
	}

	private void push(String memberId, String gameId, String notificationMessage) {
		// setPackage and the package category send the broadcast to the app's own receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("memberId", memberId).putExtra("gameId", gameId)
				.putExtra("displayName", "Sara").putExtra("NotificationMessage", notificationMessage));
		runStartedServices();
	}

	private SharedPreferences store() {
		return app.getSharedPreferences("pushnotification", Context.MODE_PRIVATE);
	}

	@Test
	public void anInvitationIsStoredAndNotified() {
		String message = "{\"memId\":\"m1\",\"gameId\":\"g1\",\"aps\":{\"alert\":\"Sara invites you\"}}";
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push("m1", "g1", message);
		// The check polls, with the main looper idled, for up to 15 s instead of asserting at
		// once.
		await(() -> shadowOf(manager).size() == 1);
		Notification first = shadowOf(manager).getAllNotifications().get(0);
		// memberId, gameId and displayName come from the extras. profileImage holds the text
		// "null" because the push carries no image.
		assertEquals("{\"memberId\":\"m1\",\"gameId\":\"g1\",\"displayName\":\"Sara\",\"profileImage\":\"null\"}",
				store().getString("pushnotificationmsg1", null));

		push("m1", "g1", message);
		// the repeat's notification is posted last, after it is stored and its intent updated
		await(() -> shadowOf(manager).getAllNotifications().get(0) != first);
		// The repeat is stored as a second message, so the count is 2.
		assertEquals(2, store().getInt("pushnotificationcount", 0));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Sara invites you", notification.tickerText);
		assertEquals("Tarneeb", notification.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The saved intent opens THETarneeb and carries the game id under fromNotif and the member
		// id under fromMember.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(THETarneeb.class.getName(), open.getComponent().getClassName());
		assertEquals("g1", open.getStringExtra("fromNotif"));
		assertEquals("m1", open.getStringExtra("fromMember"));
	}

	@Test
	public void aFirstUnreadableMessageIsToasted() {
		push("m1", "g1", "{\"memId\":\"m1\",\"gameId\":\"g1\",\"aps\":{\"alert\":\"Sara invites you\"}}");
		// The test waits until the first message is stored, so the unreadable one arrives with one
		// message already in the store.
		await(() -> store().getInt("pushnotificationcount", 0) == 1);
		push("m2", "g2", "not json");
		// The toast shows the stored first message's alert, not text from the unreadable push.
		await(() -> "Sara invites you".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void storedMessagesAreHandedOverOnceInOrder() {
		// Seeds two messages with keys numbered from 1, as the count expects.
		store().edit().putInt("pushnotificationcount", 2).putString("pushnotificationmsg1", "first")
				.putString("pushnotificationmsg2", "second").commit();
		THEPushNotificationWrapper.getServerMessage();
		THEPushNotificationWrapper.getServerMessage();
		// Each getServerMessage hands over one message, oldest first, as one native call.
		assertEquals(List.of("THEPushNotificationWrapper.onServerMsgReceived(first)",
				"THEPushNotificationWrapper.onServerMsgReceived(second)"), nativeCalls());
		// Once both are handed over, every key is gone, the count included.
		assertTrue(store().getAll().isEmpty());
	}

	@Test
	public void registrationIssuesAnIdThatLaterCallsGive() {
		THEPushNotificationWrapper.getRegistrationId();
		// Before registration the id is empty, so the native call has an empty argument.
		assertEquals(List.of("THEPushNotificationWrapper.onRegIdReceived()"), nativeCalls());
		// Registration runs through the same queued-service path as messages.
		runStartedServices();
		await(() -> !GCMRegistrar.getRegistrationId(app).isEmpty());
		THEPushNotificationWrapper.getRegistrationId();
		// The second call reports the id that the registrar now holds.
		assertEquals("THEPushNotificationWrapper.onRegIdReceived(" + GCMRegistrar.getRegistrationId(app) + ")", nativeCalls().get(1));
	}
}
