/*
 * Measures and paints the text labels and tick marks along one edge of a chart area on an Android
 * Canvas by overriding two a(...) methods of f. The drawing method draws the axis line when e() is
 * set and collects the labels. It then draws each label, split into at most two lines at its first
 * newline, and its tick mark. Last, it records in the returned e state how much room the labels
 * took, using the measuring method below for edges a and b.
 */
package com.briveren.android.fxtrader.common.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Iterator;
import java.util.List;

import org.a.a.b.e;
import org.a.a.b.f;
import org.a.a.b.p;
import org.a.a.b.q;
import org.a.a.b.w;
import org.a.a.i.g;
import org.a.d.a.d;
import org.a.d.a.h;

public class LabelPainter extends f {
	/**
	 * One d instance is reused for every tick mark, and its endpoints are set anew before each one
	 * is drawn.
	 */
	private d tickMark = new d();
	// Number of text lines reserved for each label.
	private int lineCount = 2;

	/**
	 * Returns the room the labels need across the edge. When vertical, it takes the largest d()
	 * among the labels' measured bounds plus both margins. Otherwise it takes the e() of a fixed
	 * sample string times lineCount plus both margins, so every label gets room for two lines
	 * whatever its text. Example: e() of 12 with margins 2 and 3 gives 12 * 2 + 2 + 3 = 29. An
	 * empty list in the vertical case returns 0.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected double a(List labels, Canvas canvas, h area,
			boolean vertical) {
		// Initialize.
		org.a.e.h margin = m();
		Paint labelPaint = org.a.d.c.a(Paint.ANTI_ALIAS_FLAG, l(), k());

		double longest = 0;
		if (vertical) {
			p label;
			h bounds;
			for (Iterator i = labels.iterator(); i.hasNext();) {
				label = (p) i.next();
				bounds = g.a(label.a(), labelPaint);
				if (bounds.d() + margin.a() + margin.b() > longest)
					longest = bounds.d() + margin.a() + margin.b();
			}
		} else {
			h bounds = g.a("ABCxyz", labelPaint);
			longest = (bounds.e() * lineCount) + margin.a() + margin.b();
		}
		return longest;
	}

	/**
	 * Starts a new e state at cursor; the caller gets this state back with the labels and the
	 * reserved room filled in.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected e a(Canvas canvas, double cursor, h plotArea, h dataArea, org.a.e.g edge) {

		// Initialize.
		e state = new e(cursor);

		// Draw axis.
		if (e())
			a(canvas, cursor, dataArea, edge);

		// Collect the labels.
		List labels = a(canvas, state, dataArea, edge);
		// The label list is stored in the state before anything is drawn, so it is there even when
		// i() is false and no text is drawn.
		state.a(labels);
		Paint labelPaint = org.a.d.c.a(Paint.ANTI_ALIAS_FLAG, l(), k());
		Paint tickMarkPaint = org.a.d.c.a(Paint.ANTI_ALIAS_FLAG,
				s(), q(), r());
		
		// Draw labels.
		float lineSpan = g.a(labelPaint);
		for (Iterator i = labels.iterator(); i.hasNext();) {
			w label = (w) i.next();
			if (i()) {
				// Draw label(s); a line break splits a label into two lines.
				String line1 = label.a();
				String line2 = null;
				if (line1 != null) {
					// Only the first newline splits: "1.2345\n10:30" gives "1.2345" and "10:30",
					// while any later newline stays inside line2.
					int index = line1.indexOf('\n');
					if (index >= 0) {
						line2 = line1.substring(index + 1);
						line1 = line1.substring(0, index);
					}
				}
				// Both lines use the position computed once here; line2 differs only by adding
				// lineSpan to the second coordinate.
				float[] position = a(label, cursor, dataArea, edge, labelPaint);
				if (line1 != null)
					g.a(line1, canvas, position[0], position[1], label
							.b(), label.d(), label.c(), labelPaint);
				if (line2 != null)
					g.a(line2, canvas, position[0], position[1]
							+ lineSpan, label.b(), label.d(), label
							.c(), labelPaint);
			}
			
			// Draw tick marks.
			if ((n() && label.f().equals(q.a))
					|| (j() && label.f().equals(q.b))) {
				// Ticks are drawn whether or not i() lets the text be drawn; labels whose f() is
				// q.b take lengths u() and t(), all others p() and o().
				double outsideLength = label.f().equals(q.b) ? u() : p();
				double insideLength = label.f().equals(q.b) ? t() : o();
				float dim = (float) a(label.e(), dataArea, edge);
				// For edges c and d the cursor-based values go in the first and third arguments
				// and dim in the second and fourth; edges a and b swap those roles, and within
				// each pair the outside and inside offsets flip sign.
				if (edge == org.a.e.g.c)
					this.tickMark.a(cursor - outsideLength, dim, cursor + insideLength, dim);
				else if (edge == org.a.e.g.d)
					this.tickMark.a(cursor + outsideLength, dim, cursor - insideLength, dim);
				else if (edge == org.a.e.g.a)
					this.tickMark.a(dim, cursor - outsideLength, dim, cursor + insideLength);
				else if (edge == org.a.e.g.b)
					this.tickMark.a(dim, cursor + outsideLength, dim, cursor - insideLength);
				this.tickMark.a(canvas, tickMarkPaint);
			}
		}

		// Reserve space for the labels.
		if (i()) {
			// Edges c and d measure with b(...), edges a and b with the a(...) measuring method
			// above, always passing I() as the flag; nothing is reserved when i() is false.
			if (edge == org.a.e.g.c)
				state.c(this.b(labels, canvas, plotArea, I())
						+ 0);
			else if (edge == org.a.e.g.d)
				state.d(this.b(labels, canvas, plotArea, I()));
			else if (edge == org.a.e.g.a)
				state.a(this.a(labels, canvas, plotArea, I()));
			else if (edge == org.a.e.g.b)
				state.b(this.a(labels, canvas, plotArea, I()));
		}
		return state;
	}
}
