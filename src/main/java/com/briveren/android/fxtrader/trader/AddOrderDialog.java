/*
 * Collects price, lot, expiry and an optional OCO link for a limit or stop order and sends it as a
 * 4/1 PropertyStore request. It then records the order through AddDealDialog.addPendingRequest
 * with action "1". One of setOrderParams, setOrderParamsWithOco or bindOrder must fill the fields
 * before the dialog is shown, since onCreate reads side, limitStop and lot. setQuote may follow at
 * any time to refresh the market price. onClick steps the lot and price or sends the order, and
 * keeps the dialog open when sendOrderRequest returns false.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.CipherCodec;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.common.data.TradeRecord2;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.common.ui.DecimalInputFilter;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Limit ("0") or stop ("1") order, sent as 4/1: a new order, one that closes the position openRef
 * (liqmethod 3), or with bindOrder an amendment of an open order (orderno).
 */
public class AddOrderDialog extends Dialog implements View.OnClickListener {

	private String accountCode = null;
	private String contract = null;
	private String side = null;
	/**
	 * "0" is a limit and any other value a stop, as used for the title and the type label.
	 */
	private String limitStop = null;
	private String price = null;
	private String lot = null;
	/**
	 * Set only for an order that closes a position; it caps the lot that sendOrderRequest accepts.
	 */
	private String maxLot = null;
	private String contractSize = null;
	private String openRef = null;
	/**
	 * "0" for a plain order, "3" when the order closes the position openRef.
	 */
	private String liqMethod = "0";
	/**
	 * Current OCO link, selected in the spinner when it appears in ocoRefs.
	 */
	private String ocoRef = "";
	private String goodTill = null; // null = day end
	/**
	 * Non-null only when bindOrder runs in edit mode; it switches the title and adds orderno to
	 * the request.
	 */
	private String orderNo = null;
	/**
	 * null hides the OCO row and sends ocoref -1.
	 */
	private List<String> ocoRefs = null;
	private Quote quote = null;
	/**
	 * Price decimals: the price buttons move by 10^-digits, and the price filter allows this many
	 * places.
	 */
	private int digits = 0;

	private TextView marketLabel = null;
	private EditText priceInput = null;
	private EditText lotInput = null;
	private CheckBox dayEndCheck = null;
	private EditText goodTillInput = null;
	private Spinner ocoSpinner = null;

	private Button okButton = null;
	private Button cancelButton = null;
	private Button plusButton = null;
	private Button minusButton = null;
	private Button plusPriceButton = null;
	private Button minusPriceButton = null;

	private SharedPreferences preferences;

	private FxClientApp app = null;

	public AddOrderDialog(Context context, int theme) {
		super(context, theme);
		app = (FxClientApp) context.getApplicationContext();
	}

	public void setOrderParams(String accountCode, String contract, String buySell,
			String limitStop, String lot, String openRef, Quote quote) {
		setOrderParamsWithOco(accountCode, contract, buySell, limitStop, lot, openRef, null, quote);
	}

	/**
	 * openRef, when given, is the position the order closes; its lot is then the maximum. The
	 * contract size is the quote's 7/1 "cs" value.
	 */
	public void setOrderParamsWithOco(String accountCode, String contract, String buySell,
			String limitStop, String lot, String openRef, List<String> ocoRefs, Quote quote) {
		this.accountCode = accountCode;
		this.contract = contract;
		side = buySell;
		this.limitStop = limitStop;
		this.lot = lot;
		this.openRef = openRef;
		if (openRef != null) {
			// The position's full lot becomes the limit, e.g. closing a 2.0 lot position allows at
			// most 2.0.
			maxLot = lot;
			liqMethod = "3";
		}
		this.ocoRefs = ocoRefs;
		// quote is read here without a null check, so these setters need a non-null quote.
		contractSize = quote.getContractSize();
		digits = quote.digits;
		this.quote = quote;
	}

	/**
	 * Pre-fills the dialog from an open order; the quote may be null.
	 */
	public void bindOrder(TradeRecord2 order, Quote quote, List<String> ocoRefs, boolean editMode) {
		accountCode = order.accountId;
		contract = order.symbol;
		side = order.buySell;
		limitStop = String.valueOf(order.stopLimit);
		digits = order.digits;
		price = CommonUtils.formatDecimals(order.openPrice, digits);
		// E.g. a volume of 250000 at a contract size of 100000 gives "2.5".
		lot = CommonUtils.formatDecimals(order.volume / order.contractSize, 1);
		contractSize = CommonUtils.formatDecimals(order.contractSize, 0);
		liqMethod = String.valueOf(order.liqMethod);
		if (order.liqMethod == 3)
			openRef = String.valueOf(order.liqRef);
		// goodTillType 2 is the same day-end code that sendOrderRequest sends as gt. goodTill then
		// stays null and the day-end box is checked.
		if (order.goodTillType != 2)
			goodTill = order.goodTillTime;
		ocoRef = String.valueOf(order.ocoRef);
		this.ocoRefs = ocoRefs;
		this.quote = quote;
		if (editMode)
			orderNo = String.valueOf(order.orderNo);
	}

	/**
	 * Shows the market price of the order's side: the ask for a buy, the bid for a sell.
	 */
	public void setQuote(Quote quote) {
		this.quote = quote;
		// Before onCreate, marketLabel is null and the quote is only stored; onCreate shows it
		// later.
		if (marketLabel != null && quote != null)
			marketLabel.setText(side.equals("B") ? quote.ask : quote.bid);
	}

	private boolean sendOrderRequest() {
		String rate = priceInput.getText().toString();
		double priceValue = CommonUtils.toDouble(rate, 0);
		double lots = CommonUtils.toDouble(lotInput.getText().toString(), 0);

		// A zero lot or price keeps the dialog open, as in LiquidateDialog.
		if (priceValue <= 0 || lots <= 0)
			return false;
		// E.g. with maxLot "2.0", an entry of 2.5 shows msg_711 and keeps the dialog open.
		if (maxLot != null && lots > CommonUtils.toDouble(maxLot, 0)) {
			showError(getContext().getResources().getString(R.string.msg_711));
			return false;
		}

		String amount = CommonUtils.formatDecimals(lots * CommonUtils.toDouble(contractSize, 0), 2);
		// The spinner is read only when ocoRefs was given, because only then does it have an
		// adapter.
		String oco = ocoRefs != null ? (String) ocoSpinner.getSelectedItem() : null;
		PropertyStore request = new PropertyStore(4, 1);
		String time = String.valueOf(Calendar.getInstance().getTimeInMillis());

		request.addEntry("gc", "");
		request.addEntry("b/s", side);
		request.addEntry("contract", contract);
		request.addEntry("price", rate);
		request.addEntry("amount", amount);
		request.addEntry("cs", contractSize);
		request.addEntry("s/l", limitStop);
		// Day end sends gt 2 and an empty gttime; otherwise it sends gt 1 with the entered date
		// text.
		request.addEntry("gt", dayEndCheck.isChecked() ? "2" : "1");
		request.addEntry("gttime", dayEndCheck.isChecked() ? "" : goodTillInput.getText().toString());
		request.addEntry("liqmethod", liqMethod);
		// E.g. closing position 501 with an amount of 150000.00 sends "501|150000.00".
		request.addEntry("liqref", openRef != null ? openRef + "|" + amount : "");
		// No OCO choice, or an empty entry, is sent as -1.
		request.addEntry("ocoref", oco != null && oco.length() > 0 ? oco : "-1");
		request.addEntry("comment", "");
		request.addEntry("autogen", "");
		if (orderNo != null)
			request.addEntry("orderno", orderNo);
		request.addEntry("pid", String.valueOf(CipherCodec.nextId()));
		request.addEntry("rti", time);
		// Orders always go out at once with srti equal to rti; unlike deals, they take no delay
		// path.
		request.addEntry("srti", time);
		app.sendRequest(request);

		AddDealDialog.addPendingRequest(app, preferences, request, "1", accountCode);
		return true;
	}

	private void showError(String message) {
		LiquidateDialog.showAlert(getContext(), app, message,
				getContext().getResources().getString(R.string.msg_712));
	}

	public void onClick(View v) {
		if (v == plusButton || v == minusButton) {
			AddDealDialog.stepLot(lotInput, v == plusButton);
		} else if (v == plusPriceButton || v == minusPriceButton) {
			double newPrice = CommonUtils.toDouble(priceInput.getText().toString(), 0);
			double step = Math.pow(10, -digits);
			// E.g. with 3 digits the step is 0.001. A result of 0 or less leaves the field
			// unchanged.
			newPrice = (v == plusPriceButton) ? newPrice + step : newPrice - step;
			if (newPrice > 0)
				priceInput.setText(CommonUtils.formatRounded(newPrice, digits, digits));
		} else if (v == okButton) {
			if (sendOrderRequest())
				dismiss();
		} else if (v == cancelButton) {
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_order_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// preferences is first set here and is needed by addPendingRequest when the order is sent.
		preferences = app.getSharedPreferences("FxClientApp",
				android.content.Context.MODE_PRIVATE);

		String sideText = getContext().getResources().getString(
				side.equals("B") ? R.string.buy : R.string.sell);
		// An edit keeps its fixed title; new orders show limit or stop with the side filled in.
		if (orderNo != null) {
			setTitle(R.string.btn_edit_order);
		} else {
			setTitle(getContext().getResources().getString(limitStop.equals("0")
					? R.string.btn_limit : R.string.btn_stop).replace("#s", sideText));
		}

		okButton = (Button) findViewById(R.id.btnOk);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		plusButton = (Button) findViewById(R.id.btnPlus);
		minusButton = (Button) findViewById(R.id.btnMinus);
		plusPriceButton = (Button) findViewById(R.id.btnPlusPrice);
		minusPriceButton = (Button) findViewById(R.id.btnMinusPrice);

		marketLabel = (TextView) findViewById(R.id.txtPrice);
		priceInput = (EditText) findViewById(R.id.txtOrderPrice);
		lotInput = (EditText) findViewById(R.id.txtLot);
		dayEndCheck = (CheckBox) findViewById(R.id.chkDayEnd);
		goodTillInput = (EditText) findViewById(R.id.txtGoodTill);
		ocoSpinner = (Spinner) findViewById(R.id.cobOcoRef);

		((TextView) findViewById(R.id.txtContract)).setText(CommonUtils.getCurrencyName(app, contract));
		TextView sideLabel = (TextView) findViewById(R.id.txtBS);
		sideLabel.setText(sideText);
		sideLabel.setTextColor(getContext().getResources().getColor(
				side.equals("B") ? R.color.buy_color : R.color.sell_color));
		((TextView) findViewById(R.id.lblOrderType)).setText(
				limitStop.equals("0") ? R.string.limit : R.string.stop);

		if (openRef != null) {
			TextView openRefLabel = (TextView) findViewById(R.id.txtOpenRef);
			openRefLabel.setText(getContext().getResources().getString(R.string.ref) + " #" + openRef);
			openRefLabel.setVisibility(View.VISIBLE);
		}

		setQuote(quote);
		// A new order with no stored price starts at the market price of its side; a bound order
		// keeps its own price.
		if (price == null && quote != null)
			price = side.equals("B") ? quote.ask : quote.bid;
		priceInput.setFilters(new InputFilter[] { new DecimalInputFilter(7, digits), });
		priceInput.setText(price);

		lotInput.setFilters(new InputFilter[] { new DecimalInputFilter(5, 1), });
		lotInput.setText(CommonUtils.formatStringRounded(lot, 1, 1));

		// No expiry means day end: the box is checked and the date field disabled, but pre-filled
		// with today, so unchecking it offers a usable value.
		dayEndCheck.setChecked(goodTill == null);
		goodTillInput.setEnabled(goodTill != null);
		goodTillInput.setText(goodTill != null ? goodTill
				: new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		dayEndCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				goodTillInput.setEnabled(!isChecked);
			}
		});

		if (ocoRefs != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
					R.layout.combobox_item, ocoRefs);
			adapter.setDropDownViewResource(R.layout.combobox_adapter);
			ocoSpinner.setAdapter(adapter);
			// indexOf gives -1 for a link not in the list, which Math.max turns into the first
			// entry.
			ocoSpinner.setSelection(Math.max(0, ocoRefs.indexOf(ocoRef)));
		} else {
			findViewById(R.id.rowOcoRef).setVisibility(View.GONE);
		}

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		minusButton.setOnClickListener(this);
		plusPriceButton.setOnClickListener(this);
		minusPriceButton.setOnClickListener(this);

		cancelButton.requestFocus();
	}
}
