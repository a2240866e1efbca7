/*
 * Mutable holder of one instrument's prices, display format, and trade and account fields, all
 * public and read or written directly by callers; clone gives an independent copy.
 */
package com.briveren.android.fxtrader.common.data;

public class InstrumentInfo {
	public int id = 0;
	public int kind = 0;
	public int level = 0;
	public String name = null;
	public String code = null;
	public String market = null;
	public String currency = null;
	public String pairName = null;
	
	public double bidPrice = 0.00d;
	public double askPrice = 0.00d;
	public double midPrice = 0.00d;
	public String formula = null;
	
	public double lowValue = 0.00d;
	public double highValue = 0.00d;
	public double openValue = 0.00d;
	public double closeValue = 0.00d;
	
	public int decimals = 0;
	public double rate = 0.00d;
	/**
	 * Starts at 1 rather than 0, unlike the other numeric fields; defaultRate likewise starts as
	 * the text "1.0000".
	 */
	public double multiplier = 1.00d;
	
	public String format = null;
	public String pattern = null;
	public String defaultRate = "1.0000";
	
	/**
	 * -1 is the default here and for priorityLevel, where most numbers start at 0.
	 */
	public int maxOrder = -1;
	public String colorKey = null;
	public int priorityLevel = -1;
	public String note = null;
	public String entryDate = null;
	public String sellDate = null;
	public int sellNo = 0;
	public double sellPrice = 0.00d;
	public String buyDate = null;
	public int buyNo = 0;
	public double buyPrice = 0.00d;
	public double profit = 0.00d;
	public double quantity = 0.00d;
	public double contractSize = 0.00d;
	public double commission = 0.00d;
	public double interest = 0.00d;
	public String account = null;
	public String accountCurrency = null;
	public int accountType = 0;
	
	public InstrumentInfo() {
		this(0);
	}
	
	public InstrumentInfo(int anId) {
		id = anId;
	}
	
	@Override
	public Object clone() {
		// Builds a new object and copies every field by assignment. All fields are primitives or
		// immutable Strings, so the copy shares nothing mutable with the original. It does not use
		// Object.clone, so no Cloneable is needed, and callers must cast the Object result. A
		// field added to the class must be copied here too, or clones keep its initializer
		// default.
		InstrumentInfo n = new InstrumentInfo(id);
		n.id = id;
		n.kind = kind;
		n.level = level;
		n.name = name;
		n.code = code;
		n.market = market;
		n.currency = currency;
		n.pairName = pairName;
		n.bidPrice = bidPrice;
		n.askPrice = askPrice;
		n.midPrice = midPrice;
		n.formula = formula;
		n.lowValue = lowValue;
		n.highValue = highValue;
		n.openValue = openValue;
		n.closeValue = closeValue;
		n.decimals = decimals;
		n.rate = rate;
		n.multiplier = multiplier;
		n.format = format;
		n.pattern = pattern;
		n.defaultRate = defaultRate;
		n.colorKey = colorKey;
		n.priorityLevel = priorityLevel;
		n.maxOrder = maxOrder;
		n.note = note;
		n.entryDate = entryDate;
		n.sellDate = sellDate;
		n.sellNo = sellNo;
		n.sellPrice = sellPrice;
		n.buyDate = buyDate;
		n.buyNo = buyNo;
		n.buyPrice = buyPrice;
		n.profit = profit;
		n.quantity = quantity;
		n.contractSize = contractSize;
		n.commission = commission;
		n.interest = interest;
		n.account = account;
		n.accountCurrency = accountCurrency;
		n.accountType = accountType;
		return n;
	}
}
