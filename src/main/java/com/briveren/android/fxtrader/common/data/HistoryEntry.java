package com.briveren.android.fxtrader.common.data;

public class HistoryEntry {
	public int    requestId;
	public String name;
	public String code;
    
	public int    count;
	public int    index;
	
	public String text;
	public double amount; 
	public String unit;
    public double rate;
    public String label;
    public int    status;
    public int    action;
    public String requestTime;
    public String price;
    public double contractSize;
    public String buySell;
    
    /**
     * requestId is the only value taken from the caller; every other field starts as null or 0.
     */
    public HistoryEntry(int requestId) {
        this.requestId = requestId;
        name = null;
        code = null;                  
        count = 0;
        index = 0;
        text = null;
        amount = 0;
        unit = null;
        rate = 0;
        label = null;
        status = 0;
        action = 0;
        requestTime = null;
        price = null;
        contractSize = 0;
        buySell = null;
    }
    
    public HistoryEntry() {
        this(0);                    
    }
    
    /**
     * requestId passes through the constructor and the rest is copied one by one, so a new field
     * must be added here too.
     */
    public Object clone() {
        HistoryEntry obj = new HistoryEntry(requestId);
        obj.name = name;
        obj.code = code;                  
        obj.count = count;
        obj.index = index;
        obj.text = text;
        obj.amount = amount;
        obj.unit = unit;
        obj.rate = rate;
        obj.label = label;
        obj.status = status;
        obj.action = action;
        obj.requestTime = requestTime;
        obj.price = price;
        obj.contractSize = contractSize;
        obj.buySell = buySell;
        return obj;                      
    }       
}
