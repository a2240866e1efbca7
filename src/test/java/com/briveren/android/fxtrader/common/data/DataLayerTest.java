/*
 * Drives the app's data layer with hand-built server messages and checks what the decoder's
 * listeners receive. setUp starts the app, captures the account, position and pending-request
 * vectors from three listeners, and sends one quote and one account. Each test then enqueues more
 * messages and polls with AppDriver.waitFor until the captured vectors reflect them, rather than
 * asserting right after the enqueue.
 */
package com.briveren.android.fxtrader.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.trader.AppDriver;
import com.briveren.android.fxtrader.trader.DecodeThread;
import com.briveren.android.fxtrader.trader.FxClientApp;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server messages through DecodeThread, QuoteManager and TradeDataCache as FxClientApp joins them, read by the screens' listeners. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private FxClientApp app;
	/**
	 * Written by listener callbacks and read by the waitFor polls, so volatile makes each newly
	 * delivered vector visible to the test.
	 */
	private volatile Vector<TradeRecord> accounts;
	private volatile Vector<QuoteRecord> positions;
	private volatile Vector<HistoryEntry> pending;

	@Before
	public void setUp() {
		app = (FxClientApp) RuntimeEnvironment.getApplication();
		app.init();
		app.setMessageHandler(new Handler(Looper.getMainLooper()));
		DecodeThread dt = app.getDecoder();
		dt.addListener((TicksListener) (all, changed) -> accounts = all);
		dt.addListener((RowsListener) (all, changed, mode) -> positions = all);
		dt.addListener((TableListener) (all, changed) -> pending = all);
		// One EURUSD quote with bid 1.10000 and ask 1.10020; the first test's expected values use
		// both.
		send(7, 1, "noitem", "1", "mkt1", "EURUSD", "bid1", "1.10000", "ask1", "1.10020", "hi1", "1.10100", "low1", "1.09900",
				"ti1", "1.09950", "dp1", "5", "bsd1", "0", "sta1", "10:00:00", "cat1", "2024-03-05", "dq1", "0", "ratevari1", "0",
				"name1", "EUR/USD", "cs1", "100000", "op1", "1", "bc1", "EUR", "cc1", "USD", "view1", "1", "trade1", "1", "tu1", "1");
		// Account DEMO01 with 100000 in bl1 and pe1, the base for the expected equity and free
		// margin.
		send(10, 1, "NOC", "1", "_is1", "1", "ac1", "DEMO01", "ae1", "DEMO01", "hier1", "DEMO01", "sc1", "USD", "bl1", "100000",
				"pe1", "100000", "net1", "0", "type1", "0", "mcu1", "USD", "famalert1", "150", "famcall1", "100", "famcut1", "50",
				"daypl1", "0", "fser1", "1");
	}

	@After
	public void tearDown() {
		app.shutdown();
	}

	/**
	 * Keys and values alternate, so kv must have an even length; an odd one throws at kv[i + 1].
	 */
	private void send(int v, int r, String... kv) {
		PropertyStore p = new PropertyStore(v, r);
		for (int i = 0; i < kv.length; i += 2)
			p.addEntry(kv[i], kv[i + 1]);
		app.getDecoder().enqueue(p);
	}

	private static <T> T find(Vector<T> rows, java.util.function.Predicate<T> match) {
		// Iterating a copy keeps a vector that the decoder replaces or changes from disturbing the
		// scan.
		if (rows != null)
			for (T t : new Vector<>(rows))
				if (t != null && match.test(t))
					return t;
		return null;
	}

	@Test
	public void positionIsPricedAccountRecalculatedAndRowRemoved() {
		send(8, 7, "noitem", "1", "_is1", "1", "ono1", "501", "ac1", "DEMO01", "ic1", "EURUSD", "b/s1", "B", "ed1", "2024-03-05 09:00:00",
				"dp1", "5", "ep1", "1.09000", "ir1", "1", "qty1", "100000", "cs1", "100000", "com1", "0", "in1", "0", "np1", "0", "hp1", "0");
		// a buy on side code 0 is valued at the bid; net mode 0 charges ir % of the net size at the ask
		double profit = (1.10000 - 1.09000) * 100000;
		// E.g. a profit of 1000 and an exposure of 110020 give a margin of 1100.2 and an equity of
		// 101000. That makes free margin 99899.8 and a margin level of about 9180.
		double exposure = 100000 * 1.10020, margin = exposure * 1 / 100, equity = 100000 + profit;
		// Waits for both the priced position and an account with margin, since they arrive through
		// different listeners.
		AppDriver.waitFor("position priced", () -> find(positions, q -> q.id == 501 && q.currentPrice > 0) != null
				&& find(accounts, a -> a.margin > 0) != null);
		QuoteRecord pos = find(positions, q -> q.id == 501);
		assertEquals(1.10000, pos.currentPrice, 1e-9);
		assertEquals(profit, pos.profit, 0.005);
		TradeRecord acc = find(accounts, a -> "DEMO01".equals(a.label));
		assertEquals(margin, acc.margin, 0.005);
		assertEquals(equity - margin, acc.freeMargin, 0.005);
		assertEquals(equity / margin * 100, acc.marginLevel, 0.005);
		assertEquals(equity / exposure * 100, acc.exposureLevel, 0.005);

		// The same ono with _is 3 is expected to remove the row. The account must then show zero
		// margin and the full 100000 free.
		send(8, 7, "noitem", "1", "_is1", "3", "ono1", "501", "ac1", "DEMO01");
		AppDriver.waitFor("row removed, margin released", () -> find(positions, q -> q.id == 501) == null
				&& find(accounts, a -> a.margin == 0 && a.freeMargin == 100000) != null);
	}

	@Test
	public void rowsWithoutStatusOrLinkSeparatorAreKept() {
		// An array holds the captured vectors because the lambdas may assign to its elements but
		// not to local variables.
		Vector<?>[] lists = new Vector<?>[2];
		app.getDecoder().addListener((RowsRemovedListener) (all, changed, flags) -> lists[0] = all);
		app.getDecoder().addListener((OrdersListener) (all, changed) -> lists[1] = all);
		// An account row without _is must still reach the accounts listener.
		send(10, 1, "NOC", "1", "ac1", "DEMO02", "ae1", "DEMO02", "hier1", "DEMO02", "sc1", "USD", "bl1", "5000", "pe1", "5000");
		AppDriver.waitFor("account row without _is", () -> find(accounts, a -> "DEMO02".equals(a.label)) != null);
		// an order row with no liqref and one whose liqref is the position number alone
		String[] rows = { "noitem", "2", "ono1", "601", "ac1", "DEMO01", "mkt1", "EURUSD", "b/s1", "B", "price1", "1.09000",
				"ono2", "602", "ac2", "DEMO01", "mkt2", "EURUSD", "b/s2", "S", "price2", "1.11000", "liqref2", "501" };
		// The same rows are sent as 8/2 and 8/3, and both captured lists are then checked.
		send(8, 2, rows);
		send(8, 3, rows);
		for (int k = 0; k < 2; k++) {
			@SuppressWarnings("unchecked") Vector<TradeRecord2> list = (Vector<TradeRecord2>) lists[k];
			AppDriver.waitFor("both rows", () -> find(list, o -> o.orderNo == 601) != null && find(list, o -> o.orderNo == 602) != null);
			// A missing liqref gives 0; a liqref with no separator keeps its whole value as the
			// number.
			assertEquals(0, find(list, o -> o.orderNo == 601).liqRef);
			assertEquals(501, find(list, o -> o.orderNo == 602).liqRef);
		}
	}

	@Test
	public void dealReplyRenumbersThenAcceptRemovesPendingRequest() {
		AppDriver.waitFor("account", () -> find(accounts, a -> "DEMO01".equals(a.label)) != null);
		// npid is a second id onto which the 5/1 reply below maps pid.
		int pid = CipherCodec.nextId(), npid = pid + 100;
		PropertyStore req = new PropertyStore(5, 1);
		String[] kv = { "b/s", "B", "contract", "EURUSD", "price", "1.10020", "amount", "100000.00", "cs", "100000", "liqmethod", "0",
				"pid", String.valueOf(pid), "ac", "DEMO01", "action", "0", "status", "0", "remark", "sent", "request_time", "2024-Mar-05 10:00" };
		for (int i = 0; i < kv.length; i += 2)
			req.addEntry(kv[i], kv[i + 1]);
		// The request goes straight into the decoder as addPendingRequest sends it, so it appears
		// as a pending row with remark "sent".
		app.sendToDecoder(req, 0);
		AppDriver.waitFor("pending row", () -> find(pending, h -> h.requestId == pid && "sent".equals(h.text)) != null);

		send(5, 1, "code", "200", "toid", "DEMO01", "pid", String.valueOf(pid), "npid", String.valueOf(npid));
		String processing = app.getString(R.string.msg_920);
		// After code 200, the row is expected under npid with the msg_920 text, and none may
		// remain under pid.
		AppDriver.waitFor("renumbered row", () -> find(pending, h -> h.requestId == npid && processing.equals(h.text)) != null);
		assertNull(find(pending, h -> h.requestId == pid));

		send(5, 3, "reply", "accept", "toid", "DEMO01", "pid", String.valueOf(npid));
		// The accept reply on npid must leave the pending list empty.
		AppDriver.waitFor("row removed", () -> find(pending, h -> true) == null);
	}
}
