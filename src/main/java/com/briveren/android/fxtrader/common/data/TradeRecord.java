/*
 * Mutable record of one trade or account row: prices, profit and margin figures, ratios and
 * assorted status fields, all public, with no behaviour beyond construction.
 */
package com.briveren.android.fxtrader.common.data;

public class TradeRecord {
	public String ticket = null;
	public String symbol = null;
	public String label = null;
	public String currency = null;
	public double openPrice = 0;
	public double closePrice = 0;
	public double equityBase = 0;
	public double lowPrice = 0;
	public double bid = 0;
	public double ask = 0;
	public double spread = 0;
	public double profit = 0;
	public double swap = 0;
	public double commission = 0;
	/**
	 * -1 marks unset here, and also for the three ratios, limitRate, slotIndex, rank and sequence;
	 * volume starts at 1 and precision at 3.
	 */
	public int marginMode = -1;
	public int accountType = 0;
	public double alertRatio = -1.00;
	public double callRatio = -1.00;
	public double cutRatio = -1.00;
	public int volumeType = 0;
	public int precision = 3;
	public boolean isClosed = false;
	public String remark = null;
	public double margin = 0;
	public double balance = 0;
	public double equity = 0;
	public int orderType = 0;
	public double volume = 1;
	public double dayProfit = 0;
	public String refNo = null;
	public double limitRate = -1.00d;
	public int flags = 0;
	public double scale = 0;
	public long timestamp = 0;
	public double marketValue = 0;
	public double exposure = 0;
	public double netValue = 0;
	public double unrealized = 0;
	public String group = null;
	public String category = null;
	public String source = null;
	public String detail = null;
	public int state = 0;
	public int status = 0;
	public String tag = null;
	public double target = 0.0;
	public int slotIndex = -1;
	public int rank = -1;
	public int sequence = -1;
	public int priority = 0;
	/**
	 * These have no initializer, so they start at Java's defaults: 0.0 for the two prices and null
	 * for marginCurrency.
	 */
	public double priceHigh;
	public double priceLow;
	public String marginCurrency;
	public double freeMargin = 0;
	public double otherMargin = 0;
	public double marginLevel = 0;
	public double exposureLevel = 0;
	public int alertLevel = 0;
	
	/**
	 * Leaves label null.
	 */
	public TradeRecord() {
		this(null);
	}
	
	public TradeRecord(String aLabel) {
		label = aLabel;
	}
}
