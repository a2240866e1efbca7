// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.d.a;

import android.graphics.Canvas;
import android.graphics.Paint;

public class d {
	public void a(double x1, double y1, double x2, double y2) {}
	public void a(Canvas canvas, Paint paint) {}
}
