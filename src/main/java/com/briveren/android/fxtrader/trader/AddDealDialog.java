/*
 * Collects lot and slippage for a market deal, checks them and sends a 5/1 PropertyStore request
 * through FxClientApp. It then hands the same request to addPendingRequest so it also appears as a
 * pending record. setDealInfo or setDealInfoWithSlippage must run before the dialog is shown,
 * because onCreate reads side, price and lot. updatePrice can arrive at any time and refreshes the
 * worst-price label once the views exist. The static stepLot and addPendingRequest are shared with
 * AddOrderDialog.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.CipherCodec;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.common.ui.DecimalInputFilter;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Market deal that opens a position: a LiquidateDialog without the position link (liqmethod 0).
 */
public class AddDealDialog extends Dialog implements View.OnClickListener {

	private String accountCode = null;
	private String contract = null;
	private String side = null;
	private String price = null;
	private String lot = null;
	private String contractSize = null;
	/**
	 * Price passed with the latest updatePrice; it is sent as enprice only once one has arrived.
	 */
	private String enteredPrice = null;

	private TextView priceLabel = null;
	private EditText lotInput = null;
	private TextView slippageRangeLabel = null;
	private EditText slippageInput = null;

	private Button okButton = null;
	private Button cancelButton = null;
	private Button plusButton = null;
	private Button minusButton = null;
	private Button plusSlippageButton = null;
	private Button minusSlippageButton = null;

	/**
	 * Slippage is counted in units of the last price digit. The plus and minus buttons move it by
	 * this step, and sendDealRequest rejects values that are not a multiple of it.
	 */
	private int slippageStep = 1;
	private int decimals = 0; // decimal places of target symbol
	/**
	 * -1 turns off the range and step checks in sendDealRequest.
	 */
	private int maxSlippage = -1;

	private SharedPreferences preferences;

	private FxClientApp app = null;
	/**
	 * onClick dismisses the dialog only when this has been set by a send.
	 */
	private boolean dealSent = false;

	public AddDealDialog(Context context, int theme) {
		super(context, theme);
		app = (FxClientApp) context.getApplicationContext();
	}

	/**
	 * contractSize is the quote's 7/1 "cs" value; the amount sent is lots times it.
	 */
	public void setDealInfo(String accountCode, String contract, String buySell, String price,
			String lot, String contractSize) {
		this.accountCode = accountCode;
		this.contract = contract;
		side = buySell;
		this.price = price;
		this.lot = lot;
		this.contractSize = contractSize;
	}

	/**
	 * A maxSlippage of -1 means no limit. The slippage step is 10^(decimals - decimalPlace) when
	 * 0 <= decimalPlace < decimals, as in LiquidateDialog.setPosition.
	 */
	public void setDealInfoWithSlippage(String accountCode, String contract, String buySell,
			String price, String lot, String contractSize, int maxSlippage, int decimalPlace,
			int decimals) {
		setDealInfo(accountCode, contract, buySell, price, lot, contractSize);
		if (decimalPlace >= 0 && decimalPlace < decimals) {
			// E.g. decimals 5 and decimalPlace 4 give a step of 10. A decimalPlace outside the
			// range keeps the previous step, 1 by default.
			slippageStep = (int) Math.pow(10, decimals - decimalPlace);
		}
		this.decimals = decimals;
		this.maxSlippage = maxSlippage;
	}

	private void sendDealRequest() {
		double lots = CommonUtils.toDouble(lotInput.getText().toString(), 0);
		// E.g. 1.5 lots with a contract size of 100000 gives 150000, sent as "150000.00". An
		// unparsable size gives 0, and nothing is sent.
		double amount = lots * CommonUtils.toDouble(contractSize, 0);

		if (maxSlippage != -1) {
			int slippage = CommonUtils.toInt(slippageInput.getText().toString(), 0);

			if (slippage < 0 || slippage > maxSlippage) {
				showError(getContext().getResources().getString(R.string.msg_735)
						.replace("#s", Integer.toString(maxSlippage)));
				return;
			}
			// E.g. with a step of 10, a slippage of 35 passes a limit of 50 but fails here.
			if ((slippage % slippageStep) != 0) {
				showError(getContext().getResources().getString(R.string.msg_736)
						.replace("#s", Integer.toString(slippageStep)));
				return;
			}
		}
		// A zero amount or unparsable price keeps the dialog open, as in LiquidateDialog.
		if (amount > 0 && CommonUtils.toDouble(price, 0) > 0) {
			PropertyStore request = new PropertyStore(5, 1);
			String time = null;

			request.addEntry("gc", "");
			request.addEntry("b/s", side);
			request.addEntry("contract", contract);
			request.addEntry("price", price);
			request.addEntry("amount", CommonUtils.formatDecimals(amount, 2));
			request.addEntry("cs", contractSize);
			request.addEntry("liqmethod", "0");
			request.addEntry("liqref", "");
			request.addEntry("comment", "");
			request.addEntry("autogen", "");

			if (enteredPrice != null) {
				request.addEntry("enprice", enteredPrice);
			}

			request.addEntry("pid", String.valueOf(CipherCodec.nextId()));
			time = String.valueOf(Calendar.getInstance().getTimeInMillis());
			request.addEntry("rti", time);

			// With a deal delay configured, the request goes through sendDeal without srti.
			// Otherwise srti carries the same timestamp as rti and the request is sent at once.
			if (preferences.getInt("DealDelayPeriod", 0) > 0) {
				app.sendDeal(request);
			} else {
				request.addEntry("srti", time);
				app.sendRequest(request);
			}

			dealSent = true;

			// slippage is added after the send call, for the pending record built next.
			request.addEntry("slippage", slippageInput.getText().toString());
			addPendingRequest(app, preferences, request, "0", accountCode);
		}
	}

	/**
	 * Local pending record of a sent request, as LiquidateDialog adds it after sending; also
	 * starts the wait before the next request.
	 */
	static void addPendingRequest(FxClientApp app, SharedPreferences preferences,
			PropertyStore request, String action, String accountCode) {
		// Pending records use action "0" for deals and "1" for orders, as the two callers pass
		// them.
		request.addEntry("action", action);
		// A null or empty account code falls back to the UserAccount preference.
		request.addEntry("ac", accountCode != null && accountCode.length() > 0 ? accountCode
				: preferences.getString("UserAccount", ""));
		request.addEntry("status", "0");
		request.addEntry("remark", app.getResources().getString(R.string.msg_923));
		request.addEntry("request_time", CipherCodec.formatDate(new Date()));

		app.sendToDecoder(request, 0);

		// commit writes synchronously, so LastRequestTime is stored before this method returns.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("LastRequestTime", new Date().getTime());
		editor.commit();
	}

	private void showError(String message) {
		LiquidateDialog.showAlert(getContext(), app, message,
				getContext().getResources().getString(R.string.msg_712));
	}

	/**
	 * May come before onCreate: the price is then only stored.
	 */
	public void updatePrice(String price, String enteredPrice) {
		if (price != null) {
			this.price = price;
			if (enteredPrice != null)
				this.enteredPrice = enteredPrice;
			if (priceLabel != null)
				priceLabel.setText(price);
		}
		// Before onCreate the views are null, so only the stored price changes.
		if (slippageInput == null)
			return;

		int slippage = CommonUtils.toInt(slippageInput.getText().toString(), 0);
		// An unparsable price gives -1 and leaves the label as it is.
		double worstPrice = CommonUtils.toDouble(this.price, -1);

		// The worst price the slippage allows: higher for a buy, lower for a sell.
		if (worstPrice > 0) {
			if (side.equals("B")) {
				// E.g. a buy at 1.10000 with 20 slippage and 5 decimals shows ~ 1.10020; a sell
				// shows ~ 1.09980.
				worstPrice = worstPrice + slippage * Math.pow(10, -decimals);
			} else
				worstPrice = worstPrice - slippage * Math.pow(10, -decimals);
			slippageRangeLabel.setText("~ "
					+ CommonUtils.formatRounded(worstPrice, decimals, decimals));
		}
	}

	/** One lot up or down, kept within 1 to 100 as in LiquidateDialog. */
	static void stepLot(EditText lotInput, boolean up) {
		double lot = CommonUtils.toDouble(lotInput.getText().toString(), 0);
		if (up) {
			lot++;
		} else
			lot--;
		// E.g. 100 stepped up gives 101 and is held at 100; 1 or 0.5 stepped down gives a value at
		// or below 0, which becomes 1.
		if (lot <= 0)
			lot = 1;
		else if (lot > 100)
			lot = 100;

		lotInput.setText(CommonUtils.formatDecimals(lot, 1));
	}

	public void onClick(View v) {
		if (v == plusButton || v == minusButton) {
			stepLot(lotInput, v == plusButton);
		} else if (v == okButton) {
			sendDealRequest();
			// A failed check or a zero amount leaves dealSent false and the dialog open, so the
			// input can be corrected.
			if (!dealSent)
				return;
			dismiss();
		} else if (v == cancelButton) {
			dismiss();
		} else if (v == plusSlippageButton || v == minusSlippageButton) {
			int slippage = CommonUtils.toInt(slippageInput.getText().toString(), 0);
			if (v == plusSlippageButton) {
				slippage = slippage + slippageStep;
			} else
				slippage = slippage - slippageStep;
			// E.g. 5 minus a step of 10 is held at 0; the upper limit is only checked on send.
			if (slippage <= 0) {
				slippage = 0;
			}
			slippageInput.setText(CommonUtils.formatDecimals(slippage, 0));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_deal_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// preferences is first set here, so sendDealRequest and addPendingRequest need onCreate to
		// have run.
		preferences = app.getSharedPreferences("FxClientApp",
				android.content.Context.MODE_PRIVATE);

		String sideText = getContext().getResources().getString(
				side.equals("B") ? R.string.buy : R.string.sell);
		setTitle(getContext().getResources().getString(R.string.btn_deal).replace("#s", sideText));

		okButton = (Button) findViewById(R.id.btnOk);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		plusButton = (Button) findViewById(R.id.btnPlus);
		minusButton = (Button) findViewById(R.id.btnMinus);
		plusSlippageButton = (Button) findViewById(R.id.btnPlusSlippage);
		minusSlippageButton = (Button) findViewById(R.id.btnMinusSlippage);

		priceLabel = (TextView) findViewById(R.id.txtPrice);
		lotInput = (EditText) findViewById(R.id.txtLot);
		slippageRangeLabel = (TextView) findViewById(R.id.lblSlippageRange);
		slippageInput = (EditText) findViewById(R.id.txtSlippage);

		((TextView) findViewById(R.id.txtContract)).setText(CommonUtils.getCurrencyName(app, contract));
		TextView sideLabel = (TextView) findViewById(R.id.txtBS);
		sideLabel.setText(sideText);
		sideLabel.setTextColor(getContext().getResources().getColor(
				side.equals("B") ? R.color.buy_color : R.color.sell_color));
		priceLabel.setText(price);

		lotInput.setFilters(new InputFilter[] { new DecimalInputFilter(5, 1), });
		lotInput.setText(CommonUtils.formatStringRounded(lot, 1, 1));

		slippageInput.setFilters(new InputFilter[] { new DecimalInputFilter(4, 0), });
		// Slippage starts at 0 and the label starts empty. The watcher is added after this
		// setText, so the initial value does not fill the label.
		slippageInput.setText("0");
		slippageRangeLabel.setText("");
		slippageInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An emptied field skips the update and leaves the last worst price shown.
				if (s.length() != 0) {
					updatePrice(null, null);
				}
			}

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		minusButton.setOnClickListener(this);
		plusSlippageButton.setOnClickListener(this);
		minusSlippageButton.setOnClickListener(this);

		cancelButton.requestFocus();
	}
}
