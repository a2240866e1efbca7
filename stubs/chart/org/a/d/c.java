// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.d;

import android.graphics.Paint;
import android.graphics.PathEffect;

public final class c {
	private c() {}

	public static Paint a(int flags, d paint, org.a.d.a.c font) { return new Paint(flags); }
	public static Paint a(int flags, d paint, float stroke, PathEffect effect) { return new Paint(flags); }
}
