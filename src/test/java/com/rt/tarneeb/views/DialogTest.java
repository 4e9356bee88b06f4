/*
 * Shows a THEDialog with a title and a description, then checks both texts, that the title has a
 * typeface, and that OK runs the set runnable and then closes.
 */
package com.rt.tarneeb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.rt.tarneeb.Game;
import com.rt.tarneeb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTest extends Game {

	@Test
	public void okRunsTheActionThenCloses() {
		start();
		THEDialog dialog = new THEDialog(activity, R.style.Theme_CustomDialog);
		dialog.setTitle("Game over");
		dialog.setDesc("You won 3 crystals");
		boolean[] ran = new boolean[1];
		// The runnable records whether the dialog is still showing when it runs, so ran[0] being
		// true proves it runs before dismissal.
		dialog.setRunnable(() -> ran[0] = dialog.isShowing());
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.txt_title);
		assertEquals("Game over", title.getText().toString());
		assertEquals("You won 3 crystals", ((TextView) dialog.findViewById(R.id.txt_desc)).getText().toString());
		assertNotNull(title.getTypeface());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(ran[0]);
		assertFalse(dialog.isShowing());
	}
}
