/*
 * Draws a line chart of paired x/y sample arrays inside a framed plot area, with tick labels, grid
 * lines and an optional pair of cursors with a shaded band between them. Each onDraw works the
 * layout out again from the canvas clip bounds and draws the axes and ticks. It then either
 * renders the series into an offscreen bitmap or, while cursors are active or the chart is being
 * moved, keeps the previous bitmap. Finally it copies that bitmap into the plot rectangle, shifted
 * by per-edge offsets. The cursorActive and moveChart flags, set from outside, choose the path,
 * and saveState tells onDraw whether to record the current range and reset the offsets.
 */
package uk.co.syvemex.CardVibroBase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class GraphView extends View
{

	/**
	 * Outer drawing area from layoutRects: from (1,1) to the clip width minus 20 and the full clip
	 * height.
	 */
	private Rect	boundsRect;

	/**
	 * Read only in log mode: the tick at value v shows labels[v - 1] on the first row and labels[v
	 * + 9] on the second row.
	 */
	private String[] labels;

	private int graphColor;
	private int movingColor;
	private int gridColor;
	private int textColor;
	private int cursorColor;
	private int bandColor;
	private int backColor;
	private int graphBackColor;
	private float textSize;
	/**
	 * Visible data range; plotPoints draws nothing unless xMax > xMin and yMax > yMin.
	 */
	private double yMin = 1.0f;
	private double yMax = 1.0f;
	private double xMin = 1.0f;
	private double xMax = 1.0f;
	private double initialXScale = 1f;
	/**
	 * Sample value formatted with eight decimals to measure how wide the y-axis label column must
	 * be.
	 */
	private double yLabelSample = 1f;
	private double initialYScale = 1f;
	private double initialYRange = 1f;
	private String xLabel = "";
	private String yLabel = "";
	/**
	 * Used as divisors: tick steps grow until the pixel spacing is at least the plot size divided
	 * by these counts.
	 */
	private int maxXTicks = 6;
	private int maxYTicks = 8;
	private Rect xAxisRect;
	private Rect yAxisRect;
	private Rect plotRect;
	private Rect drawRect;
	/**
	 * Offscreen image of the rendered series, replaced on each full plotPoints run and reused
	 * while the chart moves or cursors show.
	 */
	private Canvas bufferCanvas = new Canvas();
	private Bitmap bufferBitmap = null;
	private Typeface labelTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	/**
	 * A value above zero overrides the decimals computed for tick labels on that axis.
	 */
	private int xDigitCount = 0;
	private int yDigitCount = 0;
	/**
	 * Pixel amounts added to each plotRect edge when the cached bitmap is copied, so the old image
	 * can be shifted or stretched; reset to zero after each full redraw.
	 */
	private double offsetLeft;
	private double offsetRight;
	private double offsetTop;
	private double offsetBottom;
	private double[] xValues;
	private double[] yValues;
	/**
	 * Range recorded at the last full redraw, taken only when saveState survives plotPoints.
	 */
	private double savedYMin;
	private double savedYMax;
	private double savedXMin;
	private double savedXMax;
	/**
	 * Two cursors; cursorIndex picks the one that gets the triangle markers.
	 */
	CursorPoint cursors[] = { new CursorPoint(), new CursorPoint() };
	private int cursorIndex = 0;
	private boolean cursorActive = false;
	private boolean cursorTouch = false;
	private boolean moveChart = false;
	/**
	 * Cleared by plotPoints while moving and by onDraw while cursors show, so the saved range and
	 * offsets stay as they were.
	 */
	private boolean saveState = true;

	Paint backgroundPaint = new Paint();

	private boolean logMode;

	public GraphView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		// Get a reference to all of the graph attrs we've defined in XML
		this.setFocusable(true);
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.GraphView);
		graphColor = styledAttrs.getColor(R.styleable.GraphView_graph_color, 0xFF00FF00);
		movingColor = styledAttrs.getColor(R.styleable.GraphView_graph_moving_color, 0xFF888888);
		gridColor = styledAttrs.getColor(R.styleable.GraphView_grid_color,
				Color.argb(700, 160, 160, 160));
		textColor = styledAttrs.getColor(R.styleable.GraphView_text_color, 0xFFFFFFFF);
		cursorColor = styledAttrs.getColor(R.styleable.GraphView_cursor_color, Color.rgb(0, 200, 0));
		bandColor = styledAttrs.getColor(R.styleable.GraphView_band_color, Color.argb(50, 0, 255, 0));
		backColor = styledAttrs.getColor(R.styleable.GraphView_backcolor, 0);
		graphBackColor = styledAttrs.getColor(R.styleable.GraphView_graph_backcolor, Color.argb(30, 255,
				255, 255));
		// getDimension returns pixels; the fallback 12 is used as pixels too.
		textSize = styledAttrs.getDimension(R.styleable.GraphView_text_size, 12);
		xDigitCount = styledAttrs.getInt(R.styleable.GraphView_axisXDigitNum, 0);
		yDigitCount = styledAttrs.getInt(R.styleable.GraphView_axisYDigitNum, 0);

		movePaint = new Paint();
		movePaint.setFilterBitmap(true);
		// Multiplying by zero and adding movingColor turns every pixel's RGB into movingColor and
		// keeps alpha, so the moving chart shows as a flat silhouette.
		movePaint.setColorFilter(new LightingColorFilter(0x000000, movingColor));

		backgroundPaint.setColor(graphBackColor);
	}

	/**
	 * Height of the glyphs' actual bounds, so "U" gives a capital height without descenders.
	 */
	private float textHeight(final String text, final Paint paint)
	{
		final Rect result = new Rect();
		paint.getTextBounds(text, 0, text.length(), result);
		return result.height();
	}

	/**
	 * Maps each sample to bitmap pixels with x = (x - xMin) * width / (xMax - xMin) and y flipped
	 * from the bottom. For example, width 600 with x from 0 to 10 gives 60 px per unit, so x = 2.5
	 * lands at 150. Height 400 with y from 0 to 100 gives 4 px per unit, so y = 25 lands at 400 -
	 * 100 = 300.
	 */
	private void plotPoints()
	{
		if (xMax <= xMin || yMax <= yMin)
			return;

		if (xValues == null || xValues.length <= 0)
			return;

		try
		{
			// While moving, the old bitmap is kept and shown shifted by the offsets, and the saved
			// range is left alone.
			if (moveChart)
			{
				saveState = false;
				return;
			}

			double xScale = (double) plotRect.width() / (xMax - xMin);
			double yScale = (double) plotRect.height() / (yMax - yMin);
			int np = xValues.length;
			int dx = 0;
			int dy = 0;
			int dxp = 0;
			int dyp = 0;
			double x = 0;
			double y = 0;
			boolean edgeP = false;
			boolean edgeX = false;

			// The previous bitmap's pixels are freed before a new one the size of plotRect
			// replaces it.
			if (bufferBitmap != null)
				bufferBitmap.recycle();

			bufferBitmap = Bitmap.createBitmap(plotRect.width(), plotRect.height(), Bitmap.Config.ARGB_8888);
			bufferCanvas.setBitmap(bufferBitmap);
			Paint diagramPaint = new Paint();
			diagramPaint.setColor(graphColor);
			diagramPaint.setStyle(Style.STROKE);
			diagramPaint.setAntiAlias(true);
			diagramPaint.setStrokeWidth(5f);
			{
				// Segments join consecutive samples. One sample before and one after the visible
				// range are included so the line reaches both edges, and the bitmap bounds cut off
				// whatever lies outside.
				for (int k = 0; k < np; k++)
				{
					x = xValues[k];
					y = yValues[k];
					if (x >= xMin && x <= xMax)
					{
						// start the line from the last point before the visible range
						if (!edgeP && k > 0)
						{
							dxp = (int) ((xValues[k - 1] - xMin) * xScale);
							dyp = plotRect.height() - (int) ((yValues[k - 1] - yMin) * yScale);
							edgeP = true;
						}
						else if (k <= 0)
						{
							dxp = (int) ((x - xMin) * xScale);
							dyp = plotRect.height() - (int) ((y - yMin) * yScale);
							edgeP = true;
						}
						dx = (int) ((x - xMin) * xScale);
						dy = plotRect.height() - (int) ((y - yMin) * yScale);
						bufferCanvas.drawLine(dxp, dyp, dx, dy, diagramPaint);
						dxp = dx;
						dyp = dy;
					}
					// continue the line to the first point past the visible range
					if (x > xMax && !edgeX)
					{
						// With no sample inside the range, the line starts from the last point
						// before it.
						if (!edgeP && k > 0)
						{
							dxp = (int) ((xValues[k - 1] - xMin) * xScale);
							dyp = plotRect.height() - (int) ((yValues[k - 1] - yMin) * yScale);
						}
						dx = (int) ((x - xMin) * xScale);
						dy = plotRect.height() - (int) ((y - yMin) * yScale);
						bufferCanvas.drawLine(dxp, dyp, dx, dy, diagramPaint);
						dxp = dx;
						dyp = dy;
						edgeX = true;
					}
					else
					{
						dxp = dx;
						dyp = dy;
					}
				}
			}

		}
		catch (RuntimeException e)
		{
			Log.e("PlotPoints", e.toString());
		}
	}

	/**
	 * The bitmap is scaled into plotRect moved edge by edge. Equal left and right offsets of -50
	 * shift it 50 px left without scaling; unequal offsets stretch it.
	 */
	private void drawBuffer(final Canvas canvas)
	{
		drawRect = new Rect((int) (plotRect.left + offsetLeft), (int) (plotRect.top + offsetTop), (int) (plotRect.right
				+ offsetRight), (int) (plotRect.bottom + offsetBottom));
		// During a move without cursors, the cached image is drawn through the silhouette filter.
		if (moveChart && !cursorActive)
		{
			canvas.drawBitmap(bufferBitmap, null, drawRect, movePaint);
		}
		else
		{
			canvas.drawBitmap(bufferBitmap, null, drawRect, null);
		}
	}

	private float textWidth(final String text, final Paint paint)
	{
		final Rect result = new Rect();
		paint.getTextBounds(text, 0, text.length(), result);
		return result.width();
	}

	/**
	 * Works out boundsRect, then the y-axis label column on the left and the x-axis band at the
	 * bottom; plotRect is what remains. Larger text therefore shrinks the plot.
	 */
	private void layoutRects(final Canvas canvas)
	{
		int rectWidth, rectHeight;
		int yAxisLabelsLeftMargin, xAxisSpace;

		// Layout follows the size of the canvas it is given; 20 px are kept free on the right.
		final Rect r = canvas.getClipBounds();

		final Paint backPaint = new Paint();
		backPaint.setColor(backColor);

		rectWidth = r.width() - 20;
		rectHeight = r.height();

		boundsRect = new Rect(1, 1, rectWidth, rectHeight);

		canvas.drawRect(boundsRect, backPaint);

		final Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTypeface(labelTypeface);
		paint.setTextSize(textSize);

		final int digits = 8;
		final double vMax = yLabelSample;

		// With yLabelSample = 1, this gives "1.00000000", whose width sets the left margin.
		final String maxLabel = String.format("%1$1." + ((Integer) digits).toString() + "f", vMax);
		yAxisLabelsLeftMargin = (int) textWidth(maxLabel, paint);
		int charHeight = (int) textHeight("U", paint);

		// The x band holds tick labels on two rows, five character heights tall, or six when an
		// axis title exists.
		xAxisSpace = charHeight * 5;

		if (!xLabel.equals(""))
			xAxisSpace = charHeight * 6;

		if (!yLabel.equals(""))
			yAxisLabelsLeftMargin *= 1.3;

		xAxisRect = new Rect(boundsRect.left + yAxisLabelsLeftMargin + 1, boundsRect.bottom - xAxisSpace,
				boundsRect.right - 5, boundsRect.bottom - 5);
		yAxisRect = new Rect(boundsRect.left + 20, boundsRect.top + 20, boundsRect.left + yAxisLabelsLeftMargin,
				boundsRect.bottom - xAxisSpace);
		plotRect = new Rect(yAxisRect.right + 1, yAxisRect.top, xAxisRect.right, xAxisRect.top - 1);
	}

	private Rect measureText(final String text, final Paint paint)
	{
		final Rect result = new Rect();
		paint.getTextBounds(text, 0, text.length(), result);
		return result;
	}

	private void drawAxes(final Canvas canvas)
	{
		final Paint diagramPaint = new Paint();
		diagramPaint.setColor(textColor);
		diagramPaint.setStrokeWidth(4);

		// Frame lines overhang the corners by 2 px so the thick strokes meet cleanly.
		canvas.drawLine(plotRect.left, plotRect.top - 2, plotRect.left, plotRect.bottom + 2, diagramPaint);
		canvas.drawLine(plotRect.right, plotRect.top - 2, plotRect.right, plotRect.bottom + 2, diagramPaint);
		canvas.drawLine(plotRect.left - 2, plotRect.top, plotRect.right + 2, plotRect.top, diagramPaint);
		canvas.drawLine(plotRect.left - 2, plotRect.bottom, plotRect.right + 2, plotRect.bottom, diagramPaint);

		if (!logMode)
		{
			drawLinearXTicks(canvas);
		}
		else
		{
			drawLabeledXTicks(canvas);
		}
		drawYTicks(canvas);
	}

	/**
	 * The step h doubles from 1 until the ticks are at least width / maxXTicks pixels apart, using
	 * integer division. Width 600 with x from 0 to 100 gives 6 px per unit and a 100 px target. h
	 * goes 1, 2, 4, 8, 16, 32, where 32 gives 192 px, so ticks appear at 1, 33, 65 and 97 with no
	 * decimals.
	 */
	private void drawLinearXTicks(final Canvas canvas)
	{
		double xScale = (double) plotRect.width() / (xMax - xMin);
		double dx = xScale;
		double h = 1;
		double x2 = 1;
		String s;

		int digits = 0;

		while (dx < plotRect.width() / maxXTicks)
		{
			h *= 2;
			dx = xScale * h;
		}

		// The first tick sits at x = 1, not at xMin.
		double xt = plotRect.left + xScale * (x2 - xMin);

		Paint markPaint = new Paint();
		markPaint.setColor(textColor);
		markPaint.setTypeface(labelTypeface);
		markPaint.setTextSize(textSize);
		markPaint.setAntiAlias(true);
		Paint diagramPaint = new Paint();
		diagramPaint.setColor(gridColor);
		diagramPaint.setStyle(Style.STROKE);

		while (xt <= plotRect.right)
		{
			s = String.format("%1$1." + ((Integer) digits).toString() + "f", x2);
			Rect r = measureText(s, markPaint);
			canvas.drawText(s, (float) (xt - r.width() / 2), xAxisRect.top + r.height() * 2 + 2, markPaint);
			canvas.drawLine((float) xt, yAxisRect.top, (float) xt, xAxisRect.top, diagramPaint);
			xt += dx;
			x2 += h;
		}

		// x axes
		Rect rect = measureText(xLabel, markPaint);
		canvas.drawText(xLabel, xAxisRect.centerX() - rect.width() / 2, xAxisRect.bottom - rect.height() / 2, markPaint);
	}

	private void drawLabeledXTicks(final Canvas canvas)
	{
		int digits = 0;
		double dx, h, x2, m;
		double xscale = (double) plotRect.width() / (xMax - xMin);
		if (!logMode)
		{
			if (xMax >= 1)
			{
				digits = 0;
				int iTest = (int) (xMax * Math.pow(10, digits - 1));
				while (iTest > 1)
				{
					digits--;
					iTest = (int) (xMax * Math.pow(10, digits - 1));
				}
			}
			else
			{
				digits = 0;
				while ((int) (xMax * Math.pow(10, digits)) < 1)
				{
					digits++;
				}
			}

			h = Math.pow(10, -digits);
			dx = xscale * h;
			while (dx < plotRect.width() / maxXTicks)
			{
				h *= 10;
				dx = xscale * h;
				digits--;
			}

			while (dx > plotRect.width() / maxXTicks)
			{
				h /= 2;
				dx = xscale * h;
				digits++;
			}

			if (xDigitCount > 0)
			{
				digits = xDigitCount;
			}
			else
			{
				if (digits <= 0)
					digits = 0;
			}

			x2 = 0;
			if (xMin > 0)
			{
				m = xMin % h;
				x2 = xMin + h - m;
			}
		}
		else
		{
			// In log mode the step doubles from 1 as in the linear case, and the ticks start at x
			// = 1.
			double h2 = 1;
			dx = xscale * h2;
			while (dx < plotRect.width() / maxXTicks)
			{
				h2 *= 2;
				dx = xscale * h2;
			}
			h = h2;
			x2 = 1;
			digits = 0;
		}
		double xt = plotRect.left + xscale * (x2 - xMin);

		Paint markPaint = new Paint();
		markPaint.setColor(textColor);
		markPaint.setTypeface(labelTypeface);
		markPaint.setTextSize(textSize);
		markPaint.setAntiAlias(true);

		Paint diagramPaint = new Paint();
		diagramPaint.setColor(gridColor);
		diagramPaint.setStyle(Style.STROKE);
		diagramPaint.setStrokeWidth(3f);

		while (xt <= plotRect.right)
		{
			// each tick has a main label and a second-row label ten entries further on
			String xLabel = labels[(int) x2 - 1];
			String expLabel = labels[(int) x2 + 9];
			Rect xLabelRect = measureText(xLabel, markPaint);
			Rect expRect = measureText(expLabel, markPaint);
			canvas.drawText(xLabel, (float) (xt - xLabelRect.width() / 2), xAxisRect.top + xLabelRect.height() * 2 + 2,
					markPaint);
			canvas.drawText(expLabel, (float) (xt - expRect.width() / 2), xAxisRect.top + expRect.height() * 3 + 8,
					markPaint);
			canvas.drawLine((float) xt, yAxisRect.top, (float) xt, xAxisRect.top, diagramPaint);
			xt += dx;
			x2 += h;
		}

		Rect rect = measureText(xLabel, markPaint);
		canvas.drawText(xLabel, xAxisRect.centerX() - rect.width() / 2, xAxisRect.bottom - rect.height() / 2, markPaint);
	}

	/**
	 * digit starts as minus the order of magnitude of yMax, or of -yMin when yMax is not positive.
	 * The step 10^-digit is then scaled up by ten or halved toward height / maxYTicks pixels. For
	 * height 400 and y from 0 to 250 (1.6 px per unit), digit reaches -2, giving a step of 100
	 * (160 px). Halving gives 50 (80 px), then 25 (40 px ≤ 50). digit ends at 0 and is raised to
	 * 1, so labels read 0.0, 25.0 and so on.
	 */
	private void drawYTicks(final Canvas canvas)
	{
		int m;
		float h;
		float dyD, dys, ys;
		float mydS = (float) (plotRect.height() / (yMax - yMin));
		int digit = 0;
		String s;
		int iTest;

		if (yMax > 0)
		{
			if (yMax >= 1)
			{
				digit = 0;
				iTest = (int) (yMax * Math.pow(10, digit - 1));
				while (iTest >= 1)
				{
					digit--;
					iTest = (int) (yMax * Math.pow(10, digit - 1));
				}
			}
			else
			{
				digit = 0;
				while ((int) (yMax * Math.pow(10, digit)) < 1)
					digit++;
			}
		}
		else
		{
			if (yMin <= -1)
			{
				digit = 0;
				while ((int) (-yMin * Math.pow(10, digit - 1)) >= 1)
				{
					digit--;
				}
			}
			else
			{
				digit = 0;
				while ((int) (-yMin * Math.pow(10, digit)) < 1)
				{
					digit++;
				}
			}
		}
		dyD = (float) Math.pow(10, -digit);
		dys = mydS * dyD;

		while (dys < plotRect.height() / maxYTicks)
		{
			dyD *= 10;
			dys = mydS * dyD;
			digit--;
		}

		while (dys > plotRect.height() / maxYTicks)
		{
			dyD /= 2;
			dys = mydS * dyD;
			digit++;
		}
		if (yDigitCount > 0)
		{
			digit = yDigitCount;
		}
		else
		{
			if (digit <= 0)
				digit = 1;
		}

		m = 1;
		if ((float) digit > 4)
			digit = 4;
		float b = 0;

		// m tracks the parity of ticks so that grid lines are drawn on every other tick
		if (yMin > 0)
		{
			// b steps from zero in whole steps to the first multiple at or above yMin, flipping m
			// each time. Grid lines therefore fall on even multiples of the step: with step 25, on
			// 0, 50 and 100.
			while (yMin > b)
			{
				b += dyD;
				m = 1 - m;
			}
			h = b;
		}
		else if (yMin < 0)
		{
			// This stops at the first multiple in (yMin, yMin + step]. With yMin = -60 and step
			// 25, b goes 0, -25, -50.
			while (yMin + dyD < b)
			{
				b -= dyD;
				m = 1 - m;
			}
			h = b;
		}
		else
			h = 0;
		// Pixel row of the first label, counted up from the plot bottom.
		ys = (float) (plotRect.bottom - mydS * (h - yMin));

		String format = "%1$1." + ((Integer) digit).toString() + "f";

		Paint markPaint = new Paint();
		markPaint.setColor(textColor);
		markPaint.setTypeface(labelTypeface);
		markPaint.setTextSize(textSize);
		markPaint.setAntiAlias(true);
		Rect textRect = measureText("a", markPaint);

		Paint diagramPaint = new Paint();
		diagramPaint.setColor(gridColor);
		diagramPaint.setStyle(Style.STROKE);
		diagramPaint.setStrokeWidth(3f);

		while (ys > plotRect.top)
		{
			s = String.format(format, h);
			Rect rect = measureText(s, markPaint);
			// Labels are right-aligned two "a" widths left of the label column's edge.
			canvas.drawText(s, yAxisRect.right - rect.width() - 2 * textRect.width(), ys + rect.height() / 2, markPaint);

			if (m > 0)
			{
				canvas.drawLine(xAxisRect.left, ys, xAxisRect.right, ys, diagramPaint);
				m = 0;
			}
			else
				m = 1;
			h += dyD;
			ys -= dys;
		}

		Rect rect = measureText(yLabel, markPaint);
		Path myPath = new Path();
		// The path runs upward from just below the canvas middle, so the y title reads bottom to
		// top, roughly centred on the canvas height.
		myPath.moveTo(yAxisRect.left + rect.height() / 2 + 3, (canvas.getClipBounds().bottom - canvas.getClipBounds().top)
				/ 2 + rect.width() / 2);
		myPath.lineTo(yAxisRect.left + rect.height() / 2 + 3, yAxisRect.top);

		canvas.drawTextOnPath(yLabel, myPath, 0, 0, markPaint);
	}

	/**
	 * Both cursor lines and the band between them are clipped to plotRect, so a screenX of -1
	 * draws nothing visible. Triangle paths are built only for the selected cursor, and only when
	 * it lies strictly inside the plot horizontally.
	 */
	private void drawCursors(final Canvas canvas)
	{
		if (cursorActive)
		{
			Paint reperPaint = new Paint();
			Paint regionPaint = new Paint();
			reperPaint.setColor(cursorColor);
			reperPaint.setStyle(Style.FILL);
			regionPaint.setColor(bandColor);
			reperPaint.setStyle(Style.FILL);
			canvas.save();
			canvas.clipRect(plotRect);
			canvas.drawLine(cursors[0].screenX, plotRect.top, cursors[0].screenX, plotRect.bottom, reperPaint);
			canvas.drawLine(cursors[1].screenX, plotRect.top, cursors[1].screenX, plotRect.bottom, reperPaint);
			if (cursors[0].screenX < cursors[1].screenX)
				canvas.drawRect(cursors[0].screenX, plotRect.top, cursors[1].screenX, plotRect.bottom, regionPaint);
			else
				canvas.drawRect(cursors[1].screenX, plotRect.top, cursors[0].screenX, plotRect.bottom, regionPaint);
			canvas.restore();

			canvas.save();
			canvas.clipRect(plotRect);
			Path triangle = new Path();
			if (cursors[cursorIndex].screenX > plotRect.left && cursors[cursorIndex].screenX < plotRect.right)
			{
				triangle.moveTo(cursors[cursorIndex].screenX, plotRect.bottom);
				triangle.lineTo(cursors[cursorIndex].screenX - 7, plotRect.bottom + 12);
				triangle.lineTo(cursors[cursorIndex].screenX + 7, plotRect.bottom + 12);
				canvas.drawPath(triangle, reperPaint);
				triangle.moveTo(cursors[cursorIndex].screenX, plotRect.top);
				triangle.lineTo(cursors[cursorIndex].screenX - 7, plotRect.top - 12);
				triangle.lineTo(cursors[cursorIndex].screenX + 7, plotRect.top - 12);
				canvas.drawPath(triangle, reperPaint);
			}
			canvas.restore();
		}
	}

	public boolean getCursorActive()
	{
		return cursorActive;
	}

	public int getCursorSelect()
	{
		return cursorIndex;
	}

	public boolean getCursorTouch()
	{
		return cursorTouch;
	}

	public boolean getMoveChart()
	{
		return moveChart;
	}

	public String getXLabel()
	{
		return xLabel;
	}

	public String getYLabel()
	{
		return yLabel;
	}

	private int layoutCount = 0;
	private Paint movePaint = null;

	/**
	 * The order is layout, plot background, axes, then either cursors or a fresh render, and
	 * finally the clipped bitmap. Layout runs every time, so a size change is picked up on the
	 * next draw.
	 */
	@Override
	protected void onDraw(final Canvas canvas)
	{
		try
		{
			// Background and layout are redone on every draw, so they follow size changes.
			layoutRects(canvas);
			layoutCount++;
			canvas.drawRect(plotRect, backgroundPaint);

			// Axes and the series are drawn only when both arrays exist and yValues is not empty.
			if (yValues != null && xValues != null && yValues.length > 0)
			{
				drawAxes(canvas);
				if (cursorActive)
				{
					// With cursors showing, the series is not rendered again; the cached bitmap is
					// reused and the saved range stays as it was.
					saveState = false;
					drawCursors(canvas);
				}
				else
				{
					saveState = true;
					plotPoints();
					// Only a completed render gets here with saveState still true; it resets the
					// shift and records the range just drawn.
					if (saveState)
					{
						offsetLeft = 0;
						offsetRight = 0;
						offsetTop = 0;
						offsetBottom = 0;
						savedXMin = xMin;
						savedXMax = xMax;
						savedYMin = yMin;
						savedYMax = yMax;
					}
				}

				canvas.save();
				// Clipping keeps a shifted or stretched bitmap from covering the axes and labels.
				canvas.clipRect(plotRect);
				drawBuffer(canvas);
				canvas.restore();
			}
		}
		catch (Exception e)
		{
			Log.e("onDraw", e.toString());
		}
	}

	/**
	 * This does not ask for a redraw; the flag takes effect on the next onDraw.
	 */
	public void setCursorActive(final boolean cursorActive)
	{
		this.cursorActive = cursorActive;
	}

	public void setCursorTouch(final boolean cursorTouch)
	{
		this.cursorTouch = cursorTouch;
	}

	public void setMoveChart(final boolean moveChart)
	{
		this.moveChart = moveChart;
	}

	/**
	 * Inner class, so each instance belongs to a GraphView; only screenX is read in this class.
	 */
	public class CursorPoint
	{
		public CursorPoint()
		{
		}

		public double dataX = -1;
		public double dataY = -1;
		/**
		 * -1 puts the cursor left of the plot, where clipping hides it.
		 */
		public int screenX = -1;
	}
}
