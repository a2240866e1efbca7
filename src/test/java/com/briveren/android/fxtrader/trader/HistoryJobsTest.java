/*
 * End-to-end tests of the order, liquidation, news and setting tabs. Each test logs in through
 * AppDriver and places orders or deals with the same requests the app's dialogs send. It moves
 * StubServer prices to execute or close them, then reads the visible rows and labels. Every wait
 * goes through waitFor, because replies arrive on socket threads and reach the views only when the
 * main looper is idled. Native graphics mode lets the screenshots draw real pixels, and each test
 * gets its own server and app shutdown.
 */
package com.briveren.android.fxtrader.trader;

import static com.briveren.android.fxtrader.trader.AppDriver.text;
import static com.briveren.android.fxtrader.trader.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.stub.StubServer;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** History and information tabs (PROJECT.md jobs 6, 7, 10, 11) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryJobsTest {
	/**
	 * Rows created during the run carry today's date, so dates are checked by prefix against this.
	 */
	private static final String TODAY = LocalDate.now().toString();
	private AppDriver driver;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void tearDown() {
		driver.close();
	}

	/** Logs in from a new login screen with the language spinner at lang (0 English, 1 Traditional, 2 Simplified). */
	private void login(String id, String password, int lang) {
		((Spinner) driver.openLogin().findViewById(R.id.cobLanguage)).setSelection(lang);
		// Idling runs the spinner's selection handling before Login is tapped, so the chosen
		// language applies.
		shadowOf(Looper.getMainLooper()).idle();
		driver.typeAndLogin(id, password);
		Intent[] started = new Intent[1];
		waitFor("MainActivity started", () -> (started[0] = shadowOf(driver.login.get()).getNextStartedActivity()) != null);
		// Also stores the controller in driver.main, so driver.tab, fragment and close act on this
		// activity.
		main = (driver.main = Robolectric.buildActivity(MainActivity.class, started[0]).setup()).get();
	}

	/** Sends a raw request (version/revision, then key/value pairs) as the app's dialogs do. */
	private void send(int v, int r, String... kv) {
		PropertyStore q = new PropertyStore(v, r);
		for (int i = 0; i < kv.length; i += 2)
			q.addEntry(kv[i], kv[i + 1]);
		// Every request gets pid 0 after the caller's pairs.
		q.addEntry("pid", "0");
		((FxClientApp) main.getApplication()).sendRequest(q);
	}

	private void limitOrder(String sym, String bs, String price, String amount) {
		// The remaining fields are fixed for every order; only contract, side, price and amount
		// vary.
		send(4, 1, "contract", sym, "b/s", bs, "price", price, "amount", amount, "s/l", "0", "gt", "2", "gttime", "",
				"liqmethod", "0", "ocoref", "-1");
	}

	private void deal(String sym, String bs, String price, String liqref) {
		// An empty liqref sends liqmethod 0 and opens a position. As used below, liqmethod 3 with
		// "ref|amount" closes that position.
		send(5, 1, "contract", sym, "b/s", bs, "price", price, "amount", "100000.00", "liqmethod", liqref.isEmpty() ? "0" : "3", "liqref", liqref);
	}

	private static String alertText() {
		return ((TextView) AppDriver.latestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** The table row whose column id shows value, or null. */
	private static View row(View table, int id, String value) {
		// Rows are direct children of the table and the first exact match wins; the null result
		// lets waits detect a row that has left.
		ViewGroup t = (ViewGroup) table;
		for (int i = 0; i < t.getChildCount(); i++)
			if (text(t.getChildAt(i), id).equals(value)) return t.getChildAt(i);
		return null;
	}

	/** The contract codes (hints of view id) of the rows shown, joined by ",". */
	private static String codes(ViewGroup g, int id) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++)
			b.append(i > 0 ? "," : "").append(((TextView) g.getChildAt(i).findViewById(id)).getHint());
		return b.toString();
	}

	private static void touch(View v, int action, View row, int x) {
		long t = SystemClock.uptimeMillis();
		// x is used as given, while y is the row's middle in the list's coordinates, since
		// row.getTop is relative to the list.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, row.getTop() + row.getHeight() / 2f, 0));
	}

	/** Fills the change-password dialog, taps OK and returns the alert's text ("" when none opened). */
	private static String changePassword(Dialog d, String old, String pw, String confirm) {
		// Compared by identity: when OK opens no alert, latestDialog stays the same object and the
		// result is empty.
		Dialog before = AppDriver.latestDialog();
		((TextView) d.findViewById(R.id.txtOldPW)).setText(old);
		((TextView) d.findViewById(R.id.txtNewPW)).setText(pw);
		((TextView) d.findViewById(R.id.txtConfirmPW)).setText(confirm);
		d.findViewById(R.id.btnOk).performClick();
		return AppDriver.latestDialog() == before ? "" : alertText();
	}

	private static void pickDate(View button, LocalDate d) {
		button.performClick();
		DatePickerDialog p = (DatePickerDialog) AppDriver.latestDialog();
		// DatePickerDialog months start at 0, LocalDate's at 1.
		p.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button triggered, such as the new button text, a request or an
		// alert, before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ordersTabShowsExecutedAndCancelledOrdersOfPickedDay() throws Exception {
		login("DEMO01", "pass1", 0);
		// first belongs to the view before recreation and is used only until the two orders
		// appear.
		View first = driver.tab(3, OrderFragment.class).findViewById(R.id.listview);
		limitOrder("EURUSD", "B", "1.08000", "100000.00");
		limitOrder("GBPUSD", "S", "1.27000", "200000.00");
		waitFor("two open orders", () -> ((ViewGroup) first).getChildCount() == 2);
		// The recreated view must fill again from the fragment's own data, as after a return from
		// the back stack.
		View v = driver.recreateView(driver.fragment(OrderFragment.class));
		View table = v.findViewById(R.id.listview);
		waitFor("two open orders in the new view", () -> ((ViewGroup) table).getChildCount() == 2);
		// The server assigns order refs, so they are read from the rows, matched by price.
		String exe = text(row(table, R.id.txtPrice, "1.08000"), R.id.txtRef);
		String can = text(row(table, R.id.txtPrice, "1.27000"), R.id.txtRef);
		row(table, R.id.txtRef, can).performClick();
		Dialog menu = AppDriver.latestDialog();
		// Tapping a ref opens a menu titled with that ref; its btnSecond cancels the order, as the
		// wait below confirms.
		assertEquals(main.getString(R.string.ref) + " #" + can, text(menu.getWindow().getDecorView(), R.id.lblTitle));
		menu.findViewById(R.id.btnSecond).performClick();
		waitFor("cancelled order leaves", () -> row(table, R.id.txtRef, can) == null);
		// An ask of 1.08000 reaches the buy limit price, so the EURUSD order executes and leaves
		// the open list.
		driver.server.setPrice("EURUSD", 1.07980, 1.08000);
		waitFor("executed order leaves", () -> row(table, R.id.txtRef, exe) == null);

		Spinner type = v.findViewById(R.id.cobType);
		// Selection 1 lists executed orders, 2 lists cancelled ones and 0 lists the open ones
		// again.
		type.setSelection(1);
		waitFor("executed row", () -> row(table, R.id.txtRef, exe) != null);
		View r = row(table, R.id.txtRef, exe);
		assertEquals(1, ((ViewGroup) table).getChildCount());
		assertTrue(text(r, R.id.txtDate).startsWith(TODAY));
		assertEquals(main.getString(R.string.buy), text(r, R.id.txtBuySell));
		// Lots are amounts over 100000: 100000.00 shows as 1.0, and 200000.00 below shows as 2.0.
		assertEquals("1.0", text(r, R.id.txtLot));
		assertEquals("1.08000", text(r, R.id.txtPrice));
		assertEquals(main.getString(R.string.execdate), text(v, R.id.lblDate));
		assertEquals(View.VISIBLE, v.findViewById(R.id.btnDate).getVisibility());

		type.setSelection(2);
		waitFor("cancelled row", () -> row(table, R.id.txtRef, can) != null);
		r = row(table, R.id.txtRef, can);
		assertEquals(1, ((ViewGroup) table).getChildCount());
		assertTrue(text(r, R.id.txtDate).startsWith(TODAY));
		assertEquals(main.getString(R.string.sell), text(r, R.id.txtBuySell));
		assertEquals("2.0", text(r, R.id.txtLot));
		assertEquals("1.27000", text(r, R.id.txtPrice));
		assertEquals(main.getString(R.string.candate), text(v, R.id.lblDate));

		// The cache redraws the lists once a second, so the switch is read right after it is made.
		shadowOf(Looper.getMainLooper()).idle();
		type.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Both orders have left, so the open list is empty and the date label is hidden.
		assertEquals(0, ((ViewGroup) table).getChildCount());
		assertEquals(View.GONE, v.findViewById(R.id.lblDate).getVisibility());
		type.setSelection(2);
		waitFor("cancelled row again", () -> row(table, R.id.txtRef, can) != null);
		// Picking the day before must empty the cancelled list; the date button then shows that
		// day followed by a space.
		pickDate(v.findViewById(R.id.btnDate), LocalDate.now().minusDays(1));
		waitFor("no cancelled orders the day before", () -> ((ViewGroup) table).getChildCount() == 0);
		assertTrue(text(v, R.id.btnDate).endsWith(LocalDate.now().minusDays(1) + " "));
		AppDriver.screenshot(main, "orders");

		Thread.sleep(1100); // the cache's once-a-second redraw is queued while the app closes
		// Idling after destroy runs the queued redraw against the closed activity while the test
		// is still in control.
		driver.main.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liquidationTabShowsClosedTradesOfDateRange() throws Exception {
		login("DEMO01", "pass1", 0);
		deal("EURUSD", "B", "1.08520", "");
		deal("GBPUSD", "S", "1.26500", "");
		// Positions are read on tab 2, and their refs come from the rows by open price, as for
		// orders.
		View pos = driver.tab(2, OpenPositionFragment.class).findViewById(R.id.listview);
		waitFor("two positions", () -> ((ViewGroup) pos).getChildCount() == 2);
		String eur = text(row(pos, R.id.txtPrice, "1.08520"), R.id.txtRef);
		String gbp = text(row(pos, R.id.txtPrice, "1.26500"), R.id.txtRef);
		driver.server.setPrice("EURUSD", 1.08720, 1.08740);
		driver.server.setPrice("GBPUSD", 1.26600, 1.26630);
		// The buy closes at the new bid and the sell at the new ask; each liqref names its
		// position and the full 100000.00.
		deal("EURUSD", "S", "1.08720", eur + "|100000.00");
		deal("GBPUSD", "B", "1.26630", gbp + "|100000.00");
		waitFor("positions closed", () -> ((ViewGroup) pos).getChildCount() == 0);

		View v = driver.tab(4, LiquidationFragment.class);
		View table = v.findViewById(R.id.listview);
		// Both date buttons start on today, so today's two closes are listed.
		waitFor("two liquidations", () -> ((ViewGroup) table).getChildCount() == 2);
		String day = main.getString(R.string.date) + ": " + TODAY + " ";
		assertEquals(day, text(v, R.id.btnDate));
		assertEquals(day, text(v, R.id.btnDate2));
		// The EUR row is found by its buy ref, the original position; the closing sell's ref is
		// the row's own ref.
		View r = row(table, R.id.txtBuyRef, eur);
		assertEquals(text(r, R.id.txtRef), text(r, R.id.txtSellRef));
		assertEquals("1.08720", text(r, R.id.txtSellPrice));
		assertEquals("1.08520", text(r, R.id.txtBuyPrice));
		assertTrue(text(r, R.id.txtSellDate).startsWith(TODAY) && text(r, R.id.txtBuyDate).startsWith(TODAY));
		assertEquals("1.0", text(r, R.id.txtLot));
		// (1.08720 - 1.08520) x 100000 = 200.00 in the gain colour. The GBP row below gives
		// (1.26500 - 1.26630) x 100000 = -130.00 in the loss colour.
		assertEquals("200.00", text(r, R.id.txtPL));
		assertEquals(main.getColor(R.color.pl_gain_color), ((TextView) r.findViewById(R.id.txtPL)).getCurrentTextColor());
		assertEquals("0.00", text(r, R.id.txtCommission));
		// The GBP position was a sell, so here the sell ref is the original and the buy ref is the
		// row's own.
		r = row(table, R.id.txtSellRef, gbp);
		assertEquals(text(r, R.id.txtRef), text(r, R.id.txtBuyRef));
		assertEquals("1.26500", text(r, R.id.txtSellPrice));
		assertEquals("1.26630", text(r, R.id.txtBuyPrice));
		assertEquals("-130.00", text(r, R.id.txtPL));
		assertEquals(main.getColor(R.color.pl_loss_color), ((TextView) r.findViewById(R.id.txtPL)).getCurrentTextColor());
		AppDriver.screenshot(main, "liquidations");

		// Moving both ends to the day before leaves today's closes out of range.
		pickDate(v.findViewById(R.id.btnDate), LocalDate.now().minusDays(1));
		pickDate(v.findViewById(R.id.btnDate2), LocalDate.now().minusDays(1));
		waitFor("no liquidations yesterday", () -> ((ViewGroup) table).getChildCount() == 0);

		FxClientApp app = (FxClientApp) main.getApplication();
		driver.server.dropConnections();
		// One main-looper task at a time until the loss shows, then a pause longer than the
		// poller's second: the reconnect's login waits on the looper as a slow network would.
		for (long end = System.currentTimeMillis() + 15000; app.getConnected() && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).runOneTask();
		// The loop stops as soon as getConnected turns false; this fails if the 15 s ran out
		// first.
		assertFalse(app.getConnected());
		// Sleeping without idling lets the reconnect go on in its own threads while its
		// main-looper work waits.
		Thread.sleep(1500);
		// After the reconnect the tab reloads the trade day: the end date is back to today and
		// both closes show again.
		waitFor("trade day reloaded after reconnect", () -> ((ViewGroup) table).getChildCount() == 2 && text(v, R.id.btnDate2).equals(day));
		LiquidationFragment f = driver.fragment(LiquidationFragment.class);
		f.onAccountsRemoved(new LinkedHashMap()); // a quote map as the decoder hands it, with nothing selected
		// The new view must fill from data the fragment already holds, two rows again.
		View table2 = driver.recreateView(f).findViewById(R.id.listview);
		waitFor("liquidations in the new view", () -> ((ViewGroup) table2).getChildCount() == 2);
	}

	@Test
	public void pickedDatesAreSentPaddedAndLiquidationRangeIsChecked() throws Exception {
		login("DEMO01", "pass1", 0);
		View v = driver.tab(3, OrderFragment.class);
		((Spinner) v.findViewById(R.id.cobType)).setSelection(1);
		for (LocalDate d : new LocalDate[] { LocalDate.of(2025, 9, 5), LocalDate.of(2025, 10, 10) }) {
			// Months and days below 10 must show with a leading zero, as LocalDate.toString writes
			// them.
			pickDate(v.findViewById(R.id.btnDate), d);
			assertEquals(main.getString(R.string.date) + ": " + d + " ", text(v, R.id.btnDate));
		}
		v = driver.tab(4, LiquidationFragment.class);
		pickDate(v.findViewById(R.id.btnDate2), LocalDate.of(2025, 1, 31));
		// The end pick is refused with msg_905 while the start is still today's default.
		assertEquals(main.getString(R.string.msg_905), alertText());
		pickDate(v.findViewById(R.id.btnDate), LocalDate.of(2025, 1, 1));
		// A valid start pick opens no alert, so the date picker stays the latest dialog.
		assertTrue(AppDriver.latestDialog() instanceof DatePickerDialog);
		assertEquals(main.getString(R.string.date) + ": 2025-01-01 ", text(v, R.id.btnDate));
		pickDate(v.findViewById(R.id.btnDate2), LocalDate.of(2025, 2, 1));
		// An end 31 days after the start is refused with msg_906, whose #s placeholder carries 30.
		assertEquals(main.getString(R.string.msg_906).replace("#s", "30"), alertText());
	}

	@Test
	public void newsTabListsNewsInChosenLanguageAndOpensIt() throws Exception {
		login("DEMO01", "pass1", 2);
		Properties data = new Properties();
		// Read as UTF-8 because Properties.load with an InputStream assumes ISO-8859-1; the
		// expected texts come from the same data the server serves.
		data.load(new InputStreamReader(StubServer.class.getResourceAsStream("stubserver.properties"), StandardCharsets.UTF_8));
		ListView list = driver.tab(7, NewsFragment.class).findViewById(R.id.listview);
		waitFor("three news", () -> list.getChildCount() == 3);
		for (int n = 1; n <= 3; n++) {
			// The pipe is escaped because split takes a regex. Field 0 is the time and field 3 the
			// text expected for language 2.
			String[] f = data.getProperty("news." + n).split("\\|");
			View r = list.getChildAt(n - 1);
			assertEquals(String.valueOf(n), text(r, R.id.txtRef));
			assertEquals(f[0], text(r, R.id.txtDateTime));
			assertEquals(f[3], text(r, R.id.txtNews));
		}
		list.getChildAt(1).findViewById(R.id.txtNews).performClick();
		Dialog d = AppDriver.latestDialog();
		String[] f = data.getProperty("news.2").split("\\|");
		// The title joins the ref label, #2, two spaces and the time.
		assertEquals(main.getString(R.string.ref) + "#2  " + f[0], text(d.getWindow().getDecorView(), R.id.lblTitle));
		assertEquals(f[3], text(d.getWindow().getDecorView(), R.id.txtNewsBody));
		AppDriver.screenshot(main, "news");
		d.findViewById(R.id.btnFinsih).performClick();
		assertFalse(d.isShowing());

		// The pushed item arrives with no new request and is appended as the fourth row; with
		// language 2, the last of the three texts is shown.
		driver.server.pushNews("2024-03-06 08:00", "Late news", "Late news TC", "Late news SC");
		waitFor("pushed news", () -> list.getChildCount() == 4 && text(list.getChildAt(3), R.id.txtNews).equals("Late news SC"));
	}

	@Test
	public void changePasswordChecksInputAndNewPasswordLogsIn() throws Exception {
		login("DEMO01", "pass1", 0);
		driver.tab(8, SettingFragment.class).findViewById(R.id.rowChangePW).performClick();
		Dialog d = AppDriver.latestDialog();
		// A wrong old password gives msg_403, empty or mismatched new ones give msg_402, and a new
		// password equal to the old gives msg_406.
		assertEquals(main.getString(R.string.msg_403), changePassword(d, "pass2", "pass9", "pass9"));
		assertEquals(main.getString(R.string.msg_402), changePassword(d, "pass1", "", ""));
		assertEquals(main.getString(R.string.msg_402), changePassword(d, "pass1", "pass9", "pass8"));
		assertEquals(main.getString(R.string.msg_406), changePassword(d, "pass1", "pass1", "pass1"));
		// Only valid input opens no alert and closes the dialog.
		assertEquals("", changePassword(d, "pass1", "pass9", "pass9"));
		assertFalse(d.isShowing());
		SharedPreferences prefs = main.getSharedPreferences("FxClientApp", 0);
		// The toast marks the server's reply, after which the stored Password must hold the new
		// one.
		waitFor("the server's reply", () -> ShadowToast.getLatestToast() != null);
		assertEquals("pass9", prefs.getString("Password", ""));

		shadowOf(main).clickMenuItem(R.id.menuLogout);
		// Logging in again with pass9 shows the server took the change.
		login("DEMO01", "pass9", 0);
	}

	@Test
	public void defaultLotFillsDealAndOrderDialogs() throws Exception {
		login("DEMO01", "pass1", 0);
		View v = driver.tab(8, SettingFragment.class);
		v.findViewById(R.id.rowDefaultLot).performClick();
		Dialog d = AppDriver.latestDialog();
		((TextView) d.findViewById(R.id.txtLot)).setText("2.5");
		d.findViewById(R.id.btnOk).performClick();
		assertEquals("2.5", text(v, R.id.txtDefaultLot));

		ListView list = driver.tab(0, QuoteListFragment.class).findViewById(R.id.listview);
		waitFor("prices", () -> list.getChildCount() == 3 && text(list.getChildAt(0), R.id.txtListBid).length() > 0);
		// Tapping the bid then btnFirst, or the ask then btnSecond, opens a trade dialog; either a
		// deal or an order dialog is accepted, and both must carry the default lot.
		int[][] paths = { { R.id.txtListBid, R.id.btnFirst }, { R.id.txtListAsk, R.id.btnSecond } };
		for (int[] p : paths) {
			list.getChildAt(0).findViewById(p[0]).performClick();
			AppDriver.latestDialog().findViewById(p[1]).performClick();
			waitFor("trade dialog", () -> AppDriver.latestDialog() instanceof AddDealDialog || AppDriver.latestDialog() instanceof AddOrderDialog);
			d = AppDriver.latestDialog();
			assertEquals("2.5", text(d.getWindow().getDecorView(), R.id.txtLot));
			d.dismiss();
		}
	}

	@Test
	public void contractListSelectionAndOrderDrivePriceTabs() throws Exception {
		login("DEMO01", "pass1", 0);
		View v = driver.tab(8, SettingFragment.class);
		v.findViewById(R.id.rowListSetting).performClick();
		Dialog d = AppDriver.latestDialog();
		ListView list = d.findViewById(android.R.id.list);
		waitFor("three contracts", () -> list.getChildCount() == 3);
		// The list starts with all contracts selected, so the button offers to unselect all.
		assertEquals("EURUSD,USDJPY,GBPUSD", codes(list, R.id.selector));
		assertEquals(main.getString(R.string.btn_unselect_all), text(d.getWindow().getDecorView(), R.id.btnSelect));
		// Unchecks USDJPY; then GBPUSD is dragged by its handle from row 2 over row 1 to row 0.
		list.getChildAt(1).findViewById(R.id.selector).performClick();
		View handle = list.getChildAt(2).findViewById(R.id.reorder);
		int x = handle.getLeft() + handle.getWidth() / 2;
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(2), x);
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1), x);
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0), x);
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(0), x);
		waitFor("GBPUSD dragged to the top", () -> codes(list, R.id.selector).equals("GBPUSD,EURUSD,USDJPY"));
		d.findViewById(R.id.btnOk).performClick();
		// 2 / 3 is selected contracts over all contracts.
		assertEquals("2 / 3", text(v, R.id.txtListSetting));

		ListView prices = driver.tab(0, QuoteListFragment.class).findViewById(R.id.listview);
		driver.server.setPrice("EURUSD", 1.08510, 1.08530);
		// A price update makes the list redraw: USDJPY is gone and GBPUSD leads.
		waitFor("price list follows", () -> codes(prices, R.id.txtContract).equals("GBPUSD,EURUSD"));
		GridView box = driver.tab(1, BoxQuoteFragment.class).findViewById(R.id.gridview);
		driver.server.setPrice("EURUSD", 1.08500, 1.08520);
		waitFor("price box follows", () -> codes(box, R.id.txtContract).equals("GBPUSD,EURUSD"));

		driver.tab(8, SettingFragment.class).findViewById(R.id.rowListSetting).performClick();
		Dialog d2 = AppDriver.latestDialog();
		ListView list2 = d2.findViewById(android.R.id.list);
		waitFor("three contracts", () -> list2.getChildCount() == 3);
		// The setting was saved in the new order, so the unchecked USDJPY is now row 2.
		assertFalse(((CheckBox) list2.getChildAt(2).findViewById(R.id.selector)).isChecked());
		// With one contract unchecked, btnSelect selects all.
		d2.findViewById(R.id.btnSelect).performClick();
		waitFor("all checked", () -> ((CheckBox) list2.getChildAt(2).findViewById(R.id.selector)).isChecked());
		d2.findViewById(R.id.btnOk).performClick();
		assertEquals("3 / 3", text(v, R.id.txtListSetting));
		driver.tab(0, QuoteListFragment.class);
		driver.server.setPrice("EURUSD", 1.08510, 1.08530);
		// All three now show, still in the dragged order.
		waitFor("price list shows all", () -> codes(prices, R.id.txtContract).equals("GBPUSD,EURUSD,USDJPY"));
	}
}
