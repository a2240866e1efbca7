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
	private d highlight = new d();
	// Number of text lines reserved for each label.
	private int lineCount = 2;

	@Override
	@SuppressWarnings("rawtypes")
	protected double a(List labels, Canvas canvas, h region,
			boolean horizontal) {
		// Initialize.
		org.a.e.h margin = m();
		Paint labelPaint = org.a.d.c.a(Paint.ANTI_ALIAS_FLAG, l(), k());

		double longest = 0;
		if (horizontal) {
			p label;
			h bounds;
			for (Iterator i1 = labels.iterator(); i1.hasNext();) {
				label = (p) i1.next();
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

	@Override
	@SuppressWarnings("rawtypes")
	protected e a(Canvas canvas, double scale, h region, h defaultLabelSize, org.a.e.g pos) {

		// Initialize.
		e size = new e(scale);

		// Draw axis.
		if (e())
			a(canvas, scale, defaultLabelSize, pos);

		// Collect the labels.
		List labels = a(canvas, size, defaultLabelSize, pos);
		size.a(labels);
		Paint labelPaint = org.a.d.c.a(Paint.ANTI_ALIAS_FLAG, l(), k());
		Paint highlightPaint = org.a.d.c.a(Paint.ANTI_ALIAS_FLAG,
				s(), q(), r());
		
		// Draw labels.
		float lineSpan = g.a(labelPaint);
		for (Iterator i = labels.iterator(); i.hasNext();) {
			w label = (w) i.next();
			if (i()) {
				// Draw label(s); a line break splits a label into two lines.
				String str1 = label.a();
				String str2 = null;
				if (str1 != null) {
					int index = str1.indexOf('\n');
					if (index >= 0) {
						str2 = str1.substring(index + 1);
						str1 = str1.substring(0, index);
					}
				}
				float[] position = a(label, scale, defaultLabelSize, pos, labelPaint);
				if (str1 != null)
					g.a(str1, canvas, position[0], position[1], label
							.b(), label.d(), label.c(), labelPaint);
				if (str2 != null)
					g.a(str2, canvas, position[0], position[1]
							+ lineSpan, label.b(), label.d(), label
							.c(), labelPaint);
			}
			
			// Draw tick marks.
			if ((n() && label.f().equals(q.a))
					|| (j() && label.f().equals(q.b))) {
				double gap = label.f().equals(q.b) ? u() : p();
				double size2 = label.f().equals(q.b) ? t() : o();
				float dim = (float) a(label.e(), defaultLabelSize, pos);
				if (pos == org.a.e.g.c)
					this.highlight.a(scale - gap, dim, scale + size2, dim);
				else if (pos == org.a.e.g.d)
					this.highlight.a(scale + gap, dim, scale - size2, dim);
				else if (pos == org.a.e.g.a)
					this.highlight.a(dim, scale - gap, dim, scale + size2);
				else if (pos == org.a.e.g.b)
					this.highlight.a(dim, scale + gap, dim, scale - size2);
				this.highlight.a(canvas, highlightPaint);
			}
		}

		// Reserve space for the labels.
		if (i()) {
			if (pos == org.a.e.g.c)
				size.c(this.b(labels, canvas, region, I())
						+ 0);
			else if (pos == org.a.e.g.d)
				size.d(this.b(labels, canvas, region, I()));
			else if (pos == org.a.e.g.a)
				size.a(this.a(labels, canvas, region, I()));
			else if (pos == org.a.e.g.b)
				size.b(this.a(labels, canvas, region, I()));
		}
		return size;
	}
}
