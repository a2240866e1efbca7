// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.e;

public final class d {
	public static final d b = new d();

	private d() {}
}
