package com.briveren.android.fxtrader.common.data;

public class SymbolSummary {
	public int index = 0;
	public String symbol = null;
	public String title = null;
	public String description = null;
	public String detail = null;
	
	public SymbolSummary() {
		this(0);
	}
	
	public SymbolSummary(int anIndex) {
		index = anIndex;
	}
	
	@Override
	public Object clone() {
		SymbolSummary n = new SymbolSummary(index);
		n.index = index;
		n.symbol = symbol;
		n.title = title;
		n.description = description;
		n.detail = detail;
		return n;
	}
}
