package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rt.tarneeb.util.THEConstants;

/**
 * The project's own copy of the engine's activity: it holds the ad settings and the published
 * version that getHttpAPI and getHttpAPI2 fetch, and runs native callbacks on the GL thread.
 * The renderer and the C++ game are not in this source: a HandlerThread stands in for the
 * renderer's thread and a plain view for the game's surface. The ad network is not here either:
 * a plain placeholder view stands in for its banner.
 */
public class Cocos2dxActivity extends Activity {

	public static int firstAdPriority = 3;
	public static int secondAdPriority = 2;
	public static int thirdAdPriority = 1;
	public static int adFalconPriority = 1;
	public static int refTime = 45;
	/** 0 until the published version is known, then 1, or 2 when it could not be fetched. */
	public static int goAhead = 0;
	public static double versionNumber1 = 0;

	/**
	 * Set in onCreate; hideAds needs an activity to have been created.
	 */
	private static Activity sActivity;
	private static View sAdView;
	private HandlerThread mGLThread;
	private Handler mGLHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		// Work posted by runOnGLThread runs here, one task at a time in posting order, off the UI
		// thread.
		mGLThread = new HandlerThread("GLThread");
		mGLThread.start();
		mGLHandler = new Handler(mGLThread.getLooper());

		FrameLayout frame = new FrameLayout(this);
		View gameView = new View(this);
		gameView.setBackgroundColor(Color.rgb(0x1b, 0x5e, 0x20));
		frame.addView(gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		TextView banner = new TextView(this);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.rgb(0xff, 0xd5, 0x4f));
		// Hidden from the start when ads were removed, so hideAds only matters for a removal
		// during play.
		banner.setVisibility(THEConstants.isAdsRemoved(this) ? View.GONE : View.VISIBLE);
		frame.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				(int) (50 * getResources().getDisplayMetrics().density), Gravity.BOTTOM));
		sAdView = banner;
		setContentView(frame);

		new getHttpAPI().execute();
		new getHttpAPI2().execute();
	}

	public void runOnGLThread(Runnable pRunnable) {
		mGLHandler.post(pRunnable);
	}

	public static void hideAds() {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Views may only be changed on the UI thread.
				sAdView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// quitSafely runs the messages already due, then stops; later posts are dropped.
		mGLThread.quitSafely();
		super.onDestroy();
	}
}
