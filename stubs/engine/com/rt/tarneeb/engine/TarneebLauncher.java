// The host's part of a start (the phone and the C++ game are not in this source): launches
// THETarneeb under Robolectric as the phone would, then prints what the screen holds, the
// settings fetched and the native calls logged. Run it with the README's start command.
package com.rt.tarneeb.engine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rt.tarneeb.THETarneeb;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TarneebLauncher {

	@Test
	public void start() throws InterruptedException {
		ActivityController<THETarneeb> controller = Robolectric.buildActivity(THETarneeb.class).setup();
		THETarneeb activity = controller.get();
		System.out.println("THETarneeb created on Android SDK " + android.os.Build.VERSION.SDK_INT + "; the screen holds:");
		print(activity.findViewById(android.R.id.content), "  ");
		for (int i = 0; i < 300 && Cocos2dxActivity.goAhead == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("ad settings: priorities " + Cocos2dxActivity.firstAdPriority + "," + Cocos2dxActivity.secondAdPriority
				+ "," + Cocos2dxActivity.thirdAdPriority + ", refresh " + Cocos2dxActivity.refTime + " s");
		System.out.println("published version: goAhead " + Cocos2dxActivity.goAhead + ", version " + Cocos2dxActivity.versionNumber1);
		System.out.println("native calls logged: " + ShadowLog.getLogsForTag(NativeLog.TAG).size());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeLog.TAG)) {
			System.out.println("  " + item.msg);
		}
		controller.pause().stop().destroy();
	}

	private static void print(View view, String indent) {
		String colour = view.getBackground() instanceof ColorDrawable
				? String.format(" background #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden")
				+ colour + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
