// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.g;

import android.graphics.PointF;
import org.a.a.b.a;
import org.a.d.d;

// Pannable both ways (b() and c() true); pan and zoom change nothing.
public class o extends h implements g, p {
	private org.a.b.c.b dataset;
	private final a rangeAxis;

	public o(org.a.b.c.b dataset, a domainAxis, a rangeAxis, org.a.a.h.a.b renderer) {
		this.dataset = dataset;
		this.rangeAxis = rangeAxis;
	}
	public org.a.b.c.b v() { return dataset; }
	public void a(int index, org.a.b.c.b dataset) { if (index == 0) this.dataset = dataset; }
	public void a(int index, org.a.a.h.a.e renderer) {}
	public void a(int index, n marker, org.a.e.d layer) {}
	public a r() { return rangeAxis; }
	public void a(boolean v) {}
	public void b(boolean v) {}
	public void c(boolean v) {}
	public void a(d paint) {}
	public void b(d paint) {}
	public void c(d paint) {}
	public void d(d paint) {}
	public void e(d paint) {}
	public void f(d paint) {}
	public void a(double factor, j info, PointF source, boolean useAnchor) {}
	public void b(double factor, j info, PointF source, boolean useAnchor) {}
	public void u() {}
	public boolean b() { return true; }
	public boolean c() { return true; }
	public i d() { return i.b; }
	public void a(double percent, j info, PointF source) {}
	public void b(double percent, j info, PointF source) {}
	public void c(double factor, j info, PointF source) {}
	public void d(double factor, j info, PointF source) {}
}
