/*
 * Checks that THEMessageWrapper starts the SMS, mail and rating apps for a result and reports
 * onMsgSent, and that it shows toasts. answer() idles the main looper so the started intent can be
 * read, then hands back a cancelled result, as a user backing out would. Even a cancelled result
 * is followed by onMsgSent.
 */
package com.rt.tarneeb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.rt.tarneeb.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** SMS, mail, rating and toasts through THEMessageWrapper. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends Game {

	private ShadowActivity shadow;

	@Before
	public void startGame() {
		start();
		shadow = shadowOf(activity);
	}

	/** Answers the activity that the wrapper started, as the SMS or mail app would. */
	private Intent answer() {
		// The wrapper's start has to run on the main looper before the started intent can be read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		return started.intent;
	}

	@Test
	public void eachMessageStartsItsAppAndTheResultIsMsgSent() {
		THEMessageWrapper.sendMessage("Play Tarneeb");
		Intent sms = answer();
		assertEquals("sms:", sms.getDataString());
		assertEquals("Play Tarneeb", sms.getStringExtra("sms_body"));
		assertEquals("THEMessageWrapper.onMsgSent()", awaitCall("THEMessageWrapper."));

		THEMessageWrapper.sendEmail("Come and play");
		Intent chooser = answer();
		// Mail goes through a chooser; the mail intent itself is its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Come and play", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Tarneeb Invitation", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		THEMessageWrapper.rateTheApp();
		assertEquals("samsungapps://ProductDetail/com.rt.tarneeb", answer().getDataString());
		// Three starts give three native calls, so rating reports one as well.
		await(() -> nativeCalls().size() == 3);
	}

	@Test
	public void withNoAppToOpenNothingStartsAndNothingIsSent() {
		// With checkActivities on, an intent that no activity resolves is not started, and no call
		// reaches native code.
		shadowOf(activity.getApplication()).checkActivities(true);
		THEMessageWrapper.sendMessage("Play Tarneeb");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadow.getNextStartedActivityForResult());
		assertEquals(0, nativeCalls().size());
	}

	@Test
	public void aToastIsShown() {
		THEMessageWrapper.sendToastMessage("Your turn");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Your turn", ShadowToast.getTextOfLatestToast());
	}
}
