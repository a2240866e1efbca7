package com.briveren.android.fxtrader.common.chart;

import java.util.Date;
import java.util.Vector;

import org.a.b.c.e;

/*
 * <pre>OHLC dataset.</pre>
 */
public class OhlcDataset extends org.a.b.c.b implements e
{
	/** Vector of Dates. */
	private Vector<Date> dates;

	/** Close prices. */
	private Vector<Double> closes;

	/** High Prices. */
	private Vector<Double> highs;

	/** Open prices */
	private Vector<Double> opens;

	/** Low Prices. */
	private Vector<Double> lows;

	/** Volume values. */
	private Vector<Double> volumes;

	/** Max high price. */
	private double maxHigh;

	/** Min low price. */
	private double minLow;

	/** data key */
	private Comparable series;

	/**
	 * <pre>Constructor</pre>
	 * 
	 * @param series
	 *            the series.
	 */
	public OhlcDataset(Comparable series)
	{
		// The six vectors are parallel, and index i in each holds the same bar. addItem must
		// append to all of them and clear must empty all of them.
		this.dates = new Vector<Date>();
		this.closes = new Vector<Double>();
		this.opens = new Vector<Double>();
		this.highs = new Vector<Double>();
		this.lows = new Vector<Double>();
		this.volumes = new Vector<Double>();

		// Both extremes are NaN until the first item, so getMaxHigh and getMinLow return NaN for
		// an empty dataset.
		this.maxHigh = Double.NaN;
		this.minLow = Double.NaN;

		if (series == null)
		{
			throw new IllegalArgumentException("Null 'series' argument.");
		}
		this.series = series;
	}

	/**
	 * <pre>Returns the max high price.</pre>
	 * 
	 * @see #getMinLow()
	 * 
	 * @return the max price.
	 */
	public double getMaxHigh()
	{
		return this.maxHigh;
	}

	/**
	 * <pre>Returns the max price.</pre>
	 * 
	 * @see #getMaxHigh()
	 */
	public double getMaxPrice()
	{
		return getMaxHigh();
	}

	/**
	 * <pre>Returns the key.</pre>
	 */
	@Override
	public Comparable a(int s)
	{
		// Every series index maps to the one key given to the constructor.
		return this.series;
	}

	@Override
	public Number a(int s, int item)
	{
		if (this.dates != null)
		{
			// Only the upper bound is checked: an item past the end gives null, and a negative one
			// throws from elementAt. The date is returned as epoch milliseconds.
			if (item < this.dates.size())
			{
				Date time = this.dates.elementAt(item);
				if (time != null)
				{
					return new Long(time.getTime());
				}
			}
		}
		return null;
	}

	/**
	 * Arguments run high, low, close, open, volume, not OHLC order. addItem(t, 1.25, 1.20, 1.23,
	 * 1.21, 500) records open 1.21 and close 1.23.
	 */
	public void addItem(Date t, double h, double l, double c, double o, double v)
	{
		// add it
		this.dates.add(t);
		this.closes.add(new Double(c));
		this.opens.add(new Double(o));
		this.highs.add(new Double(h));
		this.lows.add(new Double(l));
		this.volumes.add(new Double(v));

		// check min max

		// high
		if (Double.isNaN(this.maxHigh) || (h > this.maxHigh))
		{
			// The NaN test lets the first item set both extremes. Later items only widen them, and
			// only clear resets them.
			this.maxHigh = h;
		}
		// low
		if (Double.isNaN(this.minLow) || (l < this.minLow))
		{
			this.minLow = l;
		}
	}

	/**
	 * Arguments run high, low, open, close, volume; addItem takes close before open.
	 * 
	 * @see #addItem(Date, double, double, double, double, double)
	 */
	public void add(Date t, double h, double l, double o, double c, double v)
	{
		addItem(t, h, l, c, o, v);
	}

	/**
	 * <pre>Returns the min low price.</pre>
	 * 
	 * @see #getMaxHigh()
	 * 
	 * @return the min price.
	 */
	public double getMinLow()
	{
		return this.minLow;
	}

	/**
	 * <pre>Returns the min price.</pre>
	 * 
	 * @see #getMinLow()
	 */
	public double getMinPrice()
	{
		return getMinLow();
	}

	/**
	 * <pre>Returns the item count.</pre>
	 * 
	 * @return the period count.
	 */
	@Override
	public int b(int keyIndex)
	{
		if (this.dates != null)
		{
			return this.dates.size();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * <pre>Returns the item count.</pre>
	 * 
	 * @see #b(int)
	 */
	public int getItemCount(int keyIndex)
	{
		return b(keyIndex);
	}

	/**
	 * <pre>Returns the period.</pre>
	 * 
	 * @param series
	 *            the series index.
	 * @param item
	 *            the item index.
	 * 
	 * @return the period.
	 */
	public Date getPeriod(int series, int item)
	{
		if (this.dates != null)
		{
			if (item < this.dates.size())
			{
				return this.dates.elementAt(item);
			}
		}
		return null;
	}

	/**
	 * <pre>Returns the date, or null when there is none.</pre>
	 * 
	 * @see #getPeriod(int, int)
	 */
	public Date getDate(int series, int item)
	{
		return getPeriod(series, item);
	}

	@Override
	public Number c(int s, int item)
	{
		if (this.opens != null)
		{
			if (item < this.opens.size())
			{
				return this.opens.elementAt(item);
			}
		}
		return null;
	}

	/**
	 * Tests this <code>OhlcDataset</code> for equality with an arbitrary
	 * <code>Object</code>. This method always returns <code>false</code>.
	 * 
	 * @param obj
	 *            the <code>Object</code> (<code>null</code> permitted).
	 * 
	 * @return A boolean
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof OhlcDataset))
		{
			return false;
		}
		return false;
	}

	/**
	 * <pre>Clears dataset.</pre>
	 */
	public void clear()
	{
		// The extremes go back to NaN together with the data, matching a new dataset.
		this.maxHigh = Double.NaN;
		this.minLow = Double.NaN;

		if (this.dates != null)
		{
			this.dates.clear();
		}

		if (this.closes != null)
		{
			this.closes.clear();
		}

		if (this.opens != null)
		{
			this.opens.clear();
		}

		if (this.highs != null)
		{
			this.highs.clear();
		}

		if (this.lows != null)
		{
			this.lows.clear();
		}

		if (this.volumes != null)
		{
			this.volumes.clear();
		}
	}

	@Override
	public double d(int s, int item)
	{
		// Past the end, the price getters give 0.0, while the Number getters give null.
		double d = 0.0;
		if (this.highs != null)
		{
			if (item < this.highs.size())
			{
				d = this.highs.elementAt(item).doubleValue();
			}
		}

		return d;
	}

	@Override
	public int d()
	{
		return 1;
	}

	@Override
	public double e(int s, int item)
	{
		double d = 0.0;
		if (this.highs != null)
		{
			if (item < this.lows.size())
			{
				d = this.lows.elementAt(item).doubleValue();
			}
		}

		return d;
	}

	@Override
	public double f(int s, int item)
	{
		double d = 0.0;
		if (this.closes != null)
		{
			if (item < this.closes.size())
			{
				d = this.closes.elementAt(item).doubleValue();
			}
		}

		return d;
	}

	@Override
	public double g(int s, int item)
	{
		double d = 0.0;
		if (this.opens != null)
		{
			if (item < this.opens.size())
			{
				d = this.opens.elementAt(item).doubleValue();
			}
		}

		return d;
	}

	@Override
	public double h(int s, int item)
	{
		double d = 0.0;
		if (this.volumes != null)
		{
			if (item < this.volumes.size())
			{
				d = this.volumes.elementAt(item).doubleValue();
			}
		}

		return d;
	}
}
