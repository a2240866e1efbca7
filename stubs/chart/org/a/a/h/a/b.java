// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.h.a;

import org.a.d.d;

public class b {
	public void a(d paint) {}
	public void b(d paint) {}
	public void a(boolean v) {}
	public void b(boolean v) {}
	public void C(int v) {}
	public void b(double v) {}
	public void a(double width) {}
}
