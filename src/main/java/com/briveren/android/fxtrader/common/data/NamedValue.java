/*
 * A name with a mutable string value and a selected flag; toString returns only the name, so a
 * list showing these objects shows their names.
 */
package com.briveren.android.fxtrader.common.data;

public class NamedValue {
	private String name = "";
	private String value = "";
	private boolean selected = false;
	
	/**
	 * The argument replaces the "" default, even when it is null.
	 */
	public NamedValue(String aName) {
		name = aName;
	}
	
	public void setValue(String aValue) {
		value = aValue;
	}
	
	public void setSelected(boolean anIsSelected) {
		selected = anIsSelected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
