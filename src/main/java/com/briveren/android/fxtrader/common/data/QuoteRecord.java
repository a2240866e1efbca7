/*
 * Mutable record of one quote's identity, prices, display format and position or margin figures,
 * all public fields set directly by callers; clone produces a field-by-field copy.
 */
package com.briveren.android.fxtrader.common.data;

public class QuoteRecord {
	public int id = 0;
	public String code = null;
	public String name = null;
	public String shortName = null;
	public String kind = null;
	public String category = null;
	
	public double bid = 0.00d;
	public double ask = 0.00d;
	public String series = null;
	public double openValue = 0.00d;
	public double highValue = 0.00d;
	public double lowValue = 0.00d;
	public double closeValue = 0.00d;
	public double volume = 0.00d;
	public double change = 0.00d;
	public int digits = 0;
	public double pip = 0.00d;
	/**
	 * multiplier starts at 1 and rate at the text "1.0000"; most other numbers start at 0.
	 */
	public double multiplier = 1.00d;
	
	public String format = null;
	public String pattern = null;
	public String rate = "1.0000";
	public String exchange = null;
	public String maxLots = null;
	public String currency = null;
	public String market = null;
	/**
	 * priorityLevel and order default to -1 rather than 0.
	 */
	public int priorityLevel = -1;
	public String label = null;
	public int order = -1;
	public double margin = 0.00d;
	public double swap = 0.00d;
	public double commission = 0.00d;
	public String remark = null;
	public String accountCode = null;
	public String buySell = null;
	public String entryDate = null;
	public double entryPrice = 0.00d;
	public double marginRate = 0.00d;
	public double quantity = 0.00d;
	public String valueDate = null;
	public double contractSize = 0.00d;
	public String accountCurrency = null;
	public int accountType = 0;
	public double netMargin = 0.00d;
	public double hedgeMargin = 0.00d;
	public String baseCurrency = null;
	public double currentPrice = 0.00d;
	public double usdRate = 0.00d;
	public double profit = 0.00d;
	
	public QuoteRecord() {
		this(0);
	}
	
	public QuoteRecord(int anId) {
		id = anId;
	}
	
	@Override
	public Object clone() {
		// Creates a new instance and assigns every field. All are primitives or immutable Strings,
		// so the copy shares nothing mutable with the original. It does not call Object.clone, so
		// the class needs no Cloneable, and callers must cast the Object result. Any field added
		// to the class must also be copied here, or the copy keeps that field's initializer
		// default.
		QuoteRecord n = new QuoteRecord(id);
		n.id = id;
		n.code = code;
		n.name = name;
		n.shortName = shortName;
		n.kind = kind;
		n.category = category;
		n.bid = bid;
		n.ask = ask;
		n.series = series;
		n.openValue = openValue;
		n.highValue = highValue;
		n.lowValue = lowValue;
		n.closeValue = closeValue;
		n.volume = volume;
		n.change = change;
		n.digits = digits;
		n.pip = pip;
		n.multiplier = multiplier;
		n.format = format;
		n.pattern = pattern;
		n.rate = rate;
		n.label = label;
		n.exchange = exchange;
		n.maxLots = maxLots;
		n.currency = currency;
		n.market = market;
		n.order = order;
		n.priorityLevel = priorityLevel;
		n.margin = margin;
		n.swap = swap;
		n.commission = commission;
		n.remark = remark;
		n.accountCode = accountCode;
		n.buySell = buySell;
		n.entryDate = entryDate;
		n.entryPrice = entryPrice;
		n.marginRate = marginRate;
		n.quantity = quantity;
		n.valueDate = valueDate;
		n.contractSize = contractSize;
		n.accountCurrency = accountCurrency;
		n.accountType = accountType;
		n.netMargin = netMargin;
		n.hedgeMargin = hedgeMargin;
		n.baseCurrency = baseCurrency;
		n.currentPrice = currentPrice;
		n.usdRate = usdRate;
		n.profit = profit;
		return n;
	}
}
