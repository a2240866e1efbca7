// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a;

import android.view.MotionEvent;

public class d_2 {
	public d_2(a_2 chart, MotionEvent event, org.a.a.d.c entity) {}
}
