/*
 * Shows a grid of price boxes, one per contract code. The codes come from the "UserContractList"
 * preference, or from "AllContractList" when that is empty, split on "|". Bid and ask come from a
 * shared quote map that arrives through onAccountsRemoved, and BoxQuoteAdapter draws them with
 * enlarged last digits and trend styling. A thread started in onCreate scans the map once a second
 * while the fragment is resumed, resets trends older than three seconds, and posts message 7. Like
 * onAccountsRemoved, message 7 makes the UI handler rebuild the list if the preference text
 * changed, then redraw the grid.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.AccountsRemovedListener;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class BoxQuoteFragment extends Fragment
	implements View.OnClickListener, AccountsRemovedListener, Runnable {
	
	/**
	 * Indexed by the colour value setPriceStyle picks: 0 normal, 1 down, 2 up.
	 */
	static final int[] priceColors = {
		R.color.pricebox_normal_fgcolor,
		R.color.pricebox_down_fgcolor,
		R.color.pricebox_up_fgcolor,
		};
	
	private FxClientApp app = null;
	private SharedPreferences prefs = null;
	private Handler uiHandler = null;
	
	/**
	 * Stored by reference. The update thread and the adapter both lock on this map object before
	 * reading it.
	 */
	private LinkedHashMap<String, Quote> quotes = null;	
	private Thread updateThread = null;
	private volatile boolean stopped = false;
	private BoxQuoteAdapter adapter = null;
	/**
	 * Backing list of the adapter. ArrayAdapter keeps the list it was given, so edits made here in
	 * place show after notifyDataSetChanged.
	 */
	List contractList = null;
	
	/**
	 * Preference text the list was last built from. It is null until the first build, so the first
	 * message 7 with a non-empty preference always fills the list.
	 */
	String lastContractList = null;
			
	private boolean refreshPending = false;
	/**
	 * True between onResume and onPause; the trend-reset loop runs only while it is set.
	 */
	private boolean resumed = false;
	
	public int getOrientationType() {
		// 1 = portrait, 2 = landscape, 3 = square display
		
		int orientationType = 0;
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Compares raw display width and height rather than reading the configuration. For
		// example, 1080x1920 gives portrait, and equal sides give square.
		if (display.getWidth() == display.getHeight()) {
			orientationType = Configuration.ORIENTATION_SQUARE;
		} else
		{
			if(display.getWidth() < display.getHeight()){
				orientationType = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientationType = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		
		return orientationType;
	}
	
	/**
	 * Keeps the first quote map received and reloads the grid.
	 */
	@Override
	public void onAccountsRemoved(LinkedHashMap quotes) {
		// Only the first non-null map is kept and later maps are ignored. Every call still posts
		// message 7 so the grid reloads, if there is a view (and so a handler).
		if (this.quotes == null) {
			if (quotes != null)
				this.quotes = quotes;
		}
		if (uiHandler != null)
			uiHandler.sendEmptyMessage(7); 
	}

    /** ********************************************************************************************************
     * All lifecycle events
     ********************************************************************************************************* */
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	Log.d("FxClientApp", "BQF : onAttach");
    }    
    
    @Override
    public void onClick(View v) {
    	Log.d("FxClientApp", "BQF : onClick");
    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.d("FxClientApp", "BQF : onCreate");
    	
    	app = (FxClientApp)getActivity().getApplicationContext();
    	prefs = app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);
    	// Started from onCreate, apart from the view; the loop skips its work until resumed is
    	// true and a quote map has arrived.
    	updateThread = new Thread(this);
    	updateThread.start();    	    		
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.v("FxClientApp", "BQF : onCreateView()");
    	
    	View view = null;
    	if (container == null) {
            // Currently in a layout without a container, so no
            // reason to create our view.
            return null;
        }
        
        view = inflater.inflate(R.layout.boxquote, container, false);
        
        GridView gridview = (GridView) view.findViewById(R.id.gridview);
        // A new empty list is made for each view and is filled only in the message 7 handler.
        contractList = new ArrayList<String>();            
        adapter = new BoxQuoteAdapter(this.getActivity(), contractList);
        
        gridview.setAdapter(adapter);
        
        // Created on the UI thread, so the list and adapter changes below run there.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	String contracts = null;            	
            	String[] codes = null;
                                
                if (msg == null) {
                    return;
                }
                
                switch (msg.what) {
                case 7:
                	// Reload / sort by predefined contract list     
                	if (adapter != null) {
                		// Set new contract list
                		contracts = prefs.getString("UserContractList", "");
                		
                		// An empty user list falls back to all contracts. If both are empty, the
                		// list keeps its old contents and is only redrawn.
                		if (contracts == null || contracts.length() <= 0) {
                			contracts = prefs.getString("AllContractList", "");
                		}
                			
                		// The list is rebuilt only when the preference text differs from the last
                		// one used. Trend-reset reloads therefore keep the order and only redraw.
                		// For example, "A|B|C" gives three boxes, in that order; an empty entry, as in
                		// "A||B", gives none.
                		if (contracts != null && contracts.length() > 0 && 
                			(lastContractList == null || !lastContractList.equals(contracts))) {
                			lastContractList = contracts;  
                			contractList.clear();
                			// The bar is escaped because split takes a regular expression, where
                			// an unescaped | would mean alternation.
                			codes = lastContractList.split("\\|");
                			if (codes != null) {
                				for (int i=0; i<codes.length; i++)
                					if (codes[i].length() > 0)
                						contractList.add(codes[i]);
                			}
                		}
                		// Runs for every message 7, even when the list is unchanged, so reset
                		// trends are redrawn.
                		adapter.notifyDataSetChanged();
                	}
                	break;
                case 5:
                	refreshPending = false;                                    	
                	break;
                default:
                }
            }
        };
        
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Log.d("FxClientApp", "BQF : onDestroy");
        // Set before the interrupt so that the loop's while check ends it after the sleep is cut
        // short.
        stopped = true;

        if (updateThread != null) {
        	Log.d("FxClientApp", "BQF : Stop runner");
            updateThread.interrupt();
        }
        updateThread = null;
    
        quotes = null;
        Log.d("FxClientApp", "BQF : End onDestroy");
    }    
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        Log.d("FxClientApp", "BQF : End onDestroyView");
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	Log.d("FxClientApp", "BQF : End onDetach ");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        Log.d("FxClientApp", "BQF : onPause");
        resumed = false;
        
        DecodeThread dt = app.getDecoder();
        if (dt != null) {
        	dt.removeListener(this);
        }

    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Log.d("FxClientApp", "BQF : onResume");
        
        DecodeThread dt = app.getDecoder();
        if (dt != null) {
        	dt.addListener(this);
        }
        
        // If getView returns null, onCreateView had no container and made no grid, so nothing else
        // is set up.
        resumed = true;
        
        // Without a container no view was made, so there is no grid.
        if (getView() == null)
        	return;
        GridView gv = (GridView) getView().findViewById(R.id.gridview);
        // Two columns in portrait; four in landscape or on a square display.
        gv.setNumColumns(getOrientationType() == Configuration.ORIENTATION_PORTRAIT ? 2 : 4);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        Log.d("FxClientApp", "BQF : onStart");
    }
    
    @Override
    public void onStop() {
        super.onStop();

        Log.d("FxClientApp", "BQF : onStop");
    }
   

    /** 
     * All other override methods
     */
	@Override
	public void run() {
		while (!stopped) {
			if (resumed && quotes != null) {
				// The adapter's lookup takes the same lock, so it waits while this pass runs.
				synchronized(quotes) {
					Iterator iter = quotes.values().iterator();
					
					boolean refresh = false;
					Quote q = null;
					// Read once per pass, so every quote in the pass is compared with the same
					// instant.
					long now = Calendar.getInstance().getTimeInMillis();
					while (iter.hasNext()) {
						q = (Quote)iter.next();
						// Reset price trends that have not changed for more than 3 seconds
						if (q != null &&
							(q.getBidTrend() != 0 ||
							 q.getAskTrend() != 0)) {
							
							// For example, a quote last updated at 10,000 ms, checked at 13,500
							// ms, differs by 3,500, which is over 3,000, so it is reset. A
							// difference of exactly 3,000 is not.
							if (now - q.getLastUpdateTime() > 3000L) {
								q.resetTrends();
								refresh = true;
							}
						}
					}
					// At most one message is sent per pass, however many quotes were reset, and a
					// pass with no reset posts nothing.
					if (refresh && uiHandler != null) {
						uiHandler.sendEmptyMessage(7);
						Log.d("FxClientApp", "BQF :run");
					}					
				}
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ie) {
				// just do nothing
			}
		}
        Log.d("FxClientApp", "BQF : End run");
	}
	
    
    /**
     * Holds only contract codes. Each box looks up its quote by code in the fragment's map when
     * drawn, so every redraw reads the current prices.
     */
    public class BoxQuoteAdapter extends ArrayAdapter {
    	private Activity activity = null;
    	
    	BoxQuoteAdapter(Activity activity, List contracts)  {
    		super(activity, R.layout.boxquote_adapter, contracts);
    		this.activity = activity;
    	} 
    	
    	/**
    	 * Stability 2 picks the background drawable by trend and keeps the normal text colour.
    	 * Stability 1 keeps the flat background and colours the text by trend. Any other stability
    	 * gives a flat background and normal colour. Trend 2 means up, 1 down, and anything else flat.
    	 */
    	private void setPriceStyle(TextView view, int trend, int stability) {
    		// stability 2 styles the background, stability 1 the text colour
    		if (view == null)
    			return;
    		
    		// The flat background and colour index 0 are the defaults for any stability other than
    		// 1 or 2.
    		int resource = R.drawable.flat_price2;
    		int color = 0;
    		if (stability == 2) {
    			if (trend == 2) {
    				resource = R.drawable.up_price2;
    			} else {
    				if (trend == 1) {
    					resource = R.drawable.down_price2;
    				} else {
    					resource = R.drawable.flat_price2;
    				}
    			}
    		} else {
    			if (stability == 1) {
    				if (trend == 2) {
						color = 2;
    				} else {
    					if (trend == 1) {
    						color = 1;
    					} else {
    						color = 0;
    					}
    				}
    			}
    		}    		
    		
    		// Both background and text colour are set on every call, which replaces styling left
    		// on a recycled view.
    		view.setBackgroundResource(resource);
    		// Resolved through the fragment's resources, so this needs the fragment to be
    		// attached.
    		view.setTextColor(getResources().getColor(priceColors[color]));
    	}
    		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Quote q = null;
			TextView txtView = null;
			SpannableString newText;
			long now = Calendar.getInstance().getTimeInMillis();
			if (position >= 0 && position < getCount()) {
				String currency = (String)getItem(position);
				if (currency != null && currency.length() > 0)  {
					// Reuses the recycled view when one is passed in; otherwise inflates a new
					// box.
					if (view == null) {
                    	// Create by inflate the layout
                        view = activity.getLayoutInflater().inflate(R.layout.boxquote_adapter, parent, false);
					}
					
					// Until a quote map has arrived, or when a code has no quote, the view is
					// returned as is, so a reused box keeps what it last showed.
					if (view != null && quotes != null) {
						synchronized(quotes) {
							q = quotes.get(currency);
	        			}
	        			// Fill up contract at slot
						        			
	        			if ( q != null ) {
	        				// Set up contract name
	        				txtView = (TextView)view.findViewById(R.id.txtContract);
	        				if (txtView != null) {	                            	        				
	        					txtView.setText(CommonUtils.getCurrencyName(app, currency));
	        					// The hint keeps the raw contract code next to the display name.
	        					txtView.setHint(currency);
	        				}
	        				
	        				// Set up spread
	        				txtView = (TextView)view.findViewById(R.id.txtSpread);
	        				if (txtView != null) {	                            	        				
	        					txtView.setText(q.formatSpread());
	        				}
	        				
	        				int pointH = q.getPrecisionHigh();
	                		int pointL = q.getPrecisionLow();
	                		
	        				// Set up bid
	        				txtView = (TextView)view.findViewById(R.id.txtBoxBid);
	        				if (txtView != null && q.formatBid(-1) != null) {
	        					int len = q.formatBid(-1).length();
	                			newText = new SpannableString(q.formatBid(-1));	                			
	                			// Example: bid "1.23456" with pointH 2 and pointL 1 gives len 7.
	                			// The 2.0 size covers positions 4 to 7 ("456"), and the last
	                			// character "6" also gets the 0.3 size and superscript. With
	                			// pointL 0, "110.25" and pointH 2 doubles "25". The text must be
	                			// at least pointH + pointL characters long, since setSpan rejects
	                			// a negative start.
	                			if (pointH > 0) {
	                				if (pointL <= 0) {
	                					newText.setSpan(new RelativeSizeSpan(2.0f), len-pointH, len, 0);
	                				} else {
	                					newText.setSpan(new RelativeSizeSpan(2.0f), len-(pointH + pointL), len, 0);
	                					newText.setSpan(new RelativeSizeSpan(0.3f), len-pointL, len, 0);
	                					newText.setSpan(new SuperscriptSpan(), len-pointL, len, 0);
	                				}
	                			}	            			
	            			
	        					txtView.setText(newText);

	        					// Set style
	        					setPriceStyle(txtView, q.getBidTrend(), q.getBidStability());
	        				}
	        				
	        				// Set up ask
	        				txtView = (TextView)view.findViewById(R.id.txtBoxAsk);
	        				// The ask uses the same span rules as the bid, with the precision
	        				// values read once above.
	        				if (txtView != null && q.formatAsk(-1) != null) {
	        					int len = q.formatAsk(-1).length();
	            				newText = new SpannableString(q.formatAsk(-1));
	            				if (pointH > 0) {
	                				if (pointL <= 0) {
	                					newText.setSpan(new RelativeSizeSpan(2.0f), len-pointH, len, 0);
	                				} else {
	                					newText.setSpan(new RelativeSizeSpan(2.0f), len-(pointH + pointL), len, 0);
	                					newText.setSpan(new RelativeSizeSpan(0.3f), len-pointL, len, 0);
	                					newText.setSpan(new SuperscriptSpan(), len-pointL, len, 0);
	                				}
	                			}	            			
	            			
	        					txtView.setText(newText);
	        					
	        					// Set style
	        					setPriceStyle(txtView, q.getAskTrend(), q.getAskStability());
	        				}

	        				String stringVal = q.formatDayHighAt(-1);
	        				
	        				// When the formatted high or low is null, its view is left unchanged,
	        				// so a recycled box keeps its previous value.
	        				if (stringVal != null) {
	        					txtView = (TextView)view.findViewById(R.id.txtHigh);
	        					txtView.setText(stringVal);
	                    	}
	                    	
	                    	// Get contract Low
	                    	stringVal = q.formatDayLowAt(-1);
	                        if (stringVal != null) {
	                        	txtView = (TextView)view.findViewById(R.id.txtLow);
		                        txtView.setText(stringVal);
	                        }
	        			}	        							
					}
					return view;
				}				
			}
			return null;
		}		
    } 
}
