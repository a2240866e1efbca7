// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.b;

import java.util.List;

public class e {
	public e(double cursor) {}
	public void a(List ticks) {}
	public void a(double v) {}
	public void b(double v) {}
	public void c(double v) {}
	public void d(double v) {}
}
