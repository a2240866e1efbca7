/*
 * Holds one instrument's live quote, mostly as strings, and tracks how its bid, ask, day high and
 * day low move. Each update method compares the new value with the held one through
 * compareNumeric, stores a trend code (2 when the new value is larger, 1 when smaller, 0
 * otherwise) and then keeps the new value. Bid and ask also run a countdown of streakLimit
 * updates, which getBidStability and getAskStability read, and stamp the time that
 * getLastUpdateTime reports. The format and get...At methods add an entry from a ten-slot bid or
 * ask history, chosen by a 1-based offset, before rounding to digits. clone builds a copy through
 * the full constructor and then copies most of the remaining fields.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.Calendar;

public class Quote {
    
	/**
	 * Index used when a caller passes a negative offset; at 0 it falls outside the 1..10 range
	 * that getValueAt accepts, so such calls add no history value.
	 */
	private static int     defaultIndex = 0;
	private static int     streakLimit = 3;            // number of updates a trend is kept after a change

	public String symbol;
	public String bid;
	public double bidDelta;
	public String ask;
	public double askDelta;
	public String dayHigh;
	public String dayLow;
	
	public int    digits;
	public int    precisionOverride;
	
	public String time;
	public String date;
	public String currency;
	
	public String exchange;
	public String region;
	public String volume;
	public String high;
	public String open;
    public int    sequence;
    public int    viewable;
    public int    tradable;	
    public double pointValue;
    public double spread;
    public String extraOne;
    public String extraTwo;
    public String extraThree;
    public String extraFour;
	
	public int     bidDecimals;
	public int     askDecimals;
	
	public int     bidTrend;
	public int     askTrend;
	public int     dayHighTrend;
	public int     dayLowTrend;
	
	public int     changeCount;
	public int     multiplier;
	public int     flags;
	
	public int     bidIndex;
	public int     askIndex;	
    public String  bidLabel;
    public String  askLabel;	
    
    public int     mode;	
	public boolean active;
	public String  venue;
	public String  market;	
	public String  source;
	public String  contractSize;
	public String  status;
	
	/**
	 * Countdown for bidTrend: set to streakLimit when the bid changes and lowered by each update
	 * that brings no change; getBidStability reads it.
	 */
	private int     bidStreak;
	private int     askStreak;
	
	/**
	 * Two digits packed in one int: getPrecisionHigh returns the tens digit and getPrecisionLow
	 * the units digit, so 23 gives 2 and 3; -1 means unset.
	 */
	public int     precision;
	public int     precisionScale;	
	public String  labelUp;
	public String  labelDown;
	public String  name;
	public String  description;
	
	/**
	 * Wall-clock milliseconds of the last updateBid call, stamped even when the value passed was
	 * null; 0 until the first call.
	 */
	private long   bidTime;
	private long   askTime;
	
	/**
	 * Ten slots each, read by getValueAt at slot offset-1 for offsets 1 to 10, so offset 1 maps to
	 * slot 0.
	 */
	public  String bidHistory[];
	public  String askHistory[];
    public  String sideCode;
    public  double feedBid;
    public  double feedAsk;
    public  int    TSMAX;
    public  int    TSMIN;
    public  String tcName;
    public  String scName;
    public  String japName;
    public  String lastShownImage;
    public  String lastShownRate;
    public  int    SUP;
    public  int    HSN;
    public  int    LSN;

	
	/**
	 * Stores the given values and sets the derived state to its starting point: trends and streaks
	 * 0; the decimal, index, mode and precision settings -1; multiplier 1; inactive; and empty
	 * ten-slot histories.
	 */
	public Quote(String symbol, String bid, String ask, String dayHigh, String dayLow, 
	             String open, int digits, String high, 
	             String sideCode, String volume, String time, String date,       
	             String currency, String contractSize, int seq, String exchange, 
	             String region, String venue, String market, double pointValue, 
	             double spread, int viewable, int tradable, String extraOne, String extraTwo, 
	             String extraThree, String extraFour) {
		this.symbol = symbol;
		this.bid = bid;
		this.ask = ask;
		this.dayHigh = dayHigh;
		this.dayLow = dayLow;
		this.open = open;
		this.digits = digits;
		this.high = high;
		this.sideCode = sideCode;
		this.volume = volume;
		this.time = time;
		this.date = date;
		this.currency = currency;
		this.contractSize  = contractSize;
		this.sequence = seq;
		this.pointValue = pointValue;
		this.spread = spread;
		this.viewable = viewable;
		this.tradable = tradable;
		this.extraOne   = extraOne;
		this.extraTwo   = extraTwo;
		this.extraThree = extraThree;
		this.extraFour  = extraFour;
		
		this.bidTrend = 0; 
		this.askTrend = 0;
		this.precisionOverride = -1;
		this.bidDecimals = -1;
		this.askDecimals = -1;
		this.multiplier = 1;	
		this.flags = 0;
		this.bidIndex = -1;
		this.askIndex = -1;
		this.bidLabel = null;
		this.askLabel = null;
		this.mode = -1;
		this.active   = false;
		this.source = null;
		this.status = null;
		this.bidStreak = 0;
		this.askStreak = 0;
		this.precision = -1;
		this.precisionScale = -1;
		this.bidTime = 0;
		this.askTime = 0;
    
		this.exchange = exchange;
		this.region  = region;
		this.venue   = venue;
		this.market  = market;
    
		this.bidHistory = new String[10];
		this.askHistory = new String[10];    
	}
	
	public Quote(String symbol, String bid, String ask, String dayHigh, String dayLow, 
            String open, int digits, String high, 
            String sideCode, String volume, String time, String date,       
            String currency, String contractSize, int seq, String exchange, 
            String region, String venue, String market,
            int viewable, int tradable)
	{
	     // Delegates with pointValue and spread of 0.0 and all four extra fields null.
	     this(symbol, bid, ask, dayHigh, dayLow, open, digits, high, sideCode, volume, time, date, currency,
	          contractSize, seq, exchange, region, venue, market, 0.0, 0.0, viewable, tradable,
	          null, null, null, null); 
	}
		
	public void setActive(boolean active) {
		this.active = active;		
	}
	
    /**
     * bidStreak, askStreak, bidTime and askTime are not copied, so the copy starts with them at 0
     * and reports stability 0 and a last update time of 0.
     */
    public Object clone() {        
        Quote obj = new Quote(this.symbol, this.bid, this.ask, this.dayHigh, this.dayLow, this.open, this.digits,
           this.high, this.sideCode, this.volume, this.time, this.date, this.currency, this.contractSize,
           this.sequence, this.exchange, this.region, this.venue, this.market, this.pointValue,
           this.spread, this.viewable, this.tradable, this.extraOne, this.extraTwo, this.extraThree,
           this.extraFour);
        
        obj.bidDelta = this.bidDelta;
        obj.askDelta = this.askDelta;
        obj.bidDecimals    =  this.bidDecimals;
        obj.askDecimals    =  this.askDecimals;
        obj.bidTrend    = this.bidTrend;
        obj.askTrend    = this.askTrend;
        obj.dayHighTrend    = this.dayHighTrend;
        obj.dayLowTrend    = this.dayLowTrend;
        obj.changeCount = this.changeCount;
        obj.multiplier  = this.multiplier;
        obj.flags       = this.flags;
        obj.bidIndex    = this.bidIndex;
        obj.askIndex    = this.askIndex;
        obj.bidLabel    = this.bidLabel;
        obj.askLabel    = this.askLabel;
        obj.mode        = this.mode;
        obj.active        = this.active;
        obj.source        = this.source;
        obj.status        = this.status;
        obj.precisionOverride = this.precisionOverride;
        obj.precision = this.precision;
        obj.precisionScale = this.precisionScale;
        obj.labelUp    = this.labelUp;
        obj.labelDown  = this.labelDown;
        obj.name = this.name;
        obj.description  = this.description ;

        // Entries go into the copy's own arrays, so later writes to one object's history slots do
        // not show in the other; the bound of ten matches the array size set in the constructor.
        for(int i=0; i<10; i++) {
          obj.bidHistory[i] = this.bidHistory[i];
          obj.askHistory[i] = this.askHistory[i];
        }     

        return obj;        
     }	
	
	// value plus the history entry at the 1-based offset (negative offset uses defaultIndex)
	private double getValueAt(String value, int offset, boolean fromBidHistory) {
	    // Example: offset 2 reads slot 1 of the chosen history and adds it to value; offset 0, an
	    // offset above 10, or a null slot adds nothing.
	    int index = defaultIndex;
	    if(offset >= 0) index = offset;

	    String hist = null;
	    if((index>0) && (index<=10) && (bidHistory != null) && (askHistory != null)) { 
	        hist = fromBidHistory ? bidHistory[index-1] : askHistory[index-1];
	    }

	    double histValue = ((hist == null) ? 0 : CommonUtils.toDouble(hist, 0));
	    return CommonUtils.toDouble(value, 0) + histValue;
	}
	
	// 1 if origin is greater, 2 if origin is smaller, 0 if equal or not comparable
	private int compareNumeric(String origin, String other) {

	    String val1 = origin;
	    String val2 = other;

	    // Either side null or empty counts as no change.
	    if(val1 == null || val1.length() <= 0 || val2 == null || val2.length() <= 0) return 0;

	    // Thousands separators are stripped first, so "1,234.5" and "1234.5" compare as equal.
	    val1 = val1.replaceAll(",", "");
	    val2 = val2.replaceAll(",", "");

	    // Text that still does not parse as a double also counts as no change.
	    try { 
	        double num1 = Double.parseDouble(val1);
	        double num2 = Double.parseDouble(val2);

	        if(num1 > num2)
	            return 1;
	        else if(num1 < num2)
	            return 2;
	        else 
	            return 0;

	    } catch(NumberFormatException e) {
	        return 0;
	    }
    }
	
	/**
	 * Trace with streakLimit 3: bid "1.2345", then updateBid("1.2350") makes compareNumeric return
	 * 2, so bidTrend is 2 and bidStreak 3 (stability 2). Three updateBid(null) calls keep bidTrend
	 * at 2 and bring bidStreak to 2, 1 and 0 (stability 1, 1, 0); the fourth clears bidTrend. A
	 * non-null equal value instead sets bidTrend to 0 at once, while the countdown still drops by
	 * one.
	 */
	public void updateBid(String value) {	    
	    int change = 0;
	    if(value != null) {
	        change = compareNumeric(bid, value);
	        if(change != 0 && streakLimit > 0) {
	            bidTrend = change;
	            bidStreak = streakLimit;
	        } else {
	            bidTrend = change;
	        }
	        bid = value;
	    }
	    // add to keep persistent trend value
	    if(change == 0) {
	        if(bidStreak > 0)
                bidStreak--;
	        else bidTrend = 0;
	    }    		
		// The time is stamped on every call, a null value included.
		bidTime = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Same rules as updateBid, applied to ask, askTrend and askStreak.
	 */
	public void updateAsk(String value) {	    
	    int change = 0;
	    if(value != null) {
	        change = compareNumeric(ask, value);
	        if(change != 0 && streakLimit > 0) {
	            askTrend = change;
	            askStreak = streakLimit;
	        } else {
	            askTrend = change;
	        }
	        ask = value;
	    }
	    // add to keep persistent trend value
	    if(change == 0) {
	        if(askStreak > 0)
                askStreak--;
	        else askTrend = 0;
	    }    		
		askTime = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Returns the later of the two stamps, or 0 if neither side has been updated yet.
	 */
	public long getLastUpdateTime() {
	    if(bidTime > askTime) return bidTime;
	    return askTime;
	}
	
	/**
	 * Example: digits 5 with no override gives dp 5, so ask 1.23460 and bid 1.23450 yield about
	 * 10.0, passed with 0 decimals; an override of 4 gives about 1.0 with 1 decimal. Offset -1
	 * means no history is added.
	 */
	public String formatSpread() {
	    int dp = (precisionOverride < 0) ? digits : precisionOverride;
	    return CommonUtils.formatDecimals((getAskAt(-1) - getBidAt(-1)) * Math.pow(10, dp), digits - dp);
	}  
	
	public double getBidAt(int offset) {
	    return getValueAt(bid, offset, true);
	}
	
	public String getContractSize() {
		return contractSize;
   }
	
    /**
     * Unlike bid and ask, dayHigh keeps no countdown. A null value clears dayHighTrend and leaves
     * dayHigh as it was.
     */
    public void updateDayHigh(String value) {        
        if(value != null) {
            int change = compareNumeric(dayHigh, value);       
            dayHighTrend = change;
            dayHigh = value;
        } else {
            dayHighTrend = 0;
        }    
    }

	public int getBidTrend() {
		return bidTrend;
	}	
	
    /**
     * Same rules as updateDayHigh, applied to dayLow and dayLowTrend.
     */
    public void updateDayLow(String value) {	    
        if(value != null) {
            int change = compareNumeric(dayLow, value);       
            dayLowTrend = change;
            dayLow = value;
        } else {
            dayLowTrend = 0;
        }
	}

	public double getAskAt(int offset) {
	    return getValueAt(ask, offset, false);
	}
	
	public int getAskTrend() {
	    return askTrend;
	}

    /**
     * Rounds bid plus the history entry at offset to digits places.
     */
    public String formatBid(int offset) {
        double value = getBidAt(offset);
        return CommonUtils.formatRounded(value, digits, digits);
    }
	
    public String formatAsk(int offset) {	    
        double value = getAskAt(offset);
        return CommonUtils.formatRounded(value, digits, digits);
	}
	
    /**
     * Offsets for dayHigh are read from bidHistory, as for bid.
     */
    public String formatDayHigh(int offset) {
	    double value = getValueAt(dayHigh, offset, true);
	    return CommonUtils.formatRounded(value, digits, digits);
	}

    /**
     * Offsets for dayLow are also read from bidHistory.
     */
    public String formatDayLow(int offset) {
        double value = getValueAt(dayLow, offset, true);
        return CommonUtils.formatRounded(value, digits, digits);
    }
	
    /**
     * Returns labelDown when side is true and sideCode is "0", or when side is false and sideCode
     * is "1"; any other combination returns labelUp. sideCode must be set before this is called,
     * since equals is invoked on it.
     */
    public String pickLabel(boolean side) { 
        boolean down = ((side == true) && sideCode.equals("0") 
                || (side == false)  && sideCode.equals("1")); 

        return (down ? labelDown: labelUp); 
    }
	
    public String formatDayHighAt(int offset) {
        return formatDayHigh(offset);
    }
	public String formatDayLowAt(int offset) {
        return formatDayLow(offset);
    }
	
	/**
	 * Returns 2 right after a change (streak equals streakLimit), 1 while the countdown runs, and
	 * 0 once it reaches 0; with streakLimit 3, streaks of 3, 2 and 0 give 2, 1 and 0.
	 */
	public int getBidStability() {
	    return ((streakLimit == bidStreak) ? 2
	            :(streakLimit > bidStreak && bidStreak > 0) ? 1 : 0);
	}
	
	public int getAskStability() {
	    return ((streakLimit == askStreak) ? 2
	            :(streakLimit > askStreak && askStreak > 0) ? 1 : 0);
	}
	
	/**
	 * Clears only the trend codes; the streak countdowns keep their values, so stability readings
	 * are unaffected.
	 */
	public void resetTrends() {
	    bidTrend = 0;
	    askTrend = 0;
	}
	
    /**
     * Unset precision (-1) gives 2 here and 0 in getPrecisionLow.
     */
    public int getPrecisionHigh() {
        return ((precision >= 0) ? (precision / 10) : 2);
    }
    
    public int getPrecisionLow() {
        return ((precision >= 0) ? (precision % 10) : 0);
    }
}
