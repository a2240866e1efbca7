// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a;

import android.graphics.Canvas;
import android.graphics.PointF;

public class a_2 {
	public static final org.a.d.a.c a = new org.a.d.a.c("SansSerif", 1, 18);
	private final org.a.a.g.h plot;
	private final org.a.a.f.a title = new org.a.a.f.a();

	public a_2(String text, org.a.d.a.c font, org.a.a.g.h plot, boolean legend) { this.plot = plot; }
	public void a(String text) {}
	public void a(org.a.d.d paint) {}
	public void a(boolean antiAlias) {}
	public void a(org.a.e.h padding) {}
	public org.a.a.f.a c() { return title; }
	public org.a.a.g.h e() { return plot; }
	public void a(Canvas canvas, org.a.d.a.h area, PointF anchor, c_2 info) {}
	public void b(boolean notify) {}
	public void a(int x, int y, c_2 info) {}
	public void a(org.a.a.e.e listener) {}
	public void a(org.a.a.e.g listener) {}
	public void b(org.a.a.e.e listener) {}
	public void b(org.a.a.e.g listener) {}
}
