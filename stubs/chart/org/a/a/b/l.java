// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.b;

import java.text.NumberFormat;

public class l extends a {
	private double lower = 0.0;
	private double upper = 1.0;

	public static v H() { return new v(); }
	public void a(v units) {}
	public void a(NumberFormat format) {}
	public void c(boolean v) {}
	public void d(boolean v) {}
	public void b(double lower) { this.lower = lower; }
	public void c(double upper) { this.upper = upper; }
	public void b(double lower, double upper) { this.lower = lower; this.upper = upper; }
	public r S() { return new r(lower, upper); }
}
