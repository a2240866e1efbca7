/*
 * Runs the trading screen that opens after login. It builds the action-bar tabs, each showing a
 * fragment, and turns taps on bid or ask quote cells into a bottom menu that opens a fast-deal
 * dialog or a limit/stop order dialog. Quote maps arrive through onAccountsRemoved and are handed
 * to the Handler as message 7, which refreshes whichever deal or order dialog is open for the
 * selected contract. The Handler also reacts to connection messages from the client side. A
 * background loop in run() sends a periodic request every 20 connected seconds until exiting is
 * set, and onDestroy shuts the app down and removes the stored password unless the activity is
 * leaving for the login screen.
 */
package com.briveren.android.fxtrader.trader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briveren.android.fxtrader.common.data.AccountsRemovedListener;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Serves as the click listener for quote cells, the listener that DecodeThread calls with new
 * quote maps, and the Runnable run by the clock thread.
 */
public class MainActivity extends Activity implements View.OnClickListener, AccountsRemovedListener, Runnable {

	/**
	 * Created in onCreate only when a login id is stored; onAccountsRemoved posts to it, and it is
	 * also given to the client and the application object.
	 */
	private Handler handler = null;

	private ProgressDialog progressDialog = null;
	private FxClientApp app = null;

	/**
	 * Set only by navigateToLogin; when true, onDestroy skips app shutdown and preference cleanup
	 * so the application stays usable for the login screen.
	 */
	private boolean loggedOut = false;

	/**
	 * Each of these two fields is non-null only while its dialog exists. The dismiss listeners and
	 * the disconnect branch of the Handler reset them to null.
	 */
	private AddDealDialog dealDialog = null;
	private AddOrderDialog limitStopDialog = null;

	/**
	 * Bottom menu built by showOrderMenu; dismissMenuDialog closes it and clears this reference.
	 */
	private Dialog menuDialog = null;
	private Dialog unusedDialog = null;

	private SharedPreferences prefs;

	/**
	 * Replaced as a whole on each onAccountsRemoved call and null until the first one. onClick,
	 * onCreateDialog and the Handler look contracts up in it by code.
	 */
	private LinkedHashMap<String, Quote> quotes = null;

	/**
	 * The contract and side of the open deal or limit/stop dialog, set when that dialog is built
	 * and cleared when it is dismissed; message 7 refreshes a dialog only while both are
	 * non-empty.
	 */
	private String selectedContract = null;
	private String selectedBuySell = null;
	/**
	 * Read again from DefaultLotSetting each time a deal or order dialog is built.
	 */
	private String lotSize = null;

	private Thread clockThread = null;
	private boolean loaded = false;
	/**
	 * Volatile because the UI thread writes it and the clock thread reads it in its loop
	 * condition.
	 */
	private volatile boolean exiting = false;

	/**
	 * Passes of the clock loop left before the next periodic request; reset to 20 after each send
	 * and whenever the connection is down.
	 */
	private int countdown = 20;
	private int tickCount = 0;
	private int retryLimit = 3;

	/**
	 * Available Tabs: 
	 * 0 - Price list 
	 * 1 - Price Box 
	 * 2 - Open Position 
	 * 3 - Order List 
	 * 4 - Liquidation 
	 * 5 - Chart 
	 * 6 - Pending List 
	 * 7 - Account Balance 
	 * 8 - News 
	 * 9 - Settings
	 */
	private boolean chartEnabled = false;
	/**
	 * With chartEnabled false, setupTabs adds no chart tab, so every tab after Liquidation moves
	 * up one position from the list above.
	 */
	private boolean pendingListEnabled = true;

	// UI
	private ActionBar actionBar = null;
	/**
	 * Only assigned when chartEnabled is true; the chart button in the order menu selects it.
	 */
	private ActionBar.Tab chartTab = null;
	/**
	 * Kept from onCreateOptionsMenu.
	 */
	private Menu menu = null;

	// Navigate to Login page
	private void navigateToLogin() {
		// Set before finish() so onDestroy takes the branch that leaves the application running.
		loggedOut = true;
		startActivity(new Intent(getApplicationContext(), LoginActivity.class));
		finish();
	}

	// Log-out
	private void logout() {
		// The request is sent before disconnectClient is called, and the login page is opened last.
		PropertyStore ps = new PropertyStore(1, 2);
		// The request goes out while the client is still connected; disconnecting first would
		// leave nothing to send it on.
		app.sendRequest(ps);
		app.disconnectClient();

		// Show disconnected actionBar Icon
		setConnectionIcon(false);

		// Navigate to Login page 
		navigateToLogin();
	}

	/**
	 * Creates its fragment lazily the first time the tab is selected and adds it to the content
	 * area. Later selections show and hide that same instance, so a fragment's state survives tab
	 * switches. Reselecting a tab does nothing.
	 */
	private class FragmentTabListener implements ActionBar.TabListener {

		private final Activity activity;
		private final String fragmentClassName;
		private Fragment fragment = null;

		public FragmentTabListener(Activity activity, String fragmentClassName) {
			this.activity = activity;
			this.fragmentClassName = fragmentClassName;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null){
				// Fragment.instantiate builds the fragment by reflection from the class name, so
				// each tab fragment needs a public no-argument constructor.
				fragment = Fragment.instantiate(activity, fragmentClassName);
				ft.add(android.R.id.content, fragment);
			}
			else{
				ft.show(fragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment != null){
				ft.hide(fragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	}
	
	/**
	 * Does nothing when no menu is showing. Clearing the field keeps later calls from dismissing a
	 * dialog that is already gone.
	 */
	public void dismissMenuDialog() {
		if (menuDialog != null){
			menuDialog.dismiss();
			menuDialog = null;
		}
	}

	// Create tab view for an ActionBar
	private View createTabView(int titleResId, int iconResId) {
		// Inflated without a parent, so the tab supplies its own layout.
		View v = this.getLayoutInflater().inflate(R.layout.tab_layout, null);
		final TextView tabTextView = (TextView)v.findViewById(R.id.tabText);
		tabTextView.setText(titleResId);
		final ImageView iconImageView = (ImageView)v.findViewById(R.id.tabIcon);
		iconImageView.setImageDrawable(getResources().getDrawable(iconResId));
		return v;
	}

	/**
	 * Clears existing tabs first so a repeated call does not add duplicates. Tabs appear in the
	 * order added, and the first one added becomes the selected tab.
	 */
	private void setupTabs(ActionBar ab) {
		ActionBar.Tab newTab = null;

		ab.removeAllTabs();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		newTab = ab.newTab();
		newTab.setCustomView(createTabView(R.string.tab_list_quote, R.drawable.tab_price));
		newTab.setTabListener(new FragmentTabListener(MainActivity.this, QuoteListFragment.class.getName()));
		ab.addTab(newTab);

		newTab = ab.newTab();
		newTab.setCustomView(createTabView(R.string.tab_box_quote, R.drawable.tab_pricebox));
		newTab.setTabListener(new FragmentTabListener(MainActivity.this, BoxQuoteFragment.class.getName()));
		ab.addTab(newTab);

		newTab = ab.newTab();
		newTab.setCustomView(createTabView(R.string.tab_open_position, R.drawable.tab_open_position));
		newTab.setTabListener(new FragmentTabListener(MainActivity.this, OpenPositionFragment.class.getName()));
		ab.addTab(newTab);

		newTab = ab.newTab();
		newTab.setCustomView(createTabView(R.string.tab_order, R.drawable.tab_order));
		newTab.setTabListener(new FragmentTabListener(MainActivity.this, OrderFragment.class.getName()));
		ab.addTab(newTab);

		newTab = ab.newTab();
		newTab.setCustomView(createTabView(R.string.tab_liquidation, R.drawable.tab_liquidation));
		newTab.setTabListener(new FragmentTabListener(MainActivity.this, LiquidationFragment.class.getName()));
		ab.addTab(newTab);

		// chartTab is only remembered when the chart tab is actually added.
		if (chartEnabled){
			newTab = ab.newTab();
			newTab.setCustomView(createTabView(R.string.tab_chart, R.drawable.tab_chart));
			newTab.setTabListener(new FragmentTabListener(MainActivity.this, ChartFragment.class.getName()));
			ab.addTab(newTab);
			chartTab = newTab;
		}

		if (pendingListEnabled){
			newTab = ab.newTab();
			newTab.setCustomView(createTabView(R.string.tab_pending_list, R.drawable.tab_pending_list));
			newTab.setTabListener(new FragmentTabListener(MainActivity.this, PendingFragment.class.getName()));
			ab.addTab(newTab);
		}

		newTab = ab.newTab();
		newTab.setCustomView(createTabView(R.string.tab_account_bal, R.drawable.tab_account_bal));
		newTab.setTabListener(new FragmentTabListener(MainActivity.this, AccountBalanceFragment.class.getName()));
		ab.addTab(newTab);

		newTab = ab.newTab();
		newTab.setCustomView(createTabView(R.string.tab_news, R.drawable.tab_news));
		newTab.setTabListener(new FragmentTabListener(MainActivity.this, NewsFragment.class.getName()));
		ab.addTab(newTab);

		newTab = ab.newTab();
		newTab.setCustomView(createTabView(R.string.tab_setting, R.drawable.tab_setting));
		newTab.setTabListener(new FragmentTabListener(MainActivity.this, SettingFragment.class.getName()));
		ab.addTab(newTab);
	}

	// Show menu dialog on the bottom for BuySell deal
	public void showOrderMenu(Bundle b) {

		// Check connection first!
		if (!app.getConnected()){
			// No menu opens while the application reports being disconnected.
			return;
		}

		// Enable / disable menu items
		boolean dealEnabled = prefs.getInt("EnableDeal", 1) == 1 ? true : false;
		boolean orderEnabled = prefs.getInt("EnableOrder", 1) == 1 ? true : false;
		if (!dealEnabled && !orderEnabled){
			return;
		}

		// Don't show menu dialog when it is in the interval rejected by server
		long now = new Date().getTime();
		int waitPeriod = prefs.getInt("RequestWaitPeriod", 0);
		long lastRequestTime = prefs.getLong("LastRequestTime", 0);
		// The wait is in seconds and the times are in milliseconds. With RequestWaitPeriod 5 and a
		// last request at time T, taps up to T+5000 ms are ignored. With both settings at their
		// default of 0, any current time passes.
		if ((now - lastRequestTime) <= waitPeriod * 1000){
			return;
		}

		// Get layout inflater
		LayoutInflater inflater = getLayoutInflater();

		// Get contract data
		final String contract = b.getString("contract");
		// These keys match the bundle that onClick builds for a tapped quote cell.
		final String contractName = b.getString("contractname");
		final String buySell = b.getString("buysell");
		final String priceValue = b.getString("price");

		// Load strings
		String fmtLimit = getResources().getString(R.string.btn_limit);
		String fmtStop = getResources().getString(R.string.btn_stop);
		String lblDeal = getResources().getString(R.string.btn_deal);

		// Create and show menu dialog
		if (menuDialog != null){
			menuDialog = null;
		}
		menuDialog = new Dialog(this);
		menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		menuDialog.setContentView(inflater.inflate(R.layout.menu_dialog, null));
		menuDialog.getWindow().setGravity(Gravity.BOTTOM);
		menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		TextView title = (TextView)menuDialog.findViewById(R.id.lblTitle);
		Button btnFirst = (Button)menuDialog.findViewById(R.id.btnFirst);
		Button btnSecond = (Button)menuDialog.findViewById(R.id.btnSecond);
		Button btnThird = (Button)menuDialog.findViewById(R.id.btnThird);
		Button btnForth = (Button)menuDialog.findViewById(R.id.btnForth);

		// Add title and items for menu
		if (title != null){
			// Shows the contract code and its display name, for example "C - Name".
			title.setText(contract + " - " + contractName);
		}

		// The button labels contain a "#s" placeholder that becomes the localized buy or sell
		// word. For any side other than "B" or "S", the first three buttons keep the text from the
		// layout.
		if (buySell.equals("B")){
			btnFirst.setText(lblDeal.replace("#s", getResources().getString(R.string.buy)));
			btnSecond.setText(fmtLimit.replace("#s", getResources().getString(R.string.buy)));
			btnThird.setText(fmtStop.replace("#s", getResources().getString(R.string.buy)));
		}
		else if (buySell.equals("S")){
			btnFirst.setText(lblDeal.replace("#s", getResources().getString(R.string.sell)));
			btnSecond.setText(fmtLimit.replace("#s", getResources().getString(R.string.sell)));
			btnThird.setText(fmtStop.replace("#s", getResources().getString(R.string.sell)));
		}

		btnForth.setText(R.string.chart);

		// Show buttons only when the matching feature is enabled
		if (dealEnabled){
			btnFirst.setVisibility(View.VISIBLE);
			btnFirst.setClickable(true);
		}
		else{
			btnFirst.setVisibility(View.GONE);
		}

		if (orderEnabled){
			btnSecond.setVisibility(View.VISIBLE);
			btnThird.setVisibility(View.VISIBLE);
			btnSecond.setClickable(true);
			btnThird.setClickable(true);
		}
		else{
			btnSecond.setVisibility(View.GONE);
			btnThird.setVisibility(View.GONE);
		}

		if (chartEnabled){
			btnForth.setVisibility(View.VISIBLE);
		}
		else{
			btnForth.setVisibility(View.GONE);
		}

		btnFirst.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View vw) {
				Bundle b = new Bundle();
				b.putString("contract", contract);
				b.putString("buysell", buySell);
				b.putString("price", priceValue);

				// Id 2 is handled by the fast-deal case in onCreateDialog, which reads contract,
				// buysell and price from this bundle.
				showDialog(2, b);

				// Dismiss menu dialog
				dismissMenuDialog();
			}
		});

		btnSecond.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View vw) {
				// Use Dialog (4) for entering Limit/Stop order
				Bundle b = new Bundle();
				b.putString("contract", contract);
				b.putString("buysell", buySell);
				// The limit button passes "0" and the stop button passes "1"; onCreateDialog hands
				// this value to AddOrderDialog.setOrderParams.
				b.putString("limitstop", "0");
				showDialog(4, b);

				// Dismiss menu dialog
				dismissMenuDialog();
			}
		});

		btnThird.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View vw) {
				// Use Dialog (4) for entering Limit/Stop
				Bundle b = new Bundle();
				b.putString("contract", contract);
				b.putString("buysell", buySell);
				b.putString("limitstop", "1");
				showDialog(4, b);

				// Dismiss menu dialog
				dismissMenuDialog();
			}
		});

		if (chartEnabled){
			btnForth.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View vw) {
					// Dismiss menu dialog first
					dismissMenuDialog();

					// Save instrument name
					app.setSelectedContract(contract);

					// Show chart tab
					if (chartTab != null)
						chartTab.select();

				}
			});
		}

		menuDialog.show();
	}

	// Handle clicks on the quote views
	@Override
	public void onClick(View view) {		
		String contract = "";
		String contractName = "";
		String buySell = "";
		String price = "";
		app.getLanguage();
		TextView textView = null;

		// Bid and High cells give a sell at the bid price, and Ask and Low cells give a buy at the
		// ask price. For example, tapping High on a row uses quote.bid with side "S".
		if (view.getId() == R.id.txtListBid || view.getId() == R.id.txtListAsk || view.getId() == R.id.txtListHigh || view.getId() == R.id.txtListLow){
			textView = (TextView)view;

			// A list cell sits directly in the row that holds txtContract. That view keeps the
			// contract code in its hint and the display name in its text.
			ViewGroup group = (ViewGroup)view.getParent();
			TextView txtContract = (TextView)group.findViewById(R.id.txtContract);
			if (txtContract != null){
				contract = (String)txtContract.getHint();
				contractName = (String)txtContract.getText();
			}

			if (contract != null && contract.length() > 0){
				// A contract missing from the latest quote map ends the tap silently.
				Quote quote = quotes.get(contract);
				if (quote == null){
					return;
				}

				if (view.getId() == R.id.txtListBid || view.getId() == R.id.txtListHigh){
					buySell = "S";
					price = quote.bid;
				}
				else{
					buySell = "B";
					price = quote.ask;
				}

				Bundle b = new Bundle();
				b.putString("contract", contract);
				b.putString("contractname", contractName);
				b.putString("buysell", buySell);
				b.putString("price", price);
				showOrderMenu(b);
			}
		}
		else if (view.getId() == R.id.txtBoxBid || view.getId() == R.id.txtBoxAsk){
			textView = (TextView)view;

			// Box cells are nested one level deeper than list cells, so the row is two parents up.
			ViewGroup group = (ViewGroup)view.getParent().getParent();
			TextView txtContract = (TextView)group.findViewById(R.id.txtContract);
			if (txtContract != null){
				contract = (String)txtContract.getHint();
				contractName = (String)txtContract.getText();
			}

			if (contract != null && contract.length() > 0){
				Quote quote = quotes.get(contract);
				if (quote == null){
					return;
				}

				if (view.getId() == R.id.txtBoxBid){
					buySell = "S";
					price = quote.bid;
				}
				else{
					buySell = "B";
					price = quote.ask;
				}

				Bundle b = new Bundle();
				b.putString("contract", contract);
				b.putString("contractname", contractName);
				b.putString("buysell", buySell);
				b.putString("price", price);
				showOrderMenu(b);
			}
		}
		else if (view.getId() == R.id.txtContract){
			textView = (TextView)view;
			if (textView != null){
				contract = (String)textView.getHint();
			}
		}
	}

	// Processing on MainActivity created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("FxClientApp", "MA : onCreate");
		loggedOut = false;
		// Uses the same preference file name that the rest of the app reads LoginId, Password and
		// the trading settings from.
		prefs = getSharedPreferences("FxClientApp", MODE_PRIVATE);

		String loginId = prefs.getString("LoginId", ""); 
		// A stored LoginId is taken as proof of a session; without one the activity goes straight
		// back to the login screen.
		if (loginId != null && loginId.length() > 0){

			// Previously saved navigation mode (read but not applied)
			if (savedInstanceState != null){
				int selectedNavigationIndex = savedInstanceState.getInt("mode", ActionBar.NAVIGATION_MODE_TABS);
			}

			// Enable the Actionbar to show tabs.
			actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);		
			actionBar.setIcon(R.drawable.ic_action_conn);

			// Setup tabs
			setupTabs(actionBar);

			// Assigned after setupTabs, so tab setup must not depend on app.
			app = (FxClientApp)getApplicationContext();	
			// ServerSetting 0 labels the session as demo in the title, and any other value labels
			// it as real.
			if (prefs.getInt("ServerSetting", 0) == 0){
				actionBar.setTitle(getResources().getString(R.string.app_name) + "  (" + getResources().getString(R.string.demo) + ")");
			}
			else{ 
				actionBar.setTitle(getResources().getString(R.string.app_name) + "  (" + getResources().getString(R.string.real) + ")");
			}

			// Defining Handler object
			handler = new Handler(){

				@Override		
				public void handleMessage(Message msg) {
					if (msg != null){
						// Response message
						if (msg.what == 6){
							if (msg.arg1 == 4){
								if (msg.arg2 == -2){

									// Remove Dialog (2) for Fast Dealing
									MainActivity.this.removeDialog(2);
									dealDialog = null;

									// Remove Dialog (4) for Limit/Stop order
									MainActivity.this.removeDialog(4);
									limitStopDialog = null;

									// Update connection icon
									setConnectionIcon(false);

									// Using Dialog (0) to show connecting progress 
									MainActivity.this.showDialog(0, msg.getData());
								}
							}
							else if (msg.arg1 == 3){
								Bundle b = msg.getData();
								b.putInt("msgcd", 309);

								app.disconnectClient();
								setConnectionIcon(false);

								// Using Dialog (1) to show connection message 
								MainActivity.this.showDialog(1, b);
							}
						}
						// Quotes updated
						else if (msg.what == 7){
							// Message 7 comes from onAccountsRemoved. A buy dialog is refreshed
							// from the ask side and a sell dialog from the bid side of the quote
							// for the selected contract.
							if (selectedContract != null && selectedContract.length() > 0){
								if (selectedBuySell != null && selectedBuySell.length() > 0){
									Quote quote = quotes.get(selectedContract);
									String enteredPrice = quote.pickLabel(selectedBuySell.equals("B"));
									String price = selectedBuySell.equals("B") ? quote.formatAsk(-1) : quote.formatBid(-1);

									if(dealDialog != null){
										dealDialog.updatePrice(price, enteredPrice);
									}
									if(limitStopDialog != null){
										limitStopDialog.setQuote(quote);
									}
								}
							}
						}
						// Connection state
						else if (msg.what == 1){
							// Message 1 with arg1 1 reports the connection state. arg2 1 means
							// connected, which also removes the progress dialog (id 0) shown
							// during reconnection.
							if (msg.arg1 == 1){
								if (msg.arg2 == 1){					
									setConnectionIcon(true);
									MainActivity.this.removeDialog(0);
								}
								else{
									setConnectionIcon(false);
								}
							}
						}
						else{

							// Show content in msg.obj
							String s = (String)msg.obj;
							if (s != null && s.length() > 0){
								Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
							}
						}
					}

				}
			};

			// Set messageHandler to SocketClient object
			SocketClient sc = app.getClient();
			if (sc != null){
				sc.setHandler(handler);
			}

			// Save messageHandler to FxClientApp object
			app.setMessageHandler(handler);
			app.setConnected(true);

			// Create and start new thread
			clockThread = new Thread(this);
			clockThread.start();
		}
		else{
			Log.d("FxClientApp", "MA : Need login again!!!");

			// Navigate to LoginActivity since LoginId not found in preferences
			navigateToLogin();
		}
	}

	/**
	 * showDialog calls this only for an id that has no cached dialog, which is why the dismiss
	 * listeners call removeDialog. A null result means no dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle b) {
		int msgcd = -1;
		String buySell = null;
		String limitStop = null;
		String contract = null;
		String msg = null;

		Quote quote = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		// The connecting progress dialog can be cancelled by the user; the Handler removes it once
		// a connected message arrives.
		case 0:

			// Handling for request connection dialog
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getString(R.string.msg_212));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			return progressDialog;
		case 1:
			if (b != null){
				msgcd = b.getInt("msgcd");
				// Only positive codes are looked up through CommonUtils.getMessage; a missing or
				// zero code leaves msg null.
				if (msgcd > 0) {
					msg = CommonUtils.getMessage(app, msgcd);
				}
			}
			if (msg != null){

				// The case which has a text to display as Alert message
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.msg_101);
				builder.setMessage(msg);

				// Codes 301 and 309 get an OK button that goes back to the login screen; other
				// codes get a dialog without buttons.
				if (msgcd == 301 || msgcd == 309) {
					builder.setPositiveButton("OK",	new DialogInterface.OnClickListener() {									
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Navigate to LoginActivity
							navigateToLogin();
						}
					});
				}
				return builder.create();
			}
			// Without a message to show, falls through to the deal dialog handling
		case 2:

			// Dialog for "fast deal"
			if (dealDialog != null) {
				dealDialog.dismiss();
			}
			dealDialog = null;

			contract = b.getString("contract");
			buySell = b.getString("buysell");
			final String price = b.getString("price");

			// All three values must be present, and the contract must be in the current quote map,
			// before a deal dialog is built.
			if (contract != null
					&& buySell != null
					&& price != null) {
				quote = quotes.get(contract);
				if (quote != null){
					final String contractSize = quote.getContractSize();
					selectedContract = contract;
					selectedBuySell = buySell;

					// The lot size defaults to "1.0" when no default lot has been saved.
					lotSize = prefs.getString("DefaultLotSetting", "1.0");
					dealDialog = new AddDealDialog(MainActivity.this, R.style.MyDialog);

					// Get max allow slippage setting
					int slippageMax = CommonUtils.toInt(prefs.getString(contract + "_slippage_max", "-1"), -1);

					// Show add order dialog
					dealDialog.setDealInfoWithSlippage("", contract, buySell, price, lotSize, contractSize, slippageMax, quote.precisionOverride, quote.digits);

					dealDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Removing the cached dialog makes the next showDialog(2) call
							// onCreateDialog again with the new bundle. Clearing the selection
							// stops message 7 from refreshing a dialog that is closed.
							MainActivity.this.removeDialog(2);
							dealDialog = null;
							selectedContract = null;
							selectedBuySell = null;
						}
					});

					return dealDialog;
				}
			}

		case 4:

			// Dialog for Limit / Stop [BuySell] deal
			if (limitStopDialog != null) {
				limitStopDialog.dismiss();
			}

			limitStopDialog = null;
			lotSize = prefs.getString("DefaultLotSetting", "1.0");
			contract = b.getString("contract");
			buySell = b.getString("buysell");
			limitStop = b.getString("limitstop");

			// Unlike the deal case, only the contract is required here; side and limit/stop flag
			// are passed as received.
			if (contract != null) {
				quote = quotes.get(contract);
				if (quote != null) {
					selectedContract = contract;
					selectedBuySell = buySell;
					limitStopDialog = new AddOrderDialog(
							MainActivity.this, R.style.MyDialog);
					limitStopDialog.setOrderParams("", contract,
							buySell, limitStop, lotSize, null,
							quote);
					// Seeds the dialog with the current quote right away instead of waiting for
					// the next message 7.
					limitStopDialog.setQuote(quote);

					limitStopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Removing the dialog id here has the same purpose as for the deal
							// dialog: the next showDialog(4) rebuilds it from its bundle.
							MainActivity.this.removeDialog(4);
							limitStopDialog = null;
							selectedContract = null;
							selectedBuySell = null;
						}
					});

					return limitStopDialog;
				}
			}
		default:
			return null;
		}
	}

	// Inflate the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items into the activity
		getMenuInflater().inflate(R.menu.menu, menu);
		// Kept for later use by the activity.
		this.menu = menu;
		return true;
	}

	// Processing on MainActivity destroyed
	@Override
	public void onDestroy() {

		super.onDestroy();
		// The clock thread stops on its next pass, whichever way the activity ends.
		exiting = true;
		// A logout or session expiry goes through navigateToLogin, which sets loggedOut, so the
		// application is left running for the login screen.
		if (loggedOut) {
			Log.d("FxClientApp", "MA: onDestroy without clearing1");
		} else {
			Log.d("FxClientApp", "MA: onDestroy with clean job");
			FxClientApp app = (FxClientApp) getApplicationContext();

			// Shut-down application gracefully
			app.shutdown();

			// Remove sensitive data
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("Password");
			editor.remove("RequestWaitPeriod");
			// commit() writes synchronously, so the values are gone before destruction completes.
			editor.commit();
		}
	}

	// Processing on option item selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		int id = item.getItemId();
		switch (id) {
		case R.id.menuLogout:

			// Log-out then navigate to Login page
			logout();
			break;
		case R.id.menuExit:

			// Confirm exiting application
			confirmExit();		
			break;

		default:
			break;
		}

		// Reports every item as handled, including unknown ones.
		return true;
	}

	// Processing on MainActivity paused
	@Override
	public void onPause() {
		super.onPause();
		Log.d("FxClientApp", "MA: onPause");

		// While paused, the activity stops receiving quote maps, so quotes can be stale after
		// resuming until the decoder delivers the next one.
		DecodeThread decoder = app.getDecoder();
		if (decoder != null){
			// Remove itself from listener list in DecodeThread
			decoder.removeListener(this);
		}
	}

	// Processing when MainActivity restarts
	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("FxClientApp", "MA: onRestart");
	}

	// Processing when MainActivity resumed
	@Override
	public void onResume() {
		super.onResume();
		Log.d("FxClientApp", "MA: onResume");

		DecodeThread decoder = app.getDecoder();
		if (decoder != null){
			// Add itself as listener so it receives onAccountsRemoved(LinkedHashMap quotes)
			decoder.addListener(this);
		}
	}

	// Save the navigation mode
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The saved mode is read back in onCreate but not applied.
		outState.putInt("mode", getActionBar().getNavigationMode());
		super.onSaveInstanceState(outState);
	}

	// Processing when MainActivity started
	@Override
	public void onStart() {
		super.onStart();
		Log.d("FxClientApp", "MA: onStart");
	}

	// Processing when MainActivity stopped
	@Override
	public void onStop() {
		super.onStop();
		Log.d("FxClientApp", "MA: onStop");
	}

	// Confirm exiting Application
	public void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_201)
		.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {						
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set before finish() so the clock loop stops even if onDestroy runs later.
				exiting = true;

				// Exiting application!
				finish();
			}
		}).setNegativeButton(R.string.btn_no, null).show();
	}

	public void setConnectionIcon(boolean connected) {
		// Updates the application's connected flag, which run() and showOrderMenu check, as well
		// as the action-bar icon.
		app.setConnected(connected);
		if (actionBar != null) {
			actionBar.setIcon(connected ? R.drawable.ic_action_conn : R.drawable.ic_action_disconn);
		}
	}

	@Override
	public void onAccountsRemoved(LinkedHashMap quotes) {
		this.quotes = quotes;
		handler.sendEmptyMessage(7);
	}

	// Confirm exiting instead of going back
	@Override
	public void onBackPressed()
	{
		// Back never closes the screen directly; it always asks for confirmation first.
		confirmExit();
		return;
	}

	@Override
	public void run() {
		Log.d("FxClientApp", "MA : Start run");
		PropertyStore ps;
		// The loop ends once confirmExit or onDestroy sets exiting. At most one more sleep of about
		// one second runs after that.
		while(!exiting){
			// Each pass takes about one second. Starting from 20 while connected, the 20th pass
			// brings countdown to 0, sends the request with clienttime "1", counts it in
			// tickCount, and restarts at 20. Any disconnected pass resets countdown, so a full 20
			// seconds must pass after reconnecting.
			if (app.getConnected()){
				countdown--;
				if (countdown <= 0){
					ps = new PropertyStore(8, 0);
					ps.addEntry("clienttime", 1 + "");
					app.sendRequest(ps);
					tickCount++;
					countdown = 20;
				}
			}
			else{
				countdown = 20;
			}

			try {
				// An interrupt only cuts the sleep short; the loop ends only when exiting is set.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		Log.d("FxClientApp", "MA : End run");
	}	
}
