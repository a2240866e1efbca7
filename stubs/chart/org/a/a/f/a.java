// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.f;

public class a {
	public void a(org.a.d.d paint) {}
}
