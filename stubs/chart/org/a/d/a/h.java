// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.d.a;

public class h {
	private final double x;
	private final double y;
	private final double width;
	private final double height;

	public h(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	public double d() { return width; }
	public double e() { return height; }
}
