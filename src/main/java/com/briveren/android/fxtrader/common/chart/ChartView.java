package com.briveren.android.fxtrader.common.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.Quote;
import com.briveren.android.fxtrader.trader.AddDealDialog;
import com.briveren.android.fxtrader.trader.AddOrderDialog;
import com.briveren.android.fxtrader.trader.FxClientApp;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.Date;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.a.a.b.l;
import org.a.a.c_2;
import org.a.a.d.d;
import org.a.a.d_2;
import org.a.a.e.e;
import org.a.a.e.f;
import org.a.a.e.g;
import org.a.a.e_2;
import org.a.a.g.i;
import org.a.a.g.o;
import org.a.a.g.p;
import org.a.e.h;

/**
 * <pre>
 * ChartView class
 * 
 * This view class will handle touch event callbacks
 * and also converts touch screen unit into pixels
 * 
 * It can also handle chart zooming, panning
 * and other chart feature callbacks ...
 * 
 * </pre>
 */
public class ChartView extends View implements e, g
{
	private transient CopyOnWriteArrayList<e_2> listeners;
	private org.a.a.a_2 chart;
	private c_2 renderingInfo;

	private int minimumDrawWidth;
	private int minimumDrawHeight;
	private int maximumDrawWidth;
	private int maximumDrawHeight;

	/**
	 * Set on every touch and cleared after each draw, so a touch point reaches chart.a only once.
	 */
	private PointF anchor;
	private PointF pivot = null;
	private h insets = null;
	private org.a.d.a.b size = null;

	/* zoom and panning states */
	private boolean panX = false;
	private boolean panY = false;
	private double scaleX;
	private double scaleY;

	/* fling effects */
	private double flingFriction = 0.8;
	private boolean flinging = false;
	private double flingDx;
	private double flingDy;
	private PointF flingAnchor;
	/**
	 * The number of pixels a single finger must move along an enabled axis before a move pans.
	 */
	private int touchSlop;

	/* zoom effects */
	private float zoom = 1.0f;

	/* double taps effects */
	private long lastTapTime = 0;
	private long tapTime = System.currentTimeMillis();
	private long doubleTapInterval = 300;

	/* auto range effects */
	private boolean autoRange = true;

	private FxClientApp app = null;
	private Activity activity = null;
	private SharedPreferences preferences;

	private LinkedHashMap<String, Quote> currencies = null;
	private Handler currencyHandler = null;
	private String chartContract = null, side = null, defaultLot = null;
	private boolean pressed = false;

	private Dialog optionMenu = null;
	private AddDealDialog dealDialog = null;
	private AddOrderDialog orderDialog = null;

	private LayoutInflater inflater = null;

	/**
	 * Null between gestures. Move events zoom or pan only while the matching state exists.
	 */
	private PinchState multiTouchState = null;
	private TouchPoint singleTouchState = null;

	private Handler mainHandler = new Handler();

	/**
	 * <pre>Finger states.</pre>
	 */
	private class TouchPoint
	{
		/**
		 * Once moves begin, this holds the position at the previous move event, not the touch-down
		 * point.
		 */
		private double startX = 0;
		private double startY = 0;

		/**
		 * <pre>Returns the start x.</pre>
		 * 
		 * @return the start x.
		 */
		public double getStartX()
		{
			return startX;
		}

		/**
		 * <pre>Sets the start x.</pre>
		 * 
		 * @param value
		 *            the start x.
		 */
		public void setStartX(double value)
		{
			startX = value;
		}

		/**
		 * <pre>Returns the start Y.</pre>
		 * 
		 * @see #setStartY(double)
		 * 
		 * @return the start Y.
		 */
		public double getStartY()
		{
			return startY;
		}

		/**
		 * <pre>Sets the start Y.</pre>
		 * 
		 * @see #getStartY()
		 * 
		 * @param value
		 *            the start y.
		 */
		public void setStartY(double value)
		{
			startY = value;
		}
	}

	/**
	 * <pre>Gesture states.</pre>
	 */
	private class PinchState
	{
		/**
		 * Finger spacing at the previous two-finger move; zoomAt divides it by the new spacing.
		 */
		private double spacing = 0;

		/**
		 * <pre>Returns the spacing.</pre>
		 * 
		 * @see #setSpacing(double)
		 * 
		 * @return the spacing.
		 */
		public double getSpacing()
		{
			return spacing;
		}

		/**
		 * <pre>Sets the spacing.</pre>
		 * 
		 * @see #getSpacing()
		 * 
		 * @param spacing
		 *            the spacing.
		 */
		public void setSpacing(double spacing)
		{
			this.spacing = spacing;
		}
	}

	/**
	 * <pre>Constructor of customized view.</pre>
	 * 
	 * @param context
	 *            the context.
	 * @param activity
	 *            the activity that owns the dialogs.
	 */
	public ChartView(Context context, Activity activity)
	{
		super(context);

		// The context must be the FxClientApp instance; any other context throws
		// ClassCastException.
		app = (FxClientApp) context;
		// Dialogs are built on this activity because they need an activity window, which the
		// application context cannot give.
		this.activity = activity;
		preferences = app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);
		inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A Handler created this way binds to the constructing thread's looper, so updates from
		// setCurrencyList run there. Message 7 refreshes whichever deal or order dialog is open
		// with the latest quote for chartContract, using the ask for "B" and the bid otherwise.
		this.currencyHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg != null)
				{
					// 7: currency list updated
					if (msg.what == 7)
					{
						if (side != null && currencies.get(chartContract) != null)
						{
							Quote currency = currencies.get(chartContract);
							String enteredPrice = currency.pickLabel(side.equals("B") ? true : false);
							String price = side.equals("B") ? currency.formatAsk(-1) : currency.formatBid(-1);

							if (dealDialog != null)
							{
								dealDialog.updatePrice(price, enteredPrice);
							}

							if (orderDialog != null)
							{
								orderDialog.setQuote(currency);
							}
						}
					}
				}
			}
		};

		this.initDefaults();
	}

	/* -------------- zoom helpers -------------- */

	/**
	 * <pre>Zooms the chart.</pre>
	 * 
	 * @see #panBy(PointF, double, double, double, double)
	 * @see #handleMultiTouchZoom(MotionEvent)
	 * 
	 * @param anchor
	 *            the anchor.
	 * @param current
	 *            the spacing the zoom factor is divided from.
	 * @param previous
	 *            the spacing the zoom factor is divided by.
	 */
	private void zoomAt(PointF anchor, double current, double previous)
	{
		// post info
		o plot = (o) chart.e();

		// create scale
		org.a.a.g.j pi = renderingInfo.c();

		// zoom only plots that support zooming
		if (plot instanceof p)
		{
			// current is the spacing stored at the previous move and previous is the new spacing,
			// so the factor is old over new: fingers spreading from 100 to 125 px give 0.8. A zero
			// new spacing gives an infinite or NaN factor, and both fail the range test below.
			float factor = (float) ((current / previous));

			// The running zoom stays within 0.01 to 10. A step that would leave that range is
			// dropped whole, not clamped: at zoom 9 a factor of 1.2 would give 10.8, so nothing
			// changes.
			if ((zoom * factor >= 0.01f) && (zoom * factor <= 10.0f))
			{
				zoom *= factor;

				plot.a(factor, pi, anchor, false);

				// apply auto range
				if (autoRange)
				{
					// With auto range on, u() is called instead of the second scaling call b.
					// panBy uses the same split.
					plot.u();
				}
				else
				{
					plot.b(factor, pi, anchor, false);
				}
			}
		}

		// refresh
		this.invalidate();
	}

	/* -------------- panning helpers -------------- */

	/**
	 * <pre>Pans the chart.</pre>
	 * 
	 * @see #zoomAt(PointF, double, double)
	 * @see #handleSingleTouchMove(MotionEvent)
	 * 
	 * @param anchor
	 *            the anchor point.
	 * @param dx
	 *            the horizontal distance moved.
	 * @param dy
	 *            the vertical distance moved.
	 * @param width
	 *            the width of the data area.
	 * @param height
	 *            the height of the data area.
	 */
	private void panBy(PointF anchor, double dx, double dy, double width, double height)
	{
		if (anchor == null)
		{
			return;
		}

		// scale ratio
		double ratioWidth = dx / width;
		// Moves become fractions of the data area: dx of 50 over a width of 500 gives 0.1. Only
		// the vertical fraction is negated, because screen y grows downward.
		double ratioHeight = -dy / height;

		// create scale
		org.a.a.g.j pi = renderingInfo.c();

		// This stays i.b unless the plot is an org.a.a.g.g. The pan below runs only for that plot
		// type, so other plots are neither panned nor redrawn.
		i orientation = i.b;

		if (chart != null)
		{
			o plot = (o) chart.e();
			if (plot != null && plot instanceof org.a.a.g.g)
			{
				orientation = plot.d();

				// pan handling
				if (orientation == i.a)
				{
					// Under i.a the axes swap roles: the vertical fraction goes to a() and the
					// horizontal one to b().
					plot.a(ratioHeight, pi, anchor);

					// the other axis follows only when auto range is off
					if (autoRange == false)
					{
						plot.b(ratioWidth, pi, anchor);
					}
				}
				else
				{
					plot.a(ratioWidth, pi, anchor);

					// the other axis follows only when auto range is off
					if (autoRange == false)
					{
						plot.b(ratioHeight, pi, anchor);
					}
				}
				// As in zoomAt, auto range calls u() after the pan instead of moving the second
				// axis.
				if (autoRange)
				{
					plot.u();
				}
				// This invalidate leads to the next onDraw, and with it the next fling step.
				invalidate();
			}
		}
	}

	/**
	 * <pre>Handles single finger move.</pre>
	 * 
	 * @see #setSingleTouchStartInfo(MotionEvent)
	 * 
	 * @param event
	 *            the motion event.
	 */
	private void handleSingleTouchMove(MotionEvent event)
	{
		// The axis enabled by panY also needs auto range off. This matches panBy, which moves the
		// second axis only then.
		boolean doPanX = false;
		boolean doPanY = false;

		i orientation = this.getOrientation();

		// determine direction moving.
		if (orientation == i.a)
		{
			// Under i.a, screen x follows the plot's panY and screen y its panX, matching the swap
			// in panBy.
			doPanX = (this.panY && !autoRange); // exchange horizontal and vertical
			doPanY = this.panX;
		}
		else
		{
			doPanX = this.panX;
			doPanY = (this.panY && !autoRange);
		}

		// Here we use TouchSlop to determine whether this gesture is a
		// small slip, and if there is a certain threshold, this jitter
		// is not actually a gesture, we use this method to filter some minor misoperation
		boolean movedX = doPanX == true && Math.abs(event.getX(0) - singleTouchState.getStartX()) >= this.touchSlop;
		boolean movedY = doPanY == true && Math.abs(event.getY(0) - singleTouchState.getStartY()) >= this.touchSlop;

		// respond if change event significant
		if (movedX == true || movedY == true)
		{
			org.a.d.a.h area = renderingInfo.c().b();

			// compute the distance moved
			double dx = 0;
			double dy = 0;
			double width = area.d();
			double height = area.e();

			// determine previous and current data points and the distance moved
			if ((doPanX == true) && (doPanY == false))
			{
				// Deltas are start minus current, so a drag to the right from x 200 to 230 gives
				// dx = -30. A disabled axis keeps a zero delta.
				dx = singleTouchState.getStartX() - event.getX(0);
			}
			else if ((doPanX == false) && (doPanY == true))
			{
				dy = singleTouchState.getStartY() - event.getY(0);
			}
			else
			{
				dx = (singleTouchState.getStartX() - event.getX(0));
				dy = (singleTouchState.getStartY() - event.getY(0));
			}

			// save the value
			flingDx = dx;
			flingDy = dy;
			flingAnchor = new PointF(event.getX(0), event.getY(0));

			// pan move handle
			panBy(flingAnchor, dx, dy, width, height);
			// The start point moves only with a pan, so slow moves add up until they pass the
			// slop.
			setSingleTouchStartInfo(event);
		}
	}

	/**
	 * <pre>Handles multi-finger change.</pre>.
	 * 
	 * @see #setMultiTouchStartInfo(MotionEvent)
	 * 
	 * @param event
	 *            the motion event.
	 */
	private void handleMultiTouchZoom(MotionEvent event)
	{
		// get center point
		PointF anchor = new PointF();
		// The pinch zooms around the midpoint of the two pointers.
		anchor.x = (event.getX(0) + event.getX(1)) / 2.0f;
		anchor.y = (event.getY(0) + event.getY(1)) / 2.0f;

		// get current finger spacing
		double spacing = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));

		// apply zoom
		zoomAt(anchor, multiTouchState.getSpacing(), spacing);

		// restore each new start point
		setMultiTouchStartInfo(event);
	}

	/**
	 * <pre>Initiates the defaults.</pre>
	 */
	private void initDefaults()
	{
		this.listeners = new CopyOnWriteArrayList<e_2>();

		// The same instance is passed to every draw and read by the touch code, so it must not be
		// replaced between a draw and the next touch.
		this.renderingInfo = new c_2();

		// Outside these bounds drawChart draws at the bound and records the ratio in scaleX and
		// scaleY.
		this.minimumDrawWidth = 10;
		this.minimumDrawHeight = 10;
		this.maximumDrawWidth = 1024;
		this.maximumDrawHeight = 1000;

		// minimum move in pixels before a gesture counts as panning
		this.touchSlop = 10;
	}

	private h getInsets()
	{
		return this.insets;
	}

	/**
	 * <pre>Returns the chart orientation.</pre>
	 * 
	 * @return the orientation.
	 */
	private i getOrientation()
	{
		// post info
		org.a.a.g.h plot = null;
		// Defaults to i.b when there is no chart or the plot is not an org.a.a.g.g.
		i orientation = i.b;

		if (chart != null)
		{
			plot = chart.e();
			if (plot != null && plot instanceof org.a.a.g.g)
			{
				orientation = ((org.a.a.g.g) plot).d();
			}
		}
		return orientation;
	}

	/**
	 * <pre>Applies fling.</pre>
	 */
	private void applyFling()
	{
		// This runs once per onDraw and moves the chart by a single step. The next step happens
		// only because panBy invalidates the view.
		if (flinging == true)
		{
			// Friction is applied before the pan, so the first step is 80% of the last drag delta.
			// From 30 px the steps are 24, 19.2, 15.36, and it takes 26 steps to drop below 0.1.
			org.a.d.a.h area = renderingInfo.c().b();

			// slow down the fling
			flingDx *= flingFriction;
			flingDy *= flingFriction;

			double width = area.d();
			double height = area.e();

			if (this.flingAnchor != null)
			{
				panBy(this.flingAnchor, flingDx, flingDy, width, height);
			}

			// close to zero to cancel
			if ((flingDx < 0.1) && (flingDx > -0.1))
			{
				// Each delta is snapped to exactly zero on its own, so the equality test below can
				// end the fling.
				flingDx = 0;
			}
			// close to zero to cancel
			if ((flingDy < 0.1) && (flingDy > -0.1))
			{
				flingDy = 0;
			}

			// stop when both deltas are cancelled
			if ((flingDx == 0) && (flingDy == 0))
			{
				flinging = false;
			}
		}
	}

	/**
	 * <pre>Updates the start info for multi touch start .</pre>
	 * 
	 * @see #handleMultiTouchZoom(MotionEvent)
	 * 
	 * @param event
	 *            the motion event.
	 */
	private void setMultiTouchStartInfo(MotionEvent event)
	{
		// The state is created on first use and cleared on pointer-up. While it is null, move
		// events do not zoom.
		if (this.multiTouchState == null)
		{
			multiTouchState = new PinchState();
		}

		// get difference
		double spacing = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));

		// update spacing
		this.multiTouchState.setSpacing(spacing);
	}

	/**
	 * <pre>Updates the start info for single touch start .</pre>
	 * 
	 * @see #handleSingleTouchMove(MotionEvent)
	 * 
	 * @param event
	 *            the motion event.
	 */
	private void setSingleTouchStartInfo(MotionEvent event)
	{
		// While singleTouchState is null, move events do not pan, so creating it here is what
		// enables panning.
		if (this.singleTouchState == null)
		{
			singleTouchState = new TouchPoint();
		}

		// update start point
		this.singleTouchState.setStartX(event.getX(0));
		this.singleTouchState.setStartY(event.getY(0));
	}

	/**
	 * <pre>Reset the view and axis zoom.</pre>
	 */
	public void resetZoom()
	{
		// Any fling is stopped first so the next onDraw does not pan the reset view.
		zoom = 1.0f;
		flinging = false;

		// apply to internal scales
		if (this.chart != null)
		{
			org.a.a.g.h plot = chart.e();
			if (plot != null && plot instanceof org.a.a.g.g)
			{
				// reset X scale first
				this.scrollLeft();

				// This assumes xyPlot.r() returns an l; any other axis type throws
				// ClassCastException here.
				o xyPlot = (o) plot;
				l axis = (l) xyPlot.r();
				axis.c(axis.S().b());

				// restore to original zoom
				axis.b(axis.S().a());

				// reset to the right side
				this.scrollRight();
			}
		}
	}

	/**
	 * <pre>Draws the chart.</pre>
	 * 
	 * ChartView is static in nature and here we use scaling to handle the resizing
	 * 
	 * @param canvas
	 *            the canvas.
	 */
	public void drawChart(Canvas canvas)
	{
		// get size of the view
		org.a.d.a.b size = this.getSize();

		// get insets
		h insets = this.getInsets();

		// compute drawing surface
		org.a.d.a.h drawSurface = new org.a.d.a.h(insets.c(), insets.a(), (size.a() - insets.c() - insets.d()), (size.b() - insets.a() - insets.b()));

		// ensure chart available and sufficient size
		double mWidth = drawSurface.d();
		// size and insets come only from onSizeChanged, so this must not run before the view has
		// been sized.
		double mHeight = drawSurface.e();

		// apply the scaling
		scaleX = 1.0f;
		// The scales are reset on every draw, so a surface back inside the bounds maps touches 1:1
		// again.
		scaleY = 1.0f;

		// adjust the scaling to the desired size.
		if (mWidth < this.minimumDrawWidth)
		{
			// A surface below the minimum is drawn at the minimum, and the ratio is kept for touch
			// mapping: width 5 gives scaleX 0.5 and a 10 px drawing.
			scaleX = mWidth / this.minimumDrawWidth;
			mWidth = this.minimumDrawWidth;
		}
		else if (mWidth > this.maximumDrawWidth)
		{
			// A wider surface is drawn at the maximum: width 2048 gives scaleX 2 and a 1024 px
			// drawing.
			scaleX = (mWidth / this.maximumDrawWidth);
			mWidth = this.maximumDrawWidth;
		}

		if (mHeight < this.minimumDrawHeight)
		{
			scaleY = (mHeight / this.minimumDrawHeight);
			mHeight = this.minimumDrawHeight;
		}
		else if (mHeight > this.maximumDrawHeight)
		{
			scaleY = (mHeight / this.maximumDrawHeight);
			mHeight = this.maximumDrawHeight;
		}

		// make size record
		org.a.d.a.h r2d = new org.a.d.a.h(0, 0, mWidth, mHeight);

		// draw the chart
		chart.a(canvas, r2d, anchor, this.renderingInfo);

		// wait for any touch i.e. new anchor
		anchor = null;
	}

	/**
	 * <pre>Defines and wraps touch events.</pre>
	 */
	public void dispatchTouch(MotionEvent event)
	{
		// Touch points are mapped into chart space by the draw scale: x 600 with scaleX 2 becomes
		// 300.
		int tX = (int) ((event.getX() / this.scaleX));
		int tY = (int) ((event.getY() / this.scaleY));

		// adjust new data anchor point and map to screen mouse scale up
		anchor = new PointF(tX, tY);

		// make sure we have a chart to lookup
		if (this.chart == null)
		{
			return;
		}
		else
		{
			// update the anchor
			this.chart.b(true);
			// This call gets the raw event position, while the entity lookup below uses the scaled
			// tX and tY.
			this.chart.a(((int) event.getX()), ((int) event.getY()), this.renderingInfo);

			// stop gesture fling.
			flinging = false;
		}

		// With no listeners the method returns after updating the chart, so the entity lookup is
		// skipped.
		if (this.listeners.size() == 0)
		{
			return;
		}

		// finds what was marked on a chart
		org.a.a.d.c entity = null;
		d entities = null;
		if (this.renderingInfo != null)
		{
			entities = this.renderingInfo.a();
			if (entities != null)
			{
				entity = entities.a(tX, tY);
			}
		}

		// compose and pass event
		d_2 ce = new d_2(getChart(), event, entity);
		// Listeners are called from the highest index down.
		for (int i = this.listeners.size() - 1; i >= 0; i -= 1)
		{
			e_2 listener = this.listeners.get(i);
			listener.a(ce);
		}
	}

	/**
	 * <pre>Show the chart's option menu.</pre>
	 */
	public void showOptionMenu()
	{
		System.out.println("CHART showOptionMenuDialog  " + chartContract);

		// The menu opens only when more than RequestWaitPeriod seconds have passed since
		// LastRequestTime. With 5 it opens from 5001 ms after that time, and with the default 0
		// any later time passes. This method reads LastRequestTime but never writes it.
		long currentTime = new Date().getTime();
		int requestWaitPeriod = preferences.getInt("RequestWaitPeriod", 0);
		// EnableDeal and EnableOrder are stored as ints. Only 1 enables, and a missing key counts
		// as 1.
		boolean enableDeal = preferences.getInt("EnableDeal", 1) == 1 ? true : false;
		boolean enableOrder = preferences.getInt("EnableOrder", 1) == 1 ? true : false;
		long lastRequestTime = preferences.getLong("LastRequestTime", 0L);

		if (currentTime - lastRequestTime > requestWaitPeriod * 1000)
		{
			// option menu dialog
			if (optionMenu != null)
			{
				// Any open menu is closed before a new one is built, so at most one is referenced
				// here.
				optionMenu.dismiss();
				optionMenu = null;
			}
			optionMenu = new Dialog(activity);
			// requestFeature must come before setContentView, because Android rejects it once
			// content is set.
			optionMenu.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			optionMenu.setContentView(inflater.inflate(R.layout.menu_dialog, null));
			optionMenu.getWindow().setGravity(Gravity.BOTTOM);

			optionMenu.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface arg0)
				{
				}
			});

			TextView lblTitle = (TextView) optionMenu.findViewById(R.id.lblTitle);
			Button btnBuyMarket = (Button) optionMenu.findViewById(R.id.btnFirst);
			Button btnSellMarket = (Button) optionMenu.findViewById(R.id.btnSecond);
			Button btnBuyLimit = (Button) optionMenu.findViewById(R.id.btnThird);
			Button btnSellLimit = (Button) optionMenu.findViewById(R.id.btnForth);
			Button btnBuyStop = (Button) optionMenu.findViewById(R.id.btnFifth);
			Button btnSellStop = (Button) optionMenu.findViewById(R.id.btnSixth);

			if (lblTitle != null)
			{
				lblTitle.setText(this.chartContract);
			}

			// The "#s" in each label is replaced with the buy or sell string.
			btnBuyMarket.setText(app.getString(R.string.btn_deal).replace("#s", app.getString(R.string.buy)));
			btnSellMarket.setText(app.getString(R.string.btn_deal).replace("#s", app.getString(R.string.sell)));

			btnBuyLimit.setText(app.getString(R.string.btn_limit).replace("#s", app.getString(R.string.buy)));
			btnSellLimit.setText(app.getString(R.string.btn_limit).replace("#s", app.getString(R.string.sell)));

			btnBuyStop.setText(app.getString(R.string.btn_stop).replace("#s", app.getString(R.string.buy)));
			btnSellStop.setText(app.getString(R.string.btn_stop).replace("#s", app.getString(R.string.sell)));

			// Hidden buttons use GONE, so the remaining ones close up in the layout.
			if (enableDeal)
			{
				btnBuyMarket.setClickable(true);
				btnSellMarket.setClickable(true);

				btnBuyMarket.setVisibility(View.VISIBLE);
				btnSellMarket.setVisibility(View.VISIBLE);
			}
			else
			{
				btnBuyMarket.setVisibility(View.GONE);
				btnSellMarket.setVisibility(View.GONE);
			}

			if (enableOrder)
			{
				btnBuyLimit.setClickable(true);
				btnSellLimit.setClickable(true);
				btnBuyStop.setClickable(true);
				btnSellStop.setClickable(true);

				btnBuyLimit.setVisibility(View.VISIBLE);
				btnSellLimit.setVisibility(View.VISIBLE);
				btnBuyStop.setVisibility(View.VISIBLE);
				btnSellStop.setVisibility(View.VISIBLE);
			}
			else
			{
				btnBuyLimit.setVisibility(View.GONE);
				btnSellLimit.setVisibility(View.GONE);
				btnBuyStop.setVisibility(View.GONE);
				btnSellStop.setVisibility(View.GONE);
			}

			btnBuyMarket.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View vw)
				{
					// Each handler rechecks the flag as it was read when the menu was built, and
					// always closes the menu afterward.
					if (enableDeal)
					{
						ChartView.this.showDealDialog("B");
					}

					ChartView.this.dismissOptionMenu();
				}
			});

			btnSellMarket.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View vw)
				{
					if (enableDeal)
					{
						ChartView.this.showDealDialog("S");
					}

					ChartView.this.dismissOptionMenu();
				}
			});

			btnBuyLimit.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View vw)
				{
					if (enableOrder)
					{
						ChartView.this.showOrderDialog("B", "0");
					}

					ChartView.this.dismissOptionMenu();
				}
			});

			btnSellLimit.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View vw)
				{
					if (enableOrder)
					{
						ChartView.this.showOrderDialog("S", "0");
					}

					ChartView.this.dismissOptionMenu();
				}
			});

			btnBuyStop.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View vw)
				{
					if (enableOrder)
					{
						ChartView.this.showOrderDialog("B", "1");
					}

					ChartView.this.dismissOptionMenu();
				}
			});

			btnSellStop.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View vw)
				{
					if (enableOrder)
					{
						ChartView.this.showOrderDialog("S", "1");
					}

					ChartView.this.dismissOptionMenu();
				}
			});

			optionMenu.show();
		}
	}

	/**
	 * <pre>Dismisses the option menu popup window.</pre>
	 */
	public void dismissOptionMenu()
	{
		if (optionMenu != null)
		{
			optionMenu.dismiss();
			optionMenu = null;
		}
	}

	/**
	 * <pre>Shows the add position dialog.</pre>
	 * 
	 * @param side
	 *            the side of the position. could be "B" or "S"
	 */
	public void showDealDialog(String side)
	{
		if (this.dealDialog != null)
		{
			this.dealDialog.dismiss();
		}

		// The field is cleared before the checks below, so a call with a null contract or side
		// still closes the open dialog.
		this.dealDialog = null;

		if (this.chartContract == null || side == null)
		{
			return;
		}

		// setCurrencyList must have been called first. An unknown contract shows nothing.
		Quote currency = this.currencies.get(this.chartContract);

		if (currency != null)
		{
			String contractSize = currency.getContractSize();
			// Stored for the currency handler, which reprices the open dialog from this side on
			// each update.
			this.side = side;
			this.defaultLot = this.preferences.getString("DefaultLotSetting", "1.0");

			String price = currency.bid;

			// A buy is priced at the ask and anything else at the bid, the same rule the currency
			// handler uses.
			if (this.side.equals("B") == true)
			{
				price = currency.ask;
			}

			this.dealDialog = new AddDealDialog(this.activity, R.style.MyDialog);
			this.dealDialog.setDealInfo("", this.chartContract, this.side, price, this.defaultLot, contractSize);
			this.dealDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface arg0)
				{
					// Clearing the field stops update messages from reaching a closed dialog.
					dealDialog = null;
				}
			});
			this.dealDialog.show();
		}
	}

	/**
	 * <pre>Shows the add order dialog.</pre>
	 * 
	 * @param side
	 *            the side of the position. could be "B" or "S".
	 * @param limitStop
	 *            the order kind passed to the dialog, "0" from the limit
	 *            buttons and "1" from the stop buttons.
	 */
	public void showOrderDialog(String side, String limitStop)
	{
		if (this.orderDialog != null)
		{
			this.orderDialog.dismiss();
		}

		// The field is cleared first, so a call without a contract still closes the open dialog.
		this.orderDialog = null;

		if (this.chartContract == null)
		{
			return;
		}

		Quote currency = this.currencies.get(this.chartContract);

		if (currency != null)
		{
			this.side = side;
			this.defaultLot = this.preferences.getString("DefaultLotSetting", "1.0");
			this.orderDialog = new AddOrderDialog(this.activity, R.style.MyDialog);
			this.orderDialog.setOrderParams("", this.chartContract, this.side, limitStop, this.defaultLot, null, currency);
			// setQuote is also what the currency handler calls on each update.
			this.orderDialog.setQuote(currency);

			this.orderDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface arg0)
				{
					orderDialog = null;
				}
			});

			this.orderDialog.show();
		}
	}

	// ************************************************************************
	// OVERRIDE METHOD
	// ************************************************************************

	/**
	 * <pre>Draws the view on the screen.</pre>
	 * 
	 * @param canvas
	 *            the canvas.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The fling step runs before drawing, so its pan shows in this frame.
		super.onDraw(canvas);

		// apply non zero fling
		this.applyFling();

		// draw chart and potentially some trashing effects
		this.drawChart(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		// Insets are always h.a and size is the full view; drawChart reads both.
		this.insets = h.a;
		this.size = new org.a.d.a.b(width, height);
	}

	/**
	 * <pre>Handles touch events.</pre>
	 * 
	 * @param event
	 *            the motion event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// pass to super
		super.onTouchEvent(event);

		// get state
		int actionState = event.getAction();

		// get current finger point count
		int pointers = event.getPointerCount();

		// get pixel
		anchor = new PointF(event.getX(), event.getY());

		// perform any work.
		switch (actionState & MotionEvent.ACTION_MASK)
		{
			// ACTION_DOWN and ACTION_POINTER_DOWN break out of the switch to the start-state setup
			// and dispatchTouch below. Every other action returns early, so only down events reach
			// the chart and the listeners.
			case MotionEvent.ACTION_DOWN:
				// pressed lasts only until the first move event, so only a touch with no move at
				// all opens the menu on lift.
				pressed = true;
				break;

			case MotionEvent.ACTION_MOVE:

				// One pointer pans and exactly two zoom. Each needs its start state, which is set
				// on the matching down event.
				if (pointers == 1)
				{
					if (this.singleTouchState != null)
					{
						handleSingleTouchMove(event);
					}
				}
				else if (pointers == 2)
				{
					if (this.multiTouchState != null)
					{
						handleMultiTouchZoom(event);
					}
				}
				flinging = false;
				// Every move event clears it, even one under touchSlop.
				pressed = false;
				return true;

			case MotionEvent.ACTION_POINTER_DOWN:
				break;

			case MotionEvent.ACTION_UP:

				// a tap without move opens the option menu
				if (pressed)
				{
					showOptionMenu();
				}
				// The last finger's lift goes on as a pointer-up with a count of 1.

			// The pointer count still includes the finger being lifted, so a count of 2 means one
			// finger remains. Both start states are cleared, and that finger does not pan until
			// the next ACTION_DOWN sets a new start point.
			case MotionEvent.ACTION_POINTER_UP:

				// clear touch start states
				if (pointers <= 2)
				{
					multiTouchState = null;
					singleTouchState = null;
				}
				if (pointers <= 1)
				{
					singleTouchState = null;
				}

				// single finger release (multi fingers have gone)
				if (pointers == 1)
				{
					// trigger for double taps if within period
					tapTime = System.currentTimeMillis();
					if ((tapTime - lastTapTime) < doubleTapInterval)
					{
						resetZoom();
					}
					else
					{
						// single finger fling
						flinging = true;
					}
					lastTapTime = tapTime;
				}
				pressed = false;
				return true;

			default:
				return true;
		}

		// handle down - prepare for drag
		if (pointers == 2)
		{
			// if new info. then update spacing
			if (this.multiTouchState == null)
			{
				// Only the first down of a gesture sets a start point; later downs keep the
				// existing state.
				this.setMultiTouchStartInfo(event);
			}
		}
		else if (pointers == 1)
		{
			// if new info. then update start point
			if (this.singleTouchState == null)
			{
				this.setSingleTouchStartInfo(event);
			}
		}

		// handle down
		this.dispatchTouch(event);

		return true;
	}

	/**
	 * <pre>Sets the anchor.</pre>
	 * 
	 * @param anchor
	 *            the anchor.
	 */
	protected void setAnchor(PointF anchor)
	{
		this.anchor = anchor;
	}

	/**
	 * To chart on a view/canvas.
	 * 
	 * @param chart
	 *            the chart.
	 */
	public void setChart(org.a.a.a_2 chart)
	{
		if (this.chart != null)
		{
			// The view unregisters from the old chart before switching, so a replaced chart no
			// longer reaches it.
			this.chart.b((e) this);
			this.chart.b((g) this);
		}
		this.chart = chart;
		// Panning defaults to off and is enabled only when the new plot is an org.a.a.g.g that
		// allows it.
		this.panX = false;
		this.panY = false;
		if (chart != null)
		{
			this.chart.a((e) ChartView.this);
			this.chart.a((g) ChartView.this);
			org.a.a.g.h plot = chart.e();
			if (plot instanceof org.a.a.g.g)
			{
				org.a.a.g.g plot2D = (org.a.a.g.g) plot;
				this.panX = plot2D.b();
				this.panY = plot2D.c();
			}
		}
		// The repaint is posted rather than done through invalidate(), so setChart may be called
		// off the thread that built the view.
		this.invalidateAsync();
	}

	/**
	 * <pre>Sets the chart currency.</pre>
	 * 
	 * @param c
	 *            the currency.
	 */
	public void setChartContract(String c)
	{
		this.chartContract = c;
	}

	/**
	 * <pre>Set the currency list.</pre>
	 * 
	 * @param currencies
	 *            the currency list.
	 */
	public void setCurrencyList(LinkedHashMap currencies)
	{
		// The map is swapped in on the caller's thread, and the dialog refresh runs later on the
		// handler's thread.
		this.currencies = currencies;
		this.currencyHandler.sendEmptyMessage(7);
	}

	/**
	 * <pre>Invoked when a change occurs to the series in the dataset.</pre>
	 * 
	 * @see org.a.a.e.e#a(org.a.a.e.c)
	 * 
	 * @param event
	 *            the event.
	 */
	@Override
	public void a(org.a.a.e.c event)
	{
		// post a repaint to the UI thread
		this.invalidateAsync();
	}

	/**
	 * <pre>Called when an plot change occurs.</pre>
	 * 
	 * @see org.a.a.e.g#a(org.a.a.e.f)
	 */
	@Override
	public void a(f event)
	{
	}

	/**
	 * <pre>Scrolls it left (-x).</pre>
	 */
	public void scrollLeft()
	{
		// A chart is required, and a plot that is not a p is left alone. The call uses a distance
		// of 0 and pivot (0, 0) unless pivot is set.
		org.a.a.g.h chartPlot = this.chart.e();
		if (chartPlot instanceof p == false)
		{
			return;
		}

		p plot = (p) chartPlot;
		PointF pivot;
		if (this.pivot == null)
		{
			pivot = new PointF();
		}
		else
		{
			pivot = this.pivot;
		}
		plot.c(0D, this.renderingInfo.c(), pivot);

	}

	/**
	 * <pre>Scrolls it right (+x).</pre>
	 */
	public void scrollRight()
	{
		// The same rules apply as in scrollLeft.
		org.a.a.g.h chartPlot = this.chart.e();
		if (chartPlot instanceof p == false)
		{
			return;
		}
		p plot = (p) chartPlot;

		PointF pivot;
		if (this.pivot == null)
		{
			pivot = new PointF();
		}
		else
		{
			pivot = this.pivot;
		}
		plot.d(0D, renderingInfo.c(), pivot);
	}

	/**
	 * <pre>Invalidates all views scheduled in Android queue.</pre>
	 * 
	 * @see #invalidate()
	 */
	public void invalidateAsync()
	{
		// mainHandler was created with the view, so the Runnable runs on that thread's looper.
		// invalidate() itself must run on the UI thread.
		this.mainHandler.post(new Runnable()
		{
			// UI thread context
			@Override
			public void run()
			{
				invalidate();
			}
		});
	}

	// ************************************************************************
	// GETTER/SETTER
	// ************************************************************************

	/**
	 * <pre>Returns current chart user defined anchor.</pre>
	 * 
	 * @see #setAnchor(PointF)
	 * 
	 * @return the user defined anchor.
	 */
	public PointF getAnchor()
	{
		return this.anchor;
	}

	/**
	 * <pre>Returns the chart.</pre>
	 * 
	 * @see #setChart(org.a.a.a_2)
	 * 
	 * @return the chart.
	 */
	public org.a.a.a_2 getChart()
	{
		return chart;
	}

	/**
	 * <pre>
	 * Returns a container for useful info
	 * that was collected during the previous chart.a(x,y,z) calls.
	 * 
	 * This should be created at the outer class and passed in
	 * so that things can still be called later e.g. you can impl
	 * zooming, hovering.. etc - this will be maintained
	 * across chart.a calls.
	 * </pre>
	 * 
	 * @return the rendering info.
	 */
	public c_2 getChartRenderingInfo()
	{
		return this.renderingInfo;
	}

	/**
	 * <pre>Returns the info.</pre>
	 * 
	 * @see #getChartRenderingInfo()
	 * 
	 * @return the info.
	 */
	public c_2 getInfo()
	{
		return this.renderingInfo;
	}

	/**
	 * Returns the complete list of listeners.
	 * 
	 * @return An array of listeners (possibly empty, but never <code>null</code>).
	 */
	public EventListener[] getListeners()
	{
		// toArray with the e_2[0] argument sizes and types the result, so an empty list gives an
		// empty array.
		return this.listeners.toArray(new e_2[0]);
	}

	/**
	 * <pre>Returns the maximum draw height.</pre>
	 * 
	 * @see #setMaximumDrawHeight(int)
	 * 
	 * @return the maximum draw height.
	 */
	public int getMaximumDrawHeight()
	{
		return this.maximumDrawHeight;
	}

	/**
	 * <pre>Returns the maximum draw width.</pre>
	 * 
	 * @see #setMaximumDrawWidth(int)
	 * 
	 * @return the maximum draw width.
	 */
	public int getMaximumDrawWidth()
	{
		return maximumDrawWidth;
	}

	/**
	 * <pre>Returns the minimum draw height.</pre>
	 * 
	 * @see #setMinimumDrawHeight(int)
	 * 
	 * @return the minimum draw height.
	 */
	public int getMinimumDrawHeight()
	{
		return minimumDrawHeight;
	}

	/**
	 * <pre>Returns the minimum draw width.</pre>
	 * 
	 * @see #setMinimumDrawWidth(int)
	 * 
	 * @return the minimum draw width.
	 */
	public int getMinimumDrawWidth()
	{
		return minimumDrawWidth;
	}

	/**
	 * <pre>Returns the horizontal scale factor.</pre>
	 * 
	 * @return the scale.
	 */
	@Override
	public float getScaleX()
	{
		// This overrides View.getScaleX, so callers get the ratio from the last drawChart, not the
		// view's transform scale. It is 0 before the first draw.
		return (float) scaleX;
	}

	/**
	 * <pre>Returns the vertical scale factor.</pre>
	 * 
	 * @return the scale.
	 */
	@Override
	public float getScaleY()
	{
		return (float) scaleY;
	}

	/**
	 * <pre>Returns the area we target to draw.</pre>
	 * 
	 * @see #onSizeChanged(int, int, int, int)
	 * 
	 * @return the area we target to draw.
	 */
	public org.a.d.a.b getSize()
	{
		return size;
	}

	// ************************************************************************
	// SETTER
	// ************************************************************************

	/**
	 * Sets the maximum chart height in pixels above which the chart is scaled
	 * down. Default is 1000.
	 * 
	 * @param maximumDrawHeight
	 *            the maximum draw height.
	 */
	public void setMaximumDrawHeight(int maximumDrawHeight)
	{
		this.maximumDrawHeight = maximumDrawHeight;
	}

	/**
	 * Sets the maximum chart width in pixels above which the chart is scaled
	 * down. Default is 1024.
	 * 
	 * @param maximumDrawWidth
	 *            the maximum draw width.
	 */
	public void setMaximumDrawWidth(int maximumDrawWidth)
	{
		this.maximumDrawWidth = maximumDrawWidth;
	}

	/**
	 * Sets the minimum chart height in pixels below which scaling up is
	 * required. Default is 10.
	 * 
	 * @param minimumDrawHeight
	 *            the minimum draw height.
	 */
	public void setMinimumDrawHeight(int minimumDrawHeight)
	{
		this.minimumDrawHeight = minimumDrawHeight;
	}

	/**
	 * Sets the minimum chart width in pixels below which scaling up is
	 * required. Default is 10.
	 * 
	 * @param minimumDrawWidth
	 *            the minimum draw width.
	 */
	public void setMinimumDrawWidth(int minimumDrawWidth)
	{
		this.minimumDrawWidth = minimumDrawWidth;
	}
}
// ************************************************************************
// END OF FILE
// ************************************************************************
