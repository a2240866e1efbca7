// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.g;

public final class i {
	public static final i a = new i();
	public static final i b = new i();

	private i() {}
}
