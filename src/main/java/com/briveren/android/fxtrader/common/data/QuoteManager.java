/*
 * Maintains an insertion-ordered map of Quote objects keyed by symbol, built and updated from
 * revision-1 PropertyStore messages whose field names carry item numbers 1..noitem. For each item
 * it shifts the feed bid and ask by a per-symbol adjustment and a global offset. It then either
 * creates a Quote, when all required fields are present, or merges the non-null fields into the
 * existing one. A set of viewable symbols is kept alongside; when it changes, it is written to
 * SharedPreferences together with the user's selection trimmed to it. After each such message
 * every registered listener receives the whole map.
 */
package com.briveren.android.fxtrader.common.data;

import android.content.SharedPreferences;

import com.briveren.android.fxtrader.common.message.PropertyStore;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;
import java.util.Vector;

public class QuoteManager {
	/**
	 * Insertion-ordered, so listeners see symbols in the order they first arrived; updates hold
	 * its lock per item.
	 */
	protected LinkedHashMap<String, Quote> contracts = new LinkedHashMap<String, Quote>();
	/**
	 * Maps a symbol to a double[2] of {bid, ask} adjustments in units of the quote's last digit,
	 * 10^-dp.
	 */
	protected LinkedHashMap adjustments = new LinkedHashMap();
	
	private java.util.Vector listeners = new java.util.Vector(20);
	
	private SharedPreferences prefs = null;
	
	private boolean enabled = false;
	/**
	 * Adjustments and offsets are applied only while this is 2 or 3.
	 */
	private int adjustMode = 2;
	
	/**
	 * tradeStopped rises when any quote is or becomes untradable, and supAppeared when a quote
	 * gains a positive sup; nothing in this class clears either flag.
	 */
	private boolean tradeStopped = false;
	private boolean supAppeared = false;
	
	/**
	 * Global shifts added to every positive bid and ask, in units of 10^-adp, or 10^-dp when adp
	 * is negative.
	 */
	private double bidOffset = 0;
	private double askOffset = 0;
	
	private boolean filterActive = false;
	/**
	 * Consulted only while filterActive; holds the symbols allowed to stay viewable.
	 */
	private LinkedHashSet<String> filter = new LinkedHashSet<String>();
	
	/**
	 * Symbols currently marked viewable, in arrival order; this is what gets persisted as
	 * AllContractList.
	 */
	private LinkedHashSet<String> viewable = new LinkedHashSet<String>();
	
	public QuoteManager(SharedPreferences prefs) {
		this.prefs = prefs;
	}
	
	public void clearContracts() {
		if (contracts != null) {
			contracts.clear();
		}
	}
	
	public void setOffsets(double bidOffset, double askOffset) {
		this.bidOffset = bidOffset;
		this.askOffset = askOffset;
		System.out.println("bid: " + this.bidOffset + ", ask: " + this.askOffset);
	}
	
	public void updateContracts(PropertyStore data) {
		// A missing or bad noitem means 0 items.
		int noItem = CommonUtils.toInt(data.getValue("noitem"), 0);
		
		// Messages of any other revision are ignored entirely, with no listener notification.
		if (data.getRevision() == 1) {
			LinkedHashSet<String> curContracts = new LinkedHashSet<String>();
			int viewableChanged = 0;
			// carries over to later items that do not send their own adp
			int adp = -1;
			for (int i = 1; i <= noItem; ++i) {
				String key = data.getValue("mkt" + i);
				
				String is = data.getValue("_is" + i);
				
				if (is != null) {
					// Status "3" deletes the quote and its viewable entry and skips every other
					// field of that item.
					if (is.equals("3")) {
						contracts.remove(key);
						if (viewable.remove(key))
							viewableChanged = 1;
						continue;
					}
				}
				
				String dp = data.getValue("dp" + i);
				String bid = data.getValue("bid" + i);
				String ask = data.getValue("ask" + i);
				String hi = data.getValue("hi" + i);
				String low = data.getValue("low" + i);
				String open = data.getValue("ti" + i);
				String dq = data.getValue("dq" + i);
				String bsd = data.getValue("bsd" + i);
				String rateVari = data.getValue("ratevari" + i);
				String time = data.getValue("sta" + i);
				String date = data.getValue("cat" + i);
				String curName = data.getValue("name" + i);
				String contractSize = data.getValue("cs" + i);
				String sequence = data.getValue("op" + i);
				String bc = data.getValue("bc" + i);
				String cc = data.getValue("cc"+ i);
				String bint = data.getValue("bint" + i);
				String aint = data.getValue("aint" +i);
				// Sentinels mark absent fields: -1 for view, trade, sup, ma, hs and ls, and -2 for
				// tsmax and tsmin because -1 is itself a value to store.
				int view = CommonUtils.toInt(data.getValue("view" + i), -1);
				int trade = CommonUtils.toInt(data.getValue("trade" + i), -1);
				int tsmax = CommonUtils.toInt(data.getValue("tsmax" + i), -2);
				int tsmin = CommonUtils.toInt(data.getValue("tsmin" + i), -2);
				String eName = data.getValue("ename" + i);
				String tcName = data.getValue("tcname" + i);
				String scName = data.getValue("scname" + i);
				String jName = data.getValue("japname" + i);
				String ipl = data.getValue("ipl" + i);
				String lsi = data.getValue("lsi" + i);
				
				// -1 when missing or unparsable, so the > 0 checks below skip price work for that
				// side.
				double feedBid = CommonUtils.toDouble(bid, -1);
				double feedAsk = CommonUtils.toDouble(ask, -1);
				
				String eb = data.getValue("eb" + i);
				String ea = data.getValue("ea" + i);
				
				//SUP
				int sup = CommonUtils.toInt(data.getValue("sup" + i), -1);
				
				// With a filter set, a symbol not listed is forced hidden even if the feed marks
				// it viewable.
				if (filterActive) {
					if (view > 0) {
						if (!filter.contains(key))
							view = 0;
					}
				}
				int ma = CommonUtils.toInt(data.getValue("ma" + i), -1);
				
				int hs = CommonUtils.toInt(data.getValue("hs" + i), -1);
				int ls = CommonUtils.toInt(data.getValue("ls" + i), -1);
				
				boolean tu = CommonUtils.toInt(data.getValue("tu" + i), 0) == 1;
				
				String adp_pre = data.getValue("adp" + i);
				
				if (key != null && key.length() > 0) {
					
					// view -1 (not sent) leaves the viewable set unchanged.
					if (view > 0) {
						if (viewable.add(key))
							viewableChanged = 1;
					} else if (view == 0) {
						if (viewable.remove(key))
							viewableChanged = 1;
					}

					synchronized (contracts) {
						boolean isValid = true;
						Quote c = contracts.get(key);
						if (c == null) {
							// A new quote is created only when bid and ask are positive and every
							// required field is present; otherwise the item is logged and dropped
							// until a complete item for that symbol arrives.
							if (feedBid <= 0 || feedAsk <= 0 ||
								ask == null || bid == null || hi == null || low == null || open == null || bsd == null || dp == null || time == null || dq == null || rateVari == null || curName == null || contractSize == null || sequence == null) {
								System.out.println("one of the fields of contract " + key + " is null!");
								isValid = false;
							}
							
							if (isValid) {
								int tmpDp = CommonUtils.toInt(dp, 0);
								
								//adp
								if (adp_pre != null) {
									// A newly sent adp replaces the carried value for this and
									// later items in the message.
									adp = CommonUtils.toInt(adp_pre, -1);
								}
								
								double adjBid = feedBid;
								double adjAsk = feedAsk;
								
								if (adjustMode == 2 || adjustMode == 3) {
									// Example: dp 5, adjustment {3, 0}, bidOffset -2, adp -1 and
									// feed bid 1.23450 give 1.23450 + 0.00003 - 0.00002 = 1.23451,
									// formatted as "1.23451".
									if (adjustments.size() > 0) {
										double[] adj = (double[]) adjustments.get(key);
										if (adj != null) {
											if (feedBid > 0) {
												adjBid += adj[0] * java.lang.Math.pow(10, -tmpDp);
											}
											
											if (feedAsk > 0) {
												adjAsk += adj[1] * java.lang.Math.pow(10, -tmpDp);
											}
										}
									}
									
									// The global offset uses adp when it is 0 or more, otherwise
									// dp. E.g. bidOffset -2 with adp 3 adds -0.002.
									int localDp = adp < 0 ? tmpDp : adp;
									
									if (feedBid > 0) {
										adjBid += this.bidOffset * java.lang.Math.pow(10, -localDp);
									}
									
									if (feedAsk > 0) {
										adjAsk += this.askOffset * java.lang.Math.pow(10, -localDp);
									}
									
									// The adjusted value replaces the bid string, rounded back to
									// dp places. The unadjusted feed value is kept in feedBid/feedAsk.
									if (feedBid > 0) {
										bid = CommonUtils.formatRounded(adjBid, tmpDp, tmpDp);
									}
									if (feedAsk > 0) {
										ask = CommonUtils.formatRounded(adjAsk, tmpDp, tmpDp);
									}
								}

								String localBint = bint == null ? "0.0" : bint;
								String localAint = aint == null ? "0.0" : aint;
								// An unsent view or trade defaults to 0 on a new quote, meaning
								// hidden and not tradable.
								if (view == -1) {
									view = 0;
								}
								if (trade == -1) {
									trade = 0;
								}

								int localDp = CommonUtils.toInt(dp, 0);
								int localSeq = CommonUtils.toInt(sequence, 0);
								
								c = new Quote(key, bid, ask, hi, low, open, localDp, dq, bsd, rateVari, time,
										date, curName, contractSize, localSeq, bc, cc,
										localBint, localAint, view, trade);
								
								c.feedBid = feedBid;
								c.feedAsk = feedAsk;
								
								c.TSMAX = tsmax;
								c.TSMIN = tsmin;
								
								c.name = eName;
								c.tcName = tcName;
								c.scName = scName;
								c.japName = jName;
								
								c.lastShownImage = ipl;
								c.lastShownRate = lsi;
								
								if (sup >= 0) {
									if (sup > 0) {
										supAppeared = true;
									}
									c.SUP = sup;
								}
								
								if (ma >= 0) {
									c.precision = ma;
								}
								
								// A new quote that is not tradable also raises tradeStopped.
								if (c.tradable <= 0) {
									tradeStopped = true;
								}
								
								if (hs >= 0) {
									c.HSN = hs;
								}
								if (ls >= 0) {
									c.LSN = ls;
								}
								
								// Stores the adp in effect, which may have been carried over from
								// an earlier item.
								c.precisionOverride = adp;
								
								if (eb != null) {
									c.labelUp = eb;
								}
								
								if (ea != null) {
									c.labelDown = ea;
								}
								
								contracts.put(key, c);
							}
						} else {
							
							// The map is keyed by symbol, so a mismatch means the stored quote is
							// inconsistent; the whole item is skipped.
							if (!c.symbol.equals(key)) {
								System.out.println("Contract not consistent!");
								continue;
							}

							if (dp != null) {
								c.digits = CommonUtils.toInt(dp, 0);
							}
							
							//adp
							if (adp_pre != null) {
								c.precisionOverride = CommonUtils.toInt(adp_pre, -1);
							}
							
							// From here on the carried adp is this quote's stored override, so
							// later new items without their own adp inherit it.
							adp = c.precisionOverride;
							
							double adjBid = feedBid;
							double adjAsk = feedAsk;
							
							if (adjustMode == 2 || adjustMode == 3) {
								if (adjustments.size() > 0) {
									double[] adj = (double[]) adjustments.get(key);
									if (adj != null) {
										if (feedBid > 0) {
											adjBid += adj[0] * java.lang.Math.pow(10, -c.digits);
										}
										
										if (feedAsk > 0) {
											adjAsk += adj[1] * java.lang.Math.pow(10, -c.digits);
										}
									}
								}
								
								int localDp = adp < 0 ? c.digits : adp;
								
								if (feedBid > 0) {
									adjBid += this.bidOffset * java.lang.Math.pow(10, -localDp);
								}
								
								if (feedAsk > 0) {
									adjAsk += this.askOffset * java.lang.Math.pow(10, -localDp);
								}
								if (feedBid > 0) {
									bid = CommonUtils.formatRounded(adjBid, c.digits, c.digits);
								}
								if (feedAsk > 0) {
									ask = CommonUtils.formatRounded(adjAsk, c.digits, c.digits);
								}
							}
							
							// These receive the adjusted strings, or the raw feed strings when
							// adjustMode is not 2 or 3, and they are called even when the field
							// was not sent.
							c.updateBid(bid);
							c.updateAsk(ask);
							c.updateDayHigh(hi);
							c.updateDayLow(low);

							if (open != null) {
								c.open = open;
							}
							
							if (dp != null) {
								c.digits = CommonUtils.toInt(dp, 0);
							}
							
							if (dq != null) {
								c.high = dq;
							}
							
							if (bsd != null) {
								c.sideCode = bsd;
							}
							
							if (rateVari != null) {
								c.volume = rateVari;
							}
							
							if (time != null) {
								c.time = time;
							}
							
							if (date != null) {
								c.date = date;
							}
							
							if (curName != null) {
								c.currency = curName;
							}
							
							if (contractSize != null) {
								c.contractSize = contractSize;
							}
							
							if (sequence != null) {
								c.sequence = CommonUtils.toInt(sequence, 0);
							}
							
							if (bc != null) {
								c.exchange = bc;
							}
							
							if (cc != null) {
								c.region = cc;
							}
							
							if (bint != null) {
								c.venue = bint;
							}
							
							if (aint != null) {
								c.market = aint;
							}
							
							if (view >= 0) {
								c.viewable = view;
							}
							
							// tradeStopped rises only on a change from tradable to not tradable.
							if (trade >= 0) {
								if (c.tradable > 0 && trade <= 0) {
									tradeStopped = true;
								}
								c.tradable = trade;
							}
							
							// Accepts -1 but not the -2 sentinel, so an absent field keeps the old
							// limit.
							if (tsmax >= -1) {
								c.TSMAX = tsmax;
							}
							if (tsmin >= -1) {
								c.TSMIN = tsmin;
							}
							
							// The stored feed prices stay unadjusted, unlike the bid and ask
							// passed above.
							if (feedBid > 0) {
								c.feedBid = feedBid;
							}
							
							if (feedAsk > 0) {
								c.feedAsk = feedAsk;
							}
							
							if (eName != null) {
								c.name = eName;
							}
							
							if (tcName != null) {
								c.tcName = tcName;
							}
							
							if (scName != null) {
								c.scName = scName;
							}
							
							if (jName != null) {
								c.japName = jName;
							}
							
							//SUP
							if (sup >= 0) {
								// supAppeared rises only on a change from 0 to a positive value.
								if (c.SUP == 0 && sup > 0) {
									supAppeared = true;
								}
								c.SUP = sup;
							}
							
							if (ma >= 0) {
								c.precision = ma;
							}
							
							if (hs >= 0) {
								c.HSN = hs;
							}
							
							if (ls >= 0) {
								c.LSN = ls;
							}
							
							if (ipl != null) {
								c.lastShownImage = ipl;
							}
							
							if (lsi != null) {
								c.lastShownRate = lsi;
							}
							
							// tu is false when the field is absent, so an update without tu
							// deactivates an active quote.
							if (tu != c.active) {
								c.setActive(tu);
							}
							
							if (eb != null) {
								c.labelUp = eb;
							}
							if (ea != null) {
								c.labelDown = ea;
							}
						}
					}
				}
				
			}
			
			// Persistence runs only when some symbol entered or left the viewable set during this
			// message.
			if (viewableChanged == 1) {
				int cnt = viewable.size();
				System.out.println("Viewable Count : " + cnt);

				StringBuffer content = new StringBuffer();
				StringBuffer selectedContent = new StringBuffer();
				int selectedCount = 0;

				// Builds a "|"-terminated list, for example "EURUSD|USDJPY|".
				Iterator<String> it = viewable.iterator();
	            while (it.hasNext()) {
	            	String v = it.next();
	            	if (v != null) {
	            		content.append(v);
	            		content.append("|");
	            	}
	            }
	            
	            // Keeps the saved user selection in its own order but drops symbols that are no
	            // longer viewable.
	            String sel = prefs.getString("UserContractList", "");
	            if (sel != null && sel.length() > 0) {
	            	String[] sArr = sel.split("\\|");
	            	if (sArr != null) {
	            		for (int i = 0; i < sArr.length; ++i) {
	            			String s = sArr[i];
	            			if (s != null && s.length() > 0) {
	            				if (viewable.contains(s)) {
	            					selectedContent.append(s);
	            					selectedContent.append("|");
	            					++selectedCount;
	            				}
	            			}
	            		}
	            	}
	            }
	            
	            // If nothing of the selection survives, the user list becomes the full viewable
	            // list and its count.
	            if (selectedContent.length() <= 0 || selectedCount == 0) {
	            	selectedContent.append(content.toString());
	            	selectedCount = cnt;
	            }
	            
	            System.out.println("AllContractList : " + content.toString());
	            System.out.println("UserContractList : " + selectedContent.toString());
	            
	            SharedPreferences.Editor edit = prefs.edit();
	            edit.putString("UserContractList", selectedContent.toString());
	            // Counts are stored as strings, not ints.
	            edit.putString("UserContractListCount", String.valueOf(selectedCount));
	            edit.putString("AllContractList", content.toString());
	            edit.putString("AllContractListCount", String.valueOf(cnt));
	            // commit writes synchronously on the calling thread.
	            edit.commit();

			}
			
			// Passes the live map rather than a copy, so listeners see it as later updates change
			// it.
			notifyListeners(contracts);
		}
	}
	  
	/**
	 * Also calls the new listener at once with the current map, outside the lock.
	 */
	public void addListener(AccountsRemovedListener l) {
		synchronized (listeners) {
			listeners.addElement(l);
		}
		
		l.onAccountsRemoved(contracts);
	}
	
	public void setFilter(String f) {
		// Null, empty or "ALL" turns filtering off. A new filter affects only later updates, not
		// quotes already marked viewable.
		if (f != null && f.length() > 0 && !f.equals("ALL")) {
			filterActive = true;
			filter.clear();
			StringTokenizer st = new StringTokenizer(f, "|");
			String curTok = null;
			while (st.hasMoreElements()) {
				curTok = st.nextToken();
				if (curTok != null && curTok.length() > 0) {
					filter.add(curTok);
				}
			}
		} else {
			filterActive = false;
			filter.clear();
		}
	}
	
	/**
	 * Both values zero removes the entry; otherwise an existing array is overwritten in place.
	 */
	public void setAdjustment(String key, double bid, double ask) {
		if (bid == 0 && ask == 0) {
			adjustments.remove(key);
		} else {
			double[] adj = (double[]) adjustments.get(key);
			if (adj != null) {
				adj[0] = bid;
				adj[1] = ask;
			} else {
				adj = new double[] {bid, ask};
				adjustments.put(key, adj);
			}
		}
	}
	
	public void notifyListeners(LinkedHashMap quotes) {
		Vector ls;
		synchronized (listeners) {
			// Iterates a snapshot, so listeners can add or remove listeners during the callback
			// without changing this pass.
			ls = (Vector) this.listeners.clone();
		}
		Enumeration en = ls.elements();
		while (en.hasMoreElements()) {
			AccountsRemovedListener l = (AccountsRemovedListener) en.nextElement();
			l.onAccountsRemoved(quotes);
		}
	}
	
	/**
	 * Clears adjustments and offsets only; quotes, filter, viewable set and flags stay.
	 */
	public void reset() {
		adjustments.clear();
		bidOffset = 0;
		askOffset = 0;
	}
	
	public void removeListener(AccountsRemovedListener l) {
		synchronized (listeners) {
			listeners.removeElement(l);
		}
	}
}
