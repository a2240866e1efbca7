/*
 * Holds one trade or order record as public fields with a fixed set of starting values. The
 * constructor resets every field and then stores the given order number. clone builds a new record
 * through that constructor and then copies each field across by plain assignment, so string fields
 * end up shared between the two records.
 */
package com.briveren.android.fxtrader.common.data;

public class TradeRecord2 {
    public String     symbol;
    public int        orderNo;
    
    public String     orderId;
    public String     accountId;
    public String     comment;

    public String     openTime;
    public double     openPrice;

    public String     closeTime;
    public double     closePrice;
    public double     commission;

    public double     profit;    
    public int        magic;
    public double     swap;
    public String     sourceTag;

    public String     note;
    public String     rate;

    public int        tpIndex;
    public int        slIndex;
    public double     takeProfit;
    public double     stopLoss;
    
    public int        units;
    public int        leverage;
    public int        digits;
    public int        state;
    public int        side;
    public String     clientRef;
    public String     partialNote;
    public String     reasonCode;

    public double     volume;

    public String     brokerRef ;
    public double     marginUsed;
    public double     pipValue;
    public double     equity;
    public int        retries;
    public String     buySell;
    public double     contractSize;
    public int        goodTillType;
    public String     goodTillTime;
    public int        liqMethod;
    public int        stopLimit;
    public int        ocoRef;
    public int        liqRef;
    public String     executed;
    public String     cancelled;
    public String     amended;
    public double     executedAmount;
    public String     accountCurrency;
    public int        accountType;
    
    /**
     * Most numbers start at 0 and most strings at null; rate, tpIndex and slIndex are the
     * exceptions below.
     */
    public TradeRecord2(int orderNo) {
        symbol     = null;
        this.orderNo = 0;
        
        orderId    = null;
        accountId  = null;
        comment    = null;
        openTime   = null;
        openPrice  = 0;
        
        closeTime  = null;
        closePrice = 0;
        commission = 0;
        
        profit     = 0;
        magic      = 0;
        swap       = 0;
        sourceTag  = null;
        
        note       = null;
        // rate is held as text rather than a number and starts as "1.0000" instead of null, so a
        // freshly built record has a parseable rate.
        rate       = "1.0000";
        
        // These two index fields start at -1, unlike the other int fields, which start at 0;
        // takeProfit and stopLoss themselves start at 0.
        tpIndex    = -1;
        slIndex    = -1;
        takeProfit = 0;
        stopLoss   = 0;
        
        units      = 0;                 
        leverage   = 0;
        digits     = 0;
        state      = 0;
        side       = 0;
        clientRef  = null;
        partialNote  = null;
        reasonCode = null;
        
        volume     = 0;
        
        brokerRef  = null;
        marginUsed = 0;
        pipValue   = 0;
        equity     = 0;
        retries    = 0;
        buySell = null;
        contractSize = 0;
        goodTillType = 0;
        goodTillTime = null;
        liqMethod = 0;
        stopLimit = 0;
        ocoRef = 0;
        liqRef = 0;
        executed = null;
        cancelled = null;
        amended = null;
        executedAmount = 0;
        accountCurrency = null;
        accountType = 0;
        
        // orderNo is assigned last, after the reset to 0 above, so the caller's orderNo is what the
        // record keeps.
        this.orderNo = orderNo;
    }

    /**
     * The no-argument form builds a record with order number 0.
     */
    public TradeRecord2() {
        this(0);
    }
    
    /**
     * Each field is copied by assignment, so a field added to the class must also be added here,
     * or the copy keeps the constructor default for it, such as rate "1.0000" or tpIndex -1.
     */
    public Object clone() {
        TradeRecord2 obj = new TradeRecord2(this.orderNo);
    	obj.orderNo     = this.orderNo;
    	obj.symbol   = this.symbol;
    	obj.orderId   = this.orderId;
    	obj.accountId    = this.accountId;
    	obj.comment   = this.comment;
    	obj.openPrice      = this.openPrice;
    	obj.closePrice     = this.closePrice;	    	
    	obj.openTime      = this.openTime;
    	obj.profit   = this.profit;
    	obj.magic   = this.magic;
    	obj.swap = this.swap;
    	obj.closeTime = this.closeTime; 
    	obj.note = this.note; 
    	// The same string object is copied, replacing the "1.0000" that the constructor put there.
    	obj.rate = this.rate;
    	obj.tpIndex = this.tpIndex;
    	obj.slIndex = this.slIndex;
    	obj.stopLoss = this.stopLoss;
    	obj.takeProfit = this.takeProfit;                   

    	obj.commission = this.commission;
    	obj.sourceTag  = this.sourceTag;
    	obj.units   = this.units;
    	obj.leverage = this.leverage;
    	obj.digits  = this.digits;
    	obj.state  = this.state;                
    	obj.side = this.side;
    	obj.clientRef = this.clientRef;
    	obj.partialNote =  this.partialNote;
    	obj.reasonCode  =  this.reasonCode;
    	
    	// The order, margin and execution fields below are copied the same way; numbers are copied
    	// by value and strings as shared references.
    	obj.volume =  this.volume;              
    	obj.brokerRef =  this.brokerRef; 
    	obj.marginUsed =  this.marginUsed;
    	obj.pipValue =  this.pipValue;
    	obj.equity =  this.equity;
    	obj.retries =  this.retries;
    	obj.buySell = this.buySell;
    	obj.contractSize = this.contractSize;
    	obj.goodTillType = this.goodTillType;
    	obj.goodTillTime = this.goodTillTime;
    	obj.liqMethod = this.liqMethod;
    	obj.stopLimit = this.stopLimit;
    	obj.ocoRef = this.ocoRef;
    	obj.liqRef = this.liqRef;
    	obj.executed = this.executed;
    	obj.cancelled = this.cancelled;
    	obj.amended = this.amended;
    	obj.executedAmount = this.executedAmount;
    	obj.accountCurrency = this.accountCurrency;
    	obj.accountType = this.accountType;
    	
    	return obj;                      
    } 
    
} // end of trade record class
