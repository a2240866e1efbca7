/*
 * Runs the login screen and the main screen through an AppDriver that talks to a StubServer. It
 * checks logins and refusals, language and server choice, the browser links, logout and exit,
 * keepalive, reconnect, a second login elsewhere and system-message toasts. Every test builds a
 * new AppDriver in setUp and closes it in tearDown. The helpers read dialog messages, find dialogs
 * already shown, sample the home icon's first pixel and look up strings in another locale. After a
 * click, most of them idle the main looper so that posted work runs before the next assertion.
 */
package com.briveren.android.fxtrader.trader;

import static com.briveren.android.fxtrader.trader.AppDriver.latestDialog;
import static com.briveren.android.fxtrader.trader.AppDriver.text;
import static com.briveren.android.fxtrader.trader.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briveren.android.fxtrader.common.data.CipherCodec;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.stub.StubServer;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Session jobs (PROJECT.md jobs 1 and 12): login, refusals, language/server, links, logout/exit, keepalive, reconnect, duplicate login, system messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionJobsTest {
	/**
	 * This is the driver for the current test. Tests use its login and main activity controllers
	 * and its server as d.login, d.main and d.server, and they may replace d.main.
	 */
	private AppDriver d;

	@Before
	public void setUp() throws Exception {
		d = new AppDriver();
	}

	@After
	public void tearDown() {
		d.close();
	}

	private static String dialogText(Dialog dialog) {
		// Casts the android.R.id.message view to TextView; a dialog without that view gives null
		// from findViewById, and the call then throws.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the button's dismissal and anything its handler posts run before the caller
		// checks isShowing or isFinishing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a showing alert other than the one given and returns it. */
	private static Dialog nextAlert(Dialog before) {
		// The previous alert is compared by identity, so a loop can pass the last alert it saw and
		// wait for the next one. ProgressDialog extends AlertDialog and is excluded, so a
		// reconnect spinner does not count as an alert.
		waitFor("an alert", () -> latestDialog() != before && latestDialog() instanceof AlertDialog
				&& !(latestDialog() instanceof ProgressDialog) && latestDialog().isShowing());
		return latestDialog();
	}

	private static String shown(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static int iconColor(Activity a) {
		ImageView home = a.getWindow().getDecorView().findViewById(android.R.id.home);
		// Samples pixel (0,0) of the action bar home icon. Tests compare it with the same pixel of
		// ic_action_conn or ic_action_disconn to tell which icon is set, which relies on real
		// bitmap pixels and so on the class's native graphics mode.
		return ((BitmapDrawable) home.getDrawable()).getBitmap().getPixel(0, 0);
	}

	private static int color(Context c, int drawable) {
		return ((BitmapDrawable) c.getDrawable(drawable)).getBitmap().getPixel(0, 0);
	}

	private static Context localized(Context c, Locale locale) {
		// Copies the configuration before setLocale so the activity's own resources are left
		// alone; the new context only serves to look up the expected strings in that locale.
		Configuration config = new Configuration(c.getResources().getConfiguration());
		config.setLocale(locale);
		return c.createConfigurationContext(config);
	}

	/**
	 * Sets the spinner as a user pick would, then idles the main looper so the selection callback
	 * runs before the assertions that depend on it.
	 */
	private static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Destroys the login screen (the app shuts down) and opens it again, as on the next start. */
	private LoginActivity reopenLogin() {
		// Runs the full pause, stop and destroy sequence, so whatever the login screen keeps on
		// shutdown is in place before openLogin builds the next one.
		d.login.pause().stop().destroy();
		return d.openLogin();
	}

	/** The latest dialog of that type the activity has shown, even if already gone. */
	private static Dialog shownIn(Activity a, Class<?> type) {
		Dialog found = null;
		// ShadowDialog keeps every dialog shown, in order, so the last match is the newest.
		// Dismissed dialogs still count, which lets a caller find a dialog that came and went
		// between two polls.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog) && dialog.getOwnerActivity() == a)
				found = dialog;
		return found;
	}

	private static String listBid(MainActivity m, String contract) {
		ListView list = m.findViewById(R.id.listview);
		// list is null before the list fragment has a view; the loop then does not run, and the
		// empty result means no price yet.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows are matched on the contract cell's hint, not its text.
			if (contract.equals(((TextView) row.findViewById(R.id.txtContract)).getHint()))
				return text(row, R.id.txtListBid);
		}
		return "";
	}

	@Test
	public void loginOpensMainWithTabsAndRemembersId() throws Exception {
		MainActivity m = d.loginToMain("DEMO01", "pass1");
		// There are nine tabs, read from each tab's custom view: index 0 is the quote list and
		// index 8 is settings.
		assertEquals(9, m.getActionBar().getTabCount());
		assertEquals(m.getString(R.string.tab_list_quote), text(m.getActionBar().getTabAt(0).getCustomView(), R.id.tabText));
		assertEquals(m.getString(R.string.tab_setting), text(m.getActionBar().getTabAt(8).getCustomView(), R.id.tabText));
		// The title is the app name, two spaces, then the account kind in parentheses.
		assertEquals(m.getString(R.string.app_name) + "  (" + m.getString(R.string.demo) + ")", m.getActionBar().getTitle());
		// The icon must be the connected one right after login.
		assertEquals(color(m, R.drawable.ic_action_conn), iconColor(m));
		// A bid in the EURUSD row shows the quote stream is running before the screenshot is
		// taken.
		waitFor("EURUSD price", () -> listBid(m, "EURUSD").length() > 0);
		AppDriver.screenshot(m, "session-main");
		// Destroying main and clearing d.main acts as the app closing, so the new login screen
		// must fill in the id it kept.
		d.main.pause().stop().destroy();
		d.main = null;
		LoginActivity next = d.openLogin();
		assertEquals("DEMO01", shown(next, R.id.txtLoginId));
	}

	@Test
	public void refusalsShowTheirMessageAndThirdClosesScreen() throws Exception {
		LoginActivity a = d.openLogin();
		// Each case is login id, password and expected message: first an empty id, then an empty
		// password, then a wrong password.
		Object[][] cases = { { "", "pass1", R.string.msg_308 }, { "DEMO01", "", R.string.msg_303 }, { "DEMO01", "wrong", R.string.msg_306 } };
		Dialog last = null;
		for (Object[] c : cases) {
			d.typeAndLogin((String) c[0], (String) c[1]);
			// Passing the previous alert makes nextAlert wait for a new one instead of returning
			// the alert just confirmed.
			last = nextAlert(last);
			assertEquals(a.getString((Integer) c[2]), dialogText(last));
			// After each refusal the id field, the password field and the login button must all be
			// enabled again for a retry.
			assertTrue(a.findViewById(R.id.txtLoginId).isEnabled() && a.findViewById(R.id.txtPassword).isEnabled()
					&& a.findViewById(R.id.btnLogin).isEnabled());
			ok(last);
			assertFalse(last.isShowing());
		}
		// Three refusals in a row finish the login screen.
		assertTrue(a.isFinishing());
		a = reopenLogin();
		// After reopening, one failed attempt against a stopped server leaves the screen open, so
		// the refusal count does not carry across the restart.
		d.server.stop();
		d.typeAndLogin("DEMO01", "pass1");
		last = nextAlert(last);
		assertEquals(a.getString(R.string.msg_306), dialogText(last));
		ok(last);
		assertFalse(a.isFinishing());
	}

	@Test
	public void accessRightRefusalStillLetsTheUserLogIn() throws Exception {
		LoginActivity a = d.openLogin();
		// the server's access-right answer refuses with no status code
		PropertyStore refusal = new PropertyStore(1, 2);
		refusal.addEntry("auth", "failure");
		((FxClientApp) a.getApplication()).getDecoder().enqueue(refusal);
		// The refusal is queued straight into the app's decoder, as if it had come from the
		// server, and must bring up msg_317.
		Dialog alert = nextAlert(null);
		assertEquals(a.getString(R.string.msg_317), dialogText(alert));
		ok(alert);
		d.typeAndLogin("DEMO01", "pass1");
		// A later login still starts MainActivity, so the refusal does not block the user.
		waitFor("MainActivity started", () -> shadowOf(a).peekNextStartedActivity() != null);
	}

	@Test
	public void languageAndServerChoicesRelabelPersistAndConnect() throws Exception {
		LoginActivity a = d.openLogin();
		// Spinner positions 1 and 2 are expected to relabel the screen in these two locales, in
		// this order.
		Locale[] locales = { Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE };
		for (int i = 0; i < 2; i++) {
			select(a, R.id.cobLanguage, i + 1);
			Context l = localized(a, locales[i]);
			assertEquals(l.getString(R.string.login_id), shown(a, R.id.lblLoginId));
			assertEquals(l.getString(R.string.login_passwd), shown(a, R.id.lblPassword));
			assertEquals(l.getString(R.string.btn_cancel), shown(a, R.id.btnCancel));
			assertEquals(l.getString(R.string.forgot_password), shown(a, R.id.lblForgotPassword));
		}
		// Picks the second server while the language stays at position 2; both choices must
		// survive the restart.
		select(a, R.id.cobServer, 1);
		a = reopenLogin();
		Context cn = localized(a, Locale.SIMPLIFIED_CHINESE);
		assertEquals(2, ((Spinner) a.findViewById(R.id.cobLanguage)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) a.findViewById(R.id.cobServer)).getSelectedItemPosition());
		assertEquals(cn.getString(R.string.server), shown(a, R.id.lblServer));
		AppDriver.screenshot(a, "session-login-zh-cn");
		// only the real server's port listens: the login must reach it
		d.server.stop();
		// The stub on prod_port is stopped in finally, so a failed wait does not leave its port
		// bound for later tests.
		StubServer real = StubServer.start(Integer.parseInt(a.getString(R.string.prod_port)));
		try {
			d.typeAndLogin("DEMO01", "pass1");
			waitFor("MainActivity started", () -> shadowOf(d.login.get()).peekNextStartedActivity() != null);
			// Builds MainActivity from the intent the login screen started and keeps the
			// controller in d.main.
			MainActivity m = (d.main = Robolectric.buildActivity(MainActivity.class, shadowOf(d.login.get()).getNextStartedActivity()).setup()).get();
			// The title must use the real-account label, in simplified Chinese.
			assertEquals(cn.getString(R.string.app_name) + "  (" + cn.getString(R.string.real) + ")", m.getActionBar().getTitle());
		} finally {
			real.stop();
		}
	}

	@Test
	public void forgotPasswordAndRegisterOpenBrowserAndCancelCloses() throws Exception {
		LoginActivity a = d.openLogin();
		a.findViewById(R.id.lblForgotPassword).performClick();
		// The first click runs with the server and language the screen opens with; its URI is kept
		// to compare hosts and queries.
		Uri demo = shadowOf(a).getNextStartedActivity().getData();
		select(a, R.id.cobServer, 1);
		select(a, R.id.cobLanguage, 1);
		a.findViewById(R.id.lblForgotPassword).performClick();
		Intent real = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, real.getAction());
		assertNotEquals(demo.getHost(), real.getData().getHost());
		// Both queries are encrypted with CipherCodec under CommonUtils.getKeyB(), and the test
		// decrypts them to read the plain parameters.
		CipherCodec codec = new CipherCodec();
		codec.init(CommonUtils.getKeyB());
		String demoQuery = codec.decrypt(demo.getQuery()), realQuery = codec.decrypt(real.getData().getQuery());
		// The opening choice must give device, querytime, role=c and lang=en, while language
		// position 1 must end the query with lang=tw.
		assertTrue(demoQuery, demoQuery.startsWith("device=android&querytime=") && demoQuery.endsWith("&role=c&lang=en"));
		assertTrue(realQuery, realQuery.endsWith("&lang=tw"));
		// Neither link finishes the screen, but Cancel does.
		a.findViewById(R.id.lblRegisterLiveAcc).performClick();
		Intent register = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, register.getAction());
		assertTrue(register.getDataString().startsWith("http"));
		assertFalse(a.isFinishing());
		a.findViewById(R.id.btnCancel).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void logoutReturnsToLoginAndExitOrBackAskFirst() throws Exception {
		MainActivity m = d.loginToMain("DEMO01", "pass1");
		m.onBackPressed();
		// Back shows the msg_201 question; its negative button keeps the main screen open.
		Dialog ask = latestDialog();
		assertEquals(m.getString(R.string.msg_201), dialogText(ask));
		((AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(m.isFinishing());
		// Logout asks nothing: it finishes at once, sets the disconnected icon and starts
		// LoginActivity.
		shadowOf(m).clickMenuItem(R.id.menuLogout);
		assertTrue(m.isFinishing());
		assertEquals(color(m, R.drawable.ic_action_disconn), iconColor(m));
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// The private clockThread and the app's SocketClient are taken before main is destroyed,
		// so the old session's threads can be checked after the next login.
		Field clock = MainActivity.class.getDeclaredField("clockThread");
		clock.setAccessible(true);
		Thread keepalive = (Thread) clock.get(m);
		SocketClient client = ((FxClientApp) m.getApplication()).getClient();
		d.main.pause().stop().destroy();
		m = d.loginToMain("DEMO01", "pass1");
		// Each join waits up to three seconds, and both threads must have ended; otherwise the
		// logged-out session would keep running beside the new one.
		keepalive.join(3000);
		client.join(3000);
		assertFalse("clock thread of the logged-out screen still runs", keepalive.isAlive());
		assertFalse("socket thread of the logged-out session still runs", client.isAlive());
		// The Exit menu asks the same msg_201 question, and the screen finishes once the positive
		// button is pressed.
		shadowOf(m).clickMenuItem(R.id.menuExit);
		ask = latestDialog();
		assertEquals(m.getString(R.string.msg_201), dialogText(ask));
		assertFalse(m.isFinishing());
		ok(ask);
		assertTrue(m.isFinishing());
	}

	@Test
	public void keepaliveEveryTwentySecondsUpdatesServerTime() {
		// ServerTime in the FxClientApp preferences holds a millisecond count; it is set at login,
		// and the test expects a keepalive reply to change it.
		SharedPreferences prefs = d.loginToMain("DEMO01", "pass1").getSharedPreferences("FxClientApp", 0);
		long login = Long.parseLong(prefs.getString("ServerTime", "")), end = System.currentTimeMillis() + 30000;
		// Polls every 100 ms, idling the main looper each time, and fails once 30 seconds pass
		// with no change.
		while (Long.parseLong(prefs.getString("ServerTime", "")) == login) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("no keepalive reply", System.currentTimeMillis() < end);
			// An interrupt ends the test early without failing it.
			try { Thread.sleep(100); } catch (InterruptedException e) { return; }
		}
		long after = Long.parseLong(prefs.getString("ServerTime", "")) - login;
		// Requiring at least 18500 ms allows a 20-second interval with some clock slack and rules
		// out an immediate second reply.
		assertTrue("keepalive after " + after + " ms", after >= 18500);
	}

	@Test
	public void droppedConnectionShowsProgressThenReconnectsAndQuotesResume() throws Exception {
		MainActivity m = d.loginToMain("DEMO01", "pass1");
		waitFor("EURUSD price", () -> listBid(m, "EURUSD").length() > 0);
		// Dropping the server's connections must bring up the msg_212 progress dialog.
		d.server.dropConnections();
		// The one-element array lets the lambda hand the dialog it found out to the test.
		Dialog[] progress = new Dialog[1];
		waitFor("reconnect dialog", () -> (progress[0] = shownIn(m, ProgressDialog.class)) != null);
		assertEquals(m.getString(R.string.msg_212), dialogText(progress[0]));
		// Once the dialog is gone, the icon must be back to connected.
		waitFor("dialog gone", () -> !progress[0].isShowing());
		assertEquals(color(m, R.drawable.ic_action_conn), iconColor(m));
		// Only the bid is checked after the reconnect. Here the ask is bid + 0.0002 = 1.08457, and
		// the bid must show as 1.08437 (five decimals, US locale).
		double bid = 1.08437;
		d.server.setPrice("EURUSD", bid, bid + 0.0002);
		String shown = String.format(Locale.US, "%.5f", bid);
		waitFor("EURUSD " + shown, () -> shown.equals(listBid(m, "EURUSD")));
	}

	@Test
	public void secondLoginElsewhereEndsSessionWithMessage() throws Exception {
		MainActivity m = d.loginToMain("DEMO01", "pass1");
		// Opens a second raw socket to demo_port and logs in with the same account, as another
		// device would.
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(m.getString(R.string.demo_port)))) {
			PropertyStore login = new PropertyStore(1, 1);
			login.addEntry("myid", "DEMO01");
			login.addEntry("passwd", "pass1");
			Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			// The login is written as UTF-8 and flushed, so the server has it while the socket is
			// still open.
			w.write(login.serialize(true));
			w.flush();
			Dialog alert = nextAlert(null);
			// The first session must show msg_309 and the disconnected icon before the user
			// confirms.
			assertEquals(m.getString(R.string.msg_309), dialogText(alert));
			assertEquals(color(m, R.drawable.ic_action_disconn), iconColor(m));
			ok(alert);
		}
		// Once the alert is confirmed, main finishes and goes back to LoginActivity.
		assertTrue(m.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void systemMessagesShowAsToasts() throws Exception {
		MainActivity m = d.loginToMain("DEMO01", "pass1");
		// In this system message, msgno counts the msgcd<n>/msg<n> pairs. Each code's string has
		// #s replaced by its text, and the pieces are joined with no separator.
		PropertyStore coded = new PropertyStore(6, 1);
		coded.addEntry("msgno", "2");
		coded.addEntry("msgcd1", "700");
		coded.addEntry("msg1", "1.2345");
		coded.addEntry("msgcd2", "701");
		coded.addEntry("msg2", "77");
		d.server.broadcastSystemMessage(coded);
		// String.replace takes its arguments literally, so the expected text never treats a
		// character as a pattern.
		String expected = m.getString(R.string.msg_700).replace("#s", "1.2345") + m.getString(R.string.msg_701).replace("#s", "77");
		waitFor("coded toast", () -> ShadowToast.getLatestToast() != null && expected.equals(text(ShadowToast.getLatestToast().getView(), R.id.text)));
		// a text with a dollar sign is shown as it is; a code without its text shows the code's text alone
		coded = new PropertyStore(6, 1);
		coded.addEntry("msgno", "2");
		coded.addEntry("msgcd1", "700");
		coded.addEntry("msg1", "US$ 1.2345");
		coded.addEntry("msgcd2", "701");
		d.server.broadcastSystemMessage(coded);
		// msg2 is absent, so #s in 701's string becomes empty. US$ must appear as written, whereas
		// a regex replacement would read $ as a group reference.
		String dollar = m.getString(R.string.msg_700).replace("#s", "US$ 1.2345") + m.getString(R.string.msg_701).replace("#s", "");
		waitFor("dollar toast", () -> dollar.equals(text(ShadowToast.getLatestToast().getView(), R.id.text)));
		// so does a deal rejection whose code comes without its text
		PropertyStore reject = new PropertyStore(5, 3);
		reject.addEntry("toid", "DEMO01");
		reject.addEntry("reply", "reject");
		reject.addEntry("msgno", "1");
		reject.addEntry("msgcd1", "701");
		// The rejection goes out through the same broadcast path even though it is addressed to
		// DEMO01 with reply=reject.
		d.server.broadcastSystemMessage(reject);
		String rejected = m.getString(R.string.msg_701).replace("#s", "");
		waitFor("rejection toast", () -> rejected.equals(text(ShadowToast.getLatestToast().getView(), R.id.text)));
		// A store with only msg and no codes must show its text unchanged.
		PropertyStore plain = new PropertyStore(6, 1);
		plain.addEntry("msg", "Market closes early today");
		d.server.broadcastSystemMessage(plain);
		waitFor("plain toast", () -> "Market closes early today".equals(text(ShadowToast.getLatestToast().getView(), R.id.text)));
		// The plain message must use the long toast duration.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
