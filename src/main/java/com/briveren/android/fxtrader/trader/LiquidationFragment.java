/*
 * Shows a table of position records for a date range and keeps it in step with position updates. A
 * range comes from the stored trade date or from two date pickers, and requestLiquidation sends it
 * through the app. onPositions stores each delivered vector and posts message 8, and refreshRows
 * then updates the table rows keyed by position id. A poller thread started in onCreate watches
 * the connection while the fragment is resumed and posts message 9 after a reconnect, which resets
 * the range and sends the request again. The header scroll mirrors the horizontal position of the
 * content scroll.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.AccountsRemovedListener;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.InstrumentInfo;
import com.briveren.android.fxtrader.common.data.PositionsListener;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.common.ui.FXHorizontalScrollView;
import com.briveren.android.fxtrader.common.ui.ScrollViewListener;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

public class LiquidationFragment extends Fragment implements PositionsListener, AccountsRemovedListener, ScrollViewListener, Runnable
{
	private FxClientApp app = null;
	private Handler uiHandler = null;
	/**
	 * Set by onAccountsRemoved and read on the handler thread when message 7 arrives.
	 */
	private LinkedHashMap<String, Quote> contractMap = null;
	/**
	 * Latest vector from onPositions, whose elements refreshRows casts to InstrumentInfo; null
	 * before the first delivery and after onDestroy.
	 */
	private Vector positions = null;
	/**
	 * Maps a position id, as text, to its row in the table, so rows are reused across updates and
	 * stale ones can be found.
	 */
	private Hashtable<String, View> rowViews = new Hashtable<>();
	private Thread runner = null;
	/**
	 * Written in onDestroy and read by the poller thread, whose loop ends once it is true.
	 */
	private volatile boolean stopped = false;
	private String selectedContract = null;
	private String side = null;
	/**
	 * Text of the form year-month-day with a trailing space, sent as the range fields of the
	 * request; null until first set.
	 */
	private String fromDate = null;
	private String toDate = null;
	/**
	 * A value of 2 makes the picker edit the "to" date; any other value, including the 1 set by
	 * the first button pair, edits the "from" date.
	 */
	private int pickerTarget = 0;
	/**
	 * Picker fields use zero-based months, as Calendar does.
	 */
	private int fromYear = 0;
	private int fromMonth = 0;
	private int fromDay = 0;
	private int toYear = 0;
	private int toMonth = 0;
	private int toDay = 0;
	private ProgressDialog progressDialog = null;
	private Dialog dialog = null;
	private ImageButton searchButton = null;
	private Button dateButton = null;
	private ImageButton searchButton2 = null;
	private Button dateButton2 = null;
	private TextView messageView = null;
	private DatePicker datePicker = null;	
	private TextView retrieveLabel = null;
	private boolean pending = false;
	/**
	 * True between onResume and onPause; the poller checks the connection only while it is set.
	 */
	private boolean resumed = false;
	private HorizontalScrollView headerScroll = null;
	private FXHorizontalScrollView contentScroll = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
	private TableLayout table = null;

	/**
	 * Nothing is sent without a start date. With no end date the start date fills "td" too, giving
	 * a one-day range. The reply is not read here; the table is filled from what onPositions
	 * delivers.
	 */
	private void requestLiquidation(String from, String to)
	{
		if (from != null)
		{
			PropertyStore request = new PropertyStore(2, 32);

			request.addEntry("gc", "");
			request.addEntry("type", "2");
			request.addEntry("ga", "0");
			request.addEntry("fd", from);

			if (to != null)
			{
				request.addEntry("td", to);
			}
			else
			{
				request.addEntry("td", from);
			}

			request.addEntry("contract", "");
			request.addEntry("role", "2");
			app.sendRequest(request);
		}
	}

	/**
	 * Updates the table against the current positions vector. Existing rows are reused by key, new
	 * ones are appended, and rows whose key is absent are removed. For example, with rows 101 and
	 * 102 shown and a vector holding 102 and 103, row 102 is rewritten, 103 is added and 101 is
	 * dropped.
	 */
	private void refreshRows()
	{
		if (positions != null)
		{
			String key = null;
			TableRow row = null;
			InstrumentInfo position = null;
			// Starts with every shown key; each key still reported is taken out, so what remains
			// is stale.
			HashSet oldSet = new HashSet();

			oldSet.addAll(rowViews.keySet());

			LayoutInflater inflater = getActivity().getLayoutInflater();

			if (retrieveLabel != null)
			{
				// Hidden as soon as any vector arrives, even an empty one.
				retrieveLabel.setVisibility(View.GONE);
			}

			for (int i = 0; i < positions.size(); i++)
			{
				position = (InstrumentInfo)positions.elementAt(i);

				if (position != null)
				{
					// Two positions with the same id share one row, and the later one's values end
					// up shown.
					key = String.valueOf(position.id);
					oldSet.remove(key);
					
					if (rowViews.containsKey(key) == true)
					{
						row = (TableRow)rowViews.get(key);
					}
					else
					{
						// Inflated against the table for its layout params but not attached, so it
						// is added once, explicitly.
						row = (TableRow)inflater.inflate(R.layout.liq_content, table, false);
						table.addView(row);
						rowViews.put(key, row);
					}
					
					if (row != null)
					{
						double amount = 0.0;
						// For example, quantity 250000 with contractSize 100000 shows "2.5" in the
						// lot column.
						String lot = CommonUtils.formatOneDecimal(position.quantity/position.contractSize);
						// One precision serves both the sell and the buy price.
						int precision = position.decimals;						
						TextView textView = null;
						
						textView = (TextView)row.findViewById(R.id.txtRef);
						
						if (textView != null)
						{
							textView.setText(key);
						}

						textView = (TextView)row.findViewById(R.id.txtContract);
						
						if (textView != null)
						{
							textView.setText(CommonUtils.getCurrencyName(app, position.code));
						}

						textView = (TextView)row.findViewById(R.id.txtTradeDate);
						
						if (textView != null)
						{
							textView.setText(position.entryDate);
						}

						textView = (TextView)row.findViewById(R.id.txtLot);
						
						if (textView != null)
						{
							textView.setText(lot);
						}

						textView = (TextView)row.findViewById(R.id.txtSellDate);

						if (textView != null)
						{
							textView.setText(position.sellDate);
						}

						textView = (TextView)row.findViewById(R.id.txtSellRef);
						
						if (textView != null)
						{
							textView.setText(String.valueOf(position.sellNo));
						}

						textView = (TextView)row.findViewById(R.id.txtSellPrice);

						if (textView != null)
						{
							textView.setText(CommonUtils.formatDecimals(position.sellPrice, precision));
						}

						textView = (TextView)row.findViewById(R.id.txtBuyDate);

						if (textView != null)
						{
							textView.setText(position.buyDate);
						}

						textView = (TextView)row.findViewById(R.id.txtBuyRef);
						
						if (textView != null)
						{
							textView.setText(String.valueOf(position.buyNo));
						}

						textView = (TextView)row.findViewById(R.id.txtBuyPrice);

						if (textView != null)
						{
							textView.setText(CommonUtils.formatDecimals(position.buyPrice, precision));
						}

						textView = (TextView)row.findViewById(R.id.txtPL);

						if (textView != null)
						{
							amount = CommonUtils.roundTo(position.profit, 2, 2);
							textView.setText(CommonUtils.formatTwoDecimals(amount));

							// The colour follows the unrounded profit, and zero counts as a gain.
							if (position.profit >= 0.0)
							{
								textView.setTextColor(getResources().getColor(R.color.pl_gain_color));
							}
							else
							{
								textView.setTextColor(getResources().getColor(R.color.pl_loss_color));
							}
						}

						textView = (TextView)row.findViewById(R.id.txtCommission);

						if (textView != null)
						{
							amount = CommonUtils.roundTo(position.commission, 2, 2);
							textView.setText(CommonUtils.formatTwoDecimals(amount));
						}

					}
				}
			}

			// Drop rows whose positions are no longer reported
			Iterator iterator = oldSet.iterator();

			while (iterator.hasNext() == true)
			{
				key = (String)iterator.next();

				if (key != null)
				{
					row = (TableRow)rowViews.remove(key);
	
					if (row != null)
					{
						table.removeView(row);
					}
				}
			}
		}
	}

	/**
	 * Resets both ends of the range to the trade date stored in the app's preferences, updates
	 * both date buttons and sends the request. It runs from onStart, onResume, onHiddenChanged and
	 * message 9, so each of those resets any range picked by hand.
	 */
	private void restoreTradeDate()
	{
		String tradeDateStr = app.getSharedPreferences(
				"FxClientApp", Context.MODE_PRIVATE).getString("TradeDate", "");
		Date tradeDate = null;
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

		try
		{
			tradeDate = dateFormat.parse(tradeDateStr);
			calendar.setTime(tradeDate);
			fromYear = calendar.get(Calendar.YEAR);
			fromMonth = calendar.get(Calendar.MONTH);
			fromDay = calendar.get(Calendar.DAY_OF_MONTH);
			toYear = fromYear;
			toMonth = fromMonth;
			toDay = fromDay;
			
			String monthSeparator = "-";
			String daySeparator = "-";
			
			// Months are zero-based, so index 8 prints as "-09" while index 9 prints as "-10";
			// days below 10 get a zero in the same way.
			if (fromMonth < 9)
			{
				monthSeparator = "-0";
			}
			
			if (fromDay < 10)
			{
				daySeparator = "-0";
			}
			
			fromDate = fromYear + monthSeparator + (fromMonth + 1) + daySeparator + fromDay + " ";
			dateButton.setText(getResources().getString(R.string.date) + ": " + fromDate);
			toDate = toYear + monthSeparator + (toMonth + 1) + daySeparator + fromDay + " ";
			dateButton2.setText(getResources().getString(R.string.date) + ": " + toDate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		// The request is sent with the date fields. When parsing failed they keep their earlier
		// values, and while none was set no request goes out.
		requestLiquidation(fromDate, toDate);
	}

	private void submitSearch()
	{
		requestLiquidation(fromDate, toDate);
	}

	/**
	 * Seeds the dialog from the half of the range chosen by pickerTarget; the picked date comes
	 * back through dateSetListener.
	 */
	public void showDatePicker()
	{
		DatePickerDialog pickerDialog = null;

		if (pickerTarget == 2)
		{
			pickerDialog = new DatePickerDialog(getActivity(), dateSetListener, toYear, toMonth, toDay);
		}
		else
		{
			pickerDialog = new DatePickerDialog(getActivity(), dateSetListener, fromYear, fromMonth, fromDay);		
		}

		pickerDialog.show();
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		// Stores the picked date into the half chosen by pickerTarget and updates its button, then
		// checks the range: both ends set, start not after end, and at most 30 days apart. Any
		// failure shows an alert instead of searching. The picked date is kept even when the check
		// fails.
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			String messageText = "";
			Boolean valid = true;
			String monthSeparator = "-";
			String daySeparator = "-";
			
			if (monthOfYear < 9)
			{
				monthSeparator = "-0";
			}

			if (dayOfMonth < 10)
			{
				daySeparator = "-0";
			}
			
			if (pickerTarget == 2)
			{
				toYear = year;
				toMonth = monthOfYear;
				toDay = dayOfMonth;
				toDate = year + monthSeparator + (monthOfYear + 1) + daySeparator + dayOfMonth + " ";
				dateButton2.setText(getResources().getString(R.string.date) + ": " + toDate);
			}
			else
			{
				fromYear = year;
				fromMonth = monthOfYear;
				fromDay = dayOfMonth;
				fromDate = year + monthSeparator + (monthOfYear + 1) + daySeparator + dayOfMonth + " ";
				dateButton.setText(getResources().getString(R.string.date) + ": " + fromDate);
			}

			// Both ends are set only once each has been picked or restoreTradeDate has parsed a
			// stored date.
			if ((fromDate != null) && (toDate != null))
			{
				Calendar from = Calendar.getInstance();
				Calendar to = Calendar.getInstance();

				// set keeps the current time of day from getInstance, so only the date parts
				// change.
				from.set(fromYear, fromMonth, fromDay);
				to.set(toYear, toMonth, toDay);

				// Both calendars carry the current time of day from getInstance, so the
				// millisecond difference is whole days, give or take a daylight-saving hour that
				// the rounding removes. For example, day 1 to day 31 of the same month gives 30
				// and is accepted, while one day more gives 31 and is refused.
				if (from.after(to) == false)
				{
					long daysDiff = Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));
					
					if (daysDiff > 30)
					{
						// The placeholder is filled with 30, the same limit as the check above.
						messageText = getResources().getString(R.string.msg_906).replace("#s", "30");
						valid = false;
					}
				}
				else
				{
					messageText = getResources().getString(R.string.msg_905);
					valid = false;
				}
			}
			else
			{
				messageText = getResources().getString(R.string.msg_907);
				valid = false;
			}

			// The alert only closes itself; no request goes out until a valid range is picked.
			if (valid == false)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(messageText);
				builder.setCancelable(true);
				builder.setNegativeButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener()
	  				{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
	  				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else
			{
				submitSearch();
			}
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.d("FxClientApp", "LIQUID : onAttach");
	}

	/**
	 * The poller starts here, before any view exists; it posts to uiHandler only while resumed is
	 * true.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (FxClientApp)getActivity().getApplicationContext();
		Log.d("FxClientApp", "LIQUID : onCreate");
		runner = new Thread(this);
		
		if (runner != null)
		{
			runner.start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v("FxClientApp", "LIQUID : onCreateView()");

		// With no container nothing is inflated and no handler or buttons are set up.
		if (container == null)
		{
			return null;
		}

		View rootView = inflater.inflate(R.layout.liquidation, container, false);
		table = (TableLayout)rootView.findViewById(R.id.listview);
		// The no-argument Handler binds to the looper of the thread running onCreateView, so
		// messages sent from the decoder or poller threads run there.
		uiHandler = new Handler()
        {
			@Override
			public void handleMessage(Message msg)
			{
				if (msg != null)
				{
					// What 7 is posted by onAccountsRemoved, what 8 by onPositions and what 9 by
					// the poller. All are handled here so that the views are touched on the
					// thread that created this handler.
					if (msg.what == 7)
					{
						Quote quote = (contractMap != null) ? contractMap.get(selectedContract) : null;

						// Side "B" formats the ask of the selected quote, and any other side
						// formats the bid. Nothing is formatted until a side and a quote are set.
						if ((quote != null) && (side != null))
						{
							if (side.equals("B") == true)
							{
								quote.formatAsk(-1);
							}
							else
							{
								quote.formatBid(-1);
							}
						}
					}
					else if (msg.what == 8)
					{
						refreshRows();
					}
					else if (msg.what == 9)
					{
						restoreTradeDate();
					}
				}
			}
        };

        // The range defaults to today until restoreTradeDate replaces it.
        Calendar calendar = Calendar.getInstance();
        fromYear = calendar.get(Calendar.YEAR);
        fromMonth = calendar.get(Calendar.MONTH);
        fromDay = calendar.get(Calendar.DAY_OF_MONTH);
        toYear = fromYear;
        toMonth = fromMonth;
        toDay = fromDay;
		dateButton = (Button)rootView.findViewById(R.id.btnDate);		
		// The date button and the search button of each pair do the same thing: they pick which
		// half to edit and open the picker.
		dateButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				pickerTarget = 1;
				showDatePicker();
			}
		});
		searchButton = (ImageButton)rootView.findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				pickerTarget = 1;
				showDatePicker();
			}
		});
		dateButton2 = (Button)rootView.findViewById(R.id.btnDate2);
		dateButton2.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				pickerTarget = 2;
				showDatePicker();
			}
		});
		searchButton2 = (ImageButton)rootView.findViewById(R.id.btnSearch2);
		searchButton2.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				pickerTarget = 2;
				showDatePicker();
			}
		});
		headerScroll = (HorizontalScrollView)rootView.findViewById(R.id.svHeader);
		// The header only follows the content scroll, it takes no touches itself
		headerScroll.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent motionevent)
			{
				return true;
			}
		});
		contentScroll = (FXHorizontalScrollView)rootView.findViewById(R.id.svContent);
		// Each content scroll arrives in onScrollChanged, which moves the header.
		contentScroll.setScrollViewListener(this);
		retrieveLabel = (TextView)rootView.findViewById(R.id.lblRetreiveData);

		return rootView;
	}

	/**
	 * Setting stopped and interrupting the poller end its loop; fields are cleared so the fragment
	 * releases its data.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("FxClientApp", "LIQUID : onDestroy");
		stopped = true;
		
		if (runner != null)
		{
			Log.d("FxClientApp", "LIQUID : Stop runner");
			runner.interrupt();
		}
		
		runner = null;

		if (rowViews != null)
		{
			rowViews.clear();
		}

		rowViews = null;
		positions = null;
		contractMap = null;
		Log.d("FxClientApp", "LIQUID : End onDestroy");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The rows belong to the table that goes with this view, so a new view builds its own.
		rowViews.clear();
		Log.d("FxClientApp", "LIQUID : End onDestroyView");
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		Log.d("FxClientApp", "LIQUID : End onDetach ");
	}

	/**
	 * Showing the fragment again resets the range and sends a new request.
	 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);

		if (hidden == false)
		{
			restoreTradeDate();
		}
	}

	/**
	 * Stops position callbacks and pauses connection checks while the fragment is not in front.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d("FxClientApp", "LIQUID : onPause");
		resumed = false;
		DecodeThread decoder = app.getDecoder();

		if (decoder != null)
		{
			decoder.removeListener((PositionsListener)this);
		}
	}

	/**
	 * Registers for positions before sending the request. Coming from onStart, which also calls
	 * restoreTradeDate, a resume sends the request twice.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("FxClientApp", "LIQUID : onResume");
		resumed = true;
		DecodeThread decoder = app.getDecoder();

		if (decoder != null)
		{
			decoder.addListener((PositionsListener)this);
		}

		restoreTradeDate();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		restoreTradeDate();
		Log.d("FxClientApp", "LIQUID : onStart");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d("FxClientApp", "LIQUID : onStop");
	}

	/**
	 * Only the x offset is mirrored; the header keeps y at 0.
	 */
	@Override
	public void onScrollChanged(FXHorizontalScrollView source, int x, int y, int oldx, int oldy)
	{
		headerScroll.scrollTo(x, 0);
	}

	/**
	 * The vector is only stored here; refreshRows reads it later on the handler thread.
	 */
	@Override
	public void onPositions(Vector newPositions, Vector changed)
	{
		if (positions != null)
		{
			positions = null;
		}

		positions = newPositions;
		uiHandler.sendEmptyMessage(8);
	}

	@Override
	public void onAccountsRemoved(LinkedHashMap map)
	{
		contractMap = map;
		uiHandler.sendEmptyMessage(7);
	}

	// Polls the connection while resumed and reloads the data once it comes back
	@Override
	public void run()
	{
		// Set on any poll that finds the connection down, and cleared on the first later poll that
		// finds it up, which posts message 9 once. For example, three down polls followed by one
		// up poll give a single reload. Polls repeat about once a second. The flag keeps its value
		// while paused, so a loss seen before a pause still reloads on the first connected poll
		// after resume.
		boolean lost = false;

		while (stopped == false)
		{
			if (resumed == true)
			{
				if (app.getConnected() == false)
				{
					lost = true;
				}
				else
				{
					if ((app.getConnected() == true) && (lost == true))
					{
						lost = false;
						// The reload sets the date buttons, so it runs on the handler's thread.
						uiHandler.sendEmptyMessage(9);
					}
				}
			}
			
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
			}
		}

		Log.d("FxClientApp", "LIQUID : End run");
	}
}
