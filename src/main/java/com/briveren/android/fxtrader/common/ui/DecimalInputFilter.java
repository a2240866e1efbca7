/*
 * Android input filter that rejects any edit which would leave the field holding something other
 * than a decimal with limited digits before and after the point.
 */
package com.briveren.android.fxtrader.common.ui;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
	Pattern pattern;

	public DecimalInputFilter(int digitsBeforePoint, int digitsAfterPoint) {
		pattern = Pattern.compile("[0-9]{0," + digitsBeforePoint
				+ "}+((\\.[0-9]{0," + digitsAfterPoint + "})?)||(\\.)?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		CharSequence inbound = source.subSequence(start, end);
		// Rebuilds the text as it would read after the edit; returning null keeps the edit, ""
		// drops it. With (3, 2), "12.5" passes but "1234" and "1.234" fail.
		String outbound = dest.subSequence(0, dstart).toString();
		outbound = outbound + inbound.toString();
		outbound += dest.subSequence(dend, dest.length());
		Matcher m = pattern.matcher(outbound);
		if (m.matches())
			return null;

		return "";
	}
}
