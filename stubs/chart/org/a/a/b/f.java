// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PathEffect;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.a.d.a.h;

public class f extends a {
	public void a(DateFormat format) {}
	public void a(Date lower) {}
	public void b(Date upper) {}
	public void a(Date lower, Date upper) {}

	protected double a(List ticks, Canvas canvas, h area, boolean vertical) { return 0; }
	protected double b(List ticks, Canvas canvas, h area, boolean vertical) { return 0; }
	protected e a(Canvas canvas, double cursor, h plotArea, h dataArea, org.a.e.g edge) { return new e(cursor); }
	protected void a(Canvas canvas, double cursor, h dataArea, org.a.e.g edge) {}
	protected List a(Canvas canvas, e state, h dataArea, org.a.e.g edge) { return new ArrayList(); }
	protected float[] a(w tick, double cursor, h dataArea, org.a.e.g edge, Paint paint) { return new float[2]; }
	protected double a(double value, h dataArea, org.a.e.g edge) { return 0; }
	protected org.a.e.h m() { return org.a.e.h.a; }
	protected org.a.d.d l() { return new org.a.d.d(0xFF000000); }
	protected org.a.d.d s() { return new org.a.d.d(0xFF000000); }
	protected org.a.d.a.c k() { return org.a.a.a_2.a; }
	protected float q() { return 1f; }
	protected PathEffect r() { return null; }
	protected boolean e() { return true; }
	protected boolean i() { return true; }
	protected boolean n() { return true; }
	protected boolean j() { return false; }
	protected boolean I() { return false; }
	protected float o() { return 0f; }
	protected float p() { return 2f; }
	protected float t() { return 0f; }
	protected float u() { return 0f; }
}
