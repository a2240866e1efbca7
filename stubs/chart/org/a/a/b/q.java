// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.b;

public final class q {
	public static final q a = new q();
	public static final q b = new q();

	private q() {}
}
