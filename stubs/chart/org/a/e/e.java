// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.e;

public final class e {
	public static final e b = new e();

	private e() {}
}
