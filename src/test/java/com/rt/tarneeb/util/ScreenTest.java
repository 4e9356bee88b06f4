/*
 * Checks the density, language and keyboard helpers: the density follows the xhdpi qualifier, and
 * setLanguage changes both the activity's locale and the JVM default. The keyboard helpers report
 * show and hide in order. englishAgain resets the default locale after each test.
 */
package com.rt.tarneeb.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.rt.tarneeb.Game;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Screen density, language and keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends Game {

	@After
	public void englishAgain() {
		Locale.setDefault(Locale.US);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void theDensityIsTheScreens() {
		start();
		// xhdpi is 320 dots per inch.
		assertEquals(320, THEDpiCalculator.calculateDPIValue());
	}

	@Test
	public void theLanguageIsSwitchedAndArabicIsFound() {
		start();
		THELanguageSettings.setLanguage("ar");
		assertEquals("ar", activity.getResources().getConfiguration().locale.getLanguage());
		assertEquals("ar", Locale.getDefault().getLanguage());
		// The expected value comes from the platform's asset locales, so the test holds whether or
		// not Arabic is present.
		boolean arabic = Arrays.stream(Resources.getSystem().getAssets().getLocales()).anyMatch(l -> l.contains("ar"));
		assertEquals(arabic ? 1 : 0, THELanguageSettings.isArabicSupported());
	}

	@Test
	public void theKeyboardIsShownAndHidden() {
		// These run without start(), and the two calls still arrive in order.
		THEEditTextWrapper.showKeyboard();
		THEEditTextWrapper.hideKeyboard();
		assertEquals(Arrays.asList("THEEditTextWrapper.onKeyBoardShow()", "THEEditTextWrapper.onKeyBoardHide()"), nativeCalls());
	}
}
