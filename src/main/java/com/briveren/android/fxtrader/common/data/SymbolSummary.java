/*
 * Plain holder for an id, a symbol and several text fields, including content, contentTc and
 * contentSc, with a clone that copies each field into a new instance.
 */
package com.briveren.android.fxtrader.common.data;

public class SymbolSummary {
	public int id = 0;
	public String symbol = null;
	public String title = null;
	public String description = null;
	public String detail = null;
	public String time = null;
	public String content = null;
	public String contentTc = null;
	public String contentSc = null;
	
	public SymbolSummary() {
		this(0);
	}
	
	public SymbolSummary(int anId) {
		id = anId;
	}
	
	@Override
	public Object clone() {
		SymbolSummary n = new SymbolSummary(id);
		n.id = id;
		n.symbol = symbol;
		n.title = title;
		n.description = description;
		n.detail = detail;
		n.time = time;
		n.content = content;
		n.contentTc = contentTc;
		n.contentSc = contentSc;
		return n;
	}
}
