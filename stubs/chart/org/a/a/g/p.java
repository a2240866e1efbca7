// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.g;

import android.graphics.PointF;

public interface p {
	void c(double factor, j info, PointF source);
	void d(double factor, j info, PointF source);
}
