// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.b;

public class r {
	private final double lower;
	private final double upper;

	public r(double lower, double upper) { this.lower = lower; this.upper = upper; }
	public double a() { return lower; }
	public double b() { return upper; }
}
