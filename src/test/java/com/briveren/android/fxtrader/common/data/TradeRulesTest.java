/*
 * Feeds TradeDataCache hand-built quotes, one account and open positions, then reads the repriced
 * records back through the account and position listeners. Each test registers its quotes first,
 * because position() takes the digits from the quote map. It then sets the account and positions
 * and calls reprice() after the last change. The assertions see only the lists the listeners last
 * received.
 */
package com.briveren.android.fxtrader.common.data;

import static org.junit.Assert.assertEquals;

import com.briveren.android.fxtrader.common.message.PropertyStore;

import java.util.LinkedHashMap;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TradeDataCache's pricing rules the trading screens show: P/L per side code and currency, margin per mode (net 0-3). */
@RunWith(RobolectricTestRunner.class)
public class TradeRulesTest {
	private TradeDataCache cache;
	/**
	 * Kept by symbol so that position() can look up a quote's digits and reprice() can hand the
	 * whole map to the cache.
	 */
	private final LinkedHashMap<String, Quote> quotes = new LinkedHashMap<>();
	private Vector<TradeRecord> accounts;
	private Vector<QuoteRecord> positions;

	@Before
	public void setUp() {
		cache = new TradeDataCache();
		cache.stop();
		// The listeners keep only the latest full list and ignore the changed set and mode, so
		// each assertion reads the state after the latest reprice.
		cache.addAccountListener((all, changed) -> accounts = all);
		cache.addPositionListener((all, changed, mode) -> positions = all);
	}

	@After
	public void tearDown() {
		cache.stop();
	}

	@Test
	public void profitFollowsSideCodeSideAndCurrency() {
		quote("EURUSD", "1.10500", "1.10520", 5, "0", "EUR", "USD");
		quote("USDJPY", "149.000", "149.040", 3, "0", "USD", "JPY");
		quote("XXXUSD", "1.20000", "1.20020", 5, "1", "XXX", "USD");
		account("0", "USD");
		position(1, "EURUSD", "B", "1.10000", "100000", "0", "0", "0");
		position(2, "EURUSD", "S", "1.10000", "100000", "0", "0", "0");
		position(3, "USDJPY", "S", "150.000", "100000", "0", "0", "0");
		position(4, "XXXUSD", "B", "1.25000", "150000", "0", "0", "0");
		position(5, "XXXUSD", "S", "1.25000", "150000", "0", "0", "0");
		reprice();
		// side code 0: a buy closes at the bid, a sell at the ask, (close - open) x size in the counter currency
		assertPosition(1, 1.10500, (1.10500 - 1.10000) * 100000);
		// Worked: position 1 makes 0.005 x 100000 = 500 USD and position 2 loses 520. Position 3
		// closes at 149.040 for 0.960 x 100000 = 96000 JPY, about 644.21 USD at the 149.020 mid.
		assertPosition(2, 1.10520, -(1.10520 - 1.10000) * 100000);
		// JPY into USD through the USDJPY mid
		assertPosition(3, 149.040, -(149.040 - 150.000) * 100000 / ((149.000 + 149.040) / 2));
		// side code 1: the sides swap and P/L is size / close - size / open
		assertPosition(4, 1.20020, r2(150000 / 1.20020) - r2(150000 / 1.25000));
		// Position 4 gives r2(124979.17) - r2(120000) = 4979.17. Position 5 closes at the bid for
		// -(125000 - 120000) = -5000. Both legs are rounded to cents before the difference.
		assertPosition(5, 1.20000, -(r2(150000 / 1.20000) - r2(150000 / 1.25000)));
	}

	@Test
	public void marginFollowsModes() {
		quote("EURUSD", "1.10000", "1.10020", 5, "0", "EUR", "USD");
		account("0", "USD");
		position(1, "EURUSD", "B", "1.10000", "300000", "2", "1000", "500");
		position(2, "EURUSD", "S", "1.10000", "100000", "2", "1000", "500");
		// Position 1 closes at the 1.10000 bid for 0 P/L and position 2 at the 1.10020 ask for
		// -20, so equity is 99980.
		double equity = 100000 - (1.10020 - 1.10000) * 100000;
		// Net is the 200000 left long after hedging, valued at the ask: 220040. Gross values the
		// buy at the ask and the sell at the bid: 330060 + 110000 = 440060. Lots are 2 net lots at
		// np 1000 plus 1 hedged lot at hp 500 = 2500.
		double net = 200000 * 1.10020, gross = 300000 * 1.10020 + 100000 * 1.10000, lots = 2 * 1000 + 1 * 500;
		// {margin, exposure} per mode: 0 ir % of the net value, 1 ir % of each position's value,
		// 2 and 3 net lots x np + hedged lots x hp (3 with the gross exposure); mcu EUR is turned into USD at the bid
		Object[][] modes = { { "0", "USD", net * 0.02, net }, { "1", "USD", gross * 0.02, gross }, { "2", "USD", lots, net },
				{ "3", "USD", lots, gross }, { "2", "EUR", lots * 1.10000, net } };
		// Each account() call replaces the single account and reprices the same two positions.
		// With ir 2, mode 0 gives 4400.80 and mode 1 gives 8801.20, and the EUR row gives 2500 x
		// 1.10000 = 2750 USD. Free margin is always checked as equity less margin, e.g. 99980 -
		// 4400.80 = 95579.20.
		for (Object[] m : modes) {
			account((String) m[0], (String) m[1]);
			reprice();
			TradeRecord a = accounts.get(0);
			String mode = "net " + m[0] + " mcu " + m[1];
			assertEquals(mode, (double) m[2], a.margin, 0.005);
			assertEquals(mode, (double) m[3], a.exposure, 0.005);
			assertEquals(mode, equity - (double) m[2], a.freeMargin, 0.005);
		}
	}

	private void quote(String sym, String bid, String ask, int dp, String sideCode, String base, String counter) {
		// The bid is also passed in the three slots after the ask, and the contract size is 100000
		// to match cs1 in position().
		quotes.put(sym, new Quote(sym, bid, ask, bid, bid, bid, dp, "0", sideCode, "0", "", "", sym, "100000", 0, base, counter, "0.0", "0.0", 1, 1));
	}

	private void account(String net, String mcu) {
		cache.updateAccounts(store(10, 1, "NOC", "1", "_is1", "1", "ac1", "A1", "ae1", "A1", "sc1", "USD", "bl1", "100000", "pe1", "100000",
				"net1", net, "mcu1", mcu, "fser1", "1"));
	}

	private void position(int id, String sym, String side, String entry, String qty, String marginRate, String np, String hp) {
		// The symbol's quote must already be registered, since otherwise quotes.get(sym) is null
		// and reading digits throws.
		cache.updateOpenPositions(store(8, 7, "noitem", "1", "ono1", String.valueOf(id), "ac1", "A1", "ic1", sym, "b/s1", side,
				"dp1", String.valueOf(quotes.get(sym).digits), "ep1", entry, "ir1", marginRate, "qty1", qty, "cs1", "100000", "np1", np, "hp1", hp));
	}

	private void reprice() {
		// The quote map reaches the cache before applySnapshot, so the snapshot is priced with
		// these quotes.
		cache.onAccountsRemoved(quotes);
		cache.applySnapshot();
	}

	private void assertPosition(int id, double price, double profit) {
		for (QuoteRecord q : positions)
			if (q.id == id) {
				assertEquals("price " + id, price, q.currentPrice, 1e-9);
				// The 0.005 tolerance is half a cent, matching the cent rounding used for side
				// code 1.
				assertEquals("P/L " + id, profit, q.profit, 0.005);
				return;
			}
		throw new AssertionError("no position " + id);
	}

	private static double r2(double v) {
		// Rounds to cents, half up: 124979.1666 becomes 124979.17.
		return Math.round(v * 100) / 100.0;
	}

	private static PropertyStore store(int v, int r, String... kv) {
		PropertyStore p = new PropertyStore(v, r);
		// Arguments alternate key and value, so an odd count fails on kv[i + 1].
		for (int i = 0; i < kv.length; i += 2)
			p.addEntry(kv[i], kv[i + 1]);
		return p;
	}
}
