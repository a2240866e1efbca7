/*
 * Shows a candlestick price chart for one contract and keeps it refreshed while the fragment is on
 * screen. A spinner or period radio button calls applySelection, which sets the axis format and
 * renderer for the period and calls requestChartData. requestChartData sends an encrypted query
 * through ChartLoadTask; its result is passed to parseChartData on the UI thread, which appends
 * candles to the OhlcDataset and sets nextRefreshTime. The background run() loop checks every two
 * seconds whether that time has passed and posts message 9999 to the handler for the next request.
 * It also moves the price line to the selected contract's bid from the quote map set in
 * onAccountsRemoved. setupChart must run before any selection, because applySelection and
 * parseChartData use the axes and renderer it creates.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.briveren.android.fxtrader.common.chart.ChartView;
import com.briveren.android.fxtrader.common.chart.LabelPainter;
import com.briveren.android.fxtrader.common.chart.OhlcDataset;
import com.briveren.android.fxtrader.common.data.AccountsRemovedListener;
import com.briveren.android.fxtrader.common.data.CipherCodec;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.HttpRequester;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.a.a.a_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartFragment extends Fragment 
	implements  View.OnClickListener, Runnable, AccountsRemovedListener {

	private FxClientApp app = null;

	/**
	 * Created in onCreate on the UI thread; run() posts to it so requests start on that thread.
	 */
	private Handler handler = null;
	/**
	 * Started in onCreate and interrupted in onDestroy; it runs this fragment's run() loop.
	 */
	private Thread thread = null;
	/**
	 * Volatile because onDestroy sets it on the UI thread while run() reads it on the worker
	 * thread.
	 */
	private volatile boolean stopped = false;
	private Spinner contractSpinner = null;
	private ProgressBar progressBar = null;
	/**
	 * True between onResume and onPause, and while not hidden; run() requests a refresh only while
	 * it is true.
	 */
	private boolean visible = false;

	/**
	 * Code of the charted contract, set by applySelection; null until the first spinner selection.
	 */
	private String contractCode = null;
	/**
	 * Chart period code: "01", "05", "10", "15", "30" or "60" for minutes, or "1D", "1W" or "1M";
	 * onCreate starts it at "01".
	 */
	private String period = null;

	private ChartView chartView = null;
	private a_2 chart = null;
	private org.a.a.g.o chartModel = null; 

	/**
	 * Used both to format toTime for requests and to parse intraday interval times, so the request
	 * and the response share one pattern.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
	/**
	 * Parses interval times for the daily, weekly and monthly periods, which carry no time of day.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	/**
	 * Axis label pattern for day-based periods; the newline puts the year on a second line.
	 */
	private SimpleDateFormat dayMonthFormat = new SimpleDateFormat("MMM dd\nyyyy", Locale.ENGLISH);
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm\ndd MMM", Locale.ENGLISH);
	private SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	// Background loader
	private ChartLoadTask loadTask = null;
	/**
	 * Opened in onCreate; it supplies the contract list, LoginId and ServerSetting.
	 */
	private SharedPreferences prefs = null;
	/**
	 * host, port and path are chosen in onCreate from the demo or production resources according
	 * to ServerSetting.
	 */
	private String host = null;
	private String port = null;
	private String path = null;

	// Next refresh time
	private Date nextRefreshTime = null;
	/**
	 * Time string of the last candle parsed; clearChart resets it to null so the next request asks
	 * for the whole range.
	 */
	private String fromTime = null;

	/**
	 * Last "|"-separated contract list used to build the spinner; refreshContracts rebuilds the
	 * spinner only when the stored list differs from it.
	 */
	private String contractListRaw = null;
	// Store contract codes
	private ArrayList<String> contractCodes = new ArrayList<String>();
	/**
	 * Kept parallel to contractCodes: spinner position i shows contractNames[i] and selects
	 * contractCodes[i].
	 */
	private ArrayList<String> contractNames = new ArrayList<String>(); 

	LabelPainter timeAxis = null; 
	org.a.a.b.l priceAxis = null;
	org.a.a.h.a.b renderer = null;
	org.a.a.h.a.e lineRenderer = null;

	/**
	 * Latest quote map, keyed by contract code; run() looks up the selected contract's bid in it.
	 */
	private LinkedHashMap<String, Quote> currencyMap = null;
	private org.a.a.g.n priceLine = null;
	/**
	 * Last bid string applied to priceLine; run() moves the line only when the formatted bid
	 * changes.
	 */
	private String lastPrice = null;

	/**
	 * Called while this fragment is registered with the decoder (onResume to onPause); it hands
	 * the map to the chart view and to run().
	 */
	@Override
	public void onAccountsRemoved(LinkedHashMap aMap) {
		// Currency list is received
		currencyMap = aMap; 
		if (chartView != null) {
			chartView.setCurrencyList(aMap);
		}
		handler.sendEmptyMessage(7);
	}

	/** BACKGROUND LOADER **/
	private class ChartLoadTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Response body, filled on the worker thread by sendRequest and read in onChartLoaded on
		 * the UI thread.
		 */
		private StringBuffer responseBuffer = null;
		private HttpRequester httpClient = null;
		/**
		 * contract and chartPeriod are copied from the execute parameters so onChartLoaded knows
		 * which request the response belongs to.
		 */
		private String contract = null;
		private String chartPeriod = null;

		@Override
		protected Boolean doInBackground(String... params) { 
			return loadChartData(params); 
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the client and buffer exist before
			// loadChartData uses them.
			httpClient = new HttpRequester( 5000,5000,false);
			responseBuffer = new StringBuffer();
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * A cancelled task never reaches onChartLoaded, so it schedules no refresh; the request
		 * that replaced it does.
		 */
		@Override
		protected void onCancelled() {
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			httpClient = null;
		}

		@Override
		protected void onPostExecute(Boolean aResult) {
			// Runs on the UI thread, so the dataset, axes and progress bar are only changed from
			// that thread.
			onChartLoaded(aResult.booleanValue());
		}

		/**
		 * The contract title is set and the data parsed only when the request succeeded. The
		 * progress bar is hidden and the next refresh scheduled either way.
		 */
		protected void onChartLoaded(boolean aResult) {
			if (aResult == true) {
				if (chart != null) {
					chart.a(CommonUtils.getCurrencyName(app, contract));
				}
				parseChartData(contract, chartPeriod, responseBuffer.toString());
			}

			// Minute periods refresh after one interval, e.g. "15" sets nextRefreshTime to now
			// plus 15 minutes. "1D", "1W" and "1M" leave duration at 0, so nextRefreshTime becomes
			// null and run() never refreshes those charts on its own.
			int duration = 0;

			// Set the Minute interval as Time to refresh this contract
			if (chartPeriod.equals("01")) {
				duration = 1;
			} else if (chartPeriod.equals("05")) {
				duration = 5;
			} else if (chartPeriod.equals("10")) {
				duration = 10;
			} else if (chartPeriod.equals("15")) {
				duration = 15;
			} else if (chartPeriod.equals("30")) {
				duration = 30;
			} else if (chartPeriod.equals("60")) {
				duration = 60;
			}

			if (duration > 0) {
				Calendar next = Calendar.getInstance();
				next.add(Calendar.MINUTE, duration);
				nextRefreshTime = next.getTime();
			} else {
				nextRefreshTime = null;
			}

			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			// The buffer and client are dropped so that a finished task holds no response data.
			responseBuffer.setLength(0);
			responseBuffer = null;
			httpClient = null;
		}

		/**
		 * Runs on the worker thread. Params are the encrypted query, the contract code and the
		 * period, in that order. The result is true only when sendRequest returns 0; with any
		 * other parameter count, query stays null and the result is false.
		 */
		private Boolean loadChartData(String ... params) {
			Boolean requestResult = false;

			String targetServer = host + ":" + port;
			String query = null;

			if ((params != null) && (params.length == 3)) {
				query = params[0];
				contract = params[1];
				chartPeriod = params[2];
			}

			if ((query != null) && (httpClient != null)) {
				boolean ok = ( 0 == 
						httpClient.sendRequest( targetServer, path, "getmobilechart.asp", query, false, responseBuffer));
				if(ok) {
					requestResult = true;
				}
			}
			return requestResult; 
		}
	}

	/**
	 * Rebuilds the spinner only when the stored "|"-separated list has changed. It then selects
	 * the contract held by app.getSelectedContract().
	 */
	private void refreshContracts() {
		// Defaults to "", which fails the length check below, so an empty preference leaves the
		// spinner as it is.
		String allCodes = prefs.getString("AllContractList", "");

		int foundIndex = 0;

		if ((allCodes != null) && (allCodes.length() > 0) 
				&& ((contractListRaw== null) || !contractListRaw.equals(allCodes))) {
			// The pipe is escaped because split treats its argument as a regex; "A||B" gives "A",
			// "", "B", and the loop below drops the empty segment.
			String[] codeList = allCodes.split("\\|"); // split takes a regex
			if ((codeList != null) && (codeList.length > 0)) {
				contractListRaw = allCodes;

				contractCodes.clear();
				contractNames.clear();

				for (int i = 0; i < codeList.length; ++i) {
					if ((codeList[i] != null) && (codeList[i].length() > 0)) {
						contractCodes.add(codeList[i]);
						// Get currency name for Android
						contractNames.add(CommonUtils.getCurrencyName(app, codeList[i]));
					}
				}

				// Built from contractNames so the spinner shows names while positions still map to
				// contractCodes.
				ArrayAdapter<String> contractList = new ArrayAdapter<String>( app, R.layout.combobox_item, contractNames);
				contractList.setDropDownViewResource(R.layout.combobox_adapter);
				contractSpinner.setAdapter(contractList);
			}
		}

		// Contract code is null when the app is just run. Update from getSelectedContract()
		String selectedContract = app.getSelectedContract();
		if ((selectedContract == null) && (contractCode != null)) {
			selectedContract = contractCode;
		}

		// Keep the app's selected contract in step
		app.setSelectedContract(selectedContract);

		// setSelection fires onItemSelected, which calls applySelection for that contract and so
		// starts a chart request.
		if (selectedContract != null) {
			// Select the former selection
			boolean found = false;

			for (int i = 0; i < contractCodes.size(); ++i) {
				String code = contractCodes.get(i);

				if ((code != null) && code.equals(selectedContract)) {
					found = true;
					foundIndex = i;
					break;
				}
			}

			// An unmatched code, or an adapter shorter than contractCodes, clears the selection
			// instead of pointing at the wrong row.
			if ( (found == true) && (foundIndex >= 0) && (foundIndex < contractSpinner.getCount()) ) {
				contractSpinner.setSelection(foundIndex);
			} else {
				// No selection
				contractSpinner.setSelection(AdapterView.INVALID_POSITION);
			}
		}
	}

	// Start a new request - clearChart == true if the contract code or the period changed
	private void applySelection(String contract, String newPeriod) {
		// Either argument may be null to keep the current value. The spinner passes only a
		// contract and the radio buttons pass only a period. The chart is cleared only when a
		// value changes from a non-null one, so the first selection after start does not clear it.
		boolean clearChart = false;

		if (contract != null) {
			if ((contractCode != null) && !contractCode.equals(contract)) {
				clearChart = true;
			}

			// update contract code
			contractCode = contract;
		}

		if (newPeriod != null) {
			if ((period != null) && !period.equals(newPeriod)) {
				clearChart = true;
			}

			// update period
			period = newPeriod;
		}

		// Nothing is requested until both a contract and a period are known; when the spinner
		// fires first, period is already "01" from onCreate.
		if ( (contractCode != null) && (period != null) ) {
			if (chartView != null) {
				chartView.setChartContract( contractCode);
			}

			// update selection
			app.setSelectedContract( contractCode);

			if (clearChart == true) {
				clearChart();
			}

			// Custom X axis depending on the period
			if (period.equals("1D") || period.equals("1W") || period.equals("1M")) {
				timeAxis.a(dayMonthFormat);
				renderer.C(1);
				renderer.b(0.9);
				// Month
				if (period.equals("1M")) {
					// 30 days
					renderer.a (30 * DateUtils.DAY_IN_MILLIS);
				} else if (period.equals("1W")) {
					// 7 days
					renderer.a (DateUtils.WEEK_IN_MILLIS);
				} else if (period.equals("1D")) {
					// Simple 24 hours
					renderer.a (DateUtils.DAY_IN_MILLIS);
				} 
			} else {
				// Minute periods use the time-first label; any period not matched below, including
				// "01", falls to one minute.
				timeAxis.a(timeFormat);

				renderer.C(1);
				renderer.b(0.9);

				// Interval widths are in milliseconds.
				if (period.equals("60")) {
					renderer.a (DateUtils.HOUR_IN_MILLIS);
				} else if (period.equals("30")) {
					renderer.a (30 * DateUtils.MINUTE_IN_MILLIS);
				} else if (period.equals("15")) {
					renderer.a (15 * DateUtils.MINUTE_IN_MILLIS);
				} else if (period.equals("10")) {
					renderer.a (10 * DateUtils.MINUTE_IN_MILLIS);
				} else if (period.equals("05")) {
					renderer.a (5 * DateUtils.MINUTE_IN_MILLIS);
				} else {
					renderer.a (DateUtils.MINUTE_IN_MILLIS); // Minutes
				}
			}

			// This relies on setupChart having created timeAxis and renderer.
			requestChartData(contractCode, period, null);
		}
	}

	/**
	 * Does nothing while disconnected; run() then sees nextRefreshTime still unset and no new
	 * schedule, and a later selection or refresh must start the request again.
	 */
	private void requestChartData(String aContractCode, String aPeriod, String aFromTime) {
		// No connection
		if (app.getConnected() == false) {
			return;
		}

		// Cancels a pending or running load so that only the latest request updates the chart.
		if(loadTask != null){
			if(loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING) {
				loadTask.cancel(true);
			}
			loadTask = null;
		}

		// To time
		Calendar rightNow = Calendar.getInstance();
		// toTime is always the current local time to the minute, so each request reaches up to
		// now.
		String toTime = dateTimeFormat.format( rightNow.getTime());

		CipherCodec crypto = new CipherCodec();
		crypto.init("CHART_CIPHER_KEY");

		// The query reads "code=…&type=…[&fromTime=…]&toTime=…&LoginId=…&sessionID=…". The
		// fromTime field is used here, the last candle time that parseChartData stored.
		StringBuffer parameter = new StringBuffer();
		parameter.append("code=");
		parameter.append(aContractCode);
		parameter.append("&type=");
		parameter.append(aPeriod);
		// Continue from the last received interval
		if (fromTime != null) {
			parameter.append("&fromTime=");
			parameter.append(fromTime);
		}
		parameter.append("&toTime=");
		parameter.append(toTime);
		String loginId = prefs.getString("LoginId", "");
		parameter.append("&LoginId=");
		parameter.append(loginId);
		String sessionID = app.getSessionKey();
		parameter.append("&sessionID=");
		parameter.append(sessionID);
		System.out.println("Para : code=" + aContractCode + "&type=" + aPeriod);

		// The whole parameter string is encrypted with CipherCodec; if encryption returns null, no
		// task is started.
		String query = crypto.encrypt(parameter.toString());
		if (query != null) {
			loadTask = new ChartLoadTask();
			if(loadTask != null) {
				// The contract and period travel with the task so its result is tied to this
				// request even if the selection changes meanwhile.
				loadTask.execute( new String[]{query, aContractCode, aPeriod});
			}
		}
	}

	/**
	 * Resets fromTime so the next request fetches the full range, and empties the dataset so
	 * parseChartData treats the next response as a first load.
	 */
	private void clearChart() {
		nextRefreshTime = null;
		fromTime = null;

		if (chart != null) {
			chart.a("---");
		}

		if (chartModel != null) {
			OhlcDataset ds = (OhlcDataset) chartModel.v();
			if (ds != null) {
				ds.clear();
			}
		}
	}

	/**
	 * Expects JSON with status, rec_cnt, dp and an intervals array whose items carry t, h, l, o
	 * and c. A non-zero status, a zero rec_cnt or an empty array leaves the chart unchanged. Any
	 * missing top-level key ends the whole parse in the outer catch.
	 */
	private void parseChartData(String aContractCode, String aPeriod, String aData) {
		if ((aContractCode != null) && (aPeriod != null)
				&& (aData != null) && (aData.length() > 0)) {
			try {
				int dataCount = 0;

				JSONObject objData = new JSONObject (aData);

				// Invalid data
				int dataStatus = objData.getInt("status");

				if ( dataStatus != 0 ) {
					return;
				}

				// Get data
				dataCount = objData.getInt("rec_cnt");

				int decimals = objData.getInt("dp");

				if (dataCount <= 0) {
					return;
				}

				JSONArray intervals = objData.getJSONArray("intervals");

				if (intervals == null) {
					return;
				}

				int count  = intervals.length();

				Log.d("FxClientApp", "Count : " + count);

				if (count <= 0) {
					return;
				}

				OhlcDataset ds = (OhlcDataset) chartModel.v();

				if (ds == null) {
					return;
				}

				// Recorded before any candle is added: a first load formats the axes and resets
				// zoom, while later loads only append and re-range.
				boolean empty = false;

				if (ds != null) {
					empty = (ds.getItemCount(0) == 0);
				}

				Date from = null;
				Date to = null;

				JSONObject interval;

				// Candles are appended in array order, so the last parsed interval leaves its time
				// in both to and fromTime.
				for (int i = 0; i < count; ++i) {
					interval = intervals.getJSONObject(i);
					if (interval == null) {
						continue;
					}

					// A malformed interval is skipped
					try {
						String dateStr = interval.getString("t");

						if ((i == 0) || (i == (count - 1))) {
							System.out.println("Time (" + i + ") : " + dateStr);
						}

						if ((dateStr != null) && (dateStr.length() > 0)) {
							try {
								Date newDate;

								// Month, Week, Day
								if (aPeriod.equals("1D") || aPeriod.equals("1W") || aPeriod.equals("1M")) {
									newDate = dateFormat.parse(dateStr);
								} else {
									newDate = dateTimeFormat.parse( dateStr);
								}

								// Set only after the parse succeeds, because parse throws first,
								// so fromTime always holds a time that could be parsed.
								fromTime = dateStr;

								if ( (newDate != null) ) {
									to = newDate;
								}
							} catch (ParseException e) {
								to = null;
							}
						}

						if (to != null) {
							double high = interval.getDouble("h");
							double low = interval.getDouble("l");
							double open = interval.getDouble("o");
							double close = interval.getDouble("c");

							// No volume is read from the response, so each candle gets 0.0.
							ds.add( to, high, low, open, close, 0.0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Min and max come from the whole dataset, so the range covers earlier candles as
				// well as the new ones.
				double minPrice = ds.getMinPrice();
				double maxPrice = ds.getMaxPrice();

				// The first item of series 0 is the oldest candle, which gives the left end of the
				// time range.
				from = ds.getDate(0, 0);

				if (empty) {
					priceAxis.b(minPrice);
					priceAxis.c(maxPrice);

					if (from != null) {
						timeAxis.a(from);
					}

					if (to != null) {
						timeAxis.b(to);
					}
					if (chartView != null) {
						chartView.resetZoom();
					}

					// Force decimals
					String format = "";
					if (decimals > 0) {
						for (int i = 0; i < decimals; ++i) {
							format += "0";
						}
						format = "." + format;
					}

					DecimalFormat fmt = new DecimalFormat("###0" + format); 
					priceAxis.a(fmt); 
				}

				// A range is applied only when both prices are positive and differ, e.g. a single
				// flat candle with min equal to max leaves the axis as it was.
				if (minPrice > 0.0 &&  maxPrice > 0.0) {
					if (minPrice < maxPrice) {
						priceAxis.g(true);
						priceAxis.b(minPrice, maxPrice);
					}
				}

				// Same guard for time: a single candle has from equal to to, so the time range is
				// left unchanged.
				if (from != null && to != null) {
					if (from.before(to)) {
						timeAxis.g(true);
						timeAxis.a(from, to);
					}
				}
			} catch (JSONException e) {
				System.out.println("jse3 : " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates chart, chartModel, timeAxis, priceAxis, renderer, lineRenderer and priceLine.
	 * It must run before applySelection, parseChartData or run() use them.
	 */
	private void setupChart() { 
		org.a.d.d bgColor = new org.a.d.d(Color.BLACK);
		org.a.d.d axisColor = new org.a.d.d(Color.WHITE);
		org.a.d.d gridColor = new org.a.d.d(Color.GRAY);
		org.a.d.d candlePowerRed = new org.a.d.d(Color.RED);
		org.a.d.d candlePowerGreen = new org.a.d.d((Color.argb(255, 0, 206, 103)));
		org.a.d.d border = new org.a.d.d(Color.argb(255, 80, 80, 80));
		org.a.d.d background = new org.a.d.d(Color.argb(255, 20, 20, 20));
		org.a.d.d textColor = new org.a.d.d(Color.WHITE);
		org.a.d.a.c font = new org.a.d.a.c("SansSerif",  Typeface.NORMAL, 0x10);

		DecimalFormat priceFormat = new DecimalFormat("###0");  // No decimals
		OhlcDataset dataset = new OhlcDataset( "Price"); 
		timeAxis = new LabelPainter();
		priceAxis = new org.a.a.b.l();
		renderer = new org.a.a.h.a.b(); 
		
		// The candle dataset, both axes and the candle renderer are tied together here; clearChart
		// and parseChartData reach the dataset again through chartModel.v().
		chartModel = new org.a.a.g.o( dataset, timeAxis, priceAxis, renderer);

		org.a.b.c.k lineDataset = new org.a.b.c.k();
		lineRenderer = new org.a.a.h.a.e(); 
		lineRenderer.a(0, true); 
		lineRenderer.b(0, false);
		lineRenderer.a(1, false);
		lineRenderer.b(1, true);
		// A second dataset and renderer are registered at index 1, beside the candle data at index
		// 0.
		chartModel.a( 1, lineDataset);
		chartModel.a( 1, lineRenderer);

		// Starts at 1.0; run() moves it to the selected contract's bid.
		priceLine = new org.a.a.g.n(1.0);
		priceLine.a(org.a.e.e.b); 
		priceLine.a(gridColor);
		priceLine.a(6f);
		chartModel.a( 1, priceLine, org.a.e.d.b);

		chartModel.b(false);
		chartModel.c(false);
		chartModel.a(background);
		chartModel.a(true);
		chartModel.b(textColor);
		chartModel.e(border);
		chartModel.f(border);
		chartModel.c(border);
		chartModel.d(border);
		priceAxis.c(false);
		priceAxis.d(false);

		priceAxis.e(true);
		priceAxis.f(true);

		priceAxis.c(axisColor);
		priceAxis.a(font);
		priceAxis.a(axisColor);
		priceAxis.b(axisColor);
		priceAxis.b(true);
		priceAxis.a(10.0F);
		priceAxis.d(axisColor);
		priceAxis.a(true);
		priceAxis.a(5);
		priceAxis.b(3F);
		priceAxis.c(0.0F);
		priceAxis.a(org.a.a.b.l.H());
		priceAxis.a(priceFormat);

		timeAxis.a(dayMonthFormat);
		timeAxis.e(true);
		timeAxis.f(true);
		timeAxis.c(axisColor);
		timeAxis.a(font);
		timeAxis.a(axisColor);
		timeAxis.b(axisColor);
		timeAxis.b(true);
		timeAxis.a(10.0F);
		timeAxis.d(axisColor);
		timeAxis.a(true);
		timeAxis.a(5);
		timeAxis.b(3F);
		timeAxis.c(0.0F);
		timeAxis.c(0.0F);

		renderer.a(candlePowerRed);
		renderer.b(candlePowerGreen);
		renderer.a(false); 
		renderer.C(1);
		renderer.b(true);

		// Starts with the "---" text that clearChart also restores until data arrives.
		chart = new a_2( "---", a_2.a, chartModel, false);
		chart.a(bgColor);

		chart.a(false);

		chart.a(new org.a.e.h(5, 5, 5, 5));
		chart.c().a(gridColor);
	} 

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		// Fields are read here rather than in the constructor because the activity is attached by
		// now.
		app = (FxClientApp)getActivity().getApplicationContext();
		prefs = app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);
		Log.d("FxClientApp", "Chart : onCreate");

		// Default settings
		period = "01";

		// 0 selects demo and 1 production; any other value leaves host, port and path null.
		int serverSetting = prefs.getInt("ServerSetting", 0); 

		// Demo
		if(serverSetting == 0){
			host = getResources().getString(R.string.demo_chart_ip);
			port = getResources().getString(R.string.demo_chart_port);
			path = getResources().getString(R.string.demo_chart_path);
		}
		// Production
		else if(serverSetting == 1) {
			host = getResources().getString(R.string.prod_chart_ip);
			port = getResources().getString(R.string.prod_chart_port);
			path = getResources().getString(R.string.prod_chart_path);
		}

		// Only message 9999, posted by run(), triggers a request; other message codes are ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if ((msg != null) && (msg.what == 9999)) {
					requestChartData(contractCode, period, fromTime);
				}
			}
		};

		// The loop starts before any view exists; it waits on visible, contractCode and period,
		// which are set later.
		thread = new Thread(this);
		thread.start(); // thread start
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		Log.v("FxClientApp", "Chart : onCreateView()");
		View rootView  = aInflater.inflate(R.layout.chart, aContainer, false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		contractSpinner = (Spinner) rootView.findViewById(R.id.cobContract);
		contractSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int pos, long id) {
				// The bounds check guards against a spinner adapter left over from an older list
				// that is longer than contractCodes.
				if((contractSpinner != null) && (pos >= 0) && (pos < contractCodes.size())) {
					String contract = contractCodes.get(pos);
					applySelection(contract, null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//this space is for layout
		ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.chartFrame);

		RadioButton rb01m = (RadioButton) rootView.findViewById(R.id.rb01Min);
		rb01m.setVisibility(View.VISIBLE);
		rb01m.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// 1 minute chart
				applySelection(null, "01");
			}

		});

		RadioButton rb05m = (RadioButton) rootView.findViewById(R.id.rb05Min);
		rb05m.setVisibility(View.VISIBLE);
		rb05m.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// 5 minute chart
				applySelection(null, "05");
			}

		});

		RadioButton rb30m = (RadioButton) rootView.findViewById(R.id.rb30Min);
		rb30m.setVisibility(View.VISIBLE);
		rb30m.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// 30 minute chart
				applySelection(null, "30");
			}

		});

		RadioButton rb60m = (RadioButton) rootView.findViewById(R.id.rb60Min);
		rb60m.setVisibility(View.VISIBLE);
		rb60m.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// 60 minute chart
				applySelection(null, "60");
			}

		});
		//Daily, Weekly and monthly
		RadioButton rbDaily = (RadioButton) rootView.findViewById(R.id.rbDaily);
		rbDaily.setVisibility(View.VISIBLE);
		rbDaily.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Daily chart
				applySelection(null, "1D");
			}

		});

		RadioButton rbWeekly = (RadioButton) rootView.findViewById(R.id.rbWeekly);
		rbWeekly.setVisibility(View.VISIBLE);
		rbWeekly.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Weekly chart
				applySelection(null, "1W");
			}

		});

		RadioButton rbMonthly = (RadioButton) rootView.findViewById(R.id.rbMonthly);
		rbMonthly.setVisibility(View.VISIBLE);
		rbMonthly.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Monthly chart
				applySelection(null, "1M");
			}

		});

		// Current setting
		if (rb01m != null) {
			rb01m.setChecked(true);
		}
		else if (rb05m != null) {
			rb05m.setChecked(true);
		} else if (rb30m != null) {
			rb30m.setChecked(true);
		} else if (rb60m != null) {
			rb60m.setChecked(true);
		} else if (rbDaily != null) {
			rbDaily.setChecked(true);
		} else if (rbWeekly != null) {
			rbWeekly.setChecked(true);
		} else if (rbMonthly != null) {
			rbMonthly.setChecked(true);
		}

		//create Custom real-time Chart
		chartView = new ChartView( app, getActivity());
		setupChart();
		if (chart != null) {
			chartView.setChart(chart);
		}

		layout.addView(chartView);

		refreshContracts();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle aSavedInstanceState) {
		super.onActivityCreated(aSavedInstanceState);
		Log.v("FxClientApp", "Chart : onActivityCreated");
	}

	@Override
	public void onAttach(Activity aActivity) {
		super.onAttach(aActivity);
		Log.d("FxClientApp", "Chart : onAttach");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("FxClientApp", "Chart : onDestroy");

		// Setting stopped ends the loop; the interrupt cuts short its two-second sleep so it exits
		// without waiting.
		stopped = true;
		if (thread != null) {
			Log.d("FxClientApp", "Chart : Stop runner");
			thread.interrupt();
		}
		thread = null;

		// Cancels any load still pending so its result is not applied after the fragment is
		// destroyed.
		if(loadTask != null) {
			if(loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING) {
				loadTask.cancel(true);
			}
			loadTask = null;
		}

		Log.d("FxClientApp", "Chart : End onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d("FxClientApp", "Chart : End onDestroyView");
	}

	@Override
	public void onDetach() {
		super.onDetach();

		Log.d("FxClientApp", "Chart : End onDetach ");
	}

	@Override
	public void onHiddenChanged(boolean aHidden) {
		super.onHiddenChanged(aHidden);

		// Showing the fragment again re-reads the contract list, which may have changed while it
		// was hidden.
		visible = (aHidden == false);

		if (aHidden == false) {
			// Becomes visible
			refreshContracts();
		}
	}

	@Override
	public void onClick(View aV) {
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.d("FxClientApp", "Chart : onPause");

		// Unregistering stops quote updates and visible = false stops the refresh requests until
		// onResume.
		DecodeThread decoder = app.getDecoder();
		if (decoder != null) {
			decoder.removeListener( this); // stop receiving updates
		}

		visible = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("FxClientApp", "Chart : onResume");

		DecodeThread decoder = app.getDecoder();
		if (decoder != null) {
			decoder.addListener( this); // receive updates
		}

		visible = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("FxClientApp", "Chart : onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("FxClientApp", "Chart : onStop");
	}

	/**
	 * Polls every two seconds until stopped. It reads fields that the UI thread writes and does
	 * its only UI work, the request, by posting to the handler.
	 */
	@Override
	public void run() {
		while (stopped == false) {
			// Request a refresh on the UI thread once the refresh time has passed
			// While disconnected a due refresh waits for the connection instead of being dropped.
			if (visible && (this.isVisible()) && (contractCode != null) && (period != null) && app.getConnected()) {
				// nextRefreshTime is cleared before the post so that the same due time sends only
				// one message; onChartLoaded sets the next one.
				if ( (nextRefreshTime != null) && (nextRefreshTime.before(Calendar.getInstance().getTime())) ) {
					// Clear the refresh
					nextRefreshTime = null;
					handler.sendEmptyMessage(9999);
				}
			}

			// The bid of the selected contract is looked up on every pass.
			// A contract without a quote in the map has no price to show.
			Quote selected = (app.getSelectedContract() != null && currencyMap != null) ? currencyMap.get(app.getSelectedContract()) : null;
			if(selected != null) {
				String newBid = selected.formatBid(-1);  //bid

				// change chart price label
				if ((lastPrice == null) || ( (newBid != null) && !lastPrice.equals(newBid)) ) {
					lastPrice = newBid;
					priceLine.a(CommonUtils.toDouble( newBid, 0.0));
				}
			}
			try {
				// The sleep sets both the refresh check interval and the price line update
				// interval; an interrupt only ends it early.
				Thread.sleep(2000);
			} catch (InterruptedException e) { 
			}
		}

		Log.d("FxClientApp", "Chart : End run");
	} 
}
