// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a;

import java.util.EventListener;

public interface e_2 extends EventListener {
	void a(d_2 event);
}
