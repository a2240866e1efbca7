// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.d;

public class d {
	public c a(double x, double y) { return null; }
}
