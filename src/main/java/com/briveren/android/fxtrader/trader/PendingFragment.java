/*
 * Shows pending trade requests as table rows kept in step with lists pushed by the app's
 * DecodeThread. While resumed the fragment is registered as a table listener; onTable stores the
 * latest list and posts message 8 to a Handler made in onCreateView, whose handleMessage calls
 * refreshTable on that handler's thread. refreshTable reuses, adds and removes row views keyed by
 * request id, and scrolling the content pane drives the header pane.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.HistoryEntry;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.common.data.TableListener;
import com.briveren.android.fxtrader.common.ui.FXHorizontalScrollView;
import com.briveren.android.fxtrader.common.ui.ScrollViewListener;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

public class PendingFragment extends Fragment implements TableListener, ScrollViewListener, Runnable {

	private FxClientApp 				app					= null;
	private Handler						handler				= null;
	private LinkedHashMap<String, Quote> itemMap			= null;
	private Vector 						pendingRequests		= null;
	/**
	 * Row views now in the table, keyed by request id as a string; refreshTable adds and removes
	 * entries, while onCreateView and onDestroy clear it.
	 */
	private Hashtable<String, View> 	rowViews			= new Hashtable<String, View>();
	private Thread      				runner              = null;
	/**
	 * Volatile so the write in onDestroy is seen by the thread executing run.
	 */
	private volatile boolean					stopped 			= false;
	private TextView					retrieveLabel		= null;
	/**
	 * True between onResume and onPause, the same span in which the fragment listens to the
	 * decoder.
	 */
	private boolean						resumed				= false;
	private HorizontalScrollView 		headerScroll 		= null;
    private FXHorizontalScrollView 		contentScroll 		= null;	
    private SimpleDateFormat  			dateFormat   		= new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
	private TableLayout					table				= null;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
        Log.d( "FxClientApp", "PENDING REQUEST : onAttach" );
        
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
		 
	     app = (FxClientApp)getActivity().getApplicationContext();

	     Log.d( "FxClientApp", "PENDING REQUEST : onCreate" );
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
	    Log.v( "FxClientApp", "PENDING REQUEST : onCreateView()" );
	    
	    // Without a container no view, handler or scroll panes are created, so onTable only stores
	    // the list and no refresh is posted.
	    if (container == null)
		{
		    return null;
		}
		
		View v = inflater.inflate(R.layout.pending_list, container, false);
		
		table = (TableLayout)v.findViewById(R.id.listview);
		// Rows kept from an earlier view belong to its table, so the new table gets its own.
		rowViews.clear();
		
		// define message handler
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg != null)
				{
					switch (msg.what)
					{
						// Message 7 is accepted and ignored; only 8 rebuilds the table.
						case 7:
							break;
						case 8:
							refreshTable();					
							break;
					}
				}
			}
		};
		
    	headerScroll = (HorizontalScrollView)v.findViewById(R.id.svHeader);
    	
    	headerScroll.setOnTouchListener(new View.OnTouchListener() 
    	{
    	   public boolean onTouch(View v, MotionEvent event)
    	   {
    	       // consume all touches so the header is only scrolled along with the content
    	       return true;
    	   }
    	});
    	
    	contentScroll = (FXHorizontalScrollView)v.findViewById(R.id.svContent);
    	// Each content scroll reaches onScrollChanged, which copies only the x offset to the
    	// header so the columns stay aligned.
    	contentScroll.setScrollViewListener(this);
    	
  		retrieveLabel = (TextView)v.findViewById(R.id.lblRetreiveData);
    	
		return v;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	  
		Log.d( "FxClientApp", "PENDING REQUEST : onDestroy" );
		// Setting stopped ends the run loop at its next check; the interrupt cuts short its
		// one-second sleep.
		stopped = true;
					
		if (runner != null)
		{
		    Log.d("FxClientApp", "PENDING REQUEST : Stop runner");
		    runner.interrupt();
		}
		      
		runner = null;
	    
		if (rowViews != null)
			rowViews.clear();
	    
		rowViews      = null;
	    // With pendingRequests null, a refresh message still queued in the handler returns at
	    // refreshTable's first check and never reaches the nulled rowViews.
	    pendingRequests = null;    
	    itemMap       = null;
	    
		Log.d( "FxClientApp", "PENDING REQUEST : End onDestroy" );
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		Log.d( "FxClientApp", "PENDING REQUEST : End onDestroyView" );
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		Log.d( "FxClientApp", "PENDING REQUEST : End onDetach " );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
        Log.d( "FxClientApp", "PENDING REQUEST : onPause" );
        
        resumed = false;
        
        // unregister as table listener
        DecodeThread decoder = app.getDecoder();
        
        if (decoder != null)
        	decoder.removeListener(this);
	}
	
	@Override
	public void onResume()
	{
        super.onResume();
        	
        Log.d( "FxClientApp", "PENDING REQUEST : onResume" );
        resumed = true;
        
        // register as table listener
        DecodeThread decoder = app.getDecoder();
        
        if (decoder != null)
        	decoder.addListener(this);
        
	}

	@Override
	public void onStart()
	{
        super.onStart();
        
        Log.d( "FxClientApp", "PENDING REQUEST : onStart" );
        
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		Log.d( "FxClientApp", "PENDING REQUEST : onStop" );
	}
	
	@Override
	public void run()
	{
		// Loops once a second until onDestroy sets stopped; an interrupt only ends the current
		// sleep early.
		while (!stopped)
		{
			if (resumed)
			{
			}
			
			try {
			    Thread.sleep(1000L);
			}
			catch (InterruptedException ie) {
			}
		}
		
	    Log.d("FxClientApp", "PENDING REQUEST : End run");
	}
	
    @Override
    public void onScrollChanged(FXHorizontalScrollView scrollView, int x, int y, int oldx, int oldy)
    {
        headerScroll.scrollTo(x, 0);
    }
     
    private void refreshTable()
    {
    	// Reconciles rows with the list: every existing key starts in deletedViews, each key found
    	// in the list is taken out, unknown keys get a new row, and keys left over are removed at
    	// the end. For example, with rows 5 and 7 and a list holding 7 and 9, row 7 is updated in
    	// place, row 9 is inflated and appended, and row 5 is removed.
    	if (pendingRequests != null)
    	{
    		HashSet<String> deletedViews = new HashSet<String>();
    		deletedViews.addAll(rowViews.keySet());
    		LayoutInflater inflater = getActivity().getLayoutInflater();
    		
    		// The loading label is hidden once any list has arrived, even an empty one.
    		if (retrieveLabel != null)
    			retrieveLabel.setVisibility(View.GONE);
    		
    		for (int i = 0; i < pendingRequests.size(); i++)
    		{
    			HistoryEntry record = (HistoryEntry) pendingRequests.elementAt(i);
    			
    			if (record != null)
    			{
    		        String  key    = null;
    		        View    view   = null;
    		        
    		        key = String.valueOf(record.requestId);
    		        
    		        // row is still present, so it is not removed below
    		        deletedViews.remove(key);
    		        
					if (rowViews.containsKey(key))
						view = rowViews.get(key);
					else
					{
						// Inflating with table as parent gives the row the table's layout params
						// without attaching it; addView then appends it, so new rows go to the
						// bottom whatever their position in the list.
						view = inflater.inflate(R.layout.pend_content, table, false);
						table.addView(view);
						rowViews.put(key, view);
					}
								
					if (view != null)
					{
						// The lot is amount divided by contractSize, e.g. 200000 / 100000 = 2,
						// formatted by formatOneDecimal.
						String lot 	= CommonUtils.formatOneDecimal(record.amount / record.contractSize);
						TextView txt	= null;
						
						txt = (TextView)view.findViewById(R.id.txtContract);
					
    	    			if (txt != null)
    	    			{
        					txt.setText(CommonUtils.getCurrencyName(app, record.code));
        				}
    					
    					txt	= (TextView)view.findViewById(R.id.txtTradeDate);
    					
    	    			if (txt != null)
    	    			{
    	    				txt.setText(record.requestTime);
        				}
    					
    					txt	= (TextView)view.findViewById(R.id.txtAction);
    					
    	    			if (txt != null)
    	    			{
    	    				// Action values other than 0 and 1 leave the text the row already had.
    	    				if (record.action == 0)
    	    					txt.setText(R.string.msg_913);
    	    				else if (record.action == 1)
    	    					txt.setText(R.string.msg_910);
        				}
    					
    					txt		= (TextView)view.findViewById(R.id.txtStatus);
    					
    					if (txt != null)
    					{
    						// Status 1 and -1 have their own strings; every other value maps to
    						// msg_917.
    						txt.setText(record.status == 1 ? R.string.msg_916 :
    							(record.status == -1 ? R.string.msg_918 : R.string.msg_917));
    					}
    					
    					txt	= (TextView)view.findViewById(R.id.txtBuySell);
    					
    					if (txt != null)
    					{
    						txt.setText(record.buySell);

    						// The raw code set just above is replaced in every branch: B shows buy
    						// in green, S shows sell in red, anything else an empty white text.
    						if (record.buySell.equals("B"))
    						{
    							txt.setTextColor(Color.GREEN);
    							txt.setText(R.string.buy);
    						}
    						else if (record.buySell.equals("S"))
    						{
    							txt.setTextColor(Color.RED);
    							txt.setText(R.string.sell);
    						}
    						else
    						{
    							txt.setTextColor(Color.WHITE);
    							txt.setText("");
    						}
        				}

    					txt	= (TextView)view.findViewById(R.id.txtPrice);
    					
    					if (txt != null)
    					{
    						txt.setText(record.price);
        				}
    					
    					txt	= (TextView)view.findViewById(R.id.txtLot);
    					
    					if (txt != null)
    					{
    						txt.setText(lot);
        				}
    					
    					txt	= (TextView)view.findViewById(R.id.txtRemarks);
    					
    					if (txt != null)
    					{
    						txt.setText(record.text);
        				}					
					}
    			}
    		}

    		// remove all added views which do not exist anymore
    		Iterator<String> iter = deletedViews.iterator();
        	
        	while (iter.hasNext())
        	{
        		String key = iter.next();

        		if (key != null)
        		{
    				View view = rowViews.remove(key);
    				
    				if (view != null)
    				{
      					table.removeView(view);    					
    				}
        		}
        	}
    	}
    }

	@Override
	public void onTable(Vector list, Vector changed)
	{
		// The list is kept by reference, not copied, and read later by refreshTable on the
		// handler's thread.
		if (pendingRequests != null)
			pendingRequests = null;
			
		pendingRequests = list;
	    
		// The handler comes with the view, which a fragment without a container lacks.
		if (handler != null)
			handler.sendEmptyMessage(8);
	}

}
