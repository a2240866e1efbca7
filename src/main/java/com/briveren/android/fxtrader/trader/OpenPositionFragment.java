/*
 * Shows the user's open trading positions as a horizontally scrolling table, one row per position
 * id, with limit and stop prices taken from pending orders that reference that position. Three
 * listener callbacks feed it: positions arrive through onRows, orders through onRowsRemoved and
 * the quote map through onAccountsRemoved. Each callback stores its data in a field and posts
 * message 8 (rebuild the table) or 7 (push fresh prices into open dialogs) to a handler created
 * with the view. Tapping a row highlights it and opens a bottom menu to liquidate the position or
 * place a limit or stop order on the opposite side, subject to a wait period and enable flags kept
 * in shared preferences. Listeners are registered in onResume and removed in onPause, so data only
 * flows while the fragment is resumed.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.AccountsRemovedListener;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.common.data.QuoteRecord;
import com.briveren.android.fxtrader.common.data.RowsListener;
import com.briveren.android.fxtrader.common.data.RowsRemovedListener;
import com.briveren.android.fxtrader.common.data.TradeRecord2;
import com.briveren.android.fxtrader.common.ui.FXHorizontalScrollView;
import com.briveren.android.fxtrader.common.ui.ScrollViewListener;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class OpenPositionFragment extends Fragment implements RowsListener, RowsRemovedListener, AccountsRemovedListener, ScrollViewListener, Runnable{

	/**
	 * Set only in onCreateView when a container exists; the callbacks skip posting while it is
	 * null, so without a view no refresh is ever scheduled.
	 */
	private Handler handler;
	/**
	 * Quotes keyed by contract code, replaced as a whole by onAccountsRemoved and read by both
	 * dialogs and by message 7; null until that callback first runs and again after onDestroy.
	 */
	private LinkedHashMap<String, Quote> instruments = null;
	/**
	 * Latest QuoteRecord vector from onRows; refreshTable does nothing while this is null.
	 */
	private Vector positions = null;
	/**
	 * TradeRecord2 vector from onRowsRemoved; an order belongs to a position when its liqRef, as a
	 * string, equals the position id, and its stopLimit is 0 for limit or 1 for stop.
	 */
	private Vector orders = null;
	/**
	 * Position id to its table row, so each refresh reuses an existing row instead of inflating a
	 * new one.
	 */
	private Hashtable<String, View> rowViews = new Hashtable<String, View>(); 

	/**
	 * Volatile because run() reads it on the worker's thread while onDestroy sets it.
	 */
	private volatile boolean stopped = false;
	private Thread worker = null;
	private FxClientApp app = null;
	private SharedPreferences prefs;

	/**
	 * Contract of the last position whose menu opened; message 7 looks up its quote to reprice the
	 * open dialogs.
	 */
	private String contract = null;
	/**
	 * Side opposite the position ("S" for a B position, otherwise "B"); message 7 shows the ask
	 * for "B" and the bid for "S".
	 */
	private String oppositeSide = null;
	private String spareText = null;
	private String placeholderText = null;

	private ProgressDialog progressDialog = null;
	private Dialog menuDialog = null;
	private LiquidateDialog liquidateDialog = null;
	private AddOrderDialog manualOrderDialog = null;
	private TextView statusText = null;

	private boolean ready = false;
	private boolean resumed = false;

	private HorizontalScrollView headerScroll = null;
	private FXHorizontalScrollView contentScroll = null;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);

	private TableLayout table = null;
	/**
	 * Row highlighted by the last tap; its background is restored when the menu closes or is
	 * refused.
	 */
	private TableRow selectedRow = null;
	
	/**
	 * Starts with one empty entry, then appends the order number of each order whose symbol equals
	 * the contract, in vector order, so the list is never empty. Example: orders 101 EURUSD, 102
	 * GBPUSD, 103 EURUSD with contract EURUSD give ["", "101", "103"].
	 */
	private List<String> orderIdsFor(String contract){
		List<String> ids = new ArrayList<String>();
		ids.add("");
		for(int i = 0; i < orders.size(); i++){
			final TradeRecord2 tr = (TradeRecord2)orders.elementAt(i);
			if(tr != null){
				String ref = String.valueOf(tr.orderNo);
				if(tr.symbol.equals(contract)){
					ids.add(ref);
				}
			}
		}
		return ids;
	}

	/**
	 * Limit and stop cells are cleared first, then filled from orders whose liqRef matches the
	 * position id: stopLimit 0 goes to limit and 1 to stop. A later match overwrites an earlier one.
	 */
	private void showOrderPrices(final String posId, TextView limitPrice, TextView stopPrice){

		limitPrice.setText("");
		stopPrice.setText("");
		for(int i = 0; i < orders.size(); i++){
			final TradeRecord2 tr = (TradeRecord2)orders.elementAt(i);
			if(tr != null){
				// liqRef is turned into a string so it can match the string id; liqRef 5012
				// matches posId "5012".
				String liqRef = String.valueOf(tr.liqRef);
				if(liqRef.equals(posId)){
					String price = CommonUtils.formatDecimals(tr.openPrice,tr.digits);
					if(tr.stopLimit == 0){
						limitPrice.setText(price);
					}
					else if(tr.stopLimit == 1){
						stopPrice.setText(price);
					}
				}
			}
		}

	}


	/**
	 * True at the first order linked to posId with the given stopLimit code; the menu uses it to
	 * hide the limit (0) or stop (1) button when such an order already exists.
	 */
	private boolean hasOrder(final String posId, final int limitStop){
		for(int i = 0; i < orders.size(); i++){
			final TradeRecord2 tr = (TradeRecord2)orders.elementAt(i);
			if(tr != null){
				String liqRef = String.valueOf(tr.liqRef);
				if(liqRef.equals(posId) && tr.stopLimit == limitStop){
					return true;
					
				}
			}
		}
		return false;
	}


	/**
	 * Reconciles the table with positions: every id that already has a row starts as stale, each
	 * listed position clears its id and reuses or inflates its row, and rows still stale at the
	 * end are removed. Example: rows 1, 2, 3 and positions 2, 4 keep row 2, append row 4 at the
	 * bottom, and drop rows 1 and 3, so row order follows first appearance rather than vector
	 * order.
	 */
	private void refreshTable(){
		if (positions != null) {

			HashSet<String> staleIds = new HashSet<String>();
			// A separate set, so the removal loop below can delete from rowViews while iterating
			// without changing the collection it walks.
			staleIds.addAll(rowViews.keySet());
			LayoutInflater inflater = getActivity().getLayoutInflater();

			//Hide lblRetrieveData if it is visible.
			if(statusText != null){
				statusText.setVisibility(View.GONE);
			}
			
			for(int i = 0; i < positions.size(); i++){
				final QuoteRecord qr = (QuoteRecord)positions.elementAt(i);
				if(qr != null){

					final String posId = String.valueOf(qr.id);
					TableRow row = null;;
					staleIds.remove(posId);

					if(rowViews.containsKey(posId)){
						row = (TableRow)rowViews.get(posId);
					}
					else{
						// Not attached on inflate, so it is added explicitly and recorded in
						// rowViews under its id.
						row = (TableRow)inflater.inflate(R.layout.op_content, table, false);
						table.addView(row);
						rowViews.put(posId, row);
					}

					if(row != null){
						final QuoteRecord qr2 = (QuoteRecord)qr.clone();

						// The listener is replaced on every refresh, so a tap opens the menu with
						// the record captured at the latest refresh.
						row.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								if(v != null){
									v.setBackgroundColor(getResources().getColor(R.color.selected_row_bgcolor));
									selectedRow = (TableRow)v;
								}

								showPositionMenu(qr2);

							}
						});

						//Insert values to row
						final String lot = CommonUtils.formatOneDecimal(qr.quantity / qr.contractSize);
						final int digits = qr.digits;
						
						TextView t = (TextView)row.findViewById(R.id.txtRef);
						if(t != null){
							t.setText(posId);
						}

						t = (TextView)row.findViewById(R.id.txtContract);
						if(t != null){
							t.setText(CommonUtils.getCurrencyName(app, qr.code));
						}

						t = (TextView)row.findViewById(R.id.txtTradeDate);
						if(t != null){
							t.setText(qr.entryDate);
						}

						t = (TextView)row.findViewById(R.id.txtBuySell);
						if(t != null){
							int color = 0;
							// "B" shows Buy in green, "S" shows Sell in red, and any other value
							// leaves the cell blank in white.
							if(qr.buySell.equals("B")){
								t.setText(getResources().getString(R.string.buy));
								color = Color.GREEN;
							}
							else if(qr.buySell.equals("S")) {
								t.setText(getResources().getString(R.string.sell));
								color = Color.RED;
							}
							else {
								t.setText("");
								color = Color.WHITE;
							}
							t.setTextColor(color);
						}

						t = (TextView)row.findViewById(R.id.txtLot);
						if(t != null){
							t.setText(lot);
						}

						t = (TextView)row.findViewById(R.id.txtPrice);
						if(t != null){
							t.setText(CommonUtils.formatDecimals(qr.entryPrice, digits));
						}

						t = (TextView)row.findViewById(R.id.txtRevalueRate);
						if(t != null){
							t.setText(CommonUtils.formatDecimals(qr.currentPrice,digits));
						}

						t = (TextView)row.findViewById(R.id.txtPL);
						if(t != null){
							t.setText(CommonUtils.formatTwoDecimals(CommonUtils.roundTo(qr.profit,2,2)));
							int color = 0;
							// Zero profit counts as a gain for colouring.
							if(qr.profit >= 0){
								color = getResources().getColor(R.color.pl_gain_color);
							}
							else{
								color = getResources().getColor(R.color.pl_loss_color);
							}
							t.setTextColor(color);
						}

						t = (TextView)row.findViewById(R.id.txtCommission);
						if(t != null){
							t.setText(CommonUtils.formatTwoDecimals(CommonUtils.roundTo(qr.commission,2,2)));
						}

						TextView limit = (TextView)row.findViewById(R.id.txtLimit);
						TextView stop = (TextView)row.findViewById(R.id.txtStop);

						// Both cells are required because showOrderPrices clears and writes both.
						if(limit != null && stop != null){
							showOrderPrices(posId, limit, stop);
						}


					}

				}
			}

			//Remove unused rows
			for(String posId : staleIds){
				if(posId != null){
					TableRow row = (TableRow)rowViews.remove(posId);
					if(row != null){
						table.removeView(row);
					}
				}
			}

		}
	}	
	
	/**
	 * Each menu button calls this after its action, so the menu closes even when the action is
	 * disabled.
	 */
	public void dismissMenu(){
		if(menuDialog != null){
			menuDialog.dismiss();
			menuDialog = null;
		}
	}

	/**
	 * Opens only when more than RequestWaitPeriod seconds have passed since LastRequestTime in
	 * preferences. Example: wait 3, last 10000 ms, now 12500 ms gives 2500, which is not above
	 * 3000, so the menu is refused and the highlight cleared. With both defaults at 0 it always
	 * opens.
	 */
	public void showPositionMenu(final QuoteRecord qr){

		Date now = new Date();
		long sysTime = now.getTime();

		int requestWaitPeriod = prefs.getInt("RequestWaitPeriod", 0);
		// Both flags default to 1 (enabled) and are read once here, so the buttons act on the
		// values from when the menu opened.
		final boolean enabledDeal =  prefs.getInt("EnableDeal",1) == 1;
		final boolean enabledOrder =  prefs.getInt("EnableOrder",1) == 1;
		long lastRequestTime = prefs.getLong("LastRequestTime", 0);
		
		if(sysTime - lastRequestTime > (requestWaitPeriod*1000)){
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final String posId = String.valueOf(qr.id);
			final QuoteRecord qr2 = (QuoteRecord)qr.clone();
			final String strLimit = getResources().getString(R.string.btn_limit); 
			final String strStop = getResources().getString(R.string.btn_stop); 


			if(menuDialog != null){
				menuDialog = null;
			}

			menuDialog = new Dialog(getActivity());
			// Window features must be requested before setContentView adds content.
			menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			View vMenu = inflater.inflate(R.layout.menu_dialog, null);
			menuDialog.setContentView(vMenu);
			menuDialog.getWindow().setGravity(Gravity.BOTTOM);
			// Restores the row background however the menu closes, whether by a button or by
			// cancelling.
			menuDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					if(selectedRow != null){
						selectedRow.setBackgroundColor(getResources().getColor(R.color.main_bgcolor));
						selectedRow = null;
					}
				}
			});


			// Saved so handler message 7 can reprice the dialogs opened from this menu; any side
			// other than "B" yields "B".
			contract = qr.code;
			if(qr.buySell.equals("B")){ //Sell opposite
				oppositeSide = "S";
			}
			else{
				oppositeSide = "B";
			}

			final TextView titleText = (TextView)menuDialog.findViewById(R.id.lblTitle);
			final Button btnLiquidate = (Button)menuDialog.findViewById(R.id.btnFirst);
			final Button btnLimit = (Button)menuDialog.findViewById(R.id.btnSecond);
			final Button btnStop = (Button)menuDialog.findViewById(R.id.btnThird);


			titleText.setText(getResources().getString(R.string.ref) + " #" + posId);
			btnLiquidate.setText(getResources().getString(R.string.btn_liquidate));
			// "#s" in the button labels becomes the opposite side; a side other than B or S
			// keeps the labels as inflated.
			if(qr.buySell.equals("B")){
				btnLimit.setText(strLimit.replace("#s", getResources().getString(R.string.sell)));
				btnStop.setText(strStop.replace("#s",getResources().getString(R.string.sell)));
			}
			else if(qr.buySell.equals("S")){
				btnLimit.setText(strLimit.replace("#s", getResources().getString(R.string.buy)));
				btnStop.setText(strStop.replace("#s",getResources().getString(R.string.buy)));
			}

			if(hasOrder(String.valueOf(qr2.id), 0)){ //If there is a limit order, remove limit button
				btnLimit.setVisibility(View.GONE);
			}

			if(hasOrder(String.valueOf(qr2.id), 1)){ //If there is a stop order, remove stop button
				btnStop.setVisibility(View.GONE);
			}

			//Always make menu options clickable; the click handlers check the enabled flags
			btnLiquidate.setClickable(true);
			btnLimit.setClickable(true);
			btnStop.setClickable(true);

			//Add click listener
			btnLiquidate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// When dealing is disabled, the tap only closes the menu.
					if(enabledDeal){
						showLiquidateDialog(qr2);
					}
					dismissMenu();

				}
			});

			btnLimit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(enabledOrder){
						// "0" and "1" match the stopLimit codes that hasOrder and showOrderPrices
						// test.
						showManualOrder(qr2, "0");
					}
					dismissMenu();

				}
			});

			btnStop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(enabledOrder){
						showManualOrder(qr2, "1");
					}
					dismissMenu();

				}
			});


			menuDialog.show();

		}
		else{
			if(selectedRow != null){
				selectedRow.setBackgroundColor(getResources().getColor(R.color.main_bgcolor));
			}
			selectedRow = null;
		}


	}

	/**
	 * Any dialog still open is dismissed first so at most one order dialog exists; limitStop is "0"
	 * for limit, "1" for stop.
	 */
	public void showManualOrder(QuoteRecord qr, String limitStop) {

		if(manualOrderDialog != null){
			manualOrderDialog.dismiss();
		}

		manualOrderDialog = null;
		
		Log.d("FxClientApp", "OP showManualOrder : " + qr.code);

		if (qr != null) {
			// No dialog opens for a contract missing from the quote map.
			Quote quote = instruments.get(qr.code);
			if(quote != null){
				manualOrderDialog = new AddOrderDialog(getActivity(), R.style.MyDialog);
				// The order takes the opposite side, the lot size to one decimal, the position id
				// as its open reference, and the order numbers on the same contract as choices.
				manualOrderDialog.setOrderParamsWithOco(qr.accountCode,
						qr.code, //contract
						((qr.buySell.equals("B"))?"S":"B"), //sell opposite
						limitStop,
						CommonUtils.formatDecimals((qr.quantity)/qr.contractSize, 1),
						String.valueOf(qr.id), //open ref
						orderIdsFor(qr.code),
						quote); 
	
				// Clearing the field stops message 7 from updating a closed dialog and lets the
				// next call build a new one.
				manualOrderDialog.setOnDismissListener(new OnDismissListener() {
	
					@Override
					public void onDismiss(DialogInterface dialog) {
						manualOrderDialog.dismiss();
						manualOrderDialog = null;
					}
				});

				manualOrderDialog.show();
			}
		}
	}

	@Override
	public void onScrollChanged(FXHorizontalScrollView scrollView, int x,
			int y, int oldx, int oldy) {
		// Only the horizontal offset is mirrored; the header stays at y 0.
		headerScroll.scrollTo(x, 0);
	}



	@Override
	public void onRows(Vector rows, Vector changed, int mode) {
		if(this.positions != null){
			this.positions = null;
		}
		// The vector is kept as delivered and read later by refreshTable when message 8 is
		// handled.
		this.positions = rows;
		// The handler comes with the view, which a fragment without a container lacks.
		if (handler != null)
			handler.sendEmptyMessage(8);

	}



	public void showLiquidateDialog(QuoteRecord qr){
		if(liquidateDialog != null){
			liquidateDialog.dismiss();
		}

		liquidateDialog = null;

		// As in showManualOrder, no dialog opens for a contract without a quote.
		Quote quote = (qr != null) ? instruments.get(qr.code) : null;
		if (quote != null) {

			liquidateDialog = new LiquidateDialog(getActivity(), R.style.MyDialog);

			//Quote properties
			final int slippage = CommonUtils.toInt(prefs.getString(qr.code +"_slippage_max","-1"),-1);
			final int precisionOverride = quote.precisionOverride;
			final int digits = quote.digits;
			
			liquidateDialog.setPosition(qr, slippage,precisionOverride,digits);

			liquidateDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing the field stops message 7 from repricing a closed dialog.
					liquidateDialog.dismiss();
					liquidateDialog = null;

				}
			});
			liquidateDialog.show();
		}

	}


	@Override
	public void onAccountsRemoved(LinkedHashMap instruments) {
		// Message 7 reads the new map to reprice whichever dialogs are open.
		this.instruments = instruments;
		if (handler != null)
			handler.sendEmptyMessage(7);

	}

	@Override
	public void onRowsRemoved(Vector rows, Vector changed, int mode) {
		if(this.orders != null){
			this.orders = null;
		}
		// Message 8 redraws the rows so the limit and stop cells reflect the new orders.
		this.orders = rows;
		if (handler != null)
			handler.sendEmptyMessage(8);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("FxClientApp", "OP : onAttach");
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FxClientApp)getActivity().getApplicationContext();
		// Private preferences holding the menu wait period, the last request time, the enable
		// flags and the per-contract slippage.
		prefs = app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);

		Log.d("FxClientApp", "OP : onCreate");
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.v("FxClientApp", "OP : onCreateView()");

		if (container == null) {
			// Without a container there is no view hierarchy to create.
			return null;
		}

		

		View v = inflater.inflate(R.layout.op, container, false);

		
		table = (TableLayout)v.findViewById(R.id.listview);

		// Created here, before onResume registers the listeners that post to it, so those
		// callbacks find it set whenever a view was made.
		handler = new Handler(){

			@Override
			public void handleMessage(Message message) {
				if(message != null){
					if(message.what == 7){

						// The map may no longer hold the contract the dialogs were opened for.
						Quote quote = (contract != null && oppositeSide != null) ? instruments.get(contract) : null;
						if(quote != null){

							// For an opposite side of "B" the ask price is shown, otherwise the
							// bid.
							String enteredPrice = quote.pickLabel((oppositeSide.equals("B")));
							String price = ((oppositeSide.equals("B"))? quote.formatAsk(-1): quote.formatBid(-1));

							if(liquidateDialog != null){
								liquidateDialog.updatePrice(price, enteredPrice);
							}

							if(manualOrderDialog != null){
								manualOrderDialog.setQuote(quote);
							}
						}


					}
					else if(message.what == 8){
						refreshTable();
					}


				}
			}

		};

		headerScroll = (HorizontalScrollView)v.findViewById(R.id.svHeader);
		// The header only follows the content scroll; it ignores touches itself
		headerScroll.setOnTouchListener(new View.OnTouchListener() {    
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the header moves only through
				// onScrollChanged.
				return true;
			}
		});


		contentScroll = (FXHorizontalScrollView)v.findViewById(R.id.svContent);
		// Scroll changes of the content come back to onScrollChanged, which keeps the header
		// aligned.
		contentScroll.setScrollViewListener(this);
		// Stays visible until the first refresh hides it.
		statusText = (TextView)v.findViewById(R.id.lblRetreiveData);
		return v;
	}




	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("FxClientApp", "OP : onDestroy");

		// Set before the interrupt, so a worker woken from sleep sees it and leaves its loop.
		stopped = true;


		if(worker != null){
			Log.d("FxClientApp", "OP : Stop runner");
			worker.interrupt();
		}
		worker = null;

		if(rowViews != null){
			rowViews.clear();
		}
		rowViews = null;

		positions = null;
		instruments = null;

		Log.d("FxClientApp", "OP : End onDestroy");
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("FxClientApp", "OP : End onDestroyView");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("FxClientApp", "OP : End onDetach ");
	}





	@Override
	public void onPause() {
		super.onPause();

		Log.d("FxClientApp", "OP : onPause");

		resumed = false;

		DecodeThread decoder = app.getDecoder();
		if(decoder != null){
			// The casts choose the removeListener overload for each listener type this fragment
			// implements.
			decoder.removeListener((RowsListener)this);
			decoder.removeListener((AccountsRemovedListener)this);
			decoder.removeListener((RowsRemovedListener)this);
		}


	}






	@Override
	public void onResume() {
		super.onResume();


		Log.d("FxClientApp", "OP : onResume");

		resumed = true;


		//Add listeners again
		DecodeThread decoder = app.getDecoder();
		if(decoder != null){
			// Mirrors onPause, so callbacks arrive only between resume and pause.
			decoder.addListener((RowsListener)this);
			decoder.addListener((AccountsRemovedListener)this);
			decoder.addListener((RowsRemovedListener)this);
		}



	}






	@Override
	public void onStart() {
		super.onStart();
		Log.d("FxClientApp", "OP : onStart");
	}






	@Override
	public void onStop() {
		super.onStop();


		Log.d("FxClientApp", "OP : onStop");





	}





	@Override
	public void run() {


		// Sleeps in one-second steps until stopped is set; an interrupt ends the sleep early and
		// the loop rechecks the flag.
		while(!stopped){

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		Log.d("FxClientApp", "OP : End run");


	}





}
