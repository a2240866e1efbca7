// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.g;

public class j {
	private final org.a.d.a.h area = new org.a.d.a.h(0, 0, 0, 0);

	public org.a.d.a.h b() { return area; }
}
