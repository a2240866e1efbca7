/*
 * Exercises the chart code against local HTTP servers: HttpRequester's POST body and length,
 * ChartView's touch handling, and ChartFragment's load. The touch test checks pan, fling, reset
 * and the deal dialog. The load test checks that the fragment sends an encrypted query and parses
 * the JSON bars into its dataset, skipping a bar with a bad time. It also checks that the fragment
 * survives a contract with no quote and sends a refresh that was held back or failed. tearDown
 * destroys whichever activity and server a test created.
 */
package com.briveren.android.fxtrader.trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;

import com.briveren.android.fxtrader.common.chart.ChartView;
import com.briveren.android.fxtrader.common.chart.OhlcDataset;
import com.briveren.android.fxtrader.common.data.CipherCodec;
import com.briveren.android.fxtrader.common.data.HttpRequester;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.trader.fulbright.R;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The chart tab's load: the fragment asks the chart server (demo_chart_*) and puts the bars of its JSON reply into the dataset. */
@RunWith(RobolectricTestRunner.class)
public class ChartFragmentTest {
	private HttpServer server;
	private ActivityController<Activity> activity;
	/**
	 * Volatile because the server's handler threads write these while the test thread polls them.
	 */
	private volatile String query;
	private volatile int requests;
	/**
	 * When set, the chart handler answers 500 with the same body.
	 */
	private volatile boolean failing;

	@After
	public void tearDown() {
		if (activity != null)
			activity.destroy();
		if (server != null)
			server.stop(0);
	}

	@Test
	public void postSendsTheUtf8BytesItCounts() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/post", ex -> {
			// The body is read in full before replying; the handler echoes it back and records the
			// Content-Length header next to the decoded text.
			byte[] got = ex.getRequestBody().readAllBytes();
			query = ex.getRequestHeaders().getFirst("Content-Length") + " " + new String(got, StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, got.length);
			ex.getResponseBody().write(got);
			ex.close();
		});
		server.start();
		StringBuffer reply = new StringBuffer();
		// ü takes 2 UTF-8 bytes and each of the two CJK characters takes 3, so this 14-char body
		// is 19 bytes and query must start with 19.
		String body = "name=Z\u00fcrich \u6771\u4eac";
		// Port 0 above lets the system pick a free port, read back through getAddress; the test
		// expects 0 from sendRequest.
		assertEquals(0, new HttpRequester(5000, 5000, false).sendRequest("127.0.0.1:" + server.getAddress().getPort(), "", "post", body, true, reply));
		assertEquals(body.getBytes(StandardCharsets.UTF_8).length + " " + body, query);
		assertEquals(body, reply.toString());
	}

	private static void touch(ChartView v, int action, float x) {
		// Every event has time 0 and y 50, so only action and x vary, and lifts that follow each
		// other take no time at all.
		v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
	}

	/** Drags, lifts and taps on a chart whose plot records its pans ("pan x") and resets; then a quote update without the chart's contract. */
	@Test
	public void chartPansFlingsResetsAndKeepsItsDealDialog() throws Exception {
		FxClientApp app = (FxClientApp) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup();
		ChartView view = new ChartView(app, activity.get());
		List<String> calls = new ArrayList<>();
		view.setChart(new org.a.a.a_2("", org.a.a.a_2.a, new org.a.a.g.o(null, new org.a.a.b.l(), new org.a.a.b.l(), null) {
			@Override public void a(double percent, org.a.a.g.j info, PointF source) { calls.add("pan " + source.x); }
			@Override public void c(double factor, org.a.a.g.j info, PointF source) { calls.add("reset"); }
		}, false));
		// Lays the view out at 400 x 300, the size of the bitmap drawn below.
		view.layout(0, 0, 400, 300);
		// a slow drag, 5 px a move, pans each time it has gone 10 px
		touch(view, MotionEvent.ACTION_DOWN, 100);
		for (int x = 105; x <= 130; x += 5)
			touch(view, MotionEvent.ACTION_MOVE, x);
		// Trace: the moves at 105, 115 and 125 are less than 10 px past the last pan and record
		// nothing, while 110, 120 and 130 each pan.
		assertEquals(Arrays.asList("pan 110.0", "pan 120.0", "pan 130.0"), calls);
		// the lift flings: the next draw pans on
		touch(view, MotionEvent.ACTION_UP, 130);
		calls.clear();
		view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		// One draw gives exactly one fling pan, still at the lift's x.
		assertEquals(Arrays.asList("pan 130.0"), calls);
		// a new drag elsewhere starts from its own down
		calls.clear();
		touch(view, MotionEvent.ACTION_DOWN, 300);
		touch(view, MotionEvent.ACTION_MOVE, 302);
		// A move 2 px from the new down at 300 is below the 10 px step; measuring from the old 130
		// would have panned.
		assertEquals(new ArrayList<String>(), calls);
		// two quick lifts reset the zoom
		touch(view, MotionEvent.ACTION_UP, 302);
		calls.clear();
		touch(view, MotionEvent.ACTION_DOWN, 302);
		touch(view, MotionEvent.ACTION_MOVE, 303);
		touch(view, MotionEvent.ACTION_UP, 303);
		// The 1 px move is too short to pan, so reset is the only call recorded.
		assertEquals(Arrays.asList("reset"), calls);

		LinkedHashMap<String, Quote> quotes = new LinkedHashMap<>();
		quotes.put("EURUSD", new Quote("EURUSD", "1.10000", "1.10020", "1.10100", "1.09900", "1.09950", 5, "0", "0", "0", "10:00:00",
				"2024-03-05", "EUR/USD", "100000", 1, "EUR", "USD", null, null, 0, 0));
		// Sets a contract and its quote so a tap can open the dialog whose btnFirst leads to
		// AddDealDialog.
		view.setChartContract("EURUSD");
		view.setCurrencyList(quotes);
		touch(view, MotionEvent.ACTION_DOWN, 200);
		touch(view, MotionEvent.ACTION_UP, 200);
		AppDriver.latestDialog().findViewById(R.id.btnFirst).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog deal = AppDriver.latestDialog();
		assertTrue(deal instanceof AddDealDialog && deal.isShowing());
		view.setCurrencyList(new LinkedHashMap<String, Quote>());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(deal.isShowing());
	}

	@Test
	public void barsOfTheReplyLandInTheDataset() throws Exception {
		FxClientApp app = (FxClientApp) RuntimeEnvironment.getApplication();
		// The middle bar has an unparseable time. Its 9 and 0.5 would widen the price range if
		// kept, so the min 1.099 and max 1.106 below show it was dropped.
		String body = "{\"status\":0,\"rec_cnt\":3,\"dp\":5,\"intervals\":["
				+ "{\"t\":\"2024-03-05 10:15\",\"o\":1.101,\"h\":1.104,\"l\":1.099,\"c\":1.102},"
				+ "{\"t\":\"not a time\",\"o\":9,\"h\":9,\"l\":0.5,\"c\":9},"
				+ "{\"t\":\"2024-03-05 10:16\",\"o\":1.102,\"h\":1.106,\"l\":1.1,\"c\":1.105}]}";
		// Bound to the port from demo_chart_port so the fragment's own request reaches this
		// server.
		int port = Integer.parseInt(app.getString(R.string.demo_chart_port));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/getmobilechart.asp", ex -> {
			query = ex.getRequestURI().getRawQuery();
			requests++;
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(failing ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// Marks the app connected and stores EURUSD as the only entry of AllContractList, the
		// contract the query below must name.
		app.setConnected(true);
		app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE).edit().putString("AllContractList", "EURUSD|").commit();

		activity = Robolectric.buildActivity(Activity.class).setup();
		ChartFragment chart = new ChartFragment();
		activity.get().getFragmentManager().beginTransaction().add(android.R.id.content, chart).commitNow();
		// chartModel is private, so reflection reaches the dataset the fragment fills.
		Field model = ChartFragment.class.getDeclaredField("chartModel");
		model.setAccessible(true);
		OhlcDataset ds = (OhlcDataset) ((org.a.a.g.o) model.get(chart)).v();
		// Two of the three bars survive; the wait also covers the HTTP round trip made off the
		// main thread.
		AppDriver.waitFor("bars parsed", () -> ds.getItemCount(0) == 2);

		CipherCodec rc4 = new CipherCodec();
		// The query arrives encrypted. Decrypting it with the same codec and key must give the
		// plain parameters, and the decrypted text doubles as the failure message.
		rc4.init("CHART_CIPHER_KEY");
		assertTrue(rc4.decrypt(query), rc4.decrypt(query).startsWith("code=EURUSD&type=01&toTime="));
		SimpleDateFormat t = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals(t.parse("2024-03-05 10:15"), ds.getDate(0, 0));
		assertEquals(t.parse("2024-03-05 10:16"), ds.getDate(0, 1));
		double[][] ohlc = { { 1.101, 1.104, 1.099, 1.102 }, { 1.102, 1.106, 1.1, 1.105 } };
		for (int i = 0; i < 2; i++) {
			// Zero tolerance: the parsed doubles must equal the JSON literals exactly.
			assertEquals(ohlc[i][0], ds.g(0, i), 0);
			assertEquals(ohlc[i][1], ds.d(0, i), 0);
			assertEquals(ohlc[i][2], ds.e(0, i), 0);
			assertEquals(ohlc[i][3], ds.f(0, i), 0);
		}
		assertEquals(1.099, ds.getMinPrice(), 0);
		assertEquals(1.106, ds.getMaxPrice(), 0);

		// the chosen contract has no quote: its worker keeps running
		List<Throwable> thrown = AppDriver.watchThreads();
		// The chosen EURUSD is missing from this empty map; an uncaught worker exception would
		// land in thrown through the handler set just above.
		chart.onAccountsRemoved(new LinkedHashMap<String, Quote>());
		AppDriver.pause(2500);
		assertEquals("[]", thrown.toString());
		// a refresh due while disconnected is sent once connected; after a failed one the next is still due
		Field next = ChartFragment.class.getDeclaredField("nextRefreshTime");
		next.setAccessible(true);
		app.setConnected(false);
		// Date(0) makes a refresh overdue at once, while the app is disconnected.
		next.set(chart, new Date(0));
		AppDriver.pause(2500);
		failing = true;
		// The 500 makes this refresh fail; requests == 2 counts it after the initial load.
		app.setConnected(true);
		AppDriver.waitFor("refresh after reconnect", () -> requests == 2);
		// nextRefreshTime is read by reflection; a non-null value shows a next refresh is set
		// after the failure.
		AppDriver.waitFor("next refresh due", () -> { try { return next.get(chart) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
	}
}
