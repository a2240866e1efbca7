package com.briveren.android.fxtrader.trader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.briveren.android.fxtrader.common.chart.OhlcDataset;
import com.briveren.android.fxtrader.common.data.CipherCodec;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.trader.fulbright.R;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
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
	private volatile String query;
	private volatile int requests;
	private volatile boolean failing;

	@After
	public void tearDown() {
		activity.destroy();
		server.stop(0);
	}

	@Test
	public void barsOfTheReplyLandInTheDataset() throws Exception {
		FxClientApp app = (FxClientApp) RuntimeEnvironment.getApplication();
		String body = "{\"status\":0,\"rec_cnt\":3,\"dp\":5,\"intervals\":["
				+ "{\"t\":\"2024-03-05 10:15\",\"o\":1.101,\"h\":1.104,\"l\":1.099,\"c\":1.102},"
				+ "{\"t\":\"not a time\",\"o\":9,\"h\":9,\"l\":0.5,\"c\":9},"
				+ "{\"t\":\"2024-03-05 10:16\",\"o\":1.102,\"h\":1.106,\"l\":1.1,\"c\":1.105}]}";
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
		app.setConnected(true);
		app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE).edit().putString("AllContractList", "EURUSD|").commit();

		activity = Robolectric.buildActivity(Activity.class).setup();
		ChartFragment chart = new ChartFragment();
		activity.get().getFragmentManager().beginTransaction().add(android.R.id.content, chart).commitNow();
		Field model = ChartFragment.class.getDeclaredField("chartModel");
		model.setAccessible(true);
		OhlcDataset ds = (OhlcDataset) ((org.a.a.g.o) model.get(chart)).v();
		AppDriver.waitFor("bars parsed", () -> ds.getItemCount(0) == 2);

		CipherCodec rc4 = new CipherCodec();
		rc4.init("CHART_CIPHER_KEY");
		assertTrue(rc4.decrypt(query), rc4.decrypt(query).startsWith("code=EURUSD&type=01&toTime="));
		SimpleDateFormat t = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals(t.parse("2024-03-05 10:15"), ds.getDate(0, 0));
		assertEquals(t.parse("2024-03-05 10:16"), ds.getDate(0, 1));
		double[][] ohlc = { { 1.101, 1.104, 1.099, 1.102 }, { 1.102, 1.106, 1.1, 1.105 } };
		for (int i = 0; i < 2; i++) {
			assertEquals(ohlc[i][0], ds.g(0, i), 0);
			assertEquals(ohlc[i][1], ds.d(0, i), 0);
			assertEquals(ohlc[i][2], ds.e(0, i), 0);
			assertEquals(ohlc[i][3], ds.f(0, i), 0);
		}
		assertEquals(1.099, ds.getMinPrice(), 0);
		assertEquals(1.106, ds.getMaxPrice(), 0);

		// the chosen contract has no quote: its worker keeps running
		List<Throwable> thrown = AppDriver.watchThreads();
		chart.onAccountsRemoved(new LinkedHashMap<String, Quote>());
		AppDriver.pause(2500);
		assertEquals("[]", thrown.toString());
		// a refresh due while disconnected is sent once connected; after a failed one the next is still due
		Field next = ChartFragment.class.getDeclaredField("nextRefreshTime");
		next.setAccessible(true);
		app.setConnected(false);
		next.set(chart, new Date(0));
		AppDriver.pause(2500);
		failing = true;
		app.setConnected(true);
		AppDriver.waitFor("refresh after reconnect", () -> requests == 2);
		AppDriver.waitFor("next refresh due", () -> { try { return next.get(chart) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
	}
}
