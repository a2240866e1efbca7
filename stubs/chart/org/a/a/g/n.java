// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.g;

import org.a.d.d;

public class n {
	private double value;

	public n(double value) { this.value = value; }
	public void a(org.a.e.e type) {}
	public void a(d paint) {}
	public void a(float width) {}
	public void a(double value) { this.value = value; }
}
