// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.d;

public class d {
	public d(int color) {}
}
