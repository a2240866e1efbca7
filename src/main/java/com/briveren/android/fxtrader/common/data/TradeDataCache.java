/*
 * Keeps in-memory lists of accounts, open positions, orders, executed and cancelled order history,
 * liquidations, pending requests and news, updates them from PropertyStore messages whose rows are
 * numbered by a suffix, and pushes each change to registered listeners. dispatch routes a message
 * by version and revision to one update method. That method inserts, updates or removes rows keyed
 * by id, records each new row's slot in the owning account's AccountIndex, and then calls the
 * matching notify method with the whole list and the slots of inserted rows. Removed rows are set
 * to null rather than taken out, so stored slot numbers stay valid. A worker thread started by the
 * constructor reapplies the latest quote snapshot every second once accounts and positions have
 * arrived, and applySnapshot recalculates every account's profit, margin and alert level through
 * recalculateAccount and fillConversionRate before notifying listeners.
 */
package com.briveren.android.fxtrader.common.data;

import android.util.Log;

import com.briveren.android.fxtrader.common.message.PropertyStore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class TradeDataCache implements RefreshListener,
		AccountsRemovedListener, Runnable {
	/**
	 * Each listener list is locked on itself while a listener is added or removed, and the notify
	 * methods copy it under that same lock before calling out.
	 */
	private Vector<TicksListener> accountListeners = new Vector<TicksListener>(5);
	private Vector<RowsListener> positionListeners = new Vector<RowsListener>(5);
	private Vector<RowsRemovedListener> orderListeners = new Vector<RowsRemovedListener>(5);
	private Vector<PositionsListener> liquidationListeners = new Vector<PositionsListener>(5);
	private Vector<QuotesListener> cancelledOrderListeners = new Vector<QuotesListener>(5);
	private Vector<OrdersListener> executedOrderListeners = new Vector<OrdersListener>(5);
	private Vector<TableListener> pendingRequestListeners = new Vector<TableListener>(5);
	private Vector<AccountsListener> newsListeners = new Vector<AccountsListener>(5);

	/**
	 * Keyed by the raw "nid" string of the message, not by the parsed number. LinkedHashMap keeps
	 * first-insertion order, and putting an existing key again does not move it.
	 */
	private LinkedHashMap<String, SymbolSummary> newsMap = new LinkedHashMap();
	/**
	 * Latest quote map handed to onAccountsRemoved. applySnapshot does not clear it, so the worker
	 * keeps reapplying the same quotes every second until a new map replaces it.
	 */
	private LinkedHashMap snapshot = null;
	/**
	 * Quotes by instrument code, filled from snapshot only while applySnapshot runs and cleared at
	 * its end, so the lookups in fillConversionRate and recalculateAccount find quotes only during
	 * that call.
	 */
	private LinkedHashMap instrumentsByCode = new LinkedHashMap();
	/**
	 * Maps "exchange_region" of each quote to its symbol, for example key "EUR_USD" to the code of
	 * that quote; it is built and cleared together with instrumentsByCode.
	 */
	private LinkedHashMap instrumentsByPair = new LinkedHashMap();

	/**
	 * Filled by updateAccounts with the row's "ae" value as key and its "hier" value as value.
	 */
	private LinkedHashMap hierarchyByAccount = new LinkedHashMap(50);
	/**
	 * Account number to AccountIndex. A removed account keeps its key with a null value, so
	 * getAccount returns null for it just as for an unknown name.
	 */
	private LinkedHashMap accountIndexByName = new LinkedHashMap(100);
	/**
	 * Row lists grow by appending; a removal sets the slot to null, so slot numbers held in
	 * AccountIndex and passed to listeners stay valid, and every reader must skip null slots.
	 */
	private Vector<TradeRecord> accounts = new Vector<TradeRecord>(100);
	private Vector<QuoteRecord> positions = new Vector<QuoteRecord>(100);

	private Vector<TradeRecord2> orders = new Vector<TradeRecord2>(100);

	private Vector<InstrumentInfo> liquidations = new Vector<InstrumentInfo>(100);
	private Vector<TradeRecord2> cancelledOrders = new Vector<TradeRecord2>(100);
	private Vector<TradeRecord2> executedOrders = new Vector<TradeRecord2>(100);
	private Vector<HistoryEntry> pendingRequests = new Vector<HistoryEntry>(100);

	/**
	 * While true, dispatch drops every message.
	 */
	private boolean paused = false;
	/**
	 * Compared against the fixed mode in updateAccounts, and when it is not 2 recalculateAccount
	 * converts the account currency into USD to get usdRate.
	 */
	private int accountMode = 2;

	/**
	 * run applies the snapshot only when accountsReady and positionsReady are both set, and
	 * onAccountsRemoved also needs ordersReady. updateAccounts clears accountsReady while it
	 * writes rows, so the worker skips a pass that falls in that window.
	 */
	private boolean accountsReady = false;
	private boolean positionsReady = false;
	private boolean ordersReady = false;
	private boolean liquidationsReady = false;
	/**
	 * When true, updateAccounts neither prints the row count nor treats zero-balance rows as
	 * removals.
	 */
	private boolean quiet = false;
	private String currentAccount = null;
	/**
	 * Set to null by run when it exits, after which updateAccounts and onAccountsRemoved apply the
	 * snapshot on their own calling thread.
	 */
	private Thread worker = null;
	private Hashtable cache = new Hashtable();
	private boolean stopped = false;

	/**
	 * The worker starts at once and polls until stop is called, so each instance owns one running
	 * thread.
	 */
	public TradeDataCache() {
		worker = new Thread(this);
		worker.start();
	}

	// Fills conversionInfo with { direction, bid, ask, digits } of the quote
	// that converts ccyFrom into ccyTo.
	private void fillConversionRate(String ccyFrom, String ccyTo, int priority,
			double[] conversionInfo) {
		// The quote is looked up in three steps: the forward code (instrumentsByPair "from_to",
		// else the plain concatenation "fromto"), then the reverse code built the same way, then a
		// scan of every quote comparing exchange and region. Finding it by the reverse code, or
		// with exchange and region swapped, sets shouldDivide, which flips the direction stored in
		// slot 0.
		Quote q2 = null;
		if (conversionInfo == null)
			return;
		// Same currency gives direction 0 and bid and ask 1, so callers that multiply by the bid
		// or divide by the ask get the amount unchanged.
		if (ccyFrom.equals(ccyTo)) {
			conversionInfo[0] = 0.0;
			conversionInfo[1] = conversionInfo[2] = 1.0;
			conversionInfo[3] = 1.0;
			return;
		}
		boolean shouldDivide = false;
		String pairCode = null;
		if (instrumentsByPair != null)
			pairCode = (String) instrumentsByPair.get(ccyFrom + "_" + ccyTo);
		// Example: from "EUR" to "USD" with no map entry tries the code "EURUSD".
		if (pairCode == null) {
			pairCode = ccyFrom + ccyTo;
		}
		Quote q = (Quote) this.instrumentsByCode.get(pairCode);
		if (q == null) {
			// The start value is replaced by the map lookup whenever the map exists, and a missing
			// entry then falls back to ccyTo followed by ccyFrom, for example "USDEUR".
			String reverseCode = pairCode;
			if (instrumentsByPair != null)
				reverseCode = (String) instrumentsByPair.get(ccyTo + "_" + ccyFrom);
			if (reverseCode == null) {
				reverseCode = ccyTo + ccyFrom;
			}
			q2 = (Quote) this.instrumentsByCode.get(reverseCode);
			if (q2 == null) {
				Iterator<String> allSymbols = this.instrumentsByCode.keySet()
						.iterator();
				// Setting q2 back to null at the end of each pass means a scan that matches
				// nothing leaves q null, and the array is then not written.
				while (allSymbols.hasNext()) {
					String code = allSymbols.next();
					q2 = (Quote) this.instrumentsByCode.get(code);
					if (ccyFrom.equals(q2.exchange) && ccyTo.equals(q2.region)) {
						shouldDivide = false;
						break;
					} else if (ccyTo.equals(q2.exchange)
							&& ccyFrom.equals(q2.region)) {
						shouldDivide = true;
						break;
					}
					q2 = null;
				}
			} else
				shouldDivide = true;
			q = q2;
		}
		// When no quote is found the array keeps whatever it held, so a caller that reuses one
		// array across lookups sees the values of its previous successful lookup.
		if (q != null) {
			// Direction comes from sideCode; when shouldDivide is set, 0 becomes 1 and any other
			// value becomes 0. Example: a quote with sideCode "0" found only as the reverse pair
			// yields direction 1, and callers then divide by its price instead of multiplying.
			int dir = CommonUtils.toInt(q.sideCode, 0);
			if (shouldDivide)
				dir = (dir == 0) ? 1 : 0;
			conversionInfo[0] = dir;
			// priority is the account's priority and selects which bid and ask level the quote
			// returns.
			conversionInfo[1] = q.getBidAt(priority);
			conversionInfo[2] = q.getAskAt(priority);
			conversionInfo[3] = q.digits;
		}
		return;
	}

	/**
	 * Returns false, and updateOpenPositions consults it only when no row changed.
	 */
	private boolean hasPendingChanges() {
		return false;
	}


	/**
	 * Linear search over pendingRequests that skips null slots and returns the first slot whose
	 * requestId equals pid, or -1. A request renumbered through "npid" is found only under its new
	 * id.
	 */
	public int indexOfPendingRequest(int pid) {
		for (int i = 0; i < pendingRequests.size(); i++) {
			HistoryEntry item = pendingRequests.elementAt(i);
			if (item != null) {
				if (pid == item.requestId)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Appends the record and maps the name to a new AccountIndex holding its slot, returning that
	 * slot, or -1 for a null or empty name or a null record. Registering the same name again
	 * appends a second slot and replaces the map entry.
	 */
	public int registerAccount(String anAccount, TradeRecord record) {
		if (anAccount != null && !anAccount.equals("") && record != null) {
			this.accounts.add(record);
			int index = this.accounts.size() - 1;
			AccountIndex ai = new AccountIndex(index);
			accountIndexByName.put(anAccount, ai);
			return index;
		}
		return -1;
	}

	/**
	 * The flag ends the run loop, and the interrupt cuts the one-second sleep short so the thread
	 * exits without waiting out the pause.
	 */
	public void stop() {
		Log.d("FxClientApp", "CDS : stop thread start");
		stopped = true;
		if (worker != null)
			worker.interrupt();
		Log.d("FxClientApp", "CDS : stop thread end");
	}

	/**
	 * Version 11 is tested before revision, so a version-11 message goes to updateNews whatever
	 * its revision. Revisions 1, 7, 2, 3, 4 and 8 go to accounts, open positions, orders, executed
	 * orders, cancelled orders and liquidations; any other message, and every message while
	 * paused, is dropped. Pending requests are not routed here; callers use updatePendingRequest.
	 */
	public void dispatch(PropertyStore msg) {
		int rev = msg.getRevision();
		int version = msg.getVersion();
		if (!paused && version == 11) {
			updateNews(msg);
		} else if (!paused && rev == 1) {
			updateAccounts(msg);
		} else if (!paused && rev == 7) {
			updateOpenPositions(msg);
		} else if (!paused && rev == 2) {
			updateOrders(msg);
		} else if (!paused && rev == 3) {
			updateExecutedOrders(msg);
		} else if (!paused && rev == 4) {
			updateCancelledOrders(msg);
		} else if (!paused && rev == 8) {
			updateLiquidations(msg);
		}
		return;
	}

	/**
	 * Mode 0 inserts a request or overwrites all fields of an existing one; mode 1 only amends an
	 * existing request, by "_is": "2" updates status and text and may renumber it, "3" removes it.
	 * Nothing happens unless pid is above 0 and the account is registered, and mode 1 for an
	 * unknown pid just logs a failure.
	 */
	public void updatePendingRequest(PropertyStore msg, int mode) {
		String noItem = msg.getValue("noitem");
		int count = CommonUtils.toInt(noItem, 0);
		String account = msg.getValue("ac");
		HistoryEntry item = null;
		boolean insert = false;
		boolean update = false;
		boolean remove = false;
		Vector changedItems = null;
		// All reads and writes of the list happen under its own lock, and the listeners are called
		// after the lock is released.
		synchronized (pendingRequests) {
			int pid = CommonUtils.toInt(msg.getValue("pid"), -1);
			Log.d("FxClientApp", "CDS : Pending Request List - pid: " + pid
					+ " ac:" + account);
			if (pid > 0 && account != null) {
				AccountIndex ai = getAccount(account);
				if (ai != null) {
					int index = indexOfPendingRequest(pid);
					if (index < 0) {
						if (mode == 0) {
							item = new HistoryEntry(pid);
							insert = true;
						}
					} else {
						item = pendingRequests.elementAt(index);
						update = true;
					}
					if (item != null) {
						if (mode == 0) {
							item.status = CommonUtils.toInt(msg.getValue("status"),
									0);
							item.text = msg.getValue("remark");
							item.requestId = pid;
							item.code = msg.getValue("contract");
							item.action = CommonUtils.toInt(msg.getValue("action"),
									0);
							item.requestTime = msg.getValue("request_time");
							item.amount = CommonUtils.toDouble(
									msg.getValue("amount"), 0.0);
							item.price = msg.getValue("price");
							item.contractSize = CommonUtils.toDouble(msg.getValue("cs"),
									0.0);
							item.buySell = msg.getValue("b/s");
						} else if (mode == 1) {
							String is = msg.getValue("_is");
							String npid = msg.getValue("npid");
							// Example: pid 15 with npid "42" sets requestId to 42, so later
							// messages must use 42; a missing npid, or one that is not above 0,
							// keeps 15.
							if (is != null && is.equals("2")) {
								if (npid != null
										&& CommonUtils.toInt(npid, 0) > 0)
									item.requestId = CommonUtils.toInt(npid, 0);
								item.status = CommonUtils.toInt(
										msg.getValue("status"), 0);
								item.text = msg.getValue("msg");

							} else if (is.equals("3") && index > -1) {
								// The slot is nulled rather than removed so that the slot numbers
								// stored for other requests still point at the right rows.
								ai.removePendingIndex(index);
								pendingRequests.setElementAt(null, index);
								remove = true;
							}
						}
						// Only an insert puts a slot number into changedItems, so updates and
						// removals reach listeners with a null change list.
						if (insert) {
							pendingRequests.add(item);
							index = pendingRequests.size() - 1;
							ai.addPendingIndex(index);
							Integer i = new Integer(index);
							changedItems = new Vector();
							changedItems.add(i);
						}
					} else
					{
						Log.d("FxClientApp", "CDS : Fail to update Pending Request List : "
								+ pid);
					}
				}

			}
		}
		Log.d("FxClientApp", "CDF : Pending Request List+:" + (insert ? 1 : 0)
				+ "; OU:" + (update ? 1 : 0) + "; O-:" + (remove ? 1 : 0));
		if (insert || update || remove) {
			notifyPendingRequests(pendingRequests, changedItems);
		}
	}


	/**
	 * The new listener is registered under the lock and then called at once, outside the lock and
	 * on the caller's thread, with the whole current list and null changes, so it starts from the
	 * present state. The add methods for positions and orders do the same with mode 1.
	 */
	public void addAccountListener(TicksListener l) {
		synchronized (this.accountListeners) {
			this.accountListeners.addElement(l);
		}
		l.onTicks(accounts, null);
	}

	public void addCancelledOrderListener(QuotesListener l) {
		synchronized (this.cancelledOrderListeners) {
			this.cancelledOrderListeners.addElement(l);
		}
		l.onQuotes(this.cancelledOrders, null);
	}

	public void addExecutedOrderListener(OrdersListener l) {
		synchronized (this.executedOrderListeners) {
			this.executedOrderListeners.addElement(l);
		}
		l.onOrders(this.executedOrders, null);
	}

	public void addLiquidationListener(PositionsListener l) {
		synchronized (this.liquidationListeners) {
			this.liquidationListeners.addElement(l);
		}
		l.onPositions(this.liquidations, null);
	}

	public void addNewsListener(AccountsListener l) {
		synchronized (this.newsListeners) {
			this.newsListeners.addElement(l);
		}
		// News listeners receive the live map itself rather than a copy.
		l.onAccounts(this.newsMap);
	}

	public void addPositionListener(RowsListener l) {
		synchronized (this.positionListeners) {
			this.positionListeners.addElement(l);
		}
		l.onRows(positions, null, 1);
	}

	public void addOrderListener(RowsRemovedListener l) {
		synchronized (this.orderListeners) {
			this.orderListeners.addElement(l);
		}
		l.onRowsRemoved(orders, null, 1);
	}

	public void addPendingRequestListener(TableListener l) {
		synchronized (this.pendingRequestListeners) {
			this.pendingRequestListeners.addElement(l);
		}
		l.onTable(this.pendingRequests, null);
	}


	public void setCurrentAccount(String accno) {
		this.currentAccount = accno;
	}

	/**
	 * Each notify method clones the listener list under its lock and walks the copy, so a callback
	 * may add or remove listeners without a ConcurrentModificationException, and no lock is held
	 * while listeners run. Null entries are skipped.
	 */
	public void notifyNews(LinkedHashMap<String, SymbolSummary> news) {
		Vector iters = null;
		synchronized (this.newsListeners) {
			iters = (Vector) this.newsListeners.clone();
		}
		Enumeration ev = iters.elements();
		while (ev.hasMoreElements()) {
			AccountsListener l = (AccountsListener) ev.nextElement();
			if (l != null) {
				l.onAccounts(news);
			}
		}
	}

	/**
	 * Called by updatePendingRequest with the live list and either the slot of a new request or
	 * null.
	 */
	public void notifyPendingRequests(Vector allItems, Vector changed) {
		Vector iters = null;
		synchronized (this.pendingRequestListeners) {
			iters = (Vector) this.pendingRequestListeners.clone();
		}
		Enumeration ev = iters.elements();
		while (ev.hasMoreElements()) {
			TableListener l = (TableListener) ev.nextElement();
			if (l != null) {
				l.onTable(allItems, changed);
			}
		}
		return;
	}


	/**
	 * mode is passed through untouched: 1 from updateOrders, 2 from applySnapshot.
	 */
	public void notifyOrders(Vector allOrders, Vector changed, int mode) {
		Vector iters = null;
		synchronized (this.orderListeners) {
			iters = (Vector) this.orderListeners.clone();
		}
		Enumeration ee = iters.elements();
		while (ee.hasMoreElements()) {
			RowsRemovedListener l = (RowsRemovedListener) ee.nextElement();
			if (l != null) {
				l.onRowsRemoved(allOrders, changed, mode);
			}
		}
		return;
	}

	/**
	 * Linear search by position id that skips null slots; returns the first matching slot or -1.
	 */
	public int indexOfPosition(int pid) {
		for (int i = 0; i < positions.size(); i++) {
			QuoteRecord item = positions.elementAt(i);

			if (item != null) {
				if (pid == item.id)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null both for an unknown name and for a name removed by removeAccount.
	 */
	public AccountIndex getAccount(String accname) {
		return (AccountIndex) accountIndexByName.get(accname);
	}

	/**
	 * Quotes are loaded from the snapshot, every named account is recalculated, listeners for
	 * accounts, positions and orders are told, and then the instrument maps are emptied again. The
	 * method does not check the ready flags itself; run, onAccountsRemoved and updateAccounts
	 * check them before calling.
	 */
	public void applySnapshot() {
		if (snapshot != null) {
			instrumentsByCode.clear();
			instrumentsByCode.putAll(snapshot);
			instrumentsByPair.clear();
			Iterator<Quote> psItems = instrumentsByCode.values().iterator();
			while (psItems.hasNext()) {
				Quote item = psItems.next();
				// Example: a quote with exchange "EUR" and region "USD" is stored under "EUR_USD".
				// When two quotes share a pair, the one met later in the iteration wins.
				if (item != null)
					instrumentsByPair.put(item.exchange + "_" + item.region,
							item.symbol);
			}

			// Removed accounts stay in the map with a null value, and recalculateAccount returns
			// early for them.
			// The names are copied under the accounts lock that updateAccounts holds while it
			// registers new accounts.
			Iterator<String> names;
			synchronized (this.accounts) {
				names = new Vector<String>(accountIndexByName.keySet()).iterator();
			}
			while (names.hasNext()) {
				String account = names.next();
				recalculateAccount(account);
			}
			// Listeners get null change lists here because every row may have new values;
			// positions and orders are sent with mode 2, unlike the mode 1 used by the update
			// methods.
			notifyAccounts(this.accounts, null);
			notifyPositions(positions, null, 2);
			notifyOrders(orders, null, 2);
			// Once cleared, any later fillConversionRate lookup outside this method finds no quote
			// and leaves its array unchanged.
			instrumentsByCode.clear();
			instrumentsByPair.clear();
		}
	}

	@Override
	public void onAccountsRemoved(LinkedHashMap quotes) {
		if (this.snapshot != null)
			snapshot = null;
		snapshot = quotes;
		if (accountsReady && positionsReady && ordersReady && worker == null)
			applySnapshot();
	}

	/**
	 * mode is passed through untouched: 1 from updateOpenPositions, 2 from applySnapshot and 3
	 * from the branch guarded by hasPendingChanges.
	 */
	public void notifyPositions(Vector allPositions, Vector changed,
			int mode) {
		Vector iters = null;
		synchronized (this.positionListeners) {
			iters = (Vector) this.positionListeners.clone();
		}
		Enumeration ee = iters.elements();
		while (ee.hasMoreElements()) {
			RowsListener l = (RowsListener) ee.nextElement();
			if (l != null) {
				l.onRows(allPositions, changed, mode);
			}
		}
		return;
	}

	/**
	 * Rows are numbered 1 to the "NOC" count, each field name carrying the row number as a suffix
	 * (for example "ac1", "bl1"). A row with an account number is inserted, updated or removed; a
	 * row without one is skipped.
	 */
	public void updateAccounts(PropertyStore msg) {
		int insert = 0;
		int update = 0;
		int remove = 0;
		String noItem = msg.getValue("NOC");
		String mode = "2";
		int count = CommonUtils.toInt(noItem, 0);
		if (count > 0 && !quiet)
			System.out.println("B  : " + count);
		String is = "1";
		accountsReady = false;

		// mode is the constant "2", so iMode is always 2 and the test below depends only on
		// accountMode.
		int iMode = CommonUtils.toInt(mode, 2);
		Vector changedItems = null;
		synchronized (this.accounts) {
			for (int i = 1; i <= count; i++) {
				is = msg.getValue("_is" + i);
				String accountNumber = msg.getValue("ac" + i);
				if (null != accountNumber) {
					AccountIndex ai = getAccount(accountNumber);
					// With accountMode other than 2 and quiet off, a row whose balance rounds to 0
					// is treated as a removal, exactly as if "_is" were "3".
					if (accountMode != iMode && !quiet
							&& CommonUtils.roundString(msg.getValue("bl" + i), 2, 2) == 0)
						is = "3";
					// A null "_is", "1" or "2" inserts or updates; "3" removes only an account
					// already known, and any other value skips the row.
					if (is == null || is.equals("1") || is.equals("2")) {
						TradeRecord acc = null;
						if (ai != null)
						{
							int index = ai.getAccountIndex();
							acc = accounts.elementAt(index);
						} else {
							acc = new TradeRecord(accountNumber);
						}
						if (null != acc) {
							acc.ticket = msg.getValue("hier" + i);
							acc.label = msg.getValue("ae" + i);
							acc.currency = msg.getValue("sc" + i);
							acc.balance = CommonUtils.roundString(msg.getValue("bl" + i), 2, 2);
							acc.equityBase = CommonUtils.roundString(msg.getValue("pe" + i), 2, 2);
							acc.marginMode = CommonUtils.toInt(msg
									.getValue("net" + i), 0);
							acc.accountType = CommonUtils.toInt(msg
									.getValue("type" + i), -1);
							acc.marginCurrency = msg.getValue("mcu" + i);
							acc.priceHigh = CommonUtils
									.roundString(msg.getValue("npm" + i), 2, 2);

							acc.priceLow = CommonUtils
									.roundString(msg.getValue("hpm" + i), 2, 2);

							acc.alertRatio = CommonUtils
									.toDouble(msg
											.getValue("famalert" + i), 0.0);
							// The three ratios arrive as percentages; a positive value is divided
							// by 100, so "50" becomes 0.5, while 0 or a negative value is kept as
							// it is.
							if (acc.alertRatio > 0.0)
								acc.alertRatio /= 100.0;

							acc.callRatio = CommonUtils.toDouble(msg
									.getValue("famcall" + i), 0.0);
							if (acc.callRatio > 0.0)
								acc.callRatio /= 100.0;

							acc.cutRatio = CommonUtils
									.toDouble(msg
											.getValue("famcut" + i), 0.0);
							if (acc.cutRatio > 0.0)
								acc.cutRatio /= 100.0;
							acc.volumeType = CommonUtils.toInt(msg
									.getValue("alk" + i), 0);
							acc.equity = CommonUtils.toDouble(msg
									.getValue("lastbl" + i), 0.0);
							acc.dayProfit = CommonUtils.toDouble(msg
									.getValue("daypl" + i), 0.0);
							// A missing "fser" leaves volume at 1.0; any other value makes
							// recalculateAccount work in USD and scale profits and exposures by
							// it.
							acc.volume = CommonUtils.toDouble(msg
									.getValue("fser" + i), 1.0);
							acc.refNo = msg.getValue("sref" + i);
							if (msg.getValue("caa" + i) != null)
								acc.limitRate = CommonUtils
										.toDouble(msg
												.getValue("caa" + i), -1.0);
							else
								acc.limitRate = -1.0;

							acc.flags = CommonUtils.toInt(msg
									.getValue("blc" + i), 0);
							acc.isClosed = false;
							// Only newly registered accounts add their slot to changedItems;
							// updated accounts are counted but not listed.
							if (ai == null)
							{
								int index = registerAccount(accountNumber, acc);
								insert++;
								if (index >= 0) {
									if (changedItems == null)
										changedItems = new Vector();
									changedItems.add(new Integer(index));
								}
							} else
								update++;
							// The hierarchy map is keyed by the "ae" value, not by the account
							// number.
							hierarchyByAccount.put(msg.getValue("ae" + i), msg
									.getValue("hier" + i));
						}
					} else if (is.equals("3") && ai != null) {
						// removeAccount runs inside the accounts lock, so its null write into the
						// slot happens together with the rest of the batch.
						removeAccount(accountNumber);
						remove++;
					}
				}
			}
		}
		if (insert > 0)
			Log.d("FxClientApp", "CDS : B+ : " + insert);
		if (update > 0)
			Log.d("FxClientApp", "CDS : BU : " + update);
		if (remove > 0)
			Log.d("FxClientApp", "CDS : B- : " + remove);

		// When the worker has exited and positions have arrived, the snapshot is applied here on
		// the calling thread, before accountsReady is set back to true.
		if (positionsReady && worker == null)
			applySnapshot();

		accountsReady = true;
		// Listeners are told only when at least one row was inserted, updated or removed.
		if (insert > 0 || update > 0 || remove > 0)
			notifyAccounts(this.accounts, changedItems);
		return;
	}


	/**
	 * removeElement drops only the first equal entry, so a listener added twice stays registered
	 * once after a single removal.
	 */
	public void removeAccountListener(TicksListener l) {
		synchronized (this.accountListeners) {
			this.accountListeners.removeElement(l);
		}
	}

	public void removeCancelledOrderListener(QuotesListener l) {
		synchronized (this.cancelledOrderListeners) {
			this.cancelledOrderListeners.removeElement(l);
		}
	}

	public void removeExecutedOrderListener(OrdersListener l) {
		synchronized (executedOrderListeners) {
			this.executedOrderListeners.removeElement(l);
		}
	}

	public void removeLiquidationListener(PositionsListener l) {
		synchronized (liquidationListeners) {
			this.liquidationListeners.removeElement(l);
		}
	}

	public void removeNewsListener(AccountsListener l) {
		synchronized (this.newsListeners) {
			this.newsListeners.removeElement(l);
		}
	}

	public void removePositionListener(RowsListener l) {
		synchronized (positionListeners) {
			this.positionListeners.removeElement(l);
		}
	}

	public void removeOrderListener(RowsRemovedListener l) {
		synchronized (orderListeners) {
			this.orderListeners.removeElement(l);
		}
	}

	public void removePendingRequestListener(TableListener l) {
		synchronized (this.pendingRequestListeners) {
			this.pendingRequestListeners.removeElement(l);
		}
	}

	public void notifyCancelledOrders(Vector allOrders, Vector changed) {
		Vector iters = null;
		synchronized (this.cancelledOrderListeners) {
			iters = (Vector) this.cancelledOrderListeners.clone();
		}
		Enumeration ee = iters.elements();
		while (ee.hasMoreElements()) {
			QuotesListener l = (QuotesListener) ee.nextElement();
			if (l != null) {
				l.onQuotes(allOrders, changed);
			}
		}
		return;
	}

	public void notifyLiquidations(Vector allLiquidations, Vector changed) {
		Vector iters = null;
		synchronized (this.liquidationListeners) {
			iters = (Vector) this.liquidationListeners.clone();
		}
		Enumeration ee = iters.elements();
		while (ee.hasMoreElements()) {
			PositionsListener l = (PositionsListener) ee.nextElement();
			if (l != null) {
				l.onPositions(allLiquidations, changed);
			}
		}
		return;
	}

	public void notifyExecutedOrders(Vector allExecuted, Vector changed) {
		Vector iters = null;
		synchronized (this.executedOrderListeners) {
			iters = (Vector) this.executedOrderListeners.clone();
		}
		Enumeration ee = iters.elements();
		while (ee.hasMoreElements()) {
			OrdersListener l = (OrdersListener) ee.nextElement();
			if (l != null) {
				l.onOrders(allExecuted, changed);
			}
		}
		return;
	}

	public void notifyAccounts(Vector allItems, Vector changed) {
		Vector iters = null;
		synchronized (this.accountListeners) {
			iters = (Vector) this.accountListeners.clone();
		}
		Enumeration ee = iters.elements();
		while (ee.hasMoreElements()) {
			TicksListener l = (TicksListener) ee.nextElement();
			if (l != null)
			{
				l.onTicks(allItems, changed);
			}
		}
	}

	/**
	 * The account's slot is nulled so other accounts keep their slots, its index lists are
	 * released, and null is stored under the name so getAccount returns null from then on. Rows in
	 * the position, order and history lists are left where they are.
	 */
	public void removeAccount(String accno) {
		if (accno != null && !accno.equals("")) {
			AccountIndex ai = getAccount(accno);
			if (ai != null) {
				int index = ai.getAccountIndex();

				if (index >= 0)
					accounts.setElementAt(null, index);
				ai.release();
			}
			accountIndexByName.put(accno, null);
		}
	}

	/**
	 * positionsReady is set before the rows are read. A row counts only when it has an account, an
	 * "ono" above 0 and a registered account; others are skipped without being logged.
	 */
	public void updateOpenPositions(PropertyStore msg) {
		String noItem = msg.getValue("noitem");
		int count = CommonUtils.toInt(noItem, 0);
		Log.d("FxClientApp", "CDS : O  : " + count);
		positionsReady = true;
		int insert = 0;
		int update = 0;
		int remove = 0;
		String accountCurrency = "";
		Vector changedItems = null;
		synchronized (this.positions) {
			for (int i = 1; i <= count; i++) {
				String is = msg.getValue("_is" + i);
				int pid = CommonUtils
						.toInt(msg.getValue("ono" + i), -1);
				String acc = msg.getValue("ac" + i);
				if (acc != null && acc.length() > 0 && pid > 0) {
					AccountIndex ai = getAccount(acc);
					if (ai != null) {
						TradeRecord acct = this.accounts.elementAt(ai
								.getAccountIndex());
						// accountCurrency holds the currency string from the account record and keeps
						// the previous row's value when the slot is null.
						if (acct != null)
							accountCurrency = acct.currency;
						// The slot is looked up before the "_is" test so that the update and the
						// removal paths share one search.
						int index = indexOfPosition(pid);
						if (is == null
								|| is.equals("1") || is.equals("2")) {
							QuoteRecord item = null;
							if (index < 0) {
								item = new QuoteRecord(pid);
								insert++;
							} else {
								item = positions
										.elementAt(index);
								update++;
							}
							if (item != null) {
								item.accountCode = acc;
								item.code = msg.getValue("ic" + i);
								item.buySell = msg.getValue("b/s" + i);
								item.entryDate = msg.getValue("ed" + i);
								// Missing or unparsable digits default to 4; quantity, commission,
								// swap and both margin figures are rounded to 2 places through
								// roundString.
								item.digits = CommonUtils
										.toInt(msg.getValue("dp" + i), 4);
								item.entryPrice = CommonUtils
										.toDouble(msg
												.getValue("ep" + i), 0.0);
								item.marginRate = CommonUtils
										.toDouble(msg
												.getValue("ir" + i), 0.0);
								item.quantity = CommonUtils.roundString(
										msg.getValue("qty" + i), 2, 2);
								item.valueDate = msg.getValue("vd" + i);
								item.commission = CommonUtils.roundString(
										msg.getValue("com" + i), 2, 2);
								item.swap = CommonUtils.roundString(msg.getValue("in" + i),
										2, 2);
								item.contractSize = CommonUtils
										.toDouble(msg.getValue("cs" + i),
												0.0);
								item.accountCurrency = accountCurrency;
								item.accountType = acct.accountType;
								item.netMargin = CommonUtils.roundString(msg.getValue("np" + i),
										2, 2);
								item.hedgeMargin = CommonUtils.roundString(msg.getValue("hp" + i),
										2, 2);
								// A new position is appended, and its slot is recorded both in the
								// account's position list and in changedItems for the listeners.
								if (index < 0) {
									positions.add(item);
									int idx = positions.size() - 1;
									ai.addPositionIndex(idx);
									Integer in = new Integer(idx);
									if (changedItems == null)
										changedItems = new Vector();
									changedItems.add(in);
								}
							} else
							{
								Log.d("FxClientApp", "CDS : Fail to update Open Position : "
										+ pid);
							}
							continue;
						} else if (is.equals("3") && index > -1) {
							ai.removePositionIndex(index);
							positions.setElementAt(null, index);
							remove++;
						}
					}

				}
			}
		}
		Log.d("FxClientApp", "CDF : O+:" + insert + "; OU:"
				+ update + "; O-:" + remove);
		boolean pending = hasPendingChanges();
		// Changed rows are reported with mode 1 and the slots of inserted rows.
		if (insert > 0 || update > 0 || remove > 0)
			notifyPositions(positions, changedItems, 1);
		else if (pending)
			notifyPositions(positions, null, 3);
		return;
	}

	/**
	 * Linear search by orderNo that skips null slots; returns the first matching slot or -1.
	 */
	public int indexOfOrder(int oid) {
		for (int i = 0; i < orders.size(); i++) {
			TradeRecord2 order = orders.elementAt(i);
			if (order != null) {
				if (oid == order.orderNo)
					return i;
			}
		}
		return -1;
	}

	// Recomputes profit, exposure, margin and alert level of an account from its open positions.
	public void recalculateAccount(String account) {
		// Returns without change for a null or empty name, a removed or unknown account, or a null
		// slot.
		if (account == null || account.equals(""))
			return;
		AccountIndex ai = getAccount(account);
		if (ai == null)
			return;
		TradeRecord acc = accounts.elementAt(ai
				.getAccountIndex());
		if (acc == null)
			return;
		int marginMode = acc.marginMode;

		String currency = acc.currency;
		int priority = acc.priority;
		double volume = acc.volume;

		// Example: volume 1.0 with currency "EUR" works in EUR; volume 2.0 works in USD whatever
		// the account currency.
		String accountCCY = (volume != 1.0) ? "USD" : currency;
		String marginCurrency = acc.marginCurrency;
		double pmh = acc.priceHigh;
		double pml = acc.priceLow;

		LinkedHashMap overview = new LinkedHashMap();

		double[] conversionInfo = new double[4];

		double usdRate;
		// With direction 0 the bid is used, else the inverse of the ask. Example: direction 0 and
		// bid 1.10 give usdRate 1.10; direction 1 and ask 1.25 give 0.8.
		if (accountMode != 2 && !accountCCY.equals("USD"))
		{
			fillConversionRate(accountCCY, "USD", priority, conversionInfo);
			usdRate = (conversionInfo[0] == 0) ? conversionInfo[1]
					: (1.0 / conversionInfo[2]);
		} else {
			usdRate = 1.0;
		}

		double marginRate;
		double totalProfit;
		double totalInterest;
		double totalExposure;
		double totalMargin;
		// The positions lock is held for the whole loop, so updateOpenPositions cannot change the
		// list while totals are being summed.
		synchronized (this.positions) {
			int startPosition = -1;
			totalExposure = 0.0;
			totalMargin = 0.0;
			totalInterest = 0.0;
			marginRate = 0.0;
			totalProfit = 0.0;
			for (int i = 0; i < this.positions.size(); i++) {
				QuoteRecord item = positions.elementAt(i);
				if (item != null && account.equals(item.accountCode)) {
					if (startPosition == -1) {
						startPosition = i;
					}
					// A position whose instrument has no quote in the snapshot gets profit 0, but
					// its swap is still added to totalInterest.
					Quote q = (Quote) instrumentsByCode.get(item.code);
					double profit;
					if (q != null) {
						double bid = q.getBidAt(priority);
						double price = q.getAskAt(priority);
						String ccyFrom = q.exchange;
						String ccyTo = q.region;
						double openPrice = item.entryPrice;
						double size = item.quantity;
						boolean buy = item.buySell.equals("B");
						marginRate = item.marginRate;
						if (item.baseCurrency == null && q.exchange != null)
							item.baseCurrency = q.exchange;
						if (item.contractSize > 0.0)
							CommonUtils.roundTo(size / item.contractSize, 2, 2);
						// A buy is valued at the ask only when sideCode is "1", and a sell at the
						// ask only when sideCode is "0"; every other case uses the bid. Example: a
						// buy on a sideCode "0" quote uses the bid.
						if ((!buy || !q.sideCode.equals("1"))
								&& (buy || !q.sideCode.equals("0")))
							price = bid;
						int usdFactor;
						double conversionRate;
						// The quote's region currency is converted into the account currency at
						// the mid price rounded to the quote's digits. Example: bid 1.2500, ask
						// 1.2504 and 4 digits give 1.2502, which becomes 1/1.2502 when the
						// direction is not 0.
						if (!accountCCY.equals(ccyTo)) {
							fillConversionRate(q.region, accountCCY, priority, conversionInfo);
							usdFactor = (int) conversionInfo[0];
							conversionRate = CommonUtils.roundTo((conversionInfo[1] + conversionInfo[2]) / 2.0,
									(int) conversionInfo[3], (int) conversionInfo[3]);
							item.rate = CommonUtils.formatRounded(conversionRate,
									(int) conversionInfo[3], (int) conversionInfo[3]);
						} else {
							item.rate = "1.0000";
							conversionRate = 1.0;
							usdFactor = 0;
						}
						double dir = (buy) ? 1 : -1;
						double diff;
						// Example for sideCode "0": a buy of 10000 opened at 1.1000 with current
						// price 1.1050 gives diff 0.0050 × 10000 = 50. For other side codes the
						// difference is taken between size/price and size/openPrice, each rounded
						// to 2 places.
						if (q.sideCode.equals("0"))
							diff = (price - openPrice) * size;
						else
							diff = CommonUtils.roundTo(size / price, 2, 2)
									- CommonUtils.roundTo(size / openPrice, 2, 2);
						double pl = dir * diff;
						if (usdFactor != 0)
							conversionRate = 1.0 / conversionRate;
						// Example: pl 50, conversion 1.0 and volume 1.0 give profit 50.00.
						profit = CommonUtils.roundTo(pl * conversionRate * volume, 2, 2);

						item.currentPrice = price;
						item.usdRate = usdRate;
						// Modes 1 and 3 add exposure for each position, converting the base
						// currency into the account currency at the ask for buys and the bid for
						// sells, inverted when the direction is 1. Example: buy 10000 with ask
						// 1.1004 gives 11004, and in mode 1 a marginRate of 2 adds 220.08 to the
						// margin.
						if (marginMode == 1 || marginMode == 3) {
							fillConversionRate(ccyFrom, accountCCY, priority, conversionInfo);
							double value;
							if (buy) {
								value = ((conversionInfo[0] == 0) ?
										conversionInfo[2]
										: (1.0 / conversionInfo[2])) * size * volume;
							} else {
								value = ((conversionInfo[0] == 0) ?
										conversionInfo[1]
										: (1.0 / conversionInfo[1])) * size * volume;
							}
							totalExposure += value;
							if (marginMode == 1) {
								totalMargin += value * (marginRate / 100.0);
							}
						}
						// Modes 0, 2 and 3 sum buy and sell sizes for each instrument code into
						// one array; sell sizes are stored in slot 1 and zeroed in slot 0, so each
						// position adds to one side only.
						if (marginMode == 0 || marginMode == 2 || marginMode == 3) {
							double sellSize;
							if (buy) {
								sellSize = 0.0;
							} else {
								sellSize = size;
								size = 0.0;
							}

							double[] holdings = (double[]) overview.get(item.code);
							if (holdings == null) {
								fillConversionRate(ccyFrom, accountCCY, priority, conversionInfo);
								double askRate = (conversionInfo[0] == 0) ?
										conversionInfo[2]
										: (1.0 / conversionInfo[2]);
								double bidRate = (conversionInfo[0] == 0) ?
										conversionInfo[1]
										: (1.0 / conversionInfo[1]);
								// Layout: 0 buy size, 1 sell size, 2 contract size, 3 ask rate, 4
								// bid rate, 5 margin rate, 6 net margin, 7 hedge margin, 8 unused;
								// rates and margins come from the first position seen for the
								// code.
								double[] info_value = new double[] { size, sellSize, item.contractSize, askRate, bidRate,
										marginRate, item.netMargin, item.hedgeMargin, 0.0 };
								overview.put(item.code, info_value);
							} else {
								holdings[0] += size;
								holdings[1] += sellSize;
							}
						}
					} else {
						profit = 0.0;
					}

					item.profit = profit;
					totalProfit += item.profit;
					totalInterest += item.swap;
				}
			}
		}
		int level;
		double otherMargin;
		// Example: buys 30000, sells 10000, volume 1 and ask rate 1.2 give net 20000 and exposure
		// 24000; a margin rate of 2 adds 480 to the margin. A net short position is valued at the
		// bid rate instead.
		if (marginMode == 0) {
			Iterator<String> grossKeys = overview.keySet().iterator();
			while (grossKeys.hasNext()) {
				String key = grossKeys.next();
				double[] gross_value = (double[]) overview.get(key);
				if (gross_value != null) {
					double net = (gross_value[0] - gross_value[1]) * volume;
					double required = CommonUtils.roundTo((net >= 0.0) ? Math.abs(net) * gross_value[3]
							: Math.abs(net) * gross_value[4], 2, 2);
					totalExposure += required;
					totalMargin += required * (gross_value[5] / 100.0);
				}
			}
			level = 0;
			otherMargin = 0.0;
		}

		else if (marginMode == 2 || marginMode == 3) {
			// Modes 2 and 3 charge the net margin per contract on the uncovered size and the hedge
			// margin per contract on the covered size. Example: buys 30000, sells 10000, contract
			// size 10000, net margin 500 and hedge margin 100 give 2 × 500 + 1 × 100 = 1100.
			Iterator<String> grossKeys = overview.keySet().iterator();
			while (grossKeys.hasNext()) {
				String key = grossKeys.next();
				double limitHigh = -1.0;
				double limitLow;
				if (pmh >= 0.0 && pml >= 0.0) {
					limitLow = pml;
					limitHigh = pmh;
				} else {
					limitLow = -1.0;
				}
				if (!(limitHigh < 0.0)) {
					int limitSign = limitLow < 0.0 ? -1 : limitLow == 0.0 ? 0 : 1;
				}
				double[] gross_value = (double[]) overview.get(key);

				if (gross_value != null) {
					totalMargin += (Math.abs(gross_value[0] - gross_value[1])
							/ gross_value[2] * gross_value[6] + Math.min(
							gross_value[0], gross_value[1])
							/ gross_value[2] * gross_value[7]);
					// Only mode 2 adds net exposure here; mode 3 already added gross exposure per
					// position above.
					if (marginMode == 2) {
						double netSize = gross_value[0] - gross_value[1];
						totalExposure += ((netSize >= 0) ? CommonUtils.roundTo(
								Math.abs(netSize) * gross_value[3], 2, 2) : CommonUtils
								.roundTo(Math.abs(netSize) * gross_value[4], 2, 2));
					}
				}
			}
			double pending;
			// Margin computed in the margin currency is scaled by volume and converted into the
			// account currency. When the currencies match, the rate is forced to 1.
			if (!marginCurrency.equals(currency)) {
				totalMargin = totalMargin * volume;
				fillConversionRate(marginCurrency, accountCCY, priority, conversionInfo);
				pending = 0.0 * volume;
				level = 0;
			} else {
				level = 0;
				conversionInfo[0] = 0.0;
				conversionInfo[1] = 1;
				conversionInfo[2] = 1;
				pending = 0.0;
			}
			// Example: 1100 in a margin currency quoted at direction 0 with bid 1.1000 becomes
			// 1210; with direction 1 it is divided by the ask instead.
			if (conversionInfo[0] == 0) {
				totalMargin = totalMargin * conversionInfo[1];
				otherMargin = pending * conversionInfo[1];
			} else {
				totalMargin = totalMargin / conversionInfo[2];
				otherMargin = pending * conversionInfo[1];
			}
		} else {
			// Other modes, such as 1, keep the margin summed per position and set no extra margin.
			level = 0;
			otherMargin = 0.0;
		}

		// Results are written under the accounts lock, the same lock updateAccounts holds while it
		// overwrites account fields.
		synchronized (accounts) {
			acc.profit = totalProfit;
			acc.swap = totalInterest;
			acc.exposure = CommonUtils.roundTo(totalExposure, 2, 2);
			acc.margin = CommonUtils.roundTo(totalMargin, 2, 2);
			acc.otherMargin = CommonUtils.roundTo(otherMargin, 2, 2);
			// Example: equityBase 10000, profit 500, swap -20 and margin 2000 give equity 10480,
			// free margin 8480 and a margin level of 524.00.
			acc.freeMargin = acc.equityBase + acc.profit + acc.swap - acc.margin;
			double eq = (acc.equityBase + acc.profit + acc.swap);

			if (acc.margin > 0.0)
				acc.marginLevel = CommonUtils.roundTo(eq / acc.margin * 100.0, 2, 2);
			else
				acc.marginLevel = 0.0;
			// marginRate here is the rate of the last position that had a quote, so exposureLevel
			// stays 0 when that rate is 0 or below or the account has no priced position.
			if (acc.exposure != 0.0 && !(marginRate <= 0.0)) {
				acc.exposureLevel = CommonUtils.roundTo(eq / acc.exposure * 100.0, 2, 2);
			} else {
				acc.exposureLevel = 0.0;
			}
			// Level 2 is checked first, so it wins when both thresholds are crossed. Example:
			// required margin 2500 and callRatio 0.5 give level 2 once equity drops below 1250.
			// Thresholds of 0 fire only on negative equity.
			if ((acc.callRatio >= 0.0 && eq < (acc.margin * acc.callRatio))) {
				level = 2;
			} else if ((acc.alertRatio >= 0.0 && eq < (acc.margin * acc.alertRatio))) {
				level = 1;
			}
			acc.alertLevel = level;
		}
		// The per-instrument map is local, and clearing it ends this call's use of the holdings
		// arrays.
		overview.clear();
		return;
	}

	/**
	 * Linear search by orderNo over executedOrders that skips null slots; returns the first
	 * matching slot or -1.
	 */
	public int indexOfExecutedOrder(int oid) {
		for (int i = 0; i < executedOrders.size(); i++) {
			TradeRecord2 order = executedOrders.elementAt(i);
			if (order != null) {
				if (oid == order.orderNo)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Linear search by id over liquidations that skips null slots; returns the first matching slot
	 * or -1.
	 */
	public int indexOfLiquidation(int oid) {
		for (int i = 0; i < liquidations.size(); i++) {
			InstrumentInfo item = liquidations.elementAt(i);
			if (item != null) {
				if (oid == item.id)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Each message replaces the whole liquidation list: it is emptied first, only a null "_is" or
	 * "1" inserts or updates (unlike "2" in the other lists), and listeners are notified even when
	 * the message held no rows.
	 */
	public void updateLiquidations(PropertyStore msg) {
		String noItem = msg.getValue("noitem");
		int count = CommonUtils.toInt(noItem, 0);
		Log.d("FxClientApp", "CDS : Liq  : " + count);
		this.liquidationsReady = true;
		this.liquidations.clear();
		int insert = 0;
		int update = 0;
		int remove = 0;
		String accountCurrency = "";
		Vector changedItems = null;
		synchronized (this.liquidations) {
			for (int i = 1; i <= count; i++) {
				String is = msg.getValue("_is" + i);
				int oid = CommonUtils
						.toInt(msg.getValue("ono" + i), -1);
				String acc = msg.getValue("ac" + i);
				if (acc != null && acc.length() > 0 && oid > 0) {
					AccountIndex ai = getAccount(acc);
					if (ai != null) {
						TradeRecord acct = this.accounts.elementAt(ai
								.getAccountIndex());
						if (acct != null)
							accountCurrency = acct.currency;
						// On the first row the liquidation slots of that row's account are cleared
						// and the list is emptied again, before any row is added.
						if (i == 1) {
							ai.removeLiquidationIndex(-1);
							this.liquidations.clear();
						}
						// Because the list was just emptied, this finds only rows added earlier in
						// the same message, so a repeated id updates that row instead of adding a
						// second one.
						int index = indexOfLiquidation(oid);
						if (is == null || is.equals("1")) {
							InstrumentInfo item = null;
							if (index < 0) {
								item = new InstrumentInfo(oid);
								insert++;
							} else {
								item = this.liquidations
										.elementAt(index);
								update++;
							}
							if (item != null) {
								item.account = acc;
								item.code = msg.getValue("ic" + i);
								item.entryDate = msg.getValue("ed" + i);
								item.decimals = CommonUtils
										.toInt(msg.getValue("dp" + i), 4);
								item.sellDate = msg.getValue("sed" + i);
								item.sellNo = CommonUtils.toInt(msg.getValue("sno"
										+ i), -1);
								item.sellPrice = CommonUtils
										.toDouble(msg
												.getValue("sep" + i), 0.0);
								item.buyDate = msg.getValue("bed" + i);
								item.buyNo = CommonUtils.toInt(msg.getValue("bno"
										+ i), -1);
								item.buyPrice = CommonUtils
										.toDouble(msg
												.getValue("bep" + i), 0.0);
								item.profit = CommonUtils
										.toDouble(msg.getValue("pl" + i),
												0.0);
								item.quantity = CommonUtils.roundString(
										msg.getValue("qty" + i), 2, 2);
								item.commission = CommonUtils.roundString(
										msg.getValue("com" + i), 2, 2);
								item.interest = CommonUtils.roundString(msg.getValue("in" + i),
										2, 2);
								item.contractSize = CommonUtils
										.toDouble(msg.getValue("cs" + i),
												0.0);
								item.accountCurrency = accountCurrency;
								item.accountType = acct.accountType;
								if (index < 0) {
									this.liquidations.add(item);
									int idx = this.liquidations.size() - 1;
									ai.addLiquidationIndex(idx);
									Integer in = new Integer(idx);
									if (changedItems == null)
										changedItems = new Vector();
									changedItems.add(in);
								}
							} else
							{
								Log.d("FxClientApp", "CDS : Fail to update Open Position : "
										+ oid);
							}
							continue;
						} else if (is.equals("3") && index > -1) {
							ai.removeLiquidationIndex(index);
							this.liquidations.setElementAt(null, index);
							remove++;
						}
					}

				}
			}
		}
		Log.d("FxClientApp", "CDF : Liq+:" + insert + "; OU:"
				+ update + "; O-:" + remove);
		// Called whether or not anything changed, so listeners receive an empty list after a
		// message with no rows.
		notifyLiquidations(this.liquidations, changedItems);
		return;
	}

	public int indexOfCancelledOrder(int oid) {
		for (int i = 0; i < cancelledOrders.size(); i++) {
			TradeRecord2 order = cancelledOrders.elementAt(i);

			if (order != null) {
				if (oid == order.orderNo)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Incremental like updateOpenPositions, and delivered through notifyOrders, which calls the
	 * order listeners.
	 */
	public void updateOrders(PropertyStore msg) {

		// ordersReady is set before parsing, which lets onAccountsRemoved apply a snapshot once
		// accounts and positions are also ready. Rows need an account, an "ono" above 0 and a
		// registered account.
		String noItem = msg.getValue("noitem");
		int count = CommonUtils.toInt(noItem, 0);
		Log.d("FxClientApp", "CDS : Order  : " + count);
		this.ordersReady = true;
		int insert = 0;
		int update = 0;
		int remove = 0;
		String accountCurrency = "";
		Vector changedItems = null;
		synchronized (this.orders) {
			for (int i = 1; i <= count; i++) {
				String is = msg.getValue("_is" + i);
				int oid = CommonUtils
						.toInt(msg.getValue("ono" + i), -1);
				String acc = msg.getValue("ac" + i);

				if (acc != null && acc.length() > 0 && oid > 0) {
					AccountIndex ai = getAccount(acc);
					if (ai != null) {
						int ai_index = ai.getAccountIndex();
						TradeRecord acct = this.accounts.elementAt(ai_index);
						if (acct != null)
							accountCurrency = acct.currency;

						// Orders are matched by order number across all accounts, so an "ono" seen
						// before updates that row even if "ac" now names another account.
						int index = indexOfOrder(oid);
						if (is == null
								|| is.equals("1") || is.equals("2")) {
							TradeRecord2 item = null;
							if (index < 0) {
								item = new TradeRecord2(oid);
								insert++;
							} else {
								item = this.orders
										.elementAt(index);
								update++;
							}
							if (item != null) {
								item.accountId = acc;
								item.symbol = msg.getValue("mkt" + i);
								item.buySell = msg.getValue("b/s" + i);
								item.openTime = msg.getValue("created" + i);
								item.digits = CommonUtils
										.toInt(msg.getValue("dp" + i), 4);
								item.openPrice = CommonUtils
										.toDouble(msg
												.getValue("price" + i), 0.0);
								item.volume = CommonUtils.roundString(
										msg.getValue("amount" + i), 2, 2);
								item.amended = msg.getValue("amended" + i);
								item.goodTillTime = msg.getValue("gttime" + i);
								item.executed = msg.getValue("executed" + i);
								item.executedAmount = CommonUtils
										.roundString(msg.getValue("examount" + i), 2, 2);
								item.stopLoss = CommonUtils.toDouble(msg
										.getValue("cutrate" + i), 0.0);
								item.takeProfit = CommonUtils.toDouble(msg
										.getValue("profitrate" + i), 0.0);
								item.contractSize = CommonUtils
										.toDouble(msg
												.getValue("cs" + i), 0.0);
								item.accountCurrency = accountCurrency;
								item.goodTillType = CommonUtils.toInt(
										msg.getValue("gt" + i), -1);
								item.liqMethod = CommonUtils.toInt(msg
										.getValue("liqmethod" + i), -1);
								item.stopLimit = CommonUtils.toInt(
										msg.getValue("s/l" + i), -1);
								item.accountType = acct.accountType;
								item.ocoRef = CommonUtils.toInt(msg
										.getValue("ocoref" + i), 0);
								// The number before any "|" is kept. Example: "4521|x" and
								// "4521" give 4521.
								String refNo = msg.getValue("liqref" + i);
								if (refNo != null && refNo.length() > 0)
									item.liqRef = CommonUtils.toInt(refNo
											.split("\\|")[0], 0);
								if (index < 0) {
									orders.add(item);
									int idx = orders.size() - 1;
									ai.addOrderIndex(idx);
									Integer in = new Integer(idx);
									if (changedItems == null)
										changedItems = new Vector();
									changedItems.add(in);
								}
							} else
							{
								Log.d("FxClientApp", "CDS : Fail to update Order : " + oid);
							}
							continue;
						} else if (is.equals("3") && index > -1) {
							ai.removeOrderIndex(index);
							this.orders.setElementAt(null, index);
							remove++;
						}
					}
				}
			}
		}
		Log.d("FxClientApp", "CDF : Order+:" + insert + "; OU:"
				+ update + "; O-:" + remove);
		if (insert > 0 || update > 0 || remove > 0)
			notifyOrders(this.orders, changedItems, 1);
	}

	/**
	 * The executed history is emptied at the start and again on the first row, so each message
	 * replaces the whole list; firstAccount is used only in the log line.
	 */
	public void updateExecutedOrders(PropertyStore msg) {

		String noItem = msg.getValue("noitem");
		int count = CommonUtils.toInt(noItem, 0);
		String firstAccount = msg.getValue("ac1");
		this.executedOrders.clear();
		int insert = 0;
		int update = 0;
		int remove = 0;
		String accountCurrency = "";
		Vector changedItems = null;
		synchronized (this.executedOrders) {
			Log.d("FxClientApp", "CDS : Executed Order History  : " + count
					+ " acc:" + firstAccount);

			for (int i = 1; i <= count; i++) {
				String is = msg.getValue("_is" + i);
				int oid = CommonUtils
						.toInt(msg.getValue("ono" + i), -1);
				String acc = msg.getValue("ac" + i);
				if (acc != null && acc.length() > 0 && oid > 0) {
					AccountIndex ai = getAccount(acc);
					if (ai != null) {
						TradeRecord acct = this.accounts.elementAt(ai
								.getAccountIndex());
						if (acct != null)
							accountCurrency = acct.currency;
						if (i == 1) {
							ai.removeExecutedIndex(-1);
							this.executedOrders.clear();
						}

						int index = indexOfExecutedOrder(oid);
						if (is == null
								|| is.equals("1") || is.equals("2")) {
							TradeRecord2 item = null;
							if (index < 0) {
								item = new TradeRecord2(oid);
								insert++;
							} else {
								item = this.executedOrders
										.elementAt(index);
								update++;
							}
							if (item != null) {
								item.accountId = acc;
								item.symbol = msg.getValue("mkt" + i);
								item.buySell = msg.getValue("b/s" + i);
								item.openTime = msg.getValue("created" + i);
								item.digits = CommonUtils
										.toInt(msg.getValue("dp" + i), 4);
								item.openPrice = CommonUtils
										.toDouble(msg
												.getValue("price" + i), 0.0);
								item.volume = CommonUtils.roundString(
										msg.getValue("amount" + i), 2, 2);
								item.amended = msg.getValue("amended" + i);
								item.goodTillTime = msg.getValue("gttime" + i);
								item.executed = msg.getValue("executed" + i);
								// Executed and cancelled history also keep the "cancelled" field,
								// which updateOrders does not read.
								item.cancelled = msg.getValue("cancelled" + i);
								item.executedAmount = CommonUtils
										.roundString(msg.getValue("examount" + i), 2, 2);
								item.stopLoss = CommonUtils.toDouble(msg
										.getValue("cutrate" + i), 0.0);
								item.takeProfit = CommonUtils.toDouble(msg
										.getValue("profitrate" + i), 0.0);
								item.contractSize = CommonUtils
										.toDouble(msg
												.getValue("cs" + i), 0.0);
								item.accountCurrency = accountCurrency;
								item.goodTillType = CommonUtils.toInt(
										msg.getValue("gt" + i), -1);
								item.liqMethod = CommonUtils.toInt(msg
										.getValue("liqmethod" + i), -1);
								item.stopLimit = CommonUtils.toInt(
										msg.getValue("s/l" + i), -1);
								item.accountType = acct.accountType;
								item.ocoRef = CommonUtils.toInt(msg
										.getValue("ocoref" + i), 0);
								String refNo = msg.getValue("liqref" + i);
								if (refNo != null && refNo.length() > 0)
									item.liqRef = CommonUtils.toInt(refNo
											.split("\\|")[0], 0);
								// Each new row's slot goes to the account's executed list and to
								// changedItems; since the list starts empty, every row of the
								// message counts as an insert unless its id repeats.
								if (index < 0) {
									this.executedOrders.add(item);
									int idx = this.executedOrders.size() - 1;
									ai.addExecutedIndex(idx);
									Integer in = new Integer(idx);
									if (changedItems == null)
										changedItems = new Vector();
									changedItems.add(in);
								}
							} else
							{
								Log.d("FxClientApp", "CDS : Fail to update Executed Order History : "
										+ oid);
							}
							continue;
						} else if (is.equals("3") && index > -1) {
							ai.removeExecutedIndex(index);
							this.executedOrders.setElementAt(null, index);
							remove++;
						}
					}
				}
			}
		}
		Log.d("FxClientApp", "CDF : Executed Order History+:" + insert
				+ "; OU:" + update + "; O-:" + remove);
		if (insert > 0 || update > 0 || remove > 0)
			notifyExecutedOrders(this.executedOrders, changedItems);
		return;

	}

	/**
	 * The cancelled history is emptied first, so each message replaces the whole list; unlike the
	 * executed history, the first row does not also clear its account's slot list.
	 */
	public void updateCancelledOrders(PropertyStore msg) {

		String noItem = msg.getValue("noitem");
		int count = CommonUtils.toInt(noItem, 0);
		this.cancelledOrders.clear();
		int insert = 0;
		int update = 0;
		int remove = 0;
		String accountCurrency = "";
		Vector changedItems = null;
		synchronized (this.cancelledOrders) {
			Log.d("FxClientApp", "CDS : Cancelled Order History  : " + count);
			for (int i = 1; i <= count; i++) {
				String is = msg.getValue("_is" + i);
				int oid = CommonUtils
						.toInt(msg.getValue("ono" + i), -1);
				String acc = msg.getValue("ac" + i);
				if (acc != null && acc.length() > 0 && oid > 0) {
					AccountIndex ai = getAccount(acc);
					if (ai != null) {
						int ai_index = ai.getAccountIndex();
						TradeRecord acct = this.accounts.elementAt(ai_index);
						if (acct != null)
							accountCurrency = acct.currency;
						int index = indexOfCancelledOrder(oid);
						if (is == null
								|| is.equals("1") || is.equals("2")) {
							TradeRecord2 item = null;
							if (index < 0) {
								item = new TradeRecord2(oid);
								insert++;
							} else {
								item = this.cancelledOrders
										.elementAt(index);
								update++;
							}
							if (item != null) {
								item.accountId = acc;
								item.symbol = msg.getValue("mkt" + i);
								item.buySell = msg.getValue("b/s" + i);
								item.openTime = msg.getValue("created" + i);
								item.digits = CommonUtils
										.toInt(msg.getValue("dp" + i), 4);
								item.openPrice = CommonUtils
										.toDouble(msg
												.getValue("price" + i), 0.0);
								item.volume = CommonUtils.roundString(
										msg.getValue("amount" + i), 2, 2);
								item.amended = msg.getValue("amended" + i);
								item.goodTillTime = msg.getValue("gttime" + i);
								item.executed = msg.getValue("executed" + i);
								item.cancelled = msg.getValue("cancelled" + i);
								item.executedAmount = CommonUtils
										.roundString(msg.getValue("examount" + i), 2, 2);
								item.stopLoss = CommonUtils.toDouble(msg
										.getValue("cutrate" + i), 0.0);
								item.takeProfit = CommonUtils.toDouble(msg
										.getValue("profitrate" + i), 0.0);
								item.contractSize = CommonUtils
										.toDouble(msg
												.getValue("cs" + i), 0.0);
								item.accountCurrency = accountCurrency;
								item.goodTillType = CommonUtils.toInt(
										msg.getValue("gt" + i), -1);
								item.liqMethod = CommonUtils.toInt(msg
										.getValue("liqmethod" + i), -1);
								item.stopLimit = CommonUtils.toInt(
										msg.getValue("s/l" + i), -1);
								item.accountType = acct.accountType;
								item.ocoRef = CommonUtils.toInt(msg
										.getValue("ocoref" + i), 0);
								// The whole "liqref" value goes to toInt here, without the split
								// at "|" that updateOrders and updateExecutedOrders apply.
								item.liqRef = CommonUtils.toInt(msg
										.getValue("liqref" + i), 0);
								if (index < 0) {
									cancelledOrders.add(item);
									int idx = cancelledOrders.size() - 1;
									ai.addCancelledIndex(idx);
									Integer in = new Integer(idx);
									if (changedItems == null)
										changedItems = new Vector();
									changedItems.add(in);
								}
							} else
							{
								Log.d("FxClientApp", "CDS : Fail to update Cancelled Order History : "
										+ oid);
							}
							continue;
						} else if (is.equals("3") && index > -1) {
							ai.removeCancelledIndex(index);
							this.cancelledOrders.setElementAt(null, index);
							remove++;
						}
					}
				}
			}
		}
		Log.d("FxClientApp", "CDF : Cancelled Order History+:" + insert
				+ "; OU:" + update + "; O-:" + remove);
		if (insert > 0 || update > 0 || remove > 0)
			notifyCancelledOrders(this.cancelledOrders, changedItems);
	}

	/**
	 * Rows with "nid" above 0 are inserted or updated when "_is" is null or "1", and removed when
	 * it is "3" and the key exists; toid is read but only the count is logged.
	 */
	public void updateNews(PropertyStore msg) {
		String noItem = msg.getValue("noitem");
		int count = CommonUtils.toInt(noItem, 0);
		String toid = msg.getValue("toid");
		Log.d("FxClientApp", "CDS : News  : " + count);
		int insert = 0;
		int update = 0;
		int remove = 0;
		synchronized (this.newsMap) {
			for (int i = 1; i <= count; i++) {
				String is = msg.getValue("_is" + i);
				int nid = CommonUtils.toInt(
						msg.getValue("nid" + i), -1);
				if (nid > 0) {
					if (is == null || is.equals("1")) {
						SymbolSummary item;
						// Existence is tested with the raw "nid" string, while the item stores the
						// parsed number.
						if (newsMap.containsKey(msg.getValue("nid" + i))) {
							item = newsMap
									.get(msg.getValue("nid" + i));
							update++;
						} else {
							item = new SymbolSummary(nid);
							insert++;
						}
						if (item != null) {
							item.id = nid;
							item.time = msg.getValue("ntime" + i);
							item.content = msg.getValue("news" + i);
							item.contentSc = msg.getValue("news_sc" + i);
							item.contentTc = msg.getValue("news_tc" + i);
							// Putting the item under its existing key keeps its place in the map's
							// order.
							newsMap.put(msg.getValue("nid" + i), item);
						} else
						{
							Log.d("FxClientApp", "CDS : Fail to update News : " + nid);
						}
					} else if (is.equals("3")
							&& newsMap.containsKey(msg.getValue("nid" + i))) {
						newsMap
								.remove(msg.getValue("nid" + i));
						remove++;
					}
				}
			}
		}
		Log.d("FxClientApp", "CDF : News+:" + insert + "; OU:"
				+ update + "; O-:" + remove);
		// Listeners receive the live map, the same object later messages keep changing.
		if (insert > 0 || update > 0 || remove > 0)
			notifyNews(this.newsMap);
	}

	@Override
	public void run() {
		// Polls once a second until stop sets the flag, reapplying the stored snapshot on each
		// pass while accounts and positions are ready.
		while (!stopped) {
			try {
				if (accountsReady && positionsReady && snapshot != null) {
					applySnapshot();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// An interrupt from stop ends the sleep early; the loop then tests the flag and
				// exits.
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		}
		// Clearing worker lets updateAccounts and onAccountsRemoved apply snapshots themselves
		// from now on.
		worker = null;
		return;
	}


	/**
	 * One per registered account: the account's slot in accounts and, for each row list, the slots
	 * of that account's rows, added by the update methods and removed when a row is removed.
	 */
	private class AccountIndex {

		private int accountIndex = -1;
		private Vector positionIndexes = null;
		private Vector orderIndexes = null;
		private Vector cancelledIndexes = null;
		private Vector executedIndexes = null;
		private Vector liquidationIndexes = null;
		private Vector pendingIndexes = null;

		public AccountIndex(int aIndex) {

			positionIndexes = new Vector();
			orderIndexes = new Vector();
			liquidationIndexes = new Vector();
			cancelledIndexes = new Vector();
			executedIndexes = new Vector();
			pendingIndexes = new Vector();
			this.accountIndex = aIndex;
		}

		/**
		 * Drops all slot lists; removeAccount then stores null under the name, so getAccount no
		 * longer returns this object.
		 */
		public void release() {
			positionIndexes = null;
			orderIndexes = null;
			liquidationIndexes = null;
			cancelledIndexes = null;
			executedIndexes = null;
			pendingIndexes = null;
		}

		public void addPositionIndex(int posn) {
			Integer key = new Integer(posn);
			positionIndexes.add(key);
		}

		public int getAccountIndex() {
			return this.accountIndex;
		}

		/**
		 * A negative argument clears the whole list, as used for a full reset; otherwise only the
		 * first entry equal to the slot is removed, and a slot not present leaves the list
		 * unchanged.
		 */
		public void removePositionIndex(int posnIndex) {
			if (posnIndex >= 0) {
				for (int i = 0; i < positionIndexes.size(); i++) {
					Integer next = (Integer) positionIndexes.elementAt(i);
					if (next != null
							&& next.intValue() == posnIndex) {
						positionIndexes.remove(i);
						return;
					}
				}

			} else {
				positionIndexes.clear();
			}
		}


		public void addOrderIndex(int ordIdx) {
			Integer key = new Integer(ordIdx);
			orderIndexes.add(key);
		}

		/**
		 * Same rule as removePositionIndex: negative clears all, otherwise the first matching slot
		 * is removed.
		 */
		public void removeOrderIndex(int ordIdx) {
			if (ordIdx >= 0) {
				for (int i = 0; i < orderIndexes.size(); i++) {
					Integer next = (Integer) orderIndexes.elementAt(i);

					if (next != null
							&& next.intValue() == ordIdx) {
						orderIndexes.remove(i);
						return;
					}
				}
			} else {
				orderIndexes.clear();
			}
		}


		public void addLiquidationIndex(int ordIdx) {
			Integer key = new Integer(ordIdx);
			liquidationIndexes.add(key);
		}

		/**
		 * Called with -1 by updateLiquidations on a message's first row to drop every stored slot
		 * of that account.
		 */
		public void removeLiquidationIndex(int ordIdx) {
			if (ordIdx >= 0) {
				for (int i = 0; i < liquidationIndexes.size(); i++) {
					Integer next = (Integer) liquidationIndexes
							.elementAt(i);
					if (next != null
							&& next.intValue() == ordIdx) {
						liquidationIndexes.remove(i);
						return;
					}
				}
			} else {
				liquidationIndexes.clear();
			}
		}


		public void addCancelledIndex(int ordIdx) {
			Integer key = new Integer(ordIdx);
			cancelledIndexes.add(key);
		}

		/**
		 * Same rule for cancelled orders; break here has the same effect as return in the position
		 * and order versions.
		 */
		public void removeCancelledIndex(int ordIdx) {
			if (ordIdx >= 0) {
				for (int i = 0; i < cancelledIndexes.size(); i++) {
					Integer next = (Integer) cancelledIndexes
							.elementAt(i);
					if (next != null
							&& next.intValue() == ordIdx) {
						cancelledIndexes.remove(i);
						break;
					}
				}
			} else {
				cancelledIndexes.clear();
			}
		}


		public void addExecutedIndex(int ordIdx) {
			Integer key = new Integer(ordIdx);
			executedIndexes.add(key);
		}

		/**
		 * Called with -1 by updateExecutedOrders on a message's first row before the list is
		 * rebuilt.
		 */
		public void removeExecutedIndex(int ordIdx) {
			if (ordIdx >= 0) {
				for (int i = 0; i < executedIndexes.size(); i++) {
					Integer next = (Integer) executedIndexes
							.elementAt(i);
					if (next != null
							&& next.intValue() == ordIdx) {
						executedIndexes.remove(i);
						break;
					}
				}
			} else {
				executedIndexes.clear();
			}
		}


		public void addPendingIndex(int ordIdx) {
			Integer key = new Integer(ordIdx);
			pendingIndexes.add(key);
		}

		/**
		 * Called by updatePendingRequest when "_is" is "3"; negative clears all, otherwise the
		 * first matching slot is removed.
		 */
		public void removePendingIndex(int ordIdx) {
			if (ordIdx >= 0) {
				for (int i = 0; i < pendingIndexes.size(); i++) {
					Integer next = (Integer) pendingIndexes
							.elementAt(i);
					if (next != null
							&& next.intValue() == ordIdx) {
						pendingIndexes.remove(i);
						break;
					}
				}
			} else {
				pendingIndexes.clear();
			}
		}
	}
}
