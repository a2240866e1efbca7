// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.i;

import android.graphics.Canvas;
import android.graphics.Paint;
import org.a.d.a.h;

public final class g {
	private g() {}

	public static h a(String text, Paint paint) { return new h(0, 0, paint.measureText(text), a(paint)); }
	public static float a(Paint paint) { return paint.getFontSpacing(); }
	public static void a(String text, Canvas canvas, float x, float y, Object anchor, Object rotationAnchor, double angle, Paint paint) {}
}
