/*
 * A dialog that closes part or all of an open position by sending a deal on the opposite side.
 * setPosition must run before the dialog is created, because onCreate fills its labels and lot
 * field from the fields it sets and calls side.equals. updatePrice refreshes the quoted price and
 * shows the worst price the chosen slippage allows. OK runs sendDealRequest, which checks the lot
 * and slippage limits, builds a PropertyStore request and hands it to the application object, and
 * the dialog closes only once dealSent is set. The plus and minus buttons step the lot and
 * slippage fields.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.briveren.android.fxtrader.common.data.QuoteRecord;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.common.ui.DecimalInputFilter;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.Calendar;
import java.util.Date;

public class LiquidateDialog extends Dialog implements View.OnClickListener {

	private String accountCode = null;
	private String contract = null;
	private String side = null;
	private String price = null;
	private String maxLot = null;
	private String contractSize = null;
	private String openRef = null;
	private String openRate = null;
	/**
	 * Set only by updatePrice when it gets a non-null value; once set, it is sent as the "enprice"
	 * entry.
	 */
	private String enteredPrice = null;

	private TextView contractLabel = null;
	private TextView priceLabel = null;
	private EditText lotInput = null;
	private TextView sideLabel = null;
	private TextView openRefLabel = null;
	private TextView openRateLabel = null;
	private TextView lotLabel = null;

	private Button okButton = null;
	private Button cancelButton = null;
	private Button plusButton = null;
	private Button minusButton = null;

	private TextView slippageRangeLabel = null;

	private int slippageStep = 1;
	private int decimals = 0; // decimal places of target symbol
	/**
	 * -1 means no slippage limit was given, and sendDealRequest then skips both slippage checks;
	 * setPosition overwrites it.
	 */
	private int maxSlippage = -1;

	private EditText slippageInput = null;
	private Button plusSlippageButton = null;
	private Button minusSlippageButton = null;

	private SharedPreferences preferences;

	private FxClientApp app = null;
	private Context context = null;
	/**
	 * Set by sendDealRequest once a request is handed off, and nothing in this class clears it;
	 * onClick keeps the dialog open while it is false.
	 */
	private boolean dealSent = false;

	public LiquidateDialog(Context context, int theme) {
		super(context, theme);
		// The application context must be an FxClientApp, or this cast throws.
		app = (FxClientApp) context.getApplicationContext();
	}

	/**
	 * Amount is lots times contract size: lot 2.5 with contract size 100000 gives 250000. liqRef
	 * joins openRef and that amount, formatted to two decimals, with a "|".
	 */
	private void sendDealRequest() {
		String message = "";
		String lotText = lotInput.getText().toString();
		double amount = CommonUtils.toDouble(lotText, 0)
				* CommonUtils.toDouble(contractSize, 0);
		double priceValue = CommonUtils.toDouble(price, 0);
		String liqRef = openRef + "|"
				+ CommonUtils.formatDecimals(amount, 2);

		android.util.Log.d("FxClientApp", "LIQ sendDealRequest :" + openRef);

		// Both sides are parsed doubles. An unparsable lot counts as 0 and passes this test, then
		// is stopped silently by the amount test below.
		if (CommonUtils.toDouble(lotText, 0) <= CommonUtils.toDouble(maxLot, 0)) {
			if (maxSlippage != -1) {
				int slippage = CommonUtils.toInt(slippageInput.getText()
						.toString(), 0);

				// An empty or unparsable slippage field parses as 0 and passes. The message text
				// has "#s" replaced by the limit.
				if (slippage < 0 || slippage > maxSlippage) {
					message = getContext().getResources().getString(
							R.string.msg_735).replace("#s", Integer.toString(maxSlippage));
					showError(message);
					return;
				}
				// Slippage must be a multiple of slippageStep. With slippageStep 10, the values 0, 10
				// and 20 pass and 15 fails.
				if ((slippage % slippageStep) != 0) {
					message = getContext().getResources().getString(
							R.string.msg_736).replace("#s", Integer.toString(slippageStep));
					showError(message);
					return;
				}
			}
			// A zero amount, an unparsable price, or a missing contract or side ends here silently.
			// dealSent stays false and the dialog stays open.
			if (amount > 0 && priceValue > 0 && contract != null && side != null) {
				PropertyStore request = new PropertyStore(5, 1);
				String time = null;

				request.addEntry("gc", "");
				request.addEntry("b/s", side);
				request.addEntry("contract", contract);
				request.addEntry("price", price);
				request.addEntry("amount", 
						CommonUtils.formatDecimals(amount, 2));
				request.addEntry("cs", contractSize);
				
				request.addEntry("liqmethod", "3");
				request.addEntry("liqref", liqRef);

				request.addEntry("comment", "");
				request.addEntry("autogen", "");

				if (enteredPrice != null) {
					request.addEntry("enprice", enteredPrice);
				}

				// Each request gets a fresh id from CipherCodec.nextId, and "rti" holds the
				// current time in milliseconds.
				request.addEntry(
						"pid",
						String.valueOf(CipherCodec.nextId()));
				time = String.valueOf(Calendar.getInstance().getTimeInMillis());
				request.addEntry("rti", time);

				int delay = preferences.getInt(
						"DealDelayPeriod", 0);

				// With a positive DealDelayPeriod the request goes through sendDeal without
				// "srti". Otherwise "srti" carries the same timestamp as "rti".
				if (delay > 0) {
					app.sendDeal(request);
				} else {
					request.addEntry("srti", time);
					app.sendRequest(request);
				}

				// dealSent is set as soon as the request is handed off, before the decoder entries
				// are added, so OK closes the dialog whatever happens below.
				dealSent = true;

				// The entries from here on are added after the request was passed to
				// sendDeal/sendRequest. The same object, with these entries added, is then handed
				// to sendToDecoder.
				request.addEntry("slippage", slippageInput
						.getText().toString());
				request.addEntry("action", "0");
				request.addEntry("ac", accountCode);
				request.addEntry("status", "0");
				request.addEntry(
						"remark",
						getContext().getResources().getString(
								R.string.msg_923));

				request.addEntry("request_time",
						CipherCodec.formatDate(new Date()));

				app.sendToDecoder(request, 0);

				// Records the time of this send in the shared preferences. commit writes it
				// synchronously before returning.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("LastRequestTime", new Date().getTime());
				editor.commit();

			}
		} else {
			// The lot is larger than maxLot.
			message = getContext().getResources().getString(R.string.msg_711);
			showError(message);
		}
	}

	private void showError(String message) {
		String title = getContext().getResources()
				.getString(R.string.msg_712);
		showAlert(getContext(), app, message, title);
	}

	/**
	 * Shows an alert whose single OK button only dismisses it. It is static, so it needs no
	 * LiquidateDialog instance.
	 */
	static void showAlert(Context context, FxClientApp app, String message, String title) {
		android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(
				context).create();

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(
				app.getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});

		alertDialog.show();
	}

	public void setPosition(QuoteRecord data, int maxSlippage,
			int decimalPlace, int decimals) {
		accountCode = data.accountCode;
		contract = data.code;
		// The close goes against the open side: an open "B" becomes "S", and any other value, "S"
		// included, becomes "B".
		side = data.buySell.equals("B") ? "S" : "B";
		price = CommonUtils.formatDecimals(data.currentPrice, data.digits);
		// maxLot is the position size in lots, to one decimal: quantity 250000 with contract size
		// 100000 gives 2.5.
		maxLot = CommonUtils.formatDecimals(data.quantity / data.contractSize, 1);
		contractSize = CommonUtils.formatDecimals(data.contractSize, 0);
		openRef = String.valueOf(data.id);
		openRate = CommonUtils.formatDecimals(data.entryPrice, data.digits);

		// slippageStep is in units of the last price digit. With decimals 5 and
		// decimalPlace 4 it becomes 10. Otherwise it keeps its previous value (1 initially).
		if (decimalPlace >= 0 && decimalPlace < decimals) {
			slippageStep = (int) Math.pow(10, decimals - decimalPlace);
		}

		this.decimals = decimals;
		this.maxSlippage = maxSlippage;
	}

	/**
	 * The price is stored and shown only after onCreate has found priceLabel; before that, the
	 * call leaves the fields unchanged.
	 */
	public void updatePrice(String price, String enteredPrice) {
		if (price != null && priceLabel != null) {
			this.price = price;
			priceLabel.setText(this.price);
			if (enteredPrice != null)
				this.enteredPrice = enteredPrice;
		}

		// This uses slippageInput and side, so it needs both onCreate and setPosition to have run.
		int slippage = CommonUtils.toInt(slippageInput.getText().toString(), 0);
		double worstPrice = CommonUtils.toDouble(price, -1);

		// The worst price moves against the trader by slippage units of the last digit. With price
		// 1.23450, slippage 3 and decimals 5, side B gives 1.23453 and side S gives 1.23447.
		if (worstPrice > 0) {
			if (side.equals("B")) {
				worstPrice = worstPrice + slippage * Math.pow(10, -decimals);
			} else
				worstPrice = worstPrice - slippage * Math.pow(10, -decimals);
			slippageRangeLabel.setText("~ "
					+ CommonUtils.formatRounded(worstPrice, decimals, decimals));
		}
	}

	/**
	 * All buttons share this listener and are told apart by identity.
	 */
	public void onClick(View v) {
		double lot = 0;
		int slippage = 0;

		if (v == plusButton || v == minusButton) {
			lot = CommonUtils.toDouble(lotInput.getText().toString(), 0);
			if (v == plusButton) {
				lot++;
			} else
				lot--;
			// The lot moves by whole steps and is clamped to 1..100. Minus on 0.5 gives -0.5,
			// which resets to 1. maxLot is not checked here; sendDealRequest enforces it.
			if (lot <= 0)
				lot = 1;
			else if (lot > 100)
				lot = 100;

			lotInput.setText(CommonUtils.formatDecimals(lot, 1));
		} else if (v == okButton) {
			sendDealRequest();
			if (!dealSent)
				return;
			dismiss();
		} else if (v == cancelButton) {
			dismiss();
		} else if (v == plusSlippageButton || v == minusSlippageButton) {
			// Slippage moves by slippageStep and has no upper clamp here; sendDealRequest checks
			// the limit. Setting the text fires the watcher, which refreshes the range label.
			slippage = CommonUtils.toInt(slippageInput.getText().toString(), 0);
			if (v == plusSlippageButton) {
				slippage = slippage + slippageStep;
			} else
				slippage = slippage - slippageStep;
			if (slippage <= 0) {
				slippage = 0;
			}
			slippageInput.setText(CommonUtils.formatDecimals(slippage, 0));
		}

		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_liquidate_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// preferences is only set here, so sendDealRequest depends on onCreate having run, which
		// the OK button already ensures.
		preferences = app.getSharedPreferences("FxClientApp",
				android.content.Context.MODE_PRIVATE);

		setTitle("Liquidate");

		okButton = (Button) findViewById(R.id.btnOk);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		plusButton = (Button) findViewById(R.id.btnPlus);
		minusButton = (Button) findViewById(R.id.btnMinus);

		contractLabel = (TextView) findViewById(R.id.txtContract);
		priceLabel = (TextView) findViewById(R.id.txtPrice);

		lotInput = (EditText) findViewById(R.id.txtLot);
		sideLabel = (TextView) findViewById(R.id.txtBS);
		openRefLabel = (TextView) findViewById(R.id.txtOpenRef);
		openRateLabel = (TextView) findViewById(R.id.txtOpenRate);
		lotLabel = (TextView) findViewById(R.id.lblLot);
		slippageRangeLabel = (TextView) findViewById(R.id.lblSlippageRange);

		slippageInput = (EditText) findViewById(R.id.txtSlippage);
		plusSlippageButton = (Button) findViewById(R.id.btnPlusSlippage);
		minusSlippageButton = (Button) findViewById(R.id.btnMinusSlippage);

		slippageInput.setFilters(new InputFilter[] {
				new DecimalInputFilter(4, 0), });

		// The watcher is attached after this line, so this first value does not call updatePrice,
		// and the range label stays empty until the field changes.
		slippageInput.setText("0");
		slippageRangeLabel.setText("");

		slippageInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An emptied field skips the refresh, so the label keeps the last range.
				if (s.length() != 0) {
					updatePrice(LiquidateDialog.this.price,
							LiquidateDialog.this.enteredPrice);
				}
			}

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		if (plusSlippageButton != null) {
			plusSlippageButton.setOnClickListener(this);
		}

		if (minusSlippageButton != null) {
			minusSlippageButton.setOnClickListener(this);
		}

		if (contractLabel != null) {
			contractLabel.setText(CommonUtils.getCurrencyName(app, contract));
		}

		if (priceLabel != null) {
			priceLabel.setText(price);
		}

		if (lotLabel != null) {
			lotLabel.setText(getContext().getResources().getString(
					R.string.lot)
					+ " (<=" + maxLot + ")");
		}

		if (lotInput != null) {
			lotInput.setFilters(new InputFilter[] {
					new DecimalInputFilter(5, 1), });
			// The lot starts at maxLot rounded to one decimal, so by default the whole position is
			// closed.
			lotInput.setText(CommonUtils.formatStringRounded(maxLot, 1, 1));
		}

		if (sideLabel != null) {
			if (side.equals("B")) {
				sideLabel.setText(R.string.buy);
				sideLabel.setTextColor(getContext().getResources().getColor(
						R.color.buy_color));
			} else if (side.equals("S")) {
				sideLabel.setText(R.string.sell);
				sideLabel.setTextColor(getContext().getResources().getColor(
						R.color.sell_color));
			} else {
				sideLabel.setText("");
			}
		}

		if (openRefLabel != null) {
			openRefLabel.setText(openRef);
		}

		if (openRateLabel != null) {
			openRateLabel.setText(openRate);
		}

		if (okButton != null)
			okButton.setOnClickListener(this);

		if (cancelButton != null)
			cancelButton.setOnClickListener(this);

		if (plusButton != null)
			plusButton.setOnClickListener(this);

		if (minusButton != null)
			minusButton.setOnClickListener(this);

		cancelButton.requestFocus();

	}
}
