// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.d.a;

public class c {
	public c(String name, int style, int size) {}
}
