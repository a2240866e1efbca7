// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.b.c;

public interface e {
	Comparable a(int series);
	Number a(int series, int item);
	int b(int series);
	Number c(int series, int item);
	double d(int series, int item);
	int d();
	double e(int series, int item);
	double f(int series, int item);
	double g(int series, int item);
	double h(int series, int item);
}
