// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.h.a;

public class e {
	public void a(int series, boolean v) {}
	public void b(int series, boolean v) {}
}
