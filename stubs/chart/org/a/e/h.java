// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.e;

public class h {
	public static final h a = new h(0, 0, 0, 0);
	private final double top;
	private final double left;
	private final double bottom;
	private final double right;

	public h(double top, double left, double bottom, double right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
	public double a() { return top; }
	public double b() { return bottom; }
	public double c() { return left; }
	public double d() { return right; }
}
