// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.b;

import org.a.d.d;

public abstract class a {
	public void a(boolean v) {}
	public void b(boolean v) {}
	public void e(boolean v) {}
	public void f(boolean v) {}
	public void g(boolean v) {}
	public void a(d paint) {}
	public void b(d paint) {}
	public void c(d paint) {}
	public void d(d paint) {}
	public void a(org.a.d.a.c font) {}
	public void a(float v) {}
	public void b(float v) {}
	public void c(float v) {}
	public void a(int v) {}
}
