/*
 * Checks that startup reaches the login screen with a visible login button, two server choices and
 * three language choices, then saves a screenshot.
 */
package com.briveren.android.fxtrader.trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.briveren.android.fxtrader.trader.fulbright.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the server stand-in runs and the launcher activity shows the login screen (README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private AppDriver driver;

	@After
	public void tearDown() {
		driver.close();
	}

	@Test
	public void launcherShowsLoginScreen() throws Exception {
		driver = new AppDriver();
		LoginActivity login = driver.openLogin();
		assertTrue(login.findViewById(R.id.btnLogin).isShown());
		// These counts match the spinner positions other tests select: server 0–1 and language
		// 0–2.
		assertEquals(2, ((Spinner) login.findViewById(R.id.cobServer)).getCount());
		assertEquals(3, ((Spinner) login.findViewById(R.id.cobLanguage)).getCount());
		AppDriver.screenshot(login, "login");
	}
}
