/*
 * Parses lenient numbers, rounds and formats decimals, resolves IP strings and looks up localized
 * string resources. The parsers never throw on bad or null input and return the caller's default
 * instead. The rounding formatters all go through formatRoundedWithOffset, which rounds with
 * roundTo and then applies a DecimalFormat pattern it builds. getLocalizedString applies the
 * language saved in SharedPreferences to the app Resources before each lookup, and getMessage and
 * getCurrencyName build resource names on top of it.
 */
package com.briveren.android.fxtrader.common.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Locale;

public class CommonUtils {
	/**
	 * Strips thousands separators before parsing, so "1,234.5" gives 1234.5; null or unparsable
	 * text yields defaultVal.
	 */
	public static double toDouble(String s, double defaultVal) {
		double tmp = defaultVal;
		
		try {
			tmp = Double.parseDouble(s.replaceAll(",", ""));
		} catch (NumberFormatException nfe) {
		} catch (NullPointerException npe) {
		}
		
		return tmp;
	}
	
	public static int toInt(String s, int defaultVal) {
		int tmp = defaultVal;
		
		try {
			// Parses as a double and truncates toward zero, so "12.9" gives 12 and "-3.7" gives
			// -3. Commas are not stripped here, so "1,000" returns defaultVal; out-of-range values
			// clamp to the int limits through the cast.
			tmp = (int) Double.parseDouble(s);
		} catch (NumberFormatException nfe) {
		} catch (NullPointerException npe) {
		}
		
		return tmp;
	}
	
	public static long toLong(String s, long defaultVal) {
		long tmp = defaultVal;
		
		try {
			// Same truncating parse as toInt, clamped to the long range by the cast.
			tmp = (long) Double.parseDouble(s);
		} catch (NumberFormatException nfe) {
		} catch (NullPointerException npe) {
		}
		
		return tmp;
	}
	
	private static final DecimalFormat plainFormat = new DecimalFormat();
	private static final DecimalFormat intFormat = new DecimalFormat("#,##0");
	private static final DecimalFormat oneDecFormat = new DecimalFormat("#,##0.0");
	private static final DecimalFormat twoDecFormat = new DecimalFormat("#,##0.00");
	private static final DecimalFormat fourDecFormat = new DecimalFormat("#,##0.0000");
	
	private static final DecimalFormat currencyFormat = new DecimalFormat("#,##0.00");
	
	private static final DecimalFormat wholeFormat = new DecimalFormat("###0");
	private static final DecimalFormat oneDecPlainFormat = new DecimalFormat("###0.0");
	private static final DecimalFormat twoDecPlainFormat = new DecimalFormat("###0.00");
	
	public static String formatOneDecimal(double value) {
		return oneDecFormat.format(value);
	}

	public static String formatTwoDecimals(double value) {
		return currencyFormat.format(value);
	}
	
	public static String formatDecimals(double value, int decimals) {
		return formatRounded(value, decimals, decimals);
	}
	
	public static String getKeyA() {
		return new String(AppConstants.KEY_CHARS_2);
	}
	
	public static String getKeyB() {
		return new String(AppConstants.KEY_CHARS_3);
	}
	
	public static String formatRounded(double value, int precision, int decPlaces) {
		return formatRoundedWithOffset(value, precision, decPlaces, 0);
	}
	
	/**
	 * Rounds to precision+offset and decPlaces+offset digits, then prints decPlaces fixed digits
	 * plus up to offset optional ones. Example: value 1.23456, precision 2, decPlaces 2, offset 1
	 * rounds to 1.235, the pattern is "0.00#" and the result is "1.235".
	 */
	public static String formatRoundedWithOffset(double value, int precision, int decPlaces, int offset) {
		double rounded = 0;
		// With no decimals the result is rounded once more to a whole number, and the pattern
		// stays "0", so offset adds no printed digits.
		if (decPlaces == 0) {
			rounded = Math.round(roundTo(value, precision + offset, decPlaces + offset));
		} else {
			rounded = roundTo(value, precision + offset, decPlaces + offset);
		}
		
		DecimalFormat df = new DecimalFormat();
		String tmpDfStr = "0";
		
		if (decPlaces > 0) {
			tmpDfStr += ".";
			int i = 0;
			for (; i < decPlaces; ++i) {
				tmpDfStr += "0";
			}
			
			for (i = 0; i < offset; ++i) {
				tmpDfStr += "#";
			}
		}
		df.applyPattern(tmpDfStr);
		
		return df.format(rounded);
	}
	
	/**
	 * Rounds twice, first to precision digits and then to decPlaces digits. The 0.0001 nudge (in
	 * scaled units) makes exact halves round away from zero: -2.5 at precision 0 gives -3, where
	 * Math.round alone gives -2.
	 */
	public static double roundTo(double value, int precision, int decPlaces) {
		double tmp = value >= 0 ? 0.0001 : -0.0001;
		
		value = Math.round(value * Math.pow(10, precision) + tmp) / Math.pow(10, precision);
		value = Math.round(value * Math.pow(10, decPlaces)) / Math.pow(10, decPlaces);
		
		return value;
	}
	
	/**
	 * Null or unparsable text is treated as 0.
	 */
	public static double roundString(String value, int precision, int decPlaces) {
		return roundTo(toDouble(value, 0), precision, decPlaces);
	}
	
	public static String formatStringRounded(String value, int precision, int decPlaces) {
		return formatRoundedWithOffset(toDouble(value, 0), precision, decPlaces, 0);
	}
	
	public static InetAddress toInetAddress(String ipStr) {
		InetAddress ia = null;
		
		try {
			// Null or empty input returns null without any lookup.
			if (ipStr != null && ipStr.length() > 0) {
				ipStr = ipStr.trim();
				String[] octets = ipStr.split("\\.");
				byte[] bytes = null;
				if (octets != null && octets.length == 4) {
					bytes = new byte[4];
					boolean failed = false;
					for (int i = 0; i < 4; ++i) {
						int octet = toInt(octets[i], -1);
						if (octet < 0 || octet > 255) {
							failed = true;
							break;
						}
						bytes[i] = (byte) octet;
					}
					
					if (failed)
						bytes = null;
				}
				
				try {
					// Anything that is not a valid dotted quad, such as a host name, goes to
					// getByName, which may resolve it over the network.
					if (bytes == null || bytes.length != 4) {
						 ia = InetAddress.getByName(ipStr);
					} else {
						 // getByAddress keeps ipStr as the host name and does no lookup.
						 ia = InetAddress.getByAddress(ipStr, bytes);
					}

				} catch (UnknownHostException e) {
					System.out.println(e);
				} catch (Exception e) {
					System.out.println(e);
				}

			}
		} catch (Exception e) {
			System.out.println(e);
		}
		
		// Null when resolution failed; exceptions are only printed.
		return ia;
	}
	
	public static String getLocalizedString(Context ctx, String key) {
		SharedPreferences prefs = ctx.getSharedPreferences(
				"FxClientApp", Context.MODE_PRIVATE);
		
		// 0 selects English, 1 Traditional Chinese and 2 Simplified Chinese; any other value
		// leaves the current locale as it is.
		int locale = prefs.getInt("LanguageSetting", 0);
		
		Resources res = ctx.getResources(); 
		Configuration config = res.getConfiguration();
		
		switch (locale) {
		case 0:
			config.locale = Locale.ENGLISH;
			break;

		case 1:
			config.locale = Locale.TRADITIONAL_CHINESE;
			break;
			
		case 2:
			config.locale = Locale.SIMPLIFIED_CHINESE;
			break;			
		}
		
		DisplayMetrics dm = res.getDisplayMetrics();
		// This changes the shared app Resources configuration, so the chosen locale stays in
		// effect for later resource lookups as well, not just this one.
		res.updateConfiguration(config, dm);
		
		int id = res.getIdentifier(key, "string", ctx.getPackageName());
		
		// Returns null when no string resource has that name.
		if (id != 0)
			return ctx.getString(id);
		else
			return null;
	}
	
	public static String getMessage(Context ctx, int errCode) {
		// Error code 404, for example, looks up the string resource named "msg_404".
		return getLocalizedString(ctx, "msg_" + errCode);
	}
	
	public static String getCurrencyName(Context ctx, String currencySymbol) {
		String currencyName = getLocalizedString(ctx, "curr_" + currencySymbol);
		// Falls back to the symbol itself when no non-empty "curr_" + symbol resource exists.
		return (currencyName != null && currencyName.length() > 0) ? currencyName : currencySymbol;
	}
}
