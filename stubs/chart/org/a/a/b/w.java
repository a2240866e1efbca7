// Stand-in for the obfuscated chart library (a renderer): only what the chart files call; drawing draws nothing.
package org.a.a.b;

public abstract class w extends p {
	public abstract Object b();
	public abstract double c();
	public abstract Object d();
	public abstract double e();
	public abstract q f();
}
