// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.d.a;

public class b {
	private final double width;
	private final double height;

	public b(double width, double height) { this.width = width; this.height = height; }
	public double a() { return width; }
	public double b() { return height; }
}
