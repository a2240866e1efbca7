// Stand-in for the trading server (test and start code): a small working server for the client's socket protocol.
package com.briveren.android.fxtrader.stub;

import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.message.PropertyStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the trading server (test code): speaks the client's socket protocol on 127.0.0.1,
 * framed by the client's own PropertyStore, with the users, instruments and news of
 * stubserver.properties. One thread per connection; all trading state is guarded by this object.
 */
public class StubServer {
	/**
	 * Day, English month abbreviation and year for the login's tradedate; Locale.US keeps the
	 * month name English whatever the default locale is.
	 */
	private static final DateTimeFormatter TRADE_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US);
	/**
	 * Stamps from now() for created, executed, cancelled and ed values; onDays reads their first
	 * ten characters as the day, so the date must stay first in this pattern.
	 */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Properties data = new Properties();
	private final Map<String, User> users = new HashMap<>();
	/**
	 * A LinkedHashMap keeps the order of the "instruments" property, so quote items are numbered,
	 * "op" is assigned and rate() searches in file order.
	 */
	private final Map<String, Inst> insts = new LinkedHashMap<>();
	/**
	 * The list position fixes each item's nid: the first item is 1 and pushNews takes size()+1.
	 */
	private final List<Map<String, String>> news = new ArrayList<>();
	private final List<ServerSocket> servers = new ArrayList<>();
	private final List<Thread> acceptors = new ArrayList<>();
	/**
	 * Copy-on-write lets push, login and dropConnections walk the list while session threads add
	 * and remove themselves without the server lock.
	 */
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	/**
	 * The thread factory passes start=false because the executor starts its own threads; daemon
	 * threads do not keep the JVM alive.
	 */
	private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stub-ticker", false));
	private final Random random = new Random();
	/**
	 * Read only inside the synchronized tick(), so once setTicking(false) returns, any running
	 * tick has finished and later ticks return at once.
	 */
	private boolean ticking = true;
	/**
	 * One counter numbers both orders and positions; next() pre-increments, so the first number is
	 * 1001 and none repeat.
	 */
	private int ticket = 1000;

	/**
	 * bid0 is the starting bid, the anchor tick() keeps prices near and the "ti" of full quotes;
	 * hi and low follow the bid only; a negative slip turns the deal slippage check off.
	 */
	private static class Inst {
		String sym, name, bc, cc;
		int dp, slip;
		double cs, bid, ask, bid0, hi, low;
	}

	/**
	 * Rows are string maps pushed as they are: pos holds open positions, ord open orders, exe
	 * executed orders, can cancelled copies and liq closing records; balance and daypl change only
	 * through trade().
	 */
	private static class User {
		String id, pwd, ccy, net, margin, mcu, alert, call, cut;
		double balance, daypl;
		final List<Map<String, String>> pos = new ArrayList<>(), ord = new ArrayList<>(), exe = new ArrayList<>(),
				can = new ArrayList<>(), liq = new ArrayList<>();
	}

	/** Starts the server on the given ports (0 = a free one), or on the data file's ports and their +10 when none are given. */
	public static StubServer start(int... ports) throws IOException {
		return new StubServer(ports);
	}

	private StubServer(int[] ports) throws IOException {
		// A missing resource gives a null stream and the InputStreamReader constructor throws
		// NullPointerException.
		try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("stubserver.properties"), StandardCharsets.UTF_8)) {
			data.load(r);
		}
		for (String k : data.stringPropertyNames()) {
			if (!k.startsWith("user."))
				continue;
			// Each user.<id> value needs nine comma-separated fields (pwd, ccy, balance, net,
			// margin, mcu, alert, call, cut); fewer throws ArrayIndexOutOfBoundsException.
			String[] v = data.getProperty(k).split(",");
			User u = new User();
			u.id = k.substring(5);
			u.pwd = v[0];
			u.ccy = v[1];
			u.balance = num(v[2]);
			u.net = v[3];
			u.margin = v[4];
			u.mcu = v[5];
			u.alert = v[6];
			u.call = v[7];
			u.cut = v[8];
			users.put(u.id, u);
		}
		for (String s : data.getProperty("instruments").split(",")) {
			// Each inst.<sym> value is bid,ask,dp,cs,bc,cc,slip,name; a symbol listed in
			// "instruments" without this property throws NullPointerException.
			String[] v = data.getProperty("inst." + s).split(",");
			Inst in = new Inst();
			in.sym = s;
			in.bid = in.bid0 = in.hi = in.low = num(v[0]);
			in.ask = num(v[1]);
			in.dp = Integer.parseInt(v[2]);
			in.cs = num(v[3]);
			in.bc = v[4];
			in.cc = v[5];
			in.slip = Integer.parseInt(v[6]);
			in.name = v[7];
			insts.put(s, in);
		}
		// Reads news.1, news.2, ... and stops at the first gap; the pipe is escaped because split
		// takes a regex.
		for (int n = 1; data.getProperty("news." + n) != null; n++) {
			String[] v = data.getProperty("news." + n).split("\\|");
			news.add(row("nid", String.valueOf(n), "ntime", v[0], "news", v[1], "news_tc", v[2], "news_sc", v[3]));
		}
		if (ports.length == 0) {
			int d = Integer.parseInt(data.getProperty("demo_port")), p = Integer.parseInt(data.getProperty("prod_port"));
			// Four listeners: demo, prod, demo+10 and prod+10, so getPort() reports the demo port.
			ports = new int[] { d, p, d + 10, p + 10 };
		}
		try {
			for (int port : ports) {
				ServerSocket ss = new ServerSocket();
				// Must precede bind so a restarted server can rebind a port still held in
				// TIME_WAIT.
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
				servers.add(ss);
				acceptors.add(daemon(() -> {
					try {
						// Ends only when accept throws, which is what closing the socket in stop()
						// causes; each connection gets its own daemon thread.
						while (true)
							daemon(new Session(ss.accept()), "stub-session", true);
					} catch (IOException e) {
					}
				}, "stub-accept-" + ss.getLocalPort(), true));
			}
		} catch (IOException e) {
			// If any port fails to bind, the sockets already bound and the ticker are shut down
			// before the error is rethrown.
			stop();
			throw e;
		}
		ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
	}

	/** The first listening port. */
	public int getPort() {
		// With port 0 this is the port the system picked.
		return servers.get(0).getLocalPort();
	}

	/** Closes the listening and client sockets and ends the ticks. */
	public void stop() {
		// shutdownNow cancels later ticks but does not wait for one in progress.
		ticker.shutdownNow();
		for (ServerSocket ss : servers) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
		// the port is free only once the thread blocked in accept has left it
		for (Thread t : acceptors) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
			}
		}
		dropConnections();
	}

	/** Closes every client connection; the server keeps listening. */
	public void dropConnections() {
		// Closing a socket makes that session's blocked read fail; its run() then ends and removes
		// it from the list.
		for (Session s : sessions)
			s.close();
	}

	/** Switches the periodic 7/1 ticks on or off; once this returns no tick is running. */
	public synchronized void setTicking(boolean on) {
		ticking = on;
	}

	/** Sets a price, pushes it as 7/1 and executes the orders it crosses. */
	public synchronized void setPrice(String sym, double bid, double ask) {
		// sym must name a known instrument; an unknown one gives null and move throws
		// NullPointerException.
		Inst in = insts.get(sym);
		move(in, bid, ask);
		push(null, quotes(Arrays.asList(in), false));
		// Runs after the quote push, so clients see the new price before the fills it causes.
		checkOrders();
	}

	/** Sends a message (e.g. a 6/1 system message) to every logged-in connection. */
	public synchronized void broadcastSystemMessage(PropertyStore msg) {
		push(null, msg);
	}

	/** Adds a news item and pushes it as 11/1 to every logged-in connection. */
	public synchronized void pushNews(String time, String english, String tc, String sc) {
		Map<String, String> n = row("nid", String.valueOf(news.size() + 1), "ntime", time, "news", english, "news_tc", tc, "news_sc", sc);
		news.add(n);
		push(null, rows(11, 1, Arrays.asList(n), "1"));
	}

	/** Runs the server on the given ports, or on the data file's ports, until killed. */
	public static void main(String[] args) throws Exception {
		// Each argument must be an integer port; with none the data file's ports are used.
		StubServer server = start(Arrays.stream(args).mapToInt(Integer::parseInt).toArray());
		System.out.println("StubServer listening on 127.0.0.1, first port " + server.getPort());
		// All other threads are daemons, so this sleep is what keeps the process alive.
		Thread.sleep(Long.MAX_VALUE);
	}

	private class Session implements Runnable {
		private final Socket socket;
		/**
		 * Assigned in run() before sessions.add, so push and dropConnections never reach a session
		 * without a writer.
		 */
		private Writer out;
		/**
		 * Volatile because login on another connection can clear it while push reads it from the
		 * ticker or other session threads.
		 */
		private volatile String user;

		Session(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Synchronized so a reply from this session's thread and a push from the ticker or another
		 * session cannot interleave within a frame; a failed write closes the socket.
		 */
		synchronized void send(String frame) {
			try {
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		/** Reads frames the way SocketClient.run does: char 19, version, revision, 7-char length, payload. */
		@Override
		public void run() {
			try (Socket c = socket; Reader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				out = new BufferedWriter(new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8));
				sessions.add(this);
				char[] hdr = new char[9];
				for (int ch; (ch = in.read()) >= 0;) {
					if (ch != 19)
						continue;
					// Collects nine header characters and drops any further char 19; hdr[0] and
					// hdr[1] become version and revision, hdr[2..8] the space-padded decimal
					// length; end of stream mid-header ends the session.
					for (int n = 0; n < 9;) {
						if ((ch = in.read()) < 0)
							return;
						if (ch != 19)
							hdr[n++] = (char) ch;
					}
					// A length that is not a number throws NumberFormatException, which ends the
					// session through the outer catch.
					char[] body = new char[Integer.parseInt(new String(hdr, 2, 7).trim())];
					// read may return fewer characters than asked, so it loops until the body is
					// full.
					for (int n = 0, k; n < body.length; n += k) {
						if ((k = in.read(body, n, body.length - n)) < 0)
							return;
					}
					PropertyStore q = new PropertyStore(hdr[0], hdr[1]);
					if (q.load(new String(body), false, true)) {
						try {
							handle(this, q);
						} catch (RuntimeException e) {
							// A failing handler is only printed; the connection stays open for the
							// next frame.
							e.printStackTrace();
						}
					}
				}
			} catch (IOException | RuntimeException e) {
			} finally {
				// Runs on end of stream, read errors and malformed frames alike, so pushes stop
				// reaching a dead connection.
				sessions.remove(this);
			}
		}
	}

	/**
	 * Synchronized on the server, like tick and the public setters, so all user, order and price
	 * state changes under one lock.
	 */
	private synchronized void handle(Session s, PropertyStore q) {
		if (q.getVersion() == 1 && q.getRevision() == 1) {
			login(s, q);
			return;
		}
		// Frames from a connection that never logged in, or whose login another connection took
		// over, are dropped.
		User u = s.user == null ? null : users.get(s.user);
		if (u == null)
			return;
		// Version and revision combine into one key: 5/1 gives 501, 2/10 gives 210; any other pair
		// is ignored.
		switch (q.getVersion() * 100 + q.getRevision()) {
		case 102:
			s.close();
			break;
		case 800:
			s.send(store(9, 1, "servertime", String.valueOf(System.currentTimeMillis())).serialize(true));
			break;
		case 501:
			deal(s, u, q);
			break;
		case 401:
			order(s, u, q);
			break;
		case 210:
			s.send(rows(8, 3, onDays(u.exe, "executed", q), "1").serialize(true));
			break;
		case 211:
			// With order=cancel or type=1 the open order is cancelled (nothing is sent if orderno
			// is unknown); otherwise the cancelled history goes back as 8/4.
			if ("cancel".equals(q.getValue("order")) || "1".equals(q.getValue("type"))) {
				Map<String, String> o = find(u.ord, q.getValue("orderno"));
				if (o != null)
					cancel(u, o);
			} else
				s.send(rows(8, 4, onDays(u.can, "cancelled", q), "1").serialize(true));
			break;
		case 232:
			s.send(rows(8, 8, onDays(u.liq, "ed", q), "1").serialize(true));
			break;
		case 246:
			// The old password must match and the new one be non-empty; both outcomes are answered
			// with a 6/1 message.
			boolean ok = u.pwd.equals(q.getValue("opwd")) && q.getValue("npwd") != null && !q.getValue("npwd").isEmpty();
			if (ok)
				u.pwd = q.getValue("npwd");
			String text = ok ? "Password changed" : "Old password is wrong";
			s.send(store(6, 1, "stat", ok ? "success" : "failure", "msgcd1", "400", "msgno", "1", "msg1", text, "msg", text).serialize(true));
			break;
		}
	}

	private void login(Session s, PropertyStore q) {
		String id = q.getValue("myid");
		User u = id == null ? null : users.get(id);
		// A failed login answers with msgcd1 306 and keeps the connection open for another try.
		if (u == null || !u.pwd.equals(q.getValue("passwd"))) {
			s.send(store(1, 1, "stat", "failure", "msgcd1", "306", "msgno", "1", "msg1", "").serialize(true));
			return;
		}
		for (Session o : sessions) {
			// The same id on another connection is logged out there with a 6/1 msg 8001 and loses
			// all later pushes.
			if (o != s && id.equals(o.user)) {
				o.user = null;
				o.send(store(6, 1, "msg", "8001").serialize(true));
			}
		}
		s.user = id;
		// One "sym#slip|" entry per instrument, e.g. "A#3|B#-1|".
		StringBuilder slip = new StringBuilder();
		for (Inst in : insts.values())
			slip.append(in.sym).append('#').append(in.slip).append('|');
		String time = String.valueOf(System.currentTimeMillis());
		s.send(store(1, 1, "stat", "success", "ac", id, "sess", Long.toHexString(random.nextLong()),
				"tradedate", LocalDate.now().format(TRADE_DATE), "servertime", time, "enable_deal", "1", "enable_order", "1",
				"slippage_max", slip.toString(), "deal_delay", "0", "tc", "ALL").serialize(true));
		// The login snapshot follows the 1/1 reply in this order: full quotes, account, positions,
		// open orders, news, then server time.
		s.send(quotes(insts.values(), true).serialize(true));
		s.send(account(u).serialize(true));
		s.send(rows(8, 7, u.pos, "1").serialize(true));
		s.send(rows(8, 2, u.ord, "1").serialize(true));
		s.send(rows(11, 1, news, "1").serialize(true));
		s.send(store(9, 1, "servertime", time).serialize(true));
	}

	/** 5/1: a market deal that opens a position, or with liqmethod 3 closes (part of) one. */
	private void deal(Session s, User u, PropertyStore q) {
		// The 200 acknowledgement goes out first; answer() later sends the final 5/3.
		s.send(reply(u, 5, 1, q, "code", "200").serialize(true));
		Inst in = insts.get(q.getValue("contract"));
		boolean buy = "B".equals(q.getValue("b/s"));
		double price = num(q.getValue("price"));
		String liq = "3".equals(q.getValue("liqmethod")) ? q.getValue("liqref") : "";
		String[] err = refuse(u, in, q.getValue("contract"), liq);
		// Only reached when refuse passed, so in is non-null. Example with dp 4 and slip 3: the
		// limit is 3.5 × 0.0001 = 0.00035, so against an ask of 1.1000 a buy at 1.1003 passes and
		// 1.1004 is rejected with 700 and the current ask.
		if (err == null && in.slip >= 0 && Math.abs(price - (buy ? in.ask : in.bid)) > (in.slip + 0.5) * Math.pow(10, -in.dp))
			err = new String[] { "700", f(buy ? in.ask : in.bid, in.dp) };
		// The trade uses the client's price, not the market price.
		if (answer(s, u, 5, q, err))
			trade(u, in, buy, price, num(q.getValue("amount")), liq);
	}

	/** 4/1: a new limit/stop order, or with orderno the amendment of an open one. */
	private void order(Session s, User u, PropertyStore q) {
		s.send(reply(u, 4, 1, q, "code", "200").serialize(true));
		String sym = q.getValue("contract"), no = q.getValue("orderno");
		Inst in = insts.get(sym);
		boolean buy = "B".equals(q.getValue("b/s"));
		double price = num(q.getValue("price"));
		String liq = "3".equals(q.getValue("liqmethod")) ? q.getValue("liqref") : "";
		// A non-empty orderno means an amendment; an unknown number is rejected with 701.
		boolean amend = no != null && !no.isEmpty();
		Map<String, String> o = amend ? find(u.ord, no) : null;
		String[] err = amend && o == null ? new String[] { "701", no } : refuse(u, in, sym, liq);
		// A stop or limit whose trigger the market has already crossed is rejected with 700 and
		// the current price.
		if (err == null && crossed(in, buy, "1".equals(q.getValue("s/l")), price))
			err = new String[] { "700", f(buy ? in.ask : in.bid, in.dp) };
		if (!answer(s, u, 4, q, err))
			return;
		// A new order gets the next number and empty amended/executed fields; an amendment keeps
		// its number and is stamped amended.
		if (o == null) {
			o = row("ono", next(), "ac", u.id, "created", now(), "amended", "", "executed", "", "examount", "0.00", "cutrate", "0", "profitrate", "0");
			u.ord.add(o);
		} else
			o.put("amended", now());
		// Request values overwrite the order's fields; an ocoref of "-1" is stored as "0", which
		// find() never matches because numbers start at 1001.
		o.putAll(row("mkt", sym, "b/s", buy ? "B" : "S", "dp", String.valueOf(in.dp), "price", f(price, in.dp),
				"amount", f(num(q.getValue("amount")), 2), "gttime", q.getValue("gttime"), "cs", f(in.cs, 0), "gt", q.getValue("gt"),
				"liqmethod", q.getValue("liqmethod"), "s/l", q.getValue("s/l"), "ocoref", "-1".equals(q.getValue("ocoref")) ? "0" : q.getValue("ocoref"), "liqref", liq));
		push(u.id, rows(8, 2, Arrays.asList(o), amend ? "2" : "1"));
		// The OCO link is made mutual: when order 1005 names 1003, order 1003's ocoref is set to
		// 1005 and pushed as amended.
		Map<String, String> l = find(u.ord, o.get("ocoref"));
		if (l != null && !o.get("ono").equals(l.get("ocoref"))) {
			l.put("ocoref", o.get("ono"));
			push(u.id, rows(8, 2, Arrays.asList(l), "2"));
		}
	}

	/** {msgcd, msg} for an unknown instrument or position to close, else null. */
	private String[] refuse(User u, Inst in, String sym, String liq) {
		// String.valueOf turns a missing contract into the text "null".
		if (in == null)
			return new String[] { "701", String.valueOf(sym) };
		if (!liq.isEmpty() && find(u.pos, ref(liq)) == null)
			return new String[] { "701", ref(liq) };
		return null;
	}

	/** Sends the final x/3 reply; true when accepted. */
	private boolean answer(Session s, User u, int v, PropertyStore q, String[] err) {
		// A rejection carries err[0] as msgcd1 and err[1] as msg1.
		s.send((err == null ? reply(u, v, 3, q, "reply", "accept")
				: reply(u, v, 3, q, "reply", "reject", "msgno", "1", "msgcd1", err[0], "msg1", err[1])).serialize(true));
		return err == null;
	}

	/** Opens a position, or closes part or all of the position of liq ("ref|amount") and books its P/L. */
	private void trade(User u, Inst in, boolean buy, double price, double amount, String liq) {
		Map<String, String> p;
		String is = "1";
		// An empty liq opens a new position numbered from the shared counter; "ir" takes the
		// account's margin.
		if (liq.isEmpty()) {
			p = row("ono", next(), "ac", u.id, "ic", in.sym, "b/s", buy ? "B" : "S", "ed", now(), "dp", String.valueOf(in.dp),
					"ep", f(price, in.dp), "ir", u.margin, "qty", f(amount, 2), "vd", LocalDate.now().toString(), "com", "0",
					"in", "0", "cs", f(in.cs, 0), "np", "0", "hp", "0");
			u.pos.add(p);
		} else {
			p = find(u.pos, ref(liq));
			if (p == null)
				return;
			// Closes at most what is held: asking to close 5.00 of a 3.00 position closes 3.00.
			double qty = num(p.get("qty")), n = Math.min(amount, qty);
			boolean held = "B".equals(p.get("b/s"));
			// as TradeDataCache.recalculateAccount: (close - open) * size, signed, times the counter-to-account rate
			double pl = CommonUtils.roundTo((held ? 1 : -1) * ((price - num(p.get("ep"))) * n) * rate(in.cc, u.ccy), 2, 2);
			u.balance += pl;
			u.daypl += pl;
			String no = next(), now = now(), cp = f(price, in.dp);
			// The closing record pairs both legs: for a held buy the close is the sell leg (sed,
			// sno, sep) and the opening the buy leg; a held sell swaps them.
			u.liq.add(row("ono", no, "ac", u.id, "ic", in.sym, "ed", now, "dp", String.valueOf(in.dp),
					"sed", held ? now : p.get("ed"), "sno", held ? no : p.get("ono"), "sep", held ? cp : p.get("ep"),
					"bed", held ? p.get("ed") : now, "bno", held ? p.get("ono") : no, "bep", held ? p.get("ep") : cp,
					"pl", f(pl, 2), "qty", f(n, 2), "com", "0", "in", "0", "cs", p.get("cs")));
			// A remainder above 0.001 keeps the position with its reduced qty (_is 2); anything
			// smaller closes it (_is 3), so float residue never leaves a tiny position.
			if (qty - n > 0.001) {
				p.put("qty", f(qty - n, 2));
				is = "2";
			} else {
				u.pos.remove(p);
				is = "3";
				// Orders tied to the closed position through liqref are cancelled; the loop walks
				// a copy because cancel removes from u.ord.
				for (Map<String, String> o : new ArrayList<>(u.ord)) {
					if (ref(o.get("liqref")).equals(p.get("ono")))
						cancel(u, o);
				}
			}
		}
		push(u.id, rows(8, 7, Arrays.asList(p), is));
		push(u.id, account(u));
	}

	/** Rate that turns an amount in currency from into currency to, taken from the quotes as the client does. */
	private double rate(String from, String to) {
		if (from.equals(to))
			return 1.0;
		// The first pair in file order that links the two currencies wins: base from and counter
		// to give the mid, the reverse gives 1/mid (a USD/JPY mid of 150 turns JPY into USD at
		// 1/150); with no pair the rate is 1.0.
		for (Inst c : insts.values()) {
			double mid = CommonUtils.roundTo((c.bid + c.ask) / 2.0, c.dp, c.dp);
			if (c.bc.equals(from) && c.cc.equals(to))
				return mid;
			if (c.bc.equals(to) && c.cc.equals(from))
				return 1.0 / mid;
		}
		return 1.0;
	}

	private static boolean crossed(Inst in, boolean buy, boolean stop, double price) {
		// A limit buy fills once ask ≤ price and a stop buy once ask ≥ price; sells compare the
		// bid the other way round.
		return buy ? (stop ? in.ask >= price : in.ask <= price) : (stop ? in.bid <= price : in.bid >= price);
	}

	/** Executes every open order the market has crossed. */
	private void checkOrders() {
		for (User u : users.values()) {
			for (Map<String, String> o : new ArrayList<>(u.ord)) {
				// The contains check skips an order that an earlier fill in this pass already
				// removed, such as a cancelled OCO partner.
				if (u.ord.contains(o) && crossed(insts.get(o.get("mkt")), "B".equals(o.get("b/s")), "1".equals(o.get("s/l")), num(o.get("price"))))
					execute(u, o);
			}
		}
	}

	private void execute(User u, Map<String, String> o) {
		// Moves the order into the executed history, pushes its removal as _is 3, cancels its OCO
		// partner, then trades at the order's own price, closing the liqref position if one is
		// set.
		u.ord.remove(o);
		o.put("executed", now());
		o.put("examount", o.get("amount"));
		u.exe.add(o);
		push(u.id, rows(8, 2, Arrays.asList(o), "3"));
		Map<String, String> l = find(u.ord, o.get("ocoref"));
		if (l != null)
			cancel(u, l);
		trade(u, insts.get(o.get("mkt")), "B".equals(o.get("b/s")), num(o.get("price")), num(o.get("amount")), o.get("liqref"));
	}

	/** Removes an open order into the cancelled history, where liqref is the position number alone. */
	private void cancel(User u, Map<String, String> o) {
		u.ord.remove(o);
		push(u.id, rows(8, 2, Arrays.asList(o), "3"));
		// The history entry is a copy, so adding cancelled and trimming liqref leave the already
		// pushed row unchanged.
		Map<String, String> c = new LinkedHashMap<>(o);
		c.put("cancelled", now());
		c.put("liqref", ref(o.get("liqref")));
		u.can.add(c);
	}

	private synchronized void tick() {
		if (!ticking)
			return;
		for (Inst in : insts.values()) {
			// The step is a random whole number of points from -5 to +5, applied to bid and ask
			// alike so the spread holds. Example with dp 4: bid0 1.1000 and bid 1.1098 with step
			// +0.0005 would be 0.0103 away, beyond 0.0100, so the step flips to -0.0005.
			double pt = Math.pow(10, -in.dp), step = (random.nextInt(11) - 5) * pt;
			if (Math.abs(in.bid + step - in.bid0) > 100 * pt)
				step = -step;
			move(in, in.bid + step, in.ask + step);
		}
		// Every instrument is pushed in one 7/1, then crossed orders fill at the new prices.
		push(null, quotes(insts.values(), false));
		checkOrders();
	}

	private static void move(Inst in, double bid, double ask) {
		in.bid = CommonUtils.roundTo(bid, in.dp, in.dp);
		in.ask = CommonUtils.roundTo(ask, in.dp, in.dp);
		in.hi = Math.max(in.hi, in.bid);
		in.low = Math.min(in.low, in.bid);
	}

	/** 7/1: a tick (mkt, bid, ask, hi, low, tu) or, when full, every key a new quote needs. */
	private PropertyStore quotes(Collection<Inst> list, boolean full) {
		PropertyStore p = new PropertyStore(7, 1);
		int i = 0;
		LocalDateTime now = LocalDateTime.now();
		for (Inst in : list) {
			// Keys carry the item index: the first instrument is mkt1, bid1, ...; noitem gives the
			// count.
			put(p, ++i, "mkt", in.sym, "bid", f(in.bid, in.dp), "ask", f(in.ask, in.dp), "hi", f(in.hi, in.dp), "low", f(in.low, in.dp), "tu", "1");
			if (full)
				put(p, i, "ti", f(in.bid0, in.dp), "bsd", "0", "dp", String.valueOf(in.dp), "sta", now.toLocalTime().withNano(0).toString(),
						"cat", now.toLocalDate().toString(), "dq", "0", "ratevari", "0", "name", in.name, "cs", f(in.cs, 0),
						"op", String.valueOf(i), "bc", in.bc, "cc", in.cc, "view", "1", "trade", "1");
		}
		p.addEntry("noitem", String.valueOf(i));
		return p;
	}

	/** Accounts go out as 10/1, the version the client's decoder forwards. */
	private static PropertyStore account(User u) {
		// A single account item with suffix 1; bl and pe both carry the balance.
		PropertyStore p = store(10, 1, "NOC", "1");
		String bl = f(u.balance, 2);
		put(p, 1, "_is", "1", "ac", u.id, "ae", u.id, "hier", u.id, "sc", u.ccy, "bl", bl, "pe", bl, "net", u.net, "type", "0",
				"mcu", u.mcu, "famalert", u.alert, "famcall", u.call, "famcut", u.cut, "daypl", f(u.daypl, 2), "fser", "1");
		return p;
	}

	private static PropertyStore rows(int v, int r, Collection<Map<String, String>> list, String is) {
		PropertyStore p = new PropertyStore(v, r);
		int i = 0;
		for (Map<String, String> row : list) {
			i++;
			// Each row's keys get the row index appended, plus _is<i>; an empty list yields only
			// noitem 0.
			for (Map.Entry<String, String> e : row.entrySet())
				p.addEntry(e.getKey() + i, e.getValue());
			p.addEntry("_is" + i, is);
		}
		p.addEntry("noitem", String.valueOf(i));
		return p;
	}

	/** Rows whose date in key lies between the request's fd and td ("yyyy-MM-dd "). */
	private static List<Map<String, String>> onDays(List<Map<String, String>> list, String key, PropertyStore q) {
		// fd and td must be ISO dates; a missing or malformed one throws DateTimeParseException,
		// which run() prints.
		String from = day(q.getValue("fd")), to = day(q.getValue("td"));
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : list) {
			// Comparing yyyy-MM-dd strings lexically matches date order, and both bounds are
			// inclusive.
			String d = r.get(key).substring(0, 10);
			if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0)
				out.add(r);
		}
		return out;
	}

	private static String day(String s) {
		return LocalDate.parse(s == null ? "" : s.trim()).toString();
	}

	private void push(String user, PropertyStore p) {
		String frame = p.serialize(true);
		for (Session s : sessions) {
			// Serialized once for all receivers; a null user sends to every logged-in session,
			// otherwise only to that user's sessions.
			if (s.user != null && (user == null || user.equals(s.user)))
				s.send(frame);
		}
	}

	private static PropertyStore reply(User u, int v, int r, PropertyStore q, String... kv) {
		PropertyStore p = store(v, r, kv);
		p.addEntry("toid", u.id);
		// pid is echoed from the request, so a reply carries the same pid as the message it
		// answers.
		p.addEntry("pid", q.getValue("pid"));
		return p;
	}

	private static PropertyStore store(int v, int r, String... kv) {
		PropertyStore p = new PropertyStore(v, r);
		// kv alternates key and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			p.addEntry(kv[i], kv[i + 1]);
		return p;
	}

	private static void put(PropertyStore p, int i, String... kv) {
		for (int k = 0; k < kv.length; k += 2)
			p.addEntry(kv[k] + i, kv[k + 1]);
	}

	private static Map<String, String> row(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, String> find(List<Map<String, String>> list, String ono) {
		for (Map<String, String> m : list) {
			// A null or unknown number gives null.
			if (m.get("ono").equals(ono))
				return m;
		}
		return null;
	}

	/** The position number of a liqref "ref|amount" ("" stays ""). */
	private static String ref(String liq) {
		// "1005|2.00" gives "1005".
		return liq == null ? "" : liq.split("\\|")[0];
	}

	private String next() {
		return String.valueOf(++ticket);
	}

	private static String now() {
		return LocalDateTime.now().format(STAMP);
	}

	private static double num(String s) {
		return CommonUtils.toDouble(s, 0);
	}

	private static String f(double v, int dp) {
		// Locale.US keeps '.' as the decimal separator; f(1.23456, 4) gives "1.2346".
		return String.format(Locale.US, "%." + dp + "f", v);
	}

	private static Thread daemon(Runnable r, String name, boolean start) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		if (start)
			t.start();
		return t;
	}
}
