/*
 * Shows one trading account's balance, equity, margin and profit figures and keeps them current
 * from two sources. While the fragment is resumed it is registered with the decoder (added in
 * onResume, removed in onPause). The decoder calls onTicks, which stores the account vector and
 * sends message 10 to the UI handler, and the handler runs refreshView. Separately, a thread
 * started in onCreate posts refreshView to the root view once a second while the fragment is
 * visible, so the server time and trade date read from shared preferences change even without new
 * ticks. onDestroy ends that thread and clears the stored accounts.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.TicksListener;
import com.briveren.android.fxtrader.common.data.TradeRecord;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

public class AccountBalanceFragment extends Fragment 
	implements TicksListener, Runnable {
	
	/**
	 * Application context cast to FxClientApp; supplies the decoder and the preference file.
	 */
	private FxClientApp app = null;
    private Handler uiHandler = null;
    private LinkedHashMap<String, Quote> quotes = null;
    /**
     * Latest vector handed over by onTicks and read by refreshView on the UI thread; null until
     * the first tick and set back to null in onDestroy.
     */
    private Vector accounts = null;
    private Vector orders = null;
    
    private Hashtable<String, View> viewCache = new Hashtable<String, View>();
    private Thread updateThread = null;
    /**
     * Volatile because onDestroy sets it while run() polls it on the update thread; once true, the
     * loop ends at its next check.
     */
    private volatile boolean stopped = false;
    /**
     * True between onResume and onPause; run() posts refreshes only while it is set.
     */
    private boolean visible = false;
    
    /**
     * These views are all bound in onCreateView, and both refresh paths start only after that,
     * because the handler and rootView are created there too.
     */
    private TextView accountText = null;
    private TextView balanceText = null;
    private TextView netEquityLabel = null;
    private TextView netEquityText = null;      
    private TextView equityText = null;
    private TextView marginReqText = null;
    private TextView freeMarginText = null;
    private TextView floatingPLText = null;
    private TextView marginRatioText = null;
    private TextView tradeDateText = null;
    private TextView serverTimeText = null;
    private TextView mainMarginText = null;
    private TextView mainMarginLabel = null;
    private TextView tradingPLText = null;
    private TextView tradingPLLabel = null;
    private TextView tradingLimitText = null;
    private TextView tradingLimitLabel = null;
    private TextView avaTradingLimitText = null;
    private TextView avaTradingLimitLabel = null;    
        
    /**
     * Set once onCreateView inflates the layout; run() posts refreshes through it.
     */
    private View rootView = null;
    private SharedPreferences preferences;
    /**
     * Used only from refreshView on the UI thread, and uses the default time zone, as the Calendar
     * below does.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        

    /**
     * Fills the account summary views from the latest account records.
     * Positive values are shown in green, negative ones in red.
     */
    private void refreshView() {
    	
    	// No tick has arrived yet, or onDestroy has already cleared the vector.
    	if (accounts == null) {
    		return;
    	}
    		    	
    	// Every record writes to the same views, so after the loop only the last record in the
    	// vector that is not null is on screen.
    	for (int i=0; i<accounts.size(); i++) {
	    	TradeRecord accountRecord = (TradeRecord)accounts.elementAt(i);
	    	// A removed account leaves a null slot in the vector.
	    	if (accountRecord == null)
	    		continue;
	    	
	    	accountText.setText(String.valueOf(accountRecord.label));
	    	balanceText.setText(CommonUtils.formatTwoDecimals(CommonUtils.roundTo(accountRecord.balance, 2, 2)));
	    	// Net equity is interest (swap) plus floating P/L (profit) plus the equity base
	    	// (equityBase). For example, 20.00 + (-50.00) + 1000.00 = 970.00.
	    	double netEquity = accountRecord.swap + accountRecord.profit + accountRecord.equityBase;
	    	
	    	// The trading P/L row shows dayProfit; it is the only optional row that onCreateView
	    	// leaves visible.
	    	tradingPLText.setText(CommonUtils.formatTwoDecimals(CommonUtils.roundTo(accountRecord.dayProfit, 2, 2)));
	    	// The equity view shows the computed net equity, while netEquityText stays hidden and
	    	// is never filled.
	    	equityText.setText(CommonUtils.formatTwoDecimals(CommonUtils.roundTo(netEquity, 2, 2)));
	    	marginReqText.setText(CommonUtils.formatTwoDecimals(CommonUtils.roundTo(accountRecord.margin, 2, 2)));
	    	freeMarginText.setText(CommonUtils.formatTwoDecimals(CommonUtils.roundTo(accountRecord.freeMargin, 2, 2)));	    	
	    	floatingPLText.setText(CommonUtils.formatTwoDecimals(CommonUtils.roundTo(accountRecord.profit, 2, 2)));
	    	
	    	// Margin mode 2 to 3 shows marginLevel and 0 to 1 shows exposureLevel. Any other value,
	    	// including negatives and values above 3, shows "-".
	    	if (accountRecord.marginMode >= 2 && accountRecord.marginMode <= 3)
	    		marginRatioText.setText(CommonUtils.formatDecimals(accountRecord.marginLevel, 2));
	    	else if (accountRecord.marginMode >= 0 && accountRecord.marginMode <= 1)	    	
	    		marginRatioText.setText(CommonUtils.formatDecimals(accountRecord.exposureLevel, 2));
	    	else
	    		marginRatioText.setText("-");
	
	    	// A missing preference returns the single-space default, and then the previous server
	    	// time stays on screen.
	    	String serverTime = preferences.getString("ServerTime", " ");
			if (!serverTime.equals(" ")) {
				Calendar cal = Calendar.getInstance();
				// The stored string is taken as epoch milliseconds and shown as HH:mm. For
				// example, an instant at 14:05 local time shows "14:05".
				cal.setTimeInMillis(CommonUtils.toLong(preferences.getString("ServerTime", " "), 0L));
				serverTimeText.setText(timeFormat.format(cal.getTime()));			
			}
	    	
			// Only the "dd MMM yyyy" part of a longer value is shown; a shorter one is shown whole.
			String tradeDate = preferences.getString("TradeDate", " ");
			// A missing TradeDate shows the single-space default.
			tradeDateText.setText(tradeDate.length() > 11 ? tradeDate.substring(0, 11) : tradeDate);
			
	    	// Zero counts as non-negative and is shown green; the same holds for the colour checks
	    	// that follow.
	    	if (accountRecord.balance >= 0.0)
	    		balanceText.setTextColor(Color.GREEN);
	    	else
	    		balanceText.setTextColor(Color.RED);
	    	
	    	if (accountRecord.dayProfit >= 0.0)
	    		tradingPLText.setTextColor(Color.GREEN);
	    	else
	    		tradingPLText.setTextColor(Color.RED);
	    	     	
	    	if (netEquity >= 0.0)
	    		equityText.setTextColor(Color.GREEN);
	    	else
	    		equityText.setTextColor(Color.RED);
	    		    
	    	if (accountRecord.freeMargin >= 0.0)
	    		freeMarginText.setTextColor(Color.GREEN);
	    	else
	    		freeMarginText.setTextColor(Color.RED);
	    	
	    	if (accountRecord.profit >= 0.0)
	    		floatingPLText.setTextColor(Color.GREEN);
	    	else
	    		floatingPLText.setTextColor(Color.RED);
	    	
	    	// The colour uses the same margin-mode bands as the text above, so the "-" case is
	    	// always red.
	    	if ((accountRecord.marginLevel >= 0.0 && accountRecord.marginMode >= 2 && accountRecord.marginMode <= 3) ||
	    		(accountRecord.exposureLevel >= 0.0 && accountRecord.marginMode >= 0 && accountRecord.marginMode <= 1))
	    		marginRatioText.setTextColor(Color.GREEN);
	    	else
	    		marginRatioText.setTextColor(Color.RED);
	    	
    	}
    }

	@Override
	public void onTicks(Vector accounts, Vector changed) {
		if (this.accounts != null) {
        	this.accounts = null;
        }
        
        this.accounts = accounts;
        
        // Message 10 makes the handler run refreshView on the thread that created the handler,
        // which is the one that inflated the views. Without a view there is no handler.
        if (uiHandler != null)
        	uiHandler.sendEmptyMessage(10);
        
	}

    /** ********************************************************************************************************
     * All lifecycle events
     ********************************************************************************************************* */
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	Log.d("FxClientApp", "AB : onAttach");
    }             
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // The cast fails unless the application object is an FxClientApp.
        app = (FxClientApp) getActivity().getApplicationContext();
        // The same "FxClientApp" preference file that refreshView reads ServerTime and TradeDate
        // from.
        preferences = app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);
        Log.d("FxClientApp", "AB : onCreate");
        // The thread starts before any view exists and runs until onDestroy; run() idles while
        // rootView is null or visible is false.
        updateThread = new Thread(this);
    	
        if (updateThread != null) {
        	updateThread.start();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.v("FxClientApp", "AB : onCreateView()");
    	
    	if (container == null) {
            // Currently in a layout without a container, so no
            // reason to create our view.
            return null;
        }
        
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.account_bal, container, false);
        
        // A Handler made without a Looper binds to the calling thread's looper, here the UI
        // thread's, so refreshView runs there.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    return;
                }

                switch (msg.what) {
                // Message 7 is accepted and does nothing in this fragment.
                case 7:
                    break;
                case 10:
                	refreshView();                		
                	break;
                
                default:
                }
            }
        };
        
        accountText = (TextView)rootView.findViewById(R.id.txtAccount);
        balanceText = (TextView)rootView.findViewById(R.id.txtBalance);
        netEquityLabel = (TextView)rootView.findViewById(R.id.lblNetEquity);
        netEquityText = (TextView)rootView.findViewById(R.id.txtNetEquity);
        equityText = (TextView)rootView.findViewById(R.id.txtEquity);
        marginReqText = (TextView)rootView.findViewById(R.id.txtMarginReq);
        freeMarginText = (TextView)rootView.findViewById(R.id.txtFreeMargin);
        floatingPLText = (TextView)rootView.findViewById(R.id.txtFloatingPL);
        marginRatioText = (TextView)rootView.findViewById(R.id.txtMarginRatio);
        tradeDateText = (TextView)rootView.findViewById(R.id.txtTradeDate);
        serverTimeText = (TextView)rootView.findViewById(R.id.txtServerTime);
        
        mainMarginText = (TextView)rootView.findViewById(R.id.txtMainMargin);
        mainMarginLabel = (TextView)rootView.findViewById(R.id.lblMainMargin);
        tradingPLText = (TextView)rootView.findViewById(R.id.txtTradingPL);
        tradingPLLabel = (TextView)rootView.findViewById(R.id.lblTradingPL);
        tradingLimitText = (TextView)rootView.findViewById(R.id.txtTradingLimit); 
        tradingLimitLabel = (TextView)rootView.findViewById(R.id.lblTradingLimit);
        avaTradingLimitText = (TextView)rootView.findViewById(R.id.txtAvaTradingLimit);
        avaTradingLimitLabel = (TextView)rootView.findViewById(R.id.lblAvaTradingLimit);
        
        // Of the optional rows, only trading P/L is shown. Net equity, main margin and both
        // trading-limit rows are hidden.
        netEquityLabel.setVisibility(View.GONE);
        netEquityText.setVisibility(View.GONE);
        mainMarginLabel.setVisibility(View.GONE);
        mainMarginText.setVisibility(View.GONE);
        tradingLimitLabel.setVisibility(View.GONE);
        tradingLimitText.setVisibility(View.GONE);
        avaTradingLimitLabel.setVisibility(View.GONE);
        avaTradingLimitText.setVisibility(View.GONE);
        tradingPLLabel.setVisibility(View.VISIBLE);
        tradingPLText.setVisibility(View.VISIBLE);
                
        return rootView;
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("FxClientApp", "AB : onDestroy");
        // stopped must be set before the interrupt. The interrupt only cuts the current sleep
        // short, the catch falls through, and the while check then sees stopped.
        stopped = true;

        if (updateThread != null) {
        	Log.d("FxClientApp", "AB : Stop runner");
            updateThread.interrupt();
        }
        updateThread = null;

        if (viewCache != null) {
        	viewCache.clear();
        }
        viewCache = null;
        // With accounts null, any refresh still queued on the handler or on rootView returns at
        // once.
        accounts = null;
        Log.d("FxClientApp", "AB : End onDestroy");
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("FxClientApp", "AB : End onDestroyView");
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	Log.d("FxClientApp", "AB : End onDetach ");
    }
    
    @Override
    public void onPause() {
        super.onPause();

        Log.d("FxClientApp", "AB : onPause");
        // Stops the per-second posts from run() and, below, the onTicks calls from the decoder.
        visible = false;
        
        // getDecoder may return null; unregistering is then skipped.
        DecodeThread dt = app.getDecoder();
        if (dt != null) {
        	dt.removeListener(this);
        }
    }    
    
    @Override
    public void onResume() {
        super.onResume();
        
        Log.d("FxClientApp", "AB : onResume");
       
        visible = true;      
        
        DecodeThread dt = app.getDecoder();
        if (dt != null) {
        	// Each onResume adds this listener and each onPause removes it, so registration
        	// follows the resumed state.
        	dt.addListener(this);
        }
        
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("FxClientApp", "AB : onStart");
    }
    
    @Override
    public void onStop() {
        super.onStop();

        Log.d("FxClientApp", "AB : onStop");
    }

    
    /** 
     * All other override methods
     */
	@Override
	public void run() {
		// The visible flag is checked once per second. The refresh is posted to rootView so the
		// views are only touched on the UI thread; without a view there is nothing to refresh.
		while (!stopped) {
            if (visible && rootView != null) {
               rootView.post(
						new Runnable() {

							@Override
							public void run() {
							   refreshView();
							}
						});                    	
            }
            try {
                // An interrupt from onDestroy lands here and ends the sleep early.
                Thread.sleep(1000L);
            } catch (InterruptedException ie) {
            	// just do nothing
            }
        }
        Log.d("FxClientApp", "AB : End run");
	}
}
