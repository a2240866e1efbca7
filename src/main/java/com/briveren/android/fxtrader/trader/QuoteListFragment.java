/*
 * Shows one row per contract code, with bid, ask, high and low taken from a shared quote map. The
 * fragment registers with the decoder thread while resumed. Each callback posts a message to
 * uiHandler, which rebuilds contractList from preferences when their text has changed and
 * refreshes the adapter that reads that same list. Rows look up prices in the map at draw time, so
 * a refresh is enough to show new values.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.AccountsRemovedListener;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Price list, one row per contract name taken from preferences. The price cells declare
 * android:onClick, so taps reach MainActivity.onClick, which finds txtContract in the same row.
 */
public class QuoteListFragment extends Fragment implements AccountsRemovedListener {

	private FxClientApp app = null;
	private SharedPreferences prefs = null;
	private Handler uiHandler = null;

	/**
	 * Quote map by contract code, kept from the first onAccountsRemoved call; it is locked while
	 * read.
	 */
	private LinkedHashMap<String, Quote> quotes = null;
	private QuoteListAdapter adapter = null;
	private List<String> contractList = new ArrayList<String>();
	/**
	 * Preference text last split into contractList, so an unchanged list is not rebuilt.
	 */
	private String lastContractList = null;

	@Override
	public void onAccountsRemoved(LinkedHashMap quotes) {
		// Only the first map is kept; later calls just trigger a redraw.
		if (this.quotes == null)
			this.quotes = quotes;
		// Posting through the handler runs the list rebuild and redraw on the thread that created
		// it in onCreate. The message number itself is never read.
		uiHandler.sendEmptyMessage(7);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (FxClientApp) getActivity().getApplicationContext();
		prefs = app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);

		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String contracts = prefs.getString("UserContractList", "");
				// An empty user list falls back to the full contract list. If both are empty, the
				// previous rows stay.
				if (contracts.length() <= 0)
					contracts = prefs.getString("AllContractList", "");

				// Rebuilt only when the preference text changes, e.g. "A|B|" gives rows A and B.
				if (contracts.length() > 0 && !contracts.equals(lastContractList)) {
					lastContractList = contracts;
					contractList.clear();
					for (String code : contracts.split("\\|")) {
						if (code.length() > 0)
							contractList.add(code);
					}
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view or adapter is made.
		if (container == null)
			return null;

		View view = inflater.inflate(R.layout.quotelist, container, false);
		adapter = new QuoteListAdapter(getActivity());
		((ListView) view.findViewById(R.id.listview)).setAdapter(adapter);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		DecodeThread dt = app.getDecoder();
		if (dt != null)
			dt.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		DecodeThread dt = app.getDecoder();
		if (dt != null)
			dt.addListener(this);
	}

	private class QuoteListAdapter extends ArrayAdapter<String> {
		private Activity activity = null;

		QuoteListAdapter(Activity activity) {
			// The adapter is built on contractList itself, so the handler's clear and add calls
			// show after notifyDataSetChanged.
			super(activity, R.layout.quotelist_row, contractList);
			this.activity = activity;
		}

		/**
		 * Trend 2 is up and 1 down, the same indexes as BoxQuoteFragment.priceColors.
		 */
		private void setPrice(View row, int id, String text, int trend) {
			TextView txtView = (TextView) row.findViewById(id);
			txtView.setText(text);
			txtView.setTextColor(getResources().getColor(BoxQuoteFragment.priceColors[trend]));
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			String code = getItem(position);
			Quote q = null;

			if (view == null)
				view = activity.getLayoutInflater().inflate(R.layout.quotelist_row, parent, false);
			// Even and odd rows alternate between two background colours.
			view.setBackgroundResource(position % 2 == 0 ? R.color.pricelist_bgcolor1 : R.color.pricelist_bgcolor2);

			TextView txtView = (TextView) view.findViewById(R.id.txtContract);
			txtView.setText(CommonUtils.getCurrencyName(app, code));
			// The hint keeps the raw code on the row, where code that reads the row's txtContract
			// can take it back.
			txtView.setHint(code);

			if (quotes != null) {
				synchronized (quotes) {
					q = quotes.get(code);
				}
			}
			if (q != null) {
				setPrice(view, R.id.txtListBid, q.formatBid(-1), q.getBidTrend());
				setPrice(view, R.id.txtListAsk, q.formatAsk(-1), q.getAskTrend());
				// High and low always pass trend 0.
				setPrice(view, R.id.txtListHigh, q.formatDayHighAt(-1), 0);
				setPrice(view, R.id.txtListLow, q.formatDayLowAt(-1), 0);
			}
			return view;
		}
	}
}
