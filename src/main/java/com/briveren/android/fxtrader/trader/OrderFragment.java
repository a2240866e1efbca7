/*
 * Shows the account's orders in a scrollable table whose spinner picks open orders (position 0),
 * executed history (1) or cancelled history (2). Three of the listener callbacks each replace one
 * stored vector and post message 8. The handler then redraws on its own thread, filtering the open
 * list against both histories first, and each update method returns unless the spinner is on its
 * own position. Rows are kept in orderRows by order number and reused across redraws and modes.
 * History requests go out on resume, on a date or type change, and from a background poller after
 * a reconnect; tapping an open row opens an edit/cancel menu.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.AccountsRemovedListener;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.OrdersListener;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.common.data.QuotesListener;
import com.briveren.android.fxtrader.common.data.RowsRemovedListener;
import com.briveren.android.fxtrader.common.data.TradeRecord2;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.common.ui.FXHorizontalScrollView;
import com.briveren.android.fxtrader.common.ui.ScrollViewListener;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Registered with the app's decoder for four callback interfaces only between onResume and
 * onPause. The Runnable is the body of the reconnect poller started in onCreate.
 */
public class OrderFragment extends Fragment implements QuotesListener, OrdersListener, RowsRemovedListener, AccountsRemovedListener, ScrollViewListener,
		Runnable {
	/**
	 * Application object cast in onCreate. It supplies the decoder, the connection state, the
	 * shared preferences, currency names and sendRequest.
	 */
	private FxClientApp app = null;
	/**
	 * Created in onCreateView without a Looper argument, so messages posted by the callbacks are
	 * handled on the thread that built the view. The callbacks are registered only in onResume,
	 * after this handler exists.
	 */
	private Handler handler = null;

	/**
	 * Quotes by symbol, replaced whole by onAccountsRemoved. showOrderDialog looks up an order's
	 * quote here and passes null while the map is unset or lacks the symbol.
	 */
	private LinkedHashMap<String, Quote> contracts = null;

	/**
	 * Each of these three vectors is replaced, never edited, by its callback: onRowsRemoved fills
	 * openOrders, onOrders fills executedOrders and onQuotes fills cancelledOrders. A null vector
	 * means no list has arrived yet, and each update method then draws nothing.
	 */
	private Vector openOrders = null;
	private Vector cancelledOrders = null;
	private Vector executedOrders = null;
	/**
	 * Table rows keyed by order number as a string. All three views share it, so a row for the
	 * same number is reused when the mode changes, and every redraw sets each column's visibility
	 * again to suit its own mode.
	 */
	private Hashtable<String, View> orderRows = new Hashtable<String, View>();

	/**
	 * Poller thread. stopRequested ends its loop and is volatile because onDestroy writes it from
	 * a different thread than the one that reads it.
	 */
	private Thread runner = null;
	private volatile boolean stopRequested = false;

	/**
	 * Picked date as Calendar fields. The month is zero-based, the same convention
	 * DatePickerDialog uses, so the fields pass straight back into showDatePicker.
	 */
	private int year = 0;
	private int month = 0;
	private int dayOfMonth = 0;

	private String selectedContract = null;

	private String contractFilter = null;
	private String sideFilter = null;
	private String typeFilter = null;
	/**
	 * Sent as both ends of the history date range and built from the three fields above. It is
	 * null until onCreateView, and requestHistory sends nothing while it is null.
	 */
	private String dateString = null;

	private String selectedOrderRef = null;
	private AddOrderDialog orderDialog = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Edit/cancel menu for a tapped row. dismissMenu closes it and clears this field.
	 */
	private Dialog menuDialog = null;

	private ImageButton searchButton = null;
	private Button dateButton = null;
	private TextView headerLabel = null;
	private Spinner typeSpinner = null;
	private TextView retrieveLabel = null;
	private boolean flag = false;
	/**
	 * True between onResume and onPause. The poller only watches the connection while this is set.
	 */
	private boolean resumed = false;
	private SharedPreferences preferences;

	/**
	 * Header columns, scrolled only by onScrollChanged to match contentScroll's x offset.
	 */
	private HorizontalScrollView headerScroll = null;
	private FXHorizontalScrollView contentScroll = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
	private TableLayout orderTable = null;

	/**
	 * Stores the picked date and rebuilds dateString with the same padding as onCreateView. It
	 * refetches only when a history mode is selected; in open-order mode the date is kept for
	 * later.
	 */
	private OnDateSetListener dateSetListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
			OrderFragment.this.year = year;
			OrderFragment.this.month = month;
			OrderFragment.this.dayOfMonth = dayOfMonth;
			// Month is zero-based, so index 8 is the last to take a leading zero. Index 2 with day
			// 5 gives the year followed by -03-05, plus a trailing space, while index 9 gives -10.
			String monthSeparator = OrderFragment.this.month < 9 ? "-0" : "-";
			String daySeparator = OrderFragment.this.dayOfMonth < 10 ? "-0" : "-";
			OrderFragment.this.dateString = OrderFragment.this.year + monthSeparator + (OrderFragment.this.month + 1) + daySeparator
					+ OrderFragment.this.dayOfMonth + " ";
			dateButton.setText(getResources().getString(R.string.date) + ": " + OrderFragment.this.dateString);
			if (typeSpinner.getSelectedItemPosition() != 0)
				refreshHistory();
		}
	};

	private View rootView = null;
	private TableRow selectedRow = null;

	public void onClick(View v) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("FxClientApp", "Order : onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The poller starts here, before any view exists. It only acts once resumed is set, and it
		// stops in onDestroy.
		this.app = (FxClientApp) getActivity().getApplicationContext();
		preferences = app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);
		Log.d("FxClientApp", "Order : onCreate");

		this.runner = new Thread(this);
		if (this.runner != null)
			this.runner.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("FxClientApp", "Order : onCreateView()");
		// Without a container the fragment builds no view and none of the view fields are
		// assigned.
		if (container == null)
			return null;

		rootView = inflater.inflate(R.layout.order, container, false);
		orderTable = (TableLayout) rootView.findViewById(R.id.listview);

		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg != null) {
					if (msg.what == 7) {
						Quote quote = (contracts != null) ? contracts.get(selectedContract) : null;
					} else if (msg.what == 4) {

					} else if (msg.what == 8) {
						// Cancelled and executed views are drawn before filtering, and filtering
						// runs before the open view, so the open table never shows an order found
						// in either history list.
						updateCancelledOrderView();
						updateExecutedOrderView();
						filterOpenOrders();
						updateOpenOrderView();
					}
				}
			}
		};

		headerScroll = (HorizontalScrollView) rootView.findViewById(R.id.svHeader);
		// The header only follows the content scroll; direct touches are swallowed
		headerScroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		contentScroll = (FXHorizontalScrollView) rootView.findViewById(R.id.svContent);
		contentScroll.setScrollViewListener(this);

		retrieveLabel = (TextView) rootView.findViewById(R.id.lblRetreiveData);

		// The range starts at the device's current date.
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		String monthSeparator = month < 9 ? "-0" : "-";
		String daySeparator = dayOfMonth < 10 ? "-0" : "-";
		TextView txt = (TextView) rootView.findViewById(R.id.lblType);
		txt.setText(getResources().getString(R.string.type) + ": ");
		dateString = year + monthSeparator + (month + 1) + daySeparator + dayOfMonth + " ";
		dateButton = (Button) rootView.findViewById(R.id.btnDate);
		dateButton.setText(getResources().getString(R.string.date) + ": " + dateString);
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		searchButton = (ImageButton) rootView.findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		typeSpinner = (Spinner) rootView.findViewById(R.id.cobType);
		typeSpinner.setSelection(0);
		if (typeSpinner != null) {
			// The spinner's entries come from a resource array. Their positions are the mode codes
			// used throughout: 0 open, 1 executed, 2 cancelled.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.orderhistory_array, R.layout.historytype_item);
			adapter.setDropDownViewResource(R.layout.historytype_adapter);
			typeSpinner.setAdapter(adapter);
		}

		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// onTypeChanged fetches or redraws for the new position before the buttons are
				// shown or hidden.
				onTypeChanged(position);
				// Open orders take no date, so the date and search buttons are hidden. The history
				// positions show them again with the current dateString.
				if (position == 0) {
					if (searchButton != null)
						searchButton.setVisibility(View.GONE);
					if (dateButton != null) {
						dateButton.setText("");
						dateButton.setVisibility(View.GONE);
					}
				} else {
					if (searchButton != null)
						searchButton.setVisibility(View.VISIBLE);
					if (dateButton != null) {
						dateButton.setText(getResources().getString(R.string.date) + ": " + dateString);
						dateButton.setVisibility(View.VISIBLE);
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("FxClientApp", "Order : onDestroy");

		// Setting the flag and then interrupting wakes the poller from its sleep. Its catch block
		// is empty, so the flag check is what ends the loop.
		this.stopRequested = true;
		if (this.runner != null) {
			Log.d("FxClientApp", "Order : Stop runner");
			this.runner.interrupt();
			this.runner = null;
		}
		// Open dialogs go with the activity. The row highlight is dropped first, as the menu's
		// dismiss listener would reach the resources after the fragment is detached.
		this.selectedRow = null;
		dismissMenu();
		if (this.orderDialog != null)
			this.orderDialog.dismiss();
		if (this.orderRows != null) {
			this.orderRows.clear();
		}

		this.orderRows = null;
		this.openOrders = null;
		this.cancelledOrders = null;
		this.executedOrders = null;
		this.contracts = null;
		Log.d("FxClientApp", "Order : End onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The rows belong to the table that goes with this view, so a new view builds its own.
		this.orderRows.clear();
		Log.d("FxClientApp", "Order : End onDestroyView");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("FxClientApp", "Order : End onDetach ");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("FxClientApp", "Order : onPause");
		this.resumed = false;
		// Unregistering here means no callback replaces the vectors or posts to the handler while
		// the fragment is paused. The casts pick the add/remove overload for each listener
		// interface.
		DecodeThread decoder = app.getDecoder();
		if (decoder != null) {
			decoder.removeListener((RowsRemovedListener) this);
			decoder.removeListener((QuotesListener) this);
			decoder.removeListener((OrdersListener) this);
			decoder.removeListener((AccountsRemovedListener) this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("FxClientApp", "Order : onResume");
		resumed = true;
		DecodeThread decoder = app.getDecoder();
		if (decoder != null) {
			decoder.addListener((RowsRemovedListener) this);
			decoder.addListener((QuotesListener) this);
			decoder.addListener((OrdersListener) this);
			decoder.addListener((AccountsRemovedListener) this);
		}
		// Both history requests go out on each resume, whatever the mode. The open view also
		// depends on these lists through isOpenOrder.
		this.requestHistory(1);
		this.requestHistory(2);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("FxClientApp", "Order : onStart");
		// In a history mode the selected type is fetched again on every start.
		if (typeSpinner.getSelectedItemPosition() != 0) {
			refreshHistory();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("FxClientApp", "Order : onStop");
	}

	/**
	 * Sends one cancel request for orderNo, with every other entry fixed. The reply is not awaited
	 * here: the table changes only when a later callback delivers new lists.
	 */
	private void cancelOrder(String orderNo) {
		PropertyStore request = new PropertyStore(2, 11);
		request.addEntry("gc", "");
		request.addEntry("type", "1");
		request.addEntry("reply", "accept");
		request.addEntry("orderno", orderNo);
		request.addEntry("liqmethod", "-1");
		request.addEntry("override", "1");
		request.addEntry("orid", "SYS");
		request.addEntry("orpwd", "");
		request.addEntry("direct", "n");
		request.addEntry("autodeal", "1");
		request.addEntry("order", "cancel");
		request.addEntry("otype", "0");
		request.addEntry("liqref", "");
		request.addEntry("ocoref", "-1");
		request.addEntry("liqrate", "");
		request.addEntry("trail", "-1");
		request.addEntry("comment", "");
		request.addEntry("autogen", "");
		app.sendRequest(request);
	}

	/**
	 * Reads the spinner position rather than the index argument. In a history mode the redraw
	 * follows when the reply's callback posts message 8.
	 */
	private void onTypeChanged(int index) {
		if (typeSpinner.getSelectedItemPosition() != 0) {
			refreshHistory();
		} else {
			// Open orders need no request; the kept list is redrawn in place of the history.
			this.handler.sendEmptyMessage(8);
		}
	}

	/**
	 * Reconciles the table with openOrders. removeSet starts with every existing row key, each
	 * listed order removes its own key, and the keys left at the end are the rows to delete.
	 * Example: existing rows 5 and 7 and a list holding 7 and 9 update row 7, inflate row 9 and
	 * remove row 5.
	 */
	private void updateOpenOrderView() {
		if (openOrders == null)
			return;
		if ((typeSpinner.getSelectedItemPosition()) != 0) {
			return;
		}

		Log.v("FxClientApp", "Order : UpdateOrderView: " + typeSpinner.getSelectedItemPosition() + " noOfOrder:" + openOrders.size());
		HashSet<String> removeSet = new HashSet<String>();
		removeSet.addAll(orderRows.keySet());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		if (retrieveLabel != null)
			retrieveLabel.setVisibility(View.GONE);

		// Header columns are toggled to match the cells set below: the date column is hidden,
		// while the limit, stop, good-till, liquidation, open-ref and OCO-ref columns are shown.
		TextView txtLbl = (TextView) rootView.findViewById(R.id.lblDate);
		if (txtLbl != null)
			txtLbl.setVisibility(View.GONE);
		txtLbl = (TextView) rootView.findViewById(R.id.lblLimit);
		if (txtLbl != null)
			txtLbl.setVisibility(View.VISIBLE);
		txtLbl = (TextView) rootView.findViewById(R.id.lblStop);
		if (txtLbl != null)
			txtLbl.setVisibility(View.VISIBLE);

		txtLbl = (TextView) rootView.findViewById(R.id.lblGoodTill);
		if (txtLbl != null)
			txtLbl.setVisibility(View.VISIBLE);

		txtLbl = (TextView) rootView.findViewById(R.id.lblLiqMethod);
		if (txtLbl != null)
			txtLbl.setVisibility(View.VISIBLE);

		txtLbl = (TextView) rootView.findViewById(R.id.lblOpenRef);
		if (txtLbl != null)
			txtLbl.setVisibility(View.VISIBLE);

		txtLbl = (TextView) rootView.findViewById(R.id.lblOCORef);
		if (txtLbl != null)
			txtLbl.setVisibility(View.VISIBLE);

		for (int i = 0; i < openOrders.size(); i++) {
			TradeRecord2 order = (TradeRecord2) openOrders.elementAt(i);
			if (order == null)
				continue;
			// Orders found in either history are skipped here even if filterOpenOrders has not yet
			// dropped them from the list.
			if (!this.isOpenOrder(order.orderNo))
				continue;

			String ordNo = String.valueOf(order.orderNo);
			removeSet.remove(ordNo);
			TableRow row = null;
			if (orderRows.containsKey(ordNo)) {
				row = (TableRow) orderRows.get(ordNo);
			} else {
				row = (TableRow) inflater.inflate(R.layout.order_content, orderTable, false);
				orderTable.addView(row);
				orderRows.put(ordNo, row);
			}

			if (row != null) {
				// The listener is set again on each redraw. ordNo is captured per row, so the menu
				// receives that row's own order number.
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v != null) {
							v.setBackgroundColor(getResources().getColor(R.color.selected_row_bgcolor));
							selectedRow = (TableRow) v;
						}
						showOrderMenu(ordNo);
						selectedOrderRef = ordNo;
					}
				});
				// Lot is volume divided by contractSize, shown with one decimal. digits sets the
				// precision of the price columns.
				String lot = CommonUtils.formatOneDecimal(order.volume / order.contractSize);
				int digits = order.digits;

				TextView txt = (TextView) row.findViewById(R.id.txtDate);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtLimit);
				if (txt != null) {
					// Only a nonzero take-profit or stop-loss is written to its cell, formatted to
					// the order's digits.
					if (order.takeProfit != 0)
						txt.setText(CommonUtils.formatDecimals(order.takeProfit, digits));
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtStop);
				if (txt != null) {
					if (order.stopLoss != 0)
						txt.setText(CommonUtils.formatDecimals(order.stopLoss, digits));
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtGoodTill);
				if (txt != null) {
					// Type 2 shows the day-end label. Any other type shows goodTillTime as the
					// good-till text.
					if (order.goodTillType == 2) {
						txt.setText(R.string.dayend);
					} else {
						txt.setText(order.goodTillTime);
					}
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtLiqMethod);
				// Codes 0 to 3 map to new, LIFO, FIFO and manual; any other code writes no text.
				if (txt != null) {
					if (order.liqMethod == 1) {
						txt.setText(R.string.lifo);
					} else if (order.liqMethod == 2) {
						txt.setText(R.string.fifo);
					} else if (order.liqMethod == 0) {
						txt.setText(R.string.strnew);
					} else if (order.liqMethod == 3) {
						txt.setText(R.string.manual);
					}
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtOpenRef);
				if (txt != null) {
					// Open and OCO refs are written only when nonzero.
					if (order.liqRef != 0)
						txt.setText(String.valueOf(order.liqRef));
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtOcoRef);
				if (txt != null) {
					if (order.ocoRef != 0)
						txt.setText(String.valueOf(order.ocoRef));
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtRef);
				if (txt != null)
					txt.setText(ordNo);
				txt = (TextView) row.findViewById(R.id.txtContract);
				if (txt != null)
					txt.setText(CommonUtils.getCurrencyName(app, order.symbol));
				txt = (TextView) row.findViewById(R.id.txtTradeDate);
				if (txt != null) {
					txt.setText(order.openTime);
				}
				txt = (TextView) row.findViewById(R.id.txtBuySell);
				if (txt != null) {
					int color = 0;
					// Only "B" and "S" map to buy and sell. Any other side gives blank white
					// text.
					if (order.buySell.equals("B")) {
						txt.setText(R.string.buy);
						color = Color.GREEN;
					} else if (order.buySell.equals("S")) {
						txt.setText(R.string.sell);
						color = Color.RED;
					} else {
						txt.setText("");
						color = Color.WHITE;
					}
					txt.setTextColor(color);
				}
				txt = (TextView) row.findViewById(R.id.txtLot);
				if (txt != null)
					txt.setText(lot);
				txt = (TextView) row.findViewById(R.id.txtPrice);
				if (txt != null)

					txt.setText(CommonUtils.formatDecimals(order.openPrice, digits));
				// A stopLimit of 0 labels the order as a limit; any other value labels it as a
				// stop.
				txt = (TextView) row.findViewById(R.id.txtLimitOrStop);
				if (txt != null)
					txt.setText(order.stopLimit == 0 ? R.string.limit : R.string.stop);
			}
		}

		// Rows left in removeSet belong to orders no longer listed, or to another mode's list.
		// They are dropped from both the map and the table.
		for (String key : removeSet) {
			if (key != null) {
				TableRow row = (TableRow) orderRows.remove(key);
				if (row != null) {
					orderTable.removeView(row);
				}
			}
		}
	}

	/**
	 * Type 1 sends a request built as PropertyStore(2, 10) and type 2 one built as
	 * PropertyStore(2, 11). Both cover the single day in dateString as from-date and to-date, with
	 * empty contract and side entries.
	 */
	private void requestHistory(int type) {
		if (dateString == null)
			return;
		PropertyStore request = null;
		switch (type) {
		case 1:
			request = new PropertyStore(2, 10);
			break;
		case 2:
			request = new PropertyStore(2, 11);
		}
		request.addEntry("gc", "");
		request.addEntry("type", "2");
		request.addEntry("b/s", "");
		request.addEntry("ga", "0");
		request.addEntry("fd", this.dateString);
		request.addEntry("td", this.dateString);
		request.addEntry("contract", "");
		request.addEntry("role", "2");
		app.sendRequest(request);
	}

	/**
	 * Uses the same reconciliation as the open view but draws only at spinner position 1. No order
	 * is skipped and no click listener is set here.
	 */
	private void updateExecutedOrderView() {
		if (executedOrders == null)
			return;
		if ((typeSpinner.getSelectedItemPosition()) != 1) {
			return;
		}
		HashSet<String> removeSet = new HashSet<String>();
		removeSet.addAll(orderRows.keySet());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		if (retrieveLabel != null)
			retrieveLabel.setVisibility(View.GONE);
		// The date header is relabelled for execution dates, and the columns used only by open
		// orders are hidden.
		TextView txtLbl = (TextView) rootView.findViewById(R.id.lblDate);
		if (txtLbl != null) {
			txtLbl.setText(R.string.execdate);
			txtLbl.setVisibility(View.VISIBLE);
		}

		txtLbl = (TextView) rootView.findViewById(R.id.lblLimit);
		if (txtLbl != null)
			txtLbl.setVisibility(View.GONE);
		txtLbl = (TextView) rootView.findViewById(R.id.lblStop);
		if (txtLbl != null)
			txtLbl.setVisibility(View.GONE);

		txtLbl = (TextView) rootView.findViewById(R.id.lblGoodTill);
		if (txtLbl != null)
			txtLbl.setVisibility(View.GONE);
		txtLbl = (TextView) rootView.findViewById(R.id.lblLiqMethod);
		if (txtLbl != null)
			txtLbl.setVisibility(View.GONE);
		txtLbl = (TextView) rootView.findViewById(R.id.lblOpenRef);
		if (txtLbl != null)
			txtLbl.setVisibility(View.GONE);
		txtLbl = (TextView) rootView.findViewById(R.id.lblOCORef);
		if (txtLbl != null)
			txtLbl.setVisibility(View.GONE);

		// Executed rows show the date column from executed and hide the limit, stop, good-till,
		// liquidation and reference columns.
		for (int i = 0; i < executedOrders.size(); i++) {
			TradeRecord2 order = (TradeRecord2) executedOrders.elementAt(i);
			if (order == null)
				continue;

			String ordNo = String.valueOf(order.orderNo);
			// Removing the key marks this row as kept, so the cleanup loop at the end leaves it in
			// place.
			removeSet.remove(ordNo);
			TableRow row = null;
			if (orderRows.containsKey(ordNo)) {
				row = (TableRow) orderRows.get(ordNo);
			} else {
				row = (TableRow) inflater.inflate(R.layout.order_content, orderTable, false);
				orderTable.addView(row);
				orderRows.put(ordNo, row);
			}

			if (row != null) {
				// Lot and price digits are derived the same way as in the open view.
				String lot = CommonUtils.formatOneDecimal(order.volume / order.contractSize);
				int digits = order.digits;

				TextView txt = (TextView) row.findViewById(R.id.txtDate);
				if (txt != null) {
					txt.setText(order.executed);
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtLimit);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtStop);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtGoodTill);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtLiqMethod);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtOpenRef);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtOcoRef);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtRef);
				if (txt != null)
					txt.setText(ordNo);
				txt = (TextView) row.findViewById(R.id.txtContract);
				if (txt != null)
					txt.setText(CommonUtils.getCurrencyName(app, order.symbol));

				txt = (TextView) row.findViewById(R.id.txtTradeDate);
				if (txt != null) {
					txt.setText(order.openTime);
				}

				txt = (TextView) row.findViewById(R.id.txtBuySell);
				if (txt != null) {
					int color = 0;
					if (order.buySell.equals("B")) {
						txt.setText(R.string.buy);
						color = Color.GREEN;
					} else if (order.buySell.equals("S")) {
						txt.setText(R.string.sell);
						color = Color.RED;
					} else {
						txt.setText("");
						color = Color.WHITE;
					}
					txt.setTextColor(color);
				}
				txt = (TextView) row.findViewById(R.id.txtLot);
				if (txt != null)
					txt.setText(lot);
				txt = (TextView) row.findViewById(R.id.txtPrice);
				if (txt != null)

					txt.setText(CommonUtils.formatDecimals(order.openPrice, digits));
				txt = (TextView) row.findViewById(R.id.txtLimitOrStop);
				if (txt != null)
					txt.setText(order.stopLimit == 0 ? R.string.limit : R.string.stop);
			}
		}

		for (String key : removeSet) {
			if (key != null) {
				TableRow row = (TableRow) orderRows.remove(key);
				if (row != null) {
					orderTable.removeView(row);
				}
			}
		}
	}

	/**
	 * Draws only at spinner position 2. Unlike the executed view, it keeps the good-till and
	 * liquidation columns visible alongside the cancellation date.
	 */
	private void updateCancelledOrderView() {
		if (cancelledOrders == null)
			return;
		if ((typeSpinner.getSelectedItemPosition()) != 2) {
			return;
		}
		Log.v("FxClientApp", "Order : UpdateCancelledOrderHistoryView: " + typeSpinner.getSelectedItemPosition() + " noOfCancelledOrder:"
				+ cancelledOrders.size());
		HashSet<String> removeSet = new HashSet<String>();
		removeSet.addAll(orderRows.keySet());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		if (retrieveLabel != null)
			retrieveLabel.setVisibility(View.GONE);
		// The date header is relabelled for cancellation dates.
		TextView txtLbl = (TextView) rootView.findViewById(R.id.lblDate);
		if (txtLbl != null) {
			txtLbl.setText(R.string.candate);
			txtLbl.setVisibility(View.VISIBLE);
		}

		txtLbl = (TextView) rootView.findViewById(R.id.lblLimit);
		if (txtLbl != null)
			txtLbl.setVisibility(View.GONE);
		txtLbl = (TextView) rootView.findViewById(R.id.lblStop);
		if (txtLbl != null)
			txtLbl.setVisibility(View.GONE);

		txtLbl = (TextView) rootView.findViewById(R.id.lblGoodTill);
		if (txtLbl != null) {
			txtLbl.setVisibility(View.VISIBLE);
		}
		txtLbl = (TextView) rootView.findViewById(R.id.lblLiqMethod);
		if (txtLbl != null) {
			txtLbl.setVisibility(View.VISIBLE);
		}

		txtLbl = (TextView) rootView.findViewById(R.id.lblOpenRef);
		if (txtLbl != null) {
			txtLbl.setVisibility(View.GONE);
		}

		txtLbl = (TextView) rootView.findViewById(R.id.lblOCORef);
		if (txtLbl != null) {
			txtLbl.setVisibility(View.GONE);
		}

		for (int i = 0; i < cancelledOrders.size(); i++) {
			TradeRecord2 order = (TradeRecord2) cancelledOrders.elementAt(i);
			if (order == null)
				continue;

			String ordNo = String.valueOf(order.orderNo);
			removeSet.remove(ordNo);
			TableRow row = null;
			if (orderRows.containsKey(ordNo)) {
				row = (TableRow) orderRows.get(ordNo);
			} else {
				row = (TableRow) inflater.inflate(R.layout.order_content, orderTable, false);
				orderTable.addView(row);
				orderRows.put(ordNo, row);
			}

			if (row != null) {
				String lot = CommonUtils.formatOneDecimal(order.volume / order.contractSize);
				int digits = order.digits;

				TextView txt = (TextView) row.findViewById(R.id.txtDate);
				if (txt != null) {
					txt.setText(order.cancelled);
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtLimit);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtStop);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtGoodTill);
				if (txt != null) {
					// Good-till type 2 shows the day-end label, the same rule the open view
					// applies.
					if (order.goodTillType == 2) {
						txt.setText(R.string.dayend);
					} else {
						txt.setText(order.goodTillTime);
					}
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtLiqMethod);
				if (txt != null) {
					// This view writes literal labels for codes 0 to 2, where the open view uses
					// string resources; code 3 still comes from resources.
					if (order.liqMethod == 1) {
						txt.setText("LIFO");
					} else if (order.liqMethod == 2) {
						txt.setText("FIFO");
					} else if (order.liqMethod == 0) {
						txt.setText("new");
					} else if (order.liqMethod == 3) {
						txt.setText(R.string.manual);
					}
					txt.setVisibility(View.VISIBLE);
				}

				txt = (TextView) row.findViewById(R.id.txtOpenRef);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtOcoRef);
				if (txt != null) {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) row.findViewById(R.id.txtRef);
				if (txt != null)
					txt.setText(ordNo);
				txt = (TextView) row.findViewById(R.id.txtContract);
				if (txt != null)
					txt.setText(CommonUtils.getCurrencyName(app, order.symbol));

				txt = (TextView) row.findViewById(R.id.txtTradeDate);
				if (txt != null) {
					txt.setText(order.openTime);
				}

				txt = (TextView) row.findViewById(R.id.txtBuySell);
				if (txt != null) {
					int color = 0;
					if (order.buySell.equals("B")) {
						txt.setText(R.string.buy);
						color = Color.GREEN;
					} else if (order.buySell.equals("S")) {
						txt.setText(R.string.sell);
						color = Color.RED;
					} else {
						txt.setText("");
						color = Color.WHITE;
					}
					txt.setTextColor(color);
				}
				txt = (TextView) row.findViewById(R.id.txtLot);
				if (txt != null)
					txt.setText(lot);
				txt = (TextView) row.findViewById(R.id.txtPrice);
				if (txt != null)

					txt.setText(CommonUtils.formatDecimals(order.openPrice, digits));
				txt = (TextView) row.findViewById(R.id.txtLimitOrStop);
				if (txt != null)
					txt.setText(order.stopLimit == 0 ? R.string.limit : R.string.stop);
			}
		}

		for (String key : removeSet) {
			if (key != null) {
				TableRow row = (TableRow) orderRows.remove(key);
				if (row != null) {
					orderTable.removeView(row);
				}
			}
		}
	}

	/**
	 * An order counts as open unless its ref, kept in the type field, appears in the cancelled or
	 * executed list. Both lists are scanned linearly on every call; a list not yet received holds
	 * no order.
	 */
	public boolean isOpenOrder(int orderId) {
		for (int i = 0; this.cancelledOrders != null && i < this.cancelledOrders.size(); i++) {
			TradeRecord2 order = (TradeRecord2) this.cancelledOrders.elementAt(i);
			if (order == null)
				continue;
			if (orderId == order.orderNo)
				return (false);
		}
		for (int i = 0; this.executedOrders != null && i < this.executedOrders.size(); i++) {
			TradeRecord2 order = (TradeRecord2) this.executedOrders.elementAt(i);
			if (order == null)
				continue;
			if (orderId == order.orderNo)
				return (false);
		}
		return (true);
	}

	/**
	 * The spinner position doubles as the history type, so callers reach this only in positions 1
	 * and 2.
	 */
	private void refreshHistory() {
		requestHistory(typeSpinner.getSelectedItemPosition());
	}

	/**
	 * Both the date and the search button open the picker, and nothing happens in open-order mode.
	 * The dialog starts at the last picked date.
	 */
	public void showDatePicker() {
		if (typeSpinner.getSelectedItemPosition() == 0)
			return;
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, dayOfMonth);
		dialog.show();
	}

	/**
	 * Linear scan by order number. It returns null when no listed open order matches, which
	 * showOrderDialog treats as nothing to show.
	 */
	public TradeRecord2 findOpenOrder(int orderRef) {
		for (int i = 0; i < this.openOrders.size(); i++) {
			TradeRecord2 order = (TradeRecord2) this.openOrders.elementAt(i);
			if (order == null)
				continue;
			if (orderRef == order.orderNo)
				return (order);
		}
		return (null);
	}

	/**
	 * Builds the choices for linking refs, starting with an empty entry. Only orders on contractID
	 * count: the edited order adds its own ocoRef if positive, and any other order adds its ref
	 * only if it has no positive open or OCO ref. Example: editing 12 (ocoRef 15) with 20 (no
	 * refs) and 21 (ocoRef 12) on the same contract, and 30 on another, gives "", "15", "20".
	 */
	public List<String> getLinkedOrderRefs(String editedRef, String contractID) {
		List<String> refs = new ArrayList<String>();
		refs.add("");
		for (int i = 0; i < this.openOrders.size(); i++) {
			TradeRecord2 order = (TradeRecord2) this.openOrders.elementAt(i);
			if (order == null)
				continue;
			String orderRef = String.valueOf(order.orderNo);
			String curContractID = order.symbol;
			int openRef = order.liqRef;
			int ocoRef = order.ocoRef;
			if (!curContractID.equals(contractID))
				continue;

			if (orderRef.equals(editedRef)) {
				if (ocoRef > 0)
					refs.add(String.valueOf(ocoRef));
			} else {
				if (openRef > 0 || ocoRef > 0)
					continue;
				refs.add(orderRef);
			}
		}
		return (refs);
	}

	/**
	 * Clearing the field lets showOrderMenu, the menu buttons and onDestroy call this more than
	 * once.
	 */
	public void dismissMenu() {
		if (this.menuDialog != null) {
			this.menuDialog.dismiss();
			this.menuDialog = null;
		}
	}

	/**
	 * Any earlier edit dialog is dismissed first, so only the newest one is tracked in
	 * orderDialog. A null order leaves none open.
	 */
	public void showOrderDialog(TradeRecord2 order) {
		if (this.orderDialog != null) {
			this.orderDialog.dismiss();
		}

		this.orderDialog = null;
		if (order == null)
			return;
		Quote quote = null;
		if (this.contracts != null)
			quote = this.contracts.get(order.symbol);

		this.orderDialog = new AddOrderDialog(this.getActivity(), R.style.MyDialog);
		this.orderDialog.bindOrder(order, quote, this.getLinkedOrderRefs(String.valueOf(order.orderNo), order.symbol), true);
		// The dismiss listener clears orderDialog, so a later showOrderDialog or onDestroy finds
		// no stale dialog.
		this.orderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				orderDialog.dismiss();
				orderDialog = null;
			}
		});
		this.orderDialog.show();
	}

	/**
	 * Only x is copied, keeping the header columns aligned with the content columns.
	 */
	@Override
	public void onScrollChanged(FXHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
		headerScroll.scrollTo(x, 0);
	}

	/**
	 * If EnableOrder holds anything but 1 (the default is 1), the tap only clears the highlight.
	 * Otherwise a title-less dialog at the bottom of the screen offers edit and cancel for ref,
	 * with the third button hidden.
	 */
	public void showOrderMenu(final String ref) {
		boolean enableOrder = preferences.getInt("EnableOrder", 1) == 1;
		if (!enableOrder) {
			if (selectedRow != null) {
				selectedRow.setBackgroundColor(getResources().getColor(R.color.main_bgcolor));
				selectedRow = null;
			}
			return;
		}

		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		if (this.menuDialog != null) {
			this.menuDialog = null;
		}

		this.menuDialog = new Dialog(this.getActivity());
		this.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.menuDialog.setContentView(inflater.inflate(R.layout.menu_dialog, null));
		this.menuDialog.getWindow().setGravity(Gravity.BOTTOM);
		// Dismissing the menu by any path, including the two buttons below, restores the row's
		// normal background.
		this.menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (selectedRow != null) {
					selectedRow.setBackgroundColor(getResources().getColor(R.color.main_bgcolor));
					selectedRow = null;
				}
			}
		});

		TextView lblTitle = (TextView) this.menuDialog.findViewById(R.id.lblTitle);
		Button btnFirst = (Button) this.menuDialog.findViewById(R.id.btnFirst);
		Button btnSecond = (Button) this.menuDialog.findViewById(R.id.btnSecond);
		Button btnThird = (Button) this.menuDialog.findViewById(R.id.btnThird);

		lblTitle.setText(getResources().getString(R.string.ref) + " #" + ref);
		btnFirst.setText(R.string.btn_edit_order);
		btnSecond.setText(R.string.btn_cancel_order);
		btnThird.setVisibility(View.GONE);

		btnFirst.setClickable(true);
		btnSecond.setClickable(true);

		btnFirst.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ref came from String.valueOf of an int order number, so parsing returns that
				// same number for the lookup.
				showOrderDialog(findOpenOrder(Integer.parseInt(ref)));
				dismissMenu();
			}
		});
		btnSecond.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelOrder(ref);
				dismissMenu();
			}
		});

		this.menuDialog.show();
	}

	@Override
	public void onQuotes(Vector orders, Vector changed) {
		if (this.cancelledOrders != null)
			this.cancelledOrders = null;
		// The orders vector becomes the cancelled-history list, and message 8 redraws on the
		// handler's thread.
		this.cancelledOrders = orders;
		this.handler.sendEmptyMessage(8);
	}

	@Override
	public void onAccountsRemoved(LinkedHashMap contracts) {
		// The map is read later by showOrderDialog to find the order's quote.
		this.contracts = contracts;
		this.handler.sendEmptyMessage(7);
	}

	@Override
	public void onOrders(Vector newOrders, Vector updatedOrders) {
		if (this.executedOrders != null)
			this.executedOrders = null;
		// newOrders becomes the executed-history list, and the open list is filtered against it on
		// the next redraw.
		this.executedOrders = newOrders;
		this.handler.sendEmptyMessage(8);
	}

	/**
	 * Builds a new vector and swaps the reference rather than removing in place while iterating.
	 * It holds the lock that onRowsRemoved takes, so a list delivered meanwhile is not overwritten.
	 */
	public synchronized void filterOpenOrders() {
		if (this.openOrders == null)
			return;
		Vector newList = new Vector();
		for (int i = 0; i < this.openOrders.size(); i++) {
			TradeRecord2 order = (TradeRecord2) this.openOrders.elementAt(i);
			if (order == null)
				continue;
			// Example: open refs 3, 4 and 5, with 4 in the cancelled list, give a new list of 3
			// and 5.
			if (this.isOpenOrder(order.orderNo))
				newList.add(order);
		}
		this.openOrders = newList;
	}

	@Override
	public synchronized void onRowsRemoved(Vector newOrders, Vector updatedOrders, int mode) {
		if (this.openOrders != null)
			this.openOrders = null;
		// newOrders becomes the open list. The handler filters it against both histories before
		// drawing.
		this.openOrders = newOrders;
		this.handler.sendEmptyMessage(8);
	}

	/**
	 * Polls once a second. lostConnection is set only while resumed, and the first connected poll
	 * after that re-requests both histories and then clears the flag, so each outage gives one
	 * refetch.
	 */
	@Override
	public void run() {
		boolean lostConnection = false;
		// Re-request the order history once the connection comes back
		while (!this.stopRequested) {
			if (resumed) {
				if (!app.getConnected()) {
					lostConnection = true;
				} else {
					if (app.getConnected() && lostConnection) {
						requestHistory(1);
						requestHistory(2);
						lostConnection = false;
					}
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		Log.d("FxClientApp", "Order : End run");
	}
}
