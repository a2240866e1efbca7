// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.g;

import android.graphics.PointF;

public interface g {
	boolean b();
	boolean c();
	i d();
	void a(double percent, j info, PointF source);
	void b(double percent, j info, PointF source);
}
