/*
 * A fragment that lists news items delivered through the decoder's accounts callback. onResume
 * registers it with the DecodeThread and onPause removes it. Each onAccounts call swaps in the new
 * map and posts message 1, and the handler appends every new positive id, as a string, to newsRefs
 * and refreshes NewsAdapter. The adapter looks each id up in newsMap, fills a row with its time
 * and with the content for the chosen language, and a tap on the text opens showNewsDialog. The
 * list exists only when the fragment is given a container.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.AccountsListener;
import com.briveren.android.fxtrader.common.data.SymbolSummary;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class NewsFragment extends Fragment implements View.OnClickListener,
		AccountsListener, Runnable {

	private FxClientApp app = null;
	private Handler handler = null;
	/**
	 * Replaced as a whole by each onAccounts call, never merged. getView looks rows up in it by id
	 * string.
	 */
	private LinkedHashMap<String, SymbolSummary> newsMap = null;
	/**
	 * Ids shown by the adapter, in first-seen order. It is null until onCreateView runs with a
	 * container.
	 */
	List newsRefs = null;

	private Thread worker = null;
	/**
	 * volatile so that the loop in run sees the flag that onDestroy sets.
	 */
	private volatile boolean stopped = false;
	private NewsAdapter adapter = null;
	private boolean visible = false;
	private SharedPreferences preferences;

	private Dialog newsDialog = null;

	/**
	 * Each call builds a new dialog and overwrites newsDialog. The title joins the ref text, "#",
	 * the ref, two spaces and the time.
	 */
	public void showNewsDialog(String ref, String text, String time) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		TextView textview = null;

		if (newsDialog != null)
			newsDialog = null;

		String title = "";

		newsDialog = new Dialog(getActivity(), R.style.MyDialog);

		// Android requires window features to be requested before content is set, so this must
		// come before setContentView.
		newsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		newsDialog.setContentView(inflater.inflate(R.layout.news_dialog, null));
		newsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		Button btnFin = (Button) newsDialog.findViewById(R.id.btnFinsih);

		textview = (TextView) newsDialog.findViewById(R.id.lblTitle);
		title = getResources().getString(R.string.ref) + "#" + ref + "  "
				+ time;
		textview.setText(title);

		textview = (TextView) newsDialog.findViewById(R.id.txtNewsBody);
		textview.setText(text);

		newsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		btnFin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Dismisses the dialog and clears the field.
				if (newsDialog != null) {
					newsDialog.dismiss();
					newsDialog = null;
				}
			}
		});

		newsDialog.show();
	}

	@Override
	public void onAccounts(LinkedHashMap map) {
		if (newsMap != null)
			newsMap = null;
		newsMap = map;
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		android.util.Log.v("FxClientApp", "NF : onActivityCreated");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		android.util.Log.d("FxClientApp", "NF : onAttach");
	}

	@Override
	public void onClick(View view) {
		String newsText = "";
		String refNo = "";
		String time = "";

		// Only the news text view reacts. Its ref and time come from sibling views in the same
		// parent layout.
		if (view.getId() == R.id.txtNews) {
			TextView newsView = (TextView) view, refView = null, timeView = null;

			ViewGroup layout = (ViewGroup) view.getParent();
			refView = (TextView) layout.findViewById(R.id.txtRef);
			timeView = (TextView) layout.findViewById(R.id.txtDateTime);
			if (refView != null) {
				refNo = (String) refView.getText();
			}
			if (timeView != null) {
				time = (String) timeView.getText();
			}
			newsText = (String) newsView.getText();

			showNewsDialog(refNo, newsText, time);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (FxClientApp) getActivity().getApplicationContext();

		preferences = app.getSharedPreferences("FxClientApp",
				android.content.Context.MODE_PRIVATE);

		android.util.Log.d("FxClientApp", "NF : onCreate");
		// A Handler made without a Looper binds to the thread running onCreate, so message 1
		// updates the list on that thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg != null) {
					switch (msg.what) {

					case 1:
						// The list comes with the view, which a fragment without a container lacks.
						if (newsRefs == null)
							break;
						for (Iterator iterator = newsMap.values().iterator(); iterator
								.hasNext();) {
							SymbolSummary summary = (SymbolSummary) iterator
									.next();
							// Entries are added once by id and never removed. getView looks
							// each one up with this same text as the key into newsMap, so the map
							// must be keyed by the id string for rows to show content.
							if (summary != null && summary.id > 0) {
								String reference = summary.id + "";
								if (!newsRefs.contains(reference))
									newsRefs.add(reference);
							}
						}

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						
						break;
					}
				}
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		android.util.Log.v("FxClientApp", "NF : onCreateView()");
		// Without a container, newsRefs and adapter stay null and the handler skips its updates.
		if (container == null)
			return null;

		// A new list is made each time the view is built, so ids gathered earlier are dropped and
		// refilled from the next onAccounts call.
		newsRefs = new ArrayList();

		adapter = new NewsAdapter(getActivity(), newsRefs);

		View layoutview = inflater.inflate(R.layout.news, container, false);

		ListView listView = (ListView) layoutview.findViewById(R.id.listview);
		listView.setAdapter(adapter);

		return layoutview;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		android.util.Log.d("FxClientApp", "NF : onDestroy");
		// The flag is set before the interrupt, so the loop in run exits once its sleep is cut
		// short.
		stopped = true;
		if (worker != null) {
			android.util.Log.d("FxClientApp", "NF : Stop runner");
			Thread tmp = worker;
			worker = null;
			tmp.interrupt();
		}
		worker = null;
		android.util.Log.d("FxClientApp", "NF : End onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		android.util.Log.d("FxClientApp", "NF : End onDestroyView");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		android.util.Log.d("FxClientApp", "NF : End onDetach ");
	}

	@Override
	public void onPause() {
		super.onPause();
		android.util.Log.d("FxClientApp", "NF : onPause");
		visible = false;
		// Removes the listener, if there is a decoder, matching the registration in onResume.
		DecodeThread decoder = app.getDecoder();
		if (decoder != null) {
			decoder.removeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		android.util.Log.d("FxClientApp", "NF : onResume");
		DecodeThread decoder = app.getDecoder();
		if (decoder != null) {
			decoder.addListener(this);
		}
		visible = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		android.util.Log.d("FxClientApp", "NF : onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		android.util.Log.d("FxClientApp", "NF : onStop");
	}

	@Override
	public void run() {
		// Wakes once a second until stopped is set. An interrupt only ends the current sleep, and
		// the loop then re-checks the flag.
		while (!stopped) {
			if (visible && newsMap != null)
				synchronized (newsMap) {

				}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {

			}
		}

		android.util.Log.d("FxClientApp", "NF : End run");
		return;
	}

	/**
	 * Rows are id strings; the row content comes from newsMap.
	 */
	public class NewsAdapter extends ArrayAdapter {
		private Activity activity = null;

		NewsAdapter(Activity activity, List dataset) {
			super(activity, R.layout.news_adapter, dataset);
			this.activity = activity;
		}

		/**
		 * Returns null for an out-of-range, null or empty item. Even positions use bgcolor1 and
		 * odd ones bgcolor2.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			SymbolSummary summary = null;
			if (position < 0 || position >= getCount()
					|| getItem(position) == null
					|| ((String) getItem(position)).length() <= 0)
				return null;

			final String ref = (String) getItem(position);
			int language = 0;
			String time = null;
			String content = null;

			if (convertView == null)
				convertView = activity.getLayoutInflater().inflate(
						R.layout.news_adapter, parent, false);

			// With no map yet, the row comes back unfilled.
			if (convertView == null || newsMap == null) {
				return convertView;
			}

			convertView
					.setBackgroundResource(position % 2 == 0 ? R.color.pricelist_bgcolor1
							: R.color.pricelist_bgcolor2);

			// The lock is whichever map instance is current now; onAccounts replaces the reference
			// rather than changing the map.
			synchronized (newsMap) {
				summary = newsMap.get(ref);
			}

			if (summary == null) {
				return convertView;
			}

			TextView view = (TextView) convertView.findViewById(R.id.txtRef);
			if (view != null) {
				view.setText(ref);
			}

			view = (TextView) convertView.findViewById(R.id.txtDateTime);
			time = summary.time;
			if (view != null) {
				view.setText(time);
			}

			// LanguageSetting picks 0 = English, 1 = Traditional, 2 = Simplified Chinese. Any
			// other value leaves content null and clears the text.
			language = preferences.getInt("LanguageSetting", 0);

			view = (TextView) convertView.findViewById(R.id.txtNews);
			switch (language) {
			case 0:
				content = summary.content;
				break;
			case 1:
				content = summary.contentTc;
				break;
			case 2:
				content = summary.contentSc;
				break;
			}

			if (view != null) {
				view.setText(content);
			}
			
			final String news = content;
			final String newsTime = time;

			// The listener captures this row's ref, content and time, so the dialog shows the
			// values from when the row was last bound.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View clicked) {
					showNewsDialog(ref, news, newsTime);
				}
			});

			return convertView;
		}
	}

}
