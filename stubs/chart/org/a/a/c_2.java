// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a;

public class c_2 {
	private final org.a.a.d.d entities = new org.a.a.d.d();
	private final org.a.a.g.j plotInfo = new org.a.a.g.j();

	public org.a.a.d.d a() { return entities; }
	public org.a.a.g.j c() { return plotInfo; }
}
