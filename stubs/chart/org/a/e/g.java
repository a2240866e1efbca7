// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.e;

public final class g {
	public static final g a = new g();
	public static final g b = new g();
	public static final g c = new g();
	public static final g d = new g();

	private g() {}
}
