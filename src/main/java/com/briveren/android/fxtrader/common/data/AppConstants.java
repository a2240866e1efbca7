/*
 * Holds application-wide constants: a Locale, the order type names, the names of colour settings
 * and four key character arrays.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.Locale;

public class AppConstants {
	public final static Locale LOCALE = new Locale("us", "VN", "");
	public static final String[] ORDER_TYPES =  { "Limit", "Stop" };

	/**
	 * Thirty-four setting names; any code that looks names up by position depends on this order,
	 * so new names are safest added at the end.
	 */
	public static final String COLOR_KEYS[] =
	{
		 "BackGroundColor1"
		,"BackGroundColor2"
		,"ForeGroundColor1"
		,"ForeGroundColor2"
		,"SelectBackGroundColor"
		,"SelectForeGroundColor"
		,"UpPriceForeColor"
		,"DownPriceForeColor"
		,"MoveablePriceForeColor"
		,"MoveableTitleForeColor"
		,"GridLineColor"
		,"PriceFrame_NormalPriceForeGroundColor"
		,"PriceFrame_NormalPriceBackGroundColor"
		,"PriceFrame_UpPriceBackGroundColor"
		,"PriceFrame_DownPriceBackGroundColor"
		,"MoveablePanel_ContractForegroundColor"
		,"MoveablePanel_ContractBackgroundColor"
		,"MoveablePriceBackGroundColor"
		,"FlatPriceForeColor"
		,"PriceFrame_FlatPriceBackGroundColor"
		,"TableBackGroundColor"
		,"ChartForegroundColor"
		,"ChartBackgroundColor"
		,"ChartDragColor"
		,"ChartGridColor"
		,"ChartActivePaneColor"
		,"ChartInActivePaneColor"
		,"ChartUpBorderColor"
		,"ChartDownBorderColor"
		,"ChartUpSolidColor"
		,"ChartDownSolidColor"
		,"ChartLineBarColor"
		,"ChartRefLineFgColor"
		,"ChartRefLineBgColor"
	};
	
	/**
	 * final fixes only the array references: the char elements of these four arrays stay writable
	 * by any code that can reach them.
	 */
	public static final char KEY_CHARS_1[] = new char[]
	{
		'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','_','0',
		'0','0','1'
	};
	public static final char KEY_CHARS_2[] = new char[]
	{
		'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','_','0',
		'0','0','2'
	};
	public static final char KEY_CHARS_3[] = new char[]
	{
		'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','_',
		'0','0','0','3'
	};
	public static final char KEY_CHARS_4[] = new char[]
	{
		'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','_',
		'0','0','0','4'
	};
}
