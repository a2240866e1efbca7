/*
 * Drives trading through MainActivity's tabs against a StubServer, after setUp has logged DEMO01
 * in. The areas covered are quotes, the quote menu, deals, orders, OCO pairs, liquidations, the
 * pending list and the account balance. A test sets prices with server.setPrice or pushes
 * PropertyStore messages with broadcastSystemMessage, then taps a cell or row to open a menu. It
 * presses a menu button to open a form, fills the form with type, presses OK, and polls a table
 * until the server's answer shows. A row is read by joining chosen view texts with spaces, so one
 * string compare checks the whole row.
 */
package com.briveren.android.fxtrader.trader;

import static com.briveren.android.fxtrader.trader.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.stub.StubServer;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Trading jobs (PROJECT.md 2-5, 8, 9) through MainActivity's tabs and dialogs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradingJobsTest {
	/**
	 * These are the tab indexes passed to driver.tab, in MainActivity's tab order.
	 */
	private static final int LIST = 0, BOX = 1, POSITIONS = 2, ORDERS = 3, LIQUIDATIONS = 4, PENDING = 5, ACCOUNT = 6;
	private AppDriver driver;
	private StubServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		driver = new AppDriver();
		server = driver.server;
		main = driver.loginToMain("DEMO01", "pass1");
	}

	@After
	public void tearDown() {
		driver.close();
	}

	@Test
	public void priceTabsShowLiveQuotes() throws Exception {
		// The first EURUSD tick sets the low to 1.08400, and the second sets a higher bid that is
		// also the high, 1.08612.
		server.setPrice("EURUSD", 1.08400, 1.08420);
		server.setPrice("EURUSD", 1.08612, 1.08634);
		server.setPrice("USDJPY", 150.111, 150.135);
		ListView list = (ListView) driver.tab(LIST, QuoteListFragment.class).findViewById(R.id.listview);
		// Rows come in the order EURUSD, USDJPY, GBPUSD, and USDJPY shows three decimals.
		waitFor("list prices", () -> list.getChildCount() == 3 && "150.111".equals(text(list.getChildAt(1), R.id.txtListBid)));
		String[] syms = { "EURUSD", "USDJPY", "GBPUSD" };
		for (int i = 0; i < 3; i++)
			assertEquals(syms[i], text(list.getChildAt(i), R.id.txtContract));
		View eu = list.getChildAt(0);
		assertEquals("1.08612 1.08634 1.08612 1.08400", text(eu, R.id.txtListBid, R.id.txtListAsk, R.id.txtListHigh, R.id.txtListLow));
		// EURUSD's bid rose, so it takes the up colour; USDJPY's ask is expected in the down
		// colour.
		assertEquals(color(R.color.pricebox_up_fgcolor), ((TextView) eu.findViewById(R.id.txtListBid)).getCurrentTextColor());
		assertEquals(color(R.color.pricebox_down_fgcolor), ((TextView) list.getChildAt(1).findViewById(R.id.txtListAsk)).getCurrentTextColor());

		ViewGroup grid = (ViewGroup) driver.tab(BOX, BoxQuoteFragment.class).findViewById(R.id.gridview);
		waitFor("boxes", () -> grid.getChildCount() == 3 && "1.08612".equals(text(grid.getChildAt(0), R.id.txtBoxBid)));
		View box = grid.getChildAt(0);
		// The spread is in points, ask minus bid: 1.08634 - 1.08612 = 0.00022, shown as 22.
		assertEquals("EURUSD 22 1.08634 1.08612 1.08400", text(box, R.id.txtContract, R.id.txtSpread, R.id.txtBoxAsk, R.id.txtHigh, R.id.txtLow));
		assertEquals(R.drawable.up_price2, shadowOf(box.findViewById(R.id.txtBoxBid).getBackground()).getCreatedFromResId());
		// A lower tick flips the box to the down background and widens the spread to 1.08615 -
		// 1.08590, which is 25.
		server.setPrice("EURUSD", 1.08590, 1.08615);
		waitFor("box tick", () -> "1.08590".equals(text(grid.getChildAt(0), R.id.txtBoxBid)));
		assertEquals("25", text(grid.getChildAt(0), R.id.txtSpread));
		assertEquals(R.drawable.down_price2, shadowOf(grid.getChildAt(0).findViewById(R.id.txtBoxAsk).getBackground()).getCreatedFromResId());
		// The list has an empty entry between its two symbols. After the next tick the grid must
		// hold only two boxes, with GBPUSD first.
		prefs().edit().putString("UserContractList", "GBPUSD||EURUSD").commit();
		server.setPrice("EURUSD", 1.08600, 1.08625);
		waitFor("no box for the empty entry", () -> grid.getChildCount() == 2 && "GBPUSD".equals(text(grid.getChildAt(0), R.id.txtContract)));
	}

	@Test
	public void quoteTapOpensMenuPerPrefs() throws Exception {
		// Tapping USDJPY's bid opens a sell menu titled with the symbol twice; buttons lists the
		// visible items only.
		Dialog menu = tapQuote("USDJPY", R.id.txtListBid);
		assertEquals("USDJPY - USDJPY", text(menu, R.id.lblTitle));
		assertEquals("Sell Deal|Sell Limit|Sell Stop", buttons(menu));
		menu.dismiss();
		ViewGroup grid = (ViewGroup) driver.tab(BOX, BoxQuoteFragment.class).findViewById(R.id.gridview);
		waitFor("boxes", () -> grid.getChildCount() == 3 && "GBPUSD".equals(text(grid.getChildAt(2), R.id.txtContract)));
		// Tapping an ask cell in the box grid opens the buy menu.
		menu = tap(grid.getChildAt(2).findViewById(R.id.txtBoxAsk));
		assertEquals("GBPUSD - GBPUSD Buy Deal|Buy Limit|Buy Stop", text(menu, R.id.lblTitle) + " " + buttons(menu));
		menu.dismiss();
		// EnableDeal and EnableOrder decide the items: deal alone gives Buy Deal, and order alone
		// gives limit and stop. With both off no dialog opens, so the latest dialog is still the
		// same object.
		setFlags(1, 0);
		assertEquals("Buy Deal", buttons(tapQuote("EURUSD", R.id.txtListAsk)));
		setFlags(0, 1);
		assertEquals("Buy Limit|Buy Stop", buttons(tapQuote("EURUSD", R.id.txtListAsk)));
		setFlags(0, 0);
		Dialog before = ShadowDialog.getLatestDialog();
		assertSame(before, tapQuote("EURUSD", R.id.txtListAsk));

		setFlags(1, 1);
		// A store(15, 1) message sets trans_period to 60. After a deal, a further tap must open
		// nothing, leaving the deal dialog as the latest.
		server.broadcastSystemMessage(store(15, 1, "trans_period", "60"));
		buy("EURUSD", "1");
		Dialog deal = ShadowDialog.getLatestDialog();
		assertSame(deal, tapQuote("EURUSD", R.id.txtListAsk));
	}

	@Test
	public void dealFollowsPriceAndOpensPosition() throws Exception {
		server.setPrice("EURUSD", 1.08500, 1.08520);
		Dialog deal = menuItem(tapQuote("EURUSD", R.id.txtListAsk), R.id.btnFirst);
		// The deal form opens at the current ask and then follows later ticks.
		assertEquals("EURUSD Buy 1.08520", text(deal, R.id.txtContract, R.id.txtBS, R.id.txtPrice));
		server.setPrice("EURUSD", 1.08530, 1.08550);
		waitFor("deal price", () -> "1.08550".equals(text(deal, R.id.txtPrice)));
		type(deal, R.id.txtLot, "2");
		// 31 is outside the allowed 0 to 30 range, so OK shows an alert and the form stays open.
		type(deal, R.id.txtSlippage, "31");
		deal.findViewById(R.id.btnOk).performClick();
		assertEquals("Slippage must be between 0 and 30.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(deal, R.id.txtSlippage, "0");
		ViewGroup pending = table(driver.tab(PENDING, PendingFragment.class));
		// Inside the block synchronized on server, the new pending row must still read Processing;
		// its removal is awaited only after the block ends.
		synchronized (server) {
			deal.findViewById(R.id.btnOk).performClick();
			waitFor("pending deal", () -> pending.getChildCount() == 1);
			assertEquals("Deal Processing Buy 1.08550 2.0", text(pending.getChildAt(0), R.id.txtAction, R.id.txtStatus, R.id.txtBuySell, R.id.txtPrice, R.id.txtLot));
		}
		waitFor("pending removed", () -> pending.getChildCount() == 0);
		ViewGroup pos = table(driver.tab(POSITIONS, OpenPositionFragment.class));
		// Two lots bought at 1.08550 and revalued at bid 1.08530 give (1.08530 - 1.08550) * 200000
		// = -40.00, so one lot counts as 100000 units.
		String shown = "EURUSD Buy 2.0 1.08550 1.08530 " + money((1.08530 - 1.08550) * 200000);
		waitFor(shown, () -> pos.getChildCount() == 1 && shown.equals(text(pos.getChildAt(0), R.id.txtContract, R.id.txtBuySell,
				R.id.txtLot, R.id.txtPrice, R.id.txtRevalueRate, R.id.txtPL)));
		View row = pos.getChildAt(0);
		assertEquals(color(R.color.pl_loss_color), ((TextView) row.findViewById(R.id.txtPL)).getCurrentTextColor());
		// Bid 1.08650 turns the P/L into (1.08650 - 1.08550) * 200000 = 200.00, shown in the gain
		// colour.
		server.setPrice("EURUSD", 1.08650, 1.08670);
		String pl = money((1.08650 - 1.08550) * 200000);
		waitFor("P/L " + pl, () -> pl.equals(text(row, R.id.txtPL)));
		assertEquals("1.08650", text(row, R.id.txtRevalueRate));
		assertEquals(color(R.color.pl_gain_color), ((TextView) row.findViewById(R.id.txtPL)).getCurrentTextColor());
	}

	@Test
	public void limitOrderFromMenuIsEditedAndExecutes() throws Exception {
		server.setPrice("EURUSD", 1.08500, 1.08520);
		Dialog order = menuItem(tapQuote("EURUSD", R.id.txtListAsk), R.id.btnSecond);
		// The second menu button opens Buy Limit, with both prices prefilled from the ask and a
		// lot of 1.
		assertEquals("Buy Limit", shadowOf(order).getTitle());
		assertEquals("Buy 1.08520 1.08520 Limit 1.0", text(order, R.id.txtBS, R.id.txtPrice, R.id.txtOrderPrice, R.id.lblOrderType, R.id.txtLot));
		type(order, R.id.txtOrderPrice, "1.08400");
		type(order, R.id.txtLot, "3");
		((CheckBox) order.findViewById(R.id.chkDayEnd)).setChecked(false);
		// With Day End unchecked, the row must show the typed good-till value in place of Day End.
		type(order, R.id.txtGoodTill, "2030-01-31");
		order.findViewById(R.id.btnOk).performClick();
		ViewGroup orders = table(driver.tab(ORDERS, OrderFragment.class));
		waitFor("order row", () -> orders.getChildCount() == 1);
		View row = orders.getChildAt(0);
		String ref = text(row, R.id.txtRef);
		assertEquals("EURUSD Buy Limit 3.0 1.08400 2030-01-31 New", text(row, R.id.txtContract, R.id.txtBuySell, R.id.txtLimitOrStop,
				R.id.txtLot, R.id.txtPrice, R.id.txtGoodTill, R.id.txtLiqMethod));
		assertEquals("no open ref, no OCO", "", text(row, R.id.txtOpenRef) + text(row, R.id.txtOcoRef));

		// Tapping an order row opens a menu titled with its ref, and the first button opens the
		// edit form.
		Dialog menu = tap(row);
		assertEquals("Ref #" + ref, text(menu, R.id.lblTitle));
		Dialog edit = menuItem(menu, R.id.btnFirst);
		assertEquals("Edit Order", shadowOf(edit).getTitle());
		assertEquals("1.08400 3.0 2030-01-31", text(edit, R.id.txtOrderPrice, R.id.txtLot, R.id.txtGoodTill));
		type(edit, R.id.txtOrderPrice, "1.08450");
		edit.findViewById(R.id.btnOk).performClick();
		// The edit keeps the ref and the 3 lots and changes only the price.
		waitFor("amended price", () -> "1.08450".equals(text(orders.getChildAt(0), R.id.txtPrice)));
		assertEquals(ref + " 3.0", text(orders.getChildAt(0), R.id.txtRef, R.id.txtLot));

		// The ask falls to 1.08445, below the 1.08450 limit, so the order must fill into a 3-lot
		// position at the limit price.
		server.setPrice("EURUSD", 1.08430, 1.08445);
		ViewGroup pos = table(driver.tab(POSITIONS, OpenPositionFragment.class));
		waitFor("executed into a position", () -> pos.getChildCount() == 1);
		assertEquals("EURUSD Buy 3.0 1.08450", text(pos.getChildAt(0), R.id.txtContract, R.id.txtBuySell, R.id.txtLot, R.id.txtPrice));
		// The orders tab is shown again before the test waits for the filled order to leave its
		// table.
		driver.tab(ORDERS, OrderFragment.class);
		waitFor("order gone", () -> orders.getChildCount() == 0);
	}

	@Test
	public void positionGetsClosingOrdersWithOco() throws Exception {
		server.setPrice("EURUSD", 1.08500, 1.08520);
		// buy returns the live row, so later reads see the app's updates to it.
		View p = buy("EURUSD", "2");
		String ref = text(p, R.id.txtRef);
		Dialog menu = tap(p);
		// A long position's menu offers Liquidate plus sell-side closing orders.
		assertEquals("Ref #" + ref + " Liquidate|Sell Limit|Sell Stop", text(menu, R.id.lblTitle) + " " + buttons(menu));
		Dialog stop = menuItem(menu, R.id.btnThird);
		assertEquals("Sell Stop", shadowOf(stop).getTitle());
		// The stop form carries the position's ref and its full 2 lots.
		assertEquals("Ref #" + ref + " Sell 2.0", text(stop, R.id.txtOpenRef, R.id.txtBS, R.id.txtLot));
		type(stop, R.id.txtOrderPrice, "1.08300");
		stop.findViewById(R.id.btnOk).performClick();
		waitFor("stop on the position", () -> "1.08300".equals(text(p, R.id.txtStop)));
		ViewGroup orders = table(driver.tab(ORDERS, OrderFragment.class));
		waitFor("stop row", () -> orders.getChildCount() == 1);
		String stopRef = text(orders.getChildAt(0), R.id.txtRef);
		// A closing stop shows Day End, Manual and the open position's ref.
		assertEquals("Sell Stop 2.0 1.08300 Day End Manual " + ref, text(orders.getChildAt(0), R.id.txtBuySell, R.id.txtLimitOrStop,
				R.id.txtLot, R.id.txtPrice, R.id.txtGoodTill, R.id.txtLiqMethod, R.id.txtOpenRef));

		driver.tab(POSITIONS, OpenPositionFragment.class);
		menu = tap(p);
		// Once a stop is set, the position menu no longer offers Sell Stop.
		assertEquals("Liquidate|Sell Limit", buttons(menu));
		Dialog limit = menuItem(menu, R.id.btnSecond);
		type(limit, R.id.txtOrderPrice, "1.08700");
		type(limit, R.id.txtLot, "3");
		limit.findViewById(R.id.btnOk).performClick();
		// 3 lots exceed the 2-lot position, so the form is refused with an alert.
		assertEquals("The lot exceeds the position.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(limit, R.id.txtLot, "2");
		Spinner oco = (Spinner) limit.findViewById(R.id.cobOcoRef);
		// Position 1 of the OCO spinner holds the existing stop's ref.
		assertEquals(stopRef, oco.getItemAtPosition(1));
		oco.setSelection(1);
		limit.findViewById(R.id.btnOk).performClick();
		waitFor("limit on the position", () -> "1.08700".equals(text(p, R.id.txtLimit)));
		driver.tab(ORDERS, OrderFragment.class);
		waitFor("OCO pair", () -> orders.getChildCount() == 2 && text(orders.getChildAt(0), R.id.txtOcoRef).length() > 0);
		String limitRef = text(orders.getChildAt(1), R.id.txtRef);
		// The two orders name each other: row 1, the limit, points at the stop, and row 0, the
		// stop, points at the limit.
		assertEquals(stopRef + " " + limitRef, text(orders.getChildAt(1), R.id.txtOcoRef) + " " + text(orders.getChildAt(0), R.id.txtOcoRef));

		// The order menu's second button cancels the stop; the limit remains, and the position's
		// stop cell must clear.
		menuItem(tap(orders.getChildAt(0)), R.id.btnSecond);
		waitFor("stop cancelled", () -> orders.getChildCount() == 1 && limitRef.equals(text(orders.getChildAt(0), R.id.txtRef)));
		driver.tab(POSITIONS, OpenPositionFragment.class);
		waitFor("stop cell cleared", () -> text(p, R.id.txtStop).isEmpty());
	}

	@Test
	public void liquidationClosesPartThenAll() throws Exception {
		server.setPrice("EURUSD", 1.08500, 1.08520);
		View p = buy("EURUSD", "3");
		String ref = text(p, R.id.txtRef);
		server.setPrice("EURUSD", 1.08600, 1.08620);
		// 3 lots bought at 1.08520 and revalued at bid 1.08600 give (1.08600 - 1.08520) * 300000 =
		// 240.00.
		String pl = money((1.08600 - 1.08520) * 300000);
		waitFor("revalued", () -> pl.equals(text(p, R.id.txtPL)));
		assertEquals("1.08600 0.00", text(p, R.id.txtRevalueRate, R.id.txtCommission));
		Dialog liq = menuItem(tap(p), R.id.btnFirst);
		// The liquidation form sells at the bid, names the open ref and rate, and caps the lot at
		// the position's 3.0 in its label.
		assertEquals("EURUSD Sell 1.08600 " + ref + " 1.08520 Lot (<=3.0) 3.0", text(liq, R.id.txtContract, R.id.txtBS, R.id.txtPrice,
				R.id.txtOpenRef, R.id.txtOpenRate, R.id.lblLot, R.id.txtLot));
		type(liq, R.id.txtLot, "4");
		liq.findViewById(R.id.btnOk).performClick();
		assertEquals("The lot exceeds the position.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Closing 1 lot leaves 2.0 on the same row.
		type(liq, R.id.txtLot, "1");
		liq.findViewById(R.id.btnOk).performClick();
		waitFor("2 lots left", () -> "2.0".equals(text(p, R.id.txtLot)));

		ViewGroup hist = table(driver.tab(LIQUIDATIONS, LiquidationFragment.class));
		waitFor("liquidation row", () -> hist.getChildCount() == 1);
		View h = hist.getChildAt(0);
		// The history row pairs the sell at 1.08600 with the buy at 1.08520, which is 80.00 for
		// one lot.
		assertEquals("EURUSD 1.0 1.08600 1.08520 " + ref + " " + money((1.08600 - 1.08520) * 100000), text(h, R.id.txtContract,
				R.id.txtLot, R.id.txtSellPrice, R.id.txtBuyPrice, R.id.txtBuyRef, R.id.txtPL));
		assertEquals(color(R.color.pl_gain_color), ((TextView) h.findViewById(R.id.txtPL)).getCurrentTextColor());

		ViewGroup pos = table(driver.tab(POSITIONS, OpenPositionFragment.class));
		// OK on an untouched liquidation form closes the remaining 2 lots, leaving no position and
		// two history rows.
		menuItem(tap(p), R.id.btnFirst).findViewById(R.id.btnOk).performClick();
		waitFor("position closed", () -> pos.getChildCount() == 0);
		driver.tab(LIQUIDATIONS, LiquidationFragment.class);
		waitFor("2 liquidations", () -> hist.getChildCount() == 2);
	}

	@Test
	public void pendingListShowsRequestsAndReplies() throws Exception {
		server.setPrice("EURUSD", 1.08500, 1.08520);
		// remade is assigned inside the synchronized block and read after it.
		ViewGroup pend = table(driver.tab(PENDING, PendingFragment.class)), remade;
		// Both requests are placed and checked while synchronized on server, and each row must
		// still read Sent.
		synchronized (server) {
			Dialog deal = menuItem(tapQuote("EURUSD", R.id.txtListAsk), R.id.btnFirst);
			type(deal, R.id.txtLot, "2");
			deal.findViewById(R.id.btnOk).performClick();
			Dialog order = menuItem(tapQuote("EURUSD", R.id.txtListBid), R.id.btnSecond);
			type(order, R.id.txtOrderPrice, "1.09000");
			order.findViewById(R.id.btnOk).performClick();
			driver.tab(PENDING, PendingFragment.class);
			waitFor("2 requests", () -> pend.getChildCount() == 2);
			int[] cols = { R.id.txtContract, R.id.txtAction, R.id.txtStatus, R.id.txtBuySell, R.id.txtPrice, R.id.txtLot, R.id.txtRemarks };
			assertEquals("EURUSD Deal Processing Buy 1.08520 2.0 Sent", text(pend.getChildAt(0), cols));
			assertEquals("EURUSD Order Processing Sell 1.09000 1.0 Sent", text(pend.getChildAt(1), cols));
			// The tick moves the ask away from the deal's 1.08520, and a recreated pending view
			// must still list both requests.
			server.setPrice("EURUSD", 1.08600, 1.08620);
			remade = table(driver.recreateView(driver.fragment(PendingFragment.class)));
			waitFor("2 requests in the remade view", () -> remade.getChildCount() == 2);
		}
		// Once the block ends, the deal must be rejected and remark the new ask, 1.08620, while
		// the order's row leaves the list.
		waitFor("deal rejected, order done", () -> remade.getChildCount() == 1 && "Rejected".equals(text(remade.getChildAt(0), R.id.txtStatus)));
		assertEquals("Deal Price changed: 1.08620", text(remade.getChildAt(0), R.id.txtAction, R.id.txtRemarks));
	}

	@Test
	public void accountBalanceFollowsPrices() throws Exception {
		server.setPrice("EURUSD", 1.08500, 1.08520);
		buy("EURUSD", "2");
		// A fixed local time is sent as servertime in milliseconds; only its hour and minute are
		// checked, while the trade date must be today's.
		long t = LocalDateTime.of(2024, 3, 5, 14, 37).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		server.broadcastSystemMessage(store(9, 1, "servertime", String.valueOf(t)));
		View acc = driver.tab(ACCOUNT, AccountBalanceFragment.class);
		String day = LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US));
		for (double[] q : new double[][] { { 1.08700, 1.08720 }, { 1.08400, 1.08420 } }) {
			server.setPrice("EURUSD", q[0], q[1]);
			// P/L is taken at the bid, exposure at the ask, margin at 1% of exposure, and equity
			// is 100000 + P/L. At bid 1.08700 this gives P/L 360.00, exposure 217440, margin
			// 2174.40 and equity 100360.
			double pl = (q[0] - 1.08520) * 200000, exposure = 200000 * q[1], margin = exposure / 100, eq = 100000 + pl;
			// The margin ratio is equity over exposure as a percent: 100360 / 217440 * 100 =
			// 46.16.
			String shown = String.join(" ", "DEMO01 100,000.00", money(eq), money(margin), money(eq - margin), money(pl),
					String.format(Locale.US, "%.2f", eq / exposure * 100), "0.00", day, "14:37");
			waitFor(shown, () -> shown.equals(text(acc, R.id.txtAccount, R.id.txtBalance, R.id.txtEquity, R.id.txtMarginReq,
					R.id.txtFreeMargin, R.id.txtFloatingPL, R.id.txtMarginRatio, R.id.txtTradingPL, R.id.txtTradeDate, R.id.txtServerTime)));
		}
		// The second quote leaves (1.08400 - 1.08520) * 200000 = -240.00, shown in opaque red.
		assertEquals(0xFFFF0000, ((TextView) acc.findViewById(R.id.txtFloatingPL)).getCurrentTextColor());
	}

	@Test
	public void accountBalanceTakesShortTradeDateRemovedAccountAndTabsNoView() throws Exception {
		View acc = driver.tab(ACCOUNT, AccountBalanceFragment.class);
		// A trade date stored with no leading zero on the day must be shown exactly as stored.
		prefs().edit().putString("TradeDate", "5 Mar 2024").commit();
		waitFor("short trade date", () -> "DEMO01 5 Mar 2024".equals(text(acc, R.id.txtAccount, R.id.txtTradeDate)));
		// After a store(10, 1) message naming DEMO01, the account cell must still show DEMO01.
		server.broadcastSystemMessage(store(10, 1, "NOC", "1", "_is1", "3", "ac1", "DEMO01"));
		AppDriver.pause(1500);
		assertEquals("DEMO01", text(acc, R.id.txtAccount));
		// Errors from other threads collect in thrown, which must stay empty while fragments are
		// added with no container view.
		List<Throwable> thrown = AppDriver.watchThreads();
		for (Fragment f : new Fragment[] { new AccountBalanceFragment(), new BoxQuoteFragment(), new OpenPositionFragment(),
				new PendingFragment(), new NewsFragment() })
			main.getFragmentManager().beginTransaction().add(f, "no container").commitNow();
		AppDriver.pause(1500);
		assertEquals("[]", thrown.toString());
	}

	@Test
	public void positionMenuOutlivesItsWithdrawnQuote() throws Exception {
		server.setPrice("EURUSD", 1.08500, 1.08520);
		View p = buy("EURUSD", "1");
		tap(p).dismiss();
		// A store(7, 1) noitem message withdraws EURUSD; the wait ends once AllContractList no
		// longer names it.
		server.broadcastSystemMessage(store(7, 1, "noitem", "1", "mkt1", "EURUSD", "_is1", "3"));
		waitFor("EURUSD withdrawn", () -> !prefs().getString("AllContractList", "").contains("EURUSD"));
		AppDriver.pause(300);
		// The position menu still offers all three items, but Liquidate opens nothing new, so the
		// menu stays the latest dialog.
		Dialog menu = tap(p);
		assertEquals("Liquidate|Sell Limit|Sell Stop", buttons(menu));
		assertSame(menu, menuItem(menu, R.id.btnFirst));
	}

	@Test
	public void slippageLimitsFollowPipDigits() throws Exception {
		server.setPrice("EURUSD", 1.08500, 1.08520);
		// After adp1=4 and tu1=1 for EURUSD, the spread is shown in pips, so 0.00020 reads 2.0.
		server.broadcastSystemMessage(store(7, 1, "noitem", "1", "mkt1", "EURUSD", "adp1", "4", "tu1", "1"));
		ViewGroup grid = (ViewGroup) driver.tab(BOX, BoxQuoteFragment.class).findViewById(R.id.gridview);
		waitFor("spread in pips", () -> grid.getChildCount() == 3 && "2.0".equals(text(grid.getChildAt(0), R.id.txtSpread)));
		Dialog deal = menuItem(tapQuote("EURUSD", R.id.txtListAsk), R.id.btnFirst);
		deal.findViewById(R.id.btnPlusSlippage).performClick();
		// One press of plus sets slippage to 10, and the range shows ask + 0.00010 = 1.08530.
		assertEquals("10 ~ 1.08530", text(deal, R.id.txtSlippage, R.id.lblSlippageRange));
		String[][] refused = { { "15", "Slippage must be a multiple of 10." }, { "40", "Slippage must be between 0 and 30." } };
		for (String[] r : refused) {
			type(deal, R.id.txtSlippage, r[0]);
			deal.findViewById(R.id.btnOk).performClick();
			assertEquals(r[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		type(deal, R.id.txtSlippage, "20");
		ViewGroup pos = table(driver.tab(POSITIONS, OpenPositionFragment.class));
		deal.findViewById(R.id.btnOk).performClick();
		waitFor("position", () -> pos.getChildCount() == 1);
		Dialog liq = menuItem(tap(pos.getChildAt(0)), R.id.btnFirst);
		// The liquidation form applies the same multiple-of-10 rule.
		type(liq, R.id.txtSlippage, "5");
		liq.findViewById(R.id.btnOk).performClick();
		assertEquals("Slippage must be a multiple of 10.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// ---- helpers ----

	private static ViewGroup table(View tab) {
		// Both the tab tables and the price list live under R.id.listview.
		return (ViewGroup) tab.findViewById(R.id.listview);
	}

	/** Taps a price cell of sym on the price list and returns the latest dialog. */
	private Dialog tapQuote(String sym, int cell) {
		// Polls until the list holds a row whose contract hint is sym; the one-element array
		// carries that row out of the lambda.
		ListView list = (ListView) driver.tab(LIST, QuoteListFragment.class).findViewById(R.id.listview);
		View[] row = new View[1];
		waitFor("row " + sym, () -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (sym.equals(((TextView) list.getChildAt(i).findViewById(R.id.txtContract)).getHint())) row[0] = list.getChildAt(i);
			return row[0] != null;
		});
		return tap(row[0].findViewById(cell));
	}

	private static Dialog menuItem(Dialog menu, int button) {
		return tap(menu.findViewById(button));
	}

	/** Taps a view and returns the latest dialog. */
	private static Dialog tap(View v) {
		// Idling lets the click's posted work run, so a dialog it opens is already the latest.
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Buys lot of sym at the ask through the deal dialog and returns the new position's row. */
	private View buy(String sym, String lot) {
		ViewGroup pos = table(driver.tab(POSITIONS, OpenPositionFragment.class));
		// n is taken before the deal, and the new position is expected at index n, the end of the
		// table.
		int n = pos.getChildCount();
		Dialog deal = menuItem(tapQuote(sym, R.id.txtListAsk), R.id.btnFirst);
		type(deal, R.id.txtLot, lot);
		deal.findViewById(R.id.btnOk).performClick();
		waitFor("new position", () -> pos.getChildCount() == n + 1);
		return pos.getChildAt(n);
	}

	private static String buttons(Dialog menu) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.btnFirst, R.id.btnSecond, R.id.btnThird, R.id.btnForth })
			if (menu.findViewById(id).getVisibility() == View.VISIBLE) s.append(s.length() > 0 ? "|" : "").append(text(menu, id));
		return s.toString();
	}

	private void setFlags(int deal, int order) {
		// commit writes at once, so the next tap reads the new flags.
		prefs().edit().putInt("EnableDeal", deal).putInt("EnableOrder", order).commit();
	}

	private SharedPreferences prefs() {
		return main.getSharedPreferences("FxClientApp", 0);
	}

	private static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	private static String text(Dialog d, int... ids) {
		return text(d.getWindow().getDecorView(), ids);
	}

	/** The texts of the given views of a row, joined by spaces. */
	private static String text(View row, int... ids) {
		StringBuilder s = new StringBuilder();
		// Each id must name a TextView in the row; a missing view makes the cast target null, and
		// getText then throws.
		for (int id : ids)
			s.append(s.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
		return s.toString();
	}

	private int color(int id) {
		return main.getResources().getColor(id);
	}

	/** An amount as the screens show it (two decimals, grouped). */
	private static String money(double v) {
		// Uses a grouping comma and two decimals in US locale: -40 becomes -40.00, and 100360
		// becomes 100,360.00.
		return String.format(Locale.US, "%,.2f", v);
	}

	private static PropertyStore store(int v, int r, String... kv) {
		PropertyStore p = new PropertyStore(v, r);
		// kv alternates keys and values; an odd length makes kv[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			p.addEntry(kv[i], kv[i + 1]);
		return p;
	}
}
