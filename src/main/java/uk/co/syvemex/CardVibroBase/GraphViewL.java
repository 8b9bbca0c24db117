package uk.co.syvemex.CardVibroBase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Plots xData against yData as one polyline rendered into an off-screen bitmap the size of
 * plotRect. While moveChart is on, the bitmap is not re-rendered. The last one is shifted or
 * stretched by the four offsets and tinted instead.
 */
public class GraphViewL extends View  {

	private double[] xData;
	private double[] yData; 
	private String[] labels;
	private String xAxisTitle = "";
	private String yAxisTitle = "";

	// Min, max, bounds of where data gets plotted on the screen
	private double currentMinY = 1;
	private double currentMaxY = 1;
	private double currentMinX = 1;
	private double currentMaxX = 1;
	private double fullMinY = 1;
	private double fullMaxY = 1;
	private double fullMinX = 1;
	private double fullMaxX = 1; 

	private Canvas bitmapCanvas = new Canvas();
	private Bitmap bitmap = null;
	private Rect labelRect;
	private Rect axisRect;
	private Rect plotRect;
	private Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

	private int yDigitNum = 0;

	/**
	 * Pixel shifts applied to each edge of the bitmap when it is blitted. They are measured from
	 * the saved* window the bitmap was last rendered for.
	 */
	private double leftOffset;
	private double rightOffset;
	private double topOffset;
	private double bottomOffset;
	/**
	 * Reset to true on each draw; redrawBitmap sets it false when it skips rendering, so saved*
	 * keeps describing the bitmap on screen.
	 */
	private boolean moveChart = false;
	private boolean saveBounds = true;

	private double savedMinX;
	private double savedMaxX;
	private double savedMinY;
	private double savedMaxY;

	
	Paint backgroundPaint  = new Paint();
	private int drawCount = 0;
	private int graphColor;
	private int gridColor;
	private int textColor;
	private int backColor;
	private float textSize;
	
	private Paint moveBitmapPaint = null;

	/**
	 * Vertical padding used when determining the height of a "two line" label.
	 */
	private static final float Y_AXIS_LABEL_INTERLINE_PADDING = 8.0f;

	/**
	 * Maximum number of tick marks to draw on the Y axis.
	 */
	private static final int MAX_Y_TICK_MARKS = 6;

	@SuppressWarnings("deprecation")
	public GraphViewL(Context context, AttributeSet attrs) {
		super(context,attrs);	
		//Access to key events,mouse touch event occurrence
		this.setFocusable(true);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GraphView);
		
		graphColor = a.getColor(R.styleable.GraphView_graph_color,Color.GREEN);
		int movingColor = a.getColor(R.styleable.GraphView_graph_moving_color,Color.GRAY);
		gridColor = a.getColor(R.styleable.GraphView_grid_color,Color.argb(700, 160, 160, 160));
		textColor = a.getColor(R.styleable.GraphView_text_color,Color.WHITE);
		backColor = a.getColor(R.styleable.GraphView_backcolor,Color.TRANSPARENT);
		int graphBackColor = a.getColor(R.styleable.GraphView_graph_backcolor,Color.argb(30, 255, 255, 255));
		textSize = a.getDimension(R.styleable.GraphView_text_size, 12);

		yDigitNum = a.getInt(R.styleable.GraphView_axisYDigitNum, 0);

		a.recycle();

		moveBitmapPaint = new Paint();
		moveBitmapPaint.setFilterBitmap(true);
		// Multiplier 0 drops the source RGB and adds movingColor, so while moving the whole trace
		// shows in that single colour, keeping its alpha.
		moveBitmapPaint.setColorFilter(new LightingColorFilter(0x00000000, movingColor));
        backgroundPaint  .setColor(graphBackColor);
	}

	// Computes height and width of the given text
	private float textHeight(String str, Paint p) {
		Rect r = new Rect();
		p.getTextBounds(str, 0, str.length(), r);
		return r.height();
	}
	private float textWidth(String str, Paint p) {
		Rect r = new Rect();
		p.getTextBounds(str, 0, str.length(), r);
		return r.width();
	}
	private Rect textBounds(String str, Paint p) {
		Rect r = new Rect();
		p.getTextBounds(str, 0, str.length(), r);
		return r;
	}

	private void resetXRange() {
		currentMinX = fullMinX;
		currentMaxX = fullMaxX;

	}
	private void setXRange(double x1, double x2) {
		currentMinX = x1;
		currentMaxX = x2;
	}
	// Called when the user scrolls around the plot horizontally
	private boolean scrollX(float dx) {
		// Change number of pixels to number of domain units
		double units = (currentMaxX - currentMinX)/plotRect.width() * dx;

		double newMinX = currentMinX + units;
		double newMaxX = currentMaxX + units;

		if (newMinX < fullMinX) {
			newMaxX -= (newMinX - fullMinX);
			newMinX = fullMinX;
		}
		if (newMaxX > fullMaxX) {
			newMinX -= (newMaxX - fullMaxX);
			newMaxX = fullMaxX;
		}

		// Ends are compared after truncation to 4 decimal places, so rounding drift still counts
		// as the full range.
		if ((int)(newMinX * Math.pow(10, 4)) == (int)(fullMinX* Math.pow(10, 4)) && 
			(int)(newMaxX * Math.pow(10, 4)) == (int)(fullMaxX* Math.pow(10, 4))) {
				return false;
		}

		leftOffset  = (savedMinX - newMinX)/(currentMaxX  - currentMinX) * plotRect.width();
		rightOffset = leftOffset;
		setXRange(newMinX, newMaxX);

		return true;
	}

	private void resetYRange() {
		currentMinY = fullMinY;
		currentMaxY = fullMaxY;
	}

	private void setYRange(double y1, double y2) {
		currentMinY = y1;
		currentMaxY = y2;
	}

	// Called when the user scrolls around the plot vertically
	private boolean scrollY(float dy) {
		// Change number of pixels to number of domain units
		double units = (currentMaxY - currentMinY)/plotRect.height() * dy;

		// Subtracted because screen y grows downward while values grow upward.
		double newMinY = currentMinY - units;
		double newMaxY = currentMaxY - units;

		if (newMinY < fullMinY) {
			newMaxY -= (newMinY - fullMinY);
			newMinY = fullMinY;
		}
		if (newMaxY > fullMaxY) {
			newMinY += (fullMaxY - newMaxY);
			newMaxY = fullMaxY;
		}

		if ((int)(newMinY * Math.pow(10, 4)) == (int)(fullMinY* Math.pow(10, 4)) && 
			(int)(newMaxY * Math.pow(10, 4)) == (int)(fullMaxY* Math.pow(10, 4))) {

				// Snaps to the exact full bounds, dropping any drift left by clamping.
				setYRange(fullMinY, fullMaxY);
				return false;
			}

		topOffset  = (newMinY - savedMinY)/(currentMaxY  - currentMinY) * plotRect.height();
		bottomOffset = topOffset;
		setYRange(newMinY, newMaxY);

		return true;
	}

	// Straight forward data setter
	public final void setData(double[] x, double[] y, String[] labels, String xAxis, String yAxis, double fullMinX, double fullMaxX, double fullMinY, double fullMaxY) {
		this.xData = x;
		this.yData = y;
		this.labels = labels;
		this.xAxisTitle = xAxis;
		this.yAxisTitle = yAxis;
		this.fullMinX = fullMinX;
		this.fullMaxX = fullMaxX;
		this.fullMinY = fullMinY;
		this.fullMaxY = fullMaxY;

		resetXRange();
		resetYRange();
		invalidate();
	}

	// Renders the visible data points into the plot bitmap.
	// Skipped while the chart is being moved.
	private void redrawBitmap() {
		
		// Written as a negation so a NaN bound also stops the render.
		if(!(currentMaxX > currentMinX)) 
			return;
		if(!(currentMaxY > currentMinY))
			return;

		if(xData == null || xData.length <= 0)
			return;

		// Keeps the previous bitmap and saved bounds; onDraw then shows it through the offsets.
		if (moveChart ==true) {
			saveBounds = false;
			return;
		}

		
		try {

		// Initializations
		boolean newLineFrag = true;
		double xDiff = currentMaxX - currentMinX;
		double xFactor = plotRect.width()/xDiff;
		double yDiff = currentMaxY - currentMinY;
		double yFactor = plotRect.height()/yDiff;
		int length = xData.length;

		// The old bitmap's pixel memory is released before a new plotRect-sized one is made. A
		// zero-size plotRect throws and is caught below.
		if(bitmap != null)
			bitmap.recycle();
		
		// The bitmap covers only the plot area
		bitmap = Bitmap.createBitmap(plotRect.width(), plotRect.height(), Bitmap.Config.ARGB_8888);
		bitmapCanvas.setBitmap(bitmap);
		Paint paint = new Paint();
		paint.setColor(graphColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		
		int lastScreenXValue = 0;
		int lastScreenYValue = 0;
		boolean secondRoundStillHere = false;
		
		for (int i = 0 ; i < length ; i++){
			
			double currentXValue = xData[i];
			double currentYValue = yData[i];
			int currentScreenXValue=0;			
			int currentScreenYValue=0;		
			boolean drawThisLine=false;

			if(currentXValue >= currentMinX && currentXValue <= currentMaxX){
				
				drawThisLine = true;
				
				// When the first visible point is not the first data point,
				// start the line from the previous (off-screen) point so the
				// plot is not cut at the left edge.
				if(newLineFrag == true && i>0){
					
					lastScreenXValue = (int) ((xData[i-1] - currentMinX)*xFactor);
					// Y is flipped to screen rows. Example: height 200, window 0..10, y 2.5 gives
					// row 150.
					lastScreenYValue = plotRect.height() -(int) ((yData[i-1] - currentMinY)*yFactor);
					newLineFrag = false;
				}
				else if (i<=0){
					
					lastScreenXValue = (int) ((currentXValue - currentMinX)*xFactor);
					lastScreenYValue = plotRect.height() -(int) ((currentYValue - currentMinY)*yFactor);
					newLineFrag = false;
					}
			
				
				currentScreenXValue = (int) ((currentXValue - currentMinX)*xFactor);
				currentScreenYValue = plotRect.height() -(int) ((currentYValue - currentMinY)*yFactor);				
			}
			// Continue the line to the first point beyond the right edge
			if (currentXValue > currentMaxX && secondRoundStillHere==false){						
				drawThisLine = true;
				currentScreenXValue=(int) ((currentXValue - currentMinX)*xFactor);
				currentScreenYValue=plotRect.height() -(int) ((currentYValue - currentMinY)*yFactor);
				secondRoundStillHere=true;

			}
			if (drawThisLine==true){
				bitmapCanvas.drawLine( lastScreenXValue, lastScreenYValue, currentScreenXValue, currentScreenYValue, paint);
																	
				lastScreenXValue=currentScreenXValue;
				lastScreenYValue=currentScreenYValue;	
			}						
		}
		}catch (RuntimeException e) {
			Log.e("PlotPoints",e.toString());
		}
	}

	// A simple bitmap blit
	private void drawBitmap(Canvas c) { 
		
		// With all offsets 0 this is exactly plotRect; onDraw clips anything pushed outside it.
		Rect newrect = new Rect((int)(plotRect.left+leftOffset), (int)(plotRect.top + topOffset), (int)(plotRect.right + rightOffset), (int)(plotRect.bottom + bottomOffset));

		if (moveChart == true) {
			c.drawBitmap(bitmap, null, newrect, moveBitmapPaint);
		} else {
			c.drawBitmap(bitmap, null, newrect, null);
		}
	}

	// Draw the axes again given the mininum and maximum values of x and y
	private void drawAxes(Canvas c) {

		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setStrokeWidth(4);
		
		// Left axis
		c.drawLine(plotRect.left, plotRect.top-2, plotRect.left, plotRect.bottom+2, paint);

		// Right axis
		c.drawLine(plotRect.right, plotRect.top-2, plotRect.right, plotRect.bottom+2, paint);

		// Top axis
		c.drawLine(plotRect.left-2, plotRect.top, plotRect.right+2, plotRect.top, paint);

		// Bottom axis
		c.drawLine(plotRect.left-2, plotRect.bottom, plotRect.right+2, plotRect.bottom, paint);

		drawXLabels(c);
		drawYLabels(c);
	}

	/**
	 * dx pixels widen the window (negative narrows it) by twice the converted units, split by
	 * where center lies. Example: width 400, window 0..100, dx 20, center 100 px in: newMin -2.5,
	 * newMax 107.5, then clamped.
	 */
	private boolean zoomX(float dx, float center) {

		double units = (currentMaxX - currentMinX)/plotRect.width() * dx;

		double totalUnits = 2 * units;

		double percentDiff = (center - plotRect.left)/plotRect.width();

		double newMinX = currentMinX - (totalUnits * percentDiff);
		double newMaxX = currentMaxX + (totalUnits * (1-percentDiff));

		if (newMinX < fullMinX) {
			newMaxX -= (newMinX - fullMinX);
			newMinX = fullMinX;
		}
		if (newMaxX > fullMaxX) {
			newMaxX = fullMaxX;
		}

		// Windows narrower than 1 X unit are refused and the range stays unchanged.
		if (newMaxX - newMinX < 1.0)
			return false;

		boolean ret = true;

		if ((int)(newMinX * Math.pow(10, 4)) == (int)(fullMinX* Math.pow(10, 4)) && 
			(int)(newMaxX * Math.pow(10, 4)) == (int)(fullMaxX* Math.pow(10, 4))) {
				// Snaps to the full range; a redraw is needed only if that changes the window.
				ret = currentMinX != fullMinX || currentMaxX != fullMaxX;
				newMinX = fullMinX;
				newMaxX = fullMaxX;
		}

		// Edges move by different amounts, so the old bitmap is stretched toward the new scale
		// until it is re-rendered.
		leftOffset  = (savedMinX - newMinX) * plotRect.width()/(newMaxX  - newMinX);
		rightOffset = (savedMaxX - newMaxX) * plotRect.width()/(newMaxX  - newMinX);

		setXRange(newMinX, newMaxX);

		return ret;
	}
	
	/**
	 * The tick step starts at 1 and doubles until ticks are at least a quarter of the width apart.
	 * Example: 400 px over 0..50 gives step 16, with ticks at 0, 16, 32 and 48.
	 */
	private void drawXLabels(Canvas c) {

		double rangeWidth = plotRect.width();
		double domainRange = currentMaxX - currentMinX;
		double domainStepPixels = rangeWidth/domainRange;
		double initialNumTicks = 1;

		double pixelsBetweenXTickMarks = domainStepPixels * initialNumTicks;

		while (pixelsBetweenXTickMarks < plotRect.width()/4) {

			initialNumTicks = initialNumTicks * 2;

			pixelsBetweenXTickMarks = domainStepPixels * initialNumTicks;
		}

		double startTick = 0.0;

		// Example: min 5, step 16 gives 16. An exact multiple yields the following multiple, not
		// itself.
		if (currentMinX > 0.0)
			// First tick at the next multiple of the tick step
			startTick = Math.round(currentMinX + 
					initialNumTicks - (currentMinX % initialNumTicks));


		double firstTickPixels = plotRect.left + domainStepPixels * (startTick - currentMinX);

		Paint p = new Paint();
		p.setColor(textColor);
		p.setTypeface(typeface);
		p.setTextSize(textSize);
		p.setAntiAlias(true);

		double i = startTick;
		Paint gridPaint = new Paint ();
		gridPaint.setColor(gridColor);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(3);

		for (double j = firstTickPixels ; j <= plotRect.right ; j += pixelsBetweenXTickMarks){

			int k=0;
			// The tick value picks the label; several lines are separated by "\n".
			String[] lines = labels[(int) i].split("\n", 0);
			for(String s : lines){
				k++;
				Rect bound = textBounds(s, p);
				c.drawText(s, (float)(j - (bound.width()/2)), labelRect.top + (bound.height() + Y_AXIS_LABEL_INTERLINE_PADDING) * k + Y_AXIS_LABEL_INTERLINE_PADDING * 2.25f, p);
			}
			c.drawLine((float)j, axisRect.top, (float)j, labelRect.top, gridPaint);
			
			i += initialNumTicks;

		}

		Rect bound = textBounds(xAxisTitle, p);
		c.drawText(xAxisTitle, labelRect.centerX() - (bound.width()/2), labelRect.bottom - bound.height()/2, p);
		
	}
	
	private boolean zoomY(float dy, float center) {

		double units = (currentMaxY - currentMinY)/plotRect.height() * dy;

		double totalUnits = 2 * units;
		
		// Center is measured from the top, so the growth split is the reverse of zoomX.
		double percentDiff = (center - plotRect.top)/plotRect.height();

		double newMinY = currentMinY - (totalUnits * (1-percentDiff));
		double newMaxY = currentMaxY + (totalUnits * percentDiff);

		if (newMinY < fullMinY) {
			newMaxY -= (newMinY - fullMinY);
			newMinY = fullMinY;
		}
		if (newMaxY > fullMaxY) {
			newMaxY = fullMaxY;
		}

		// The minimum visible height is a tenth of fullMaxY.
		if (newMaxY - newMinY < fullMaxY/10)
			return false;

		boolean ret = true;

		if ((int)(newMinY * Math.pow(10, 4)) == (int)(fullMinY* Math.pow(10, 4)) && 
			(int)(newMaxY * Math.pow(10, 4)) == (int)(fullMaxY* Math.pow(10, 4))) {
				// Snaps to the full range; a redraw is needed only if that changes the window.
				ret = currentMinY != fullMinY || currentMaxY != fullMaxY;
				newMinY = fullMinY;
				newMaxY = fullMaxY;
			}

		topOffset  = (newMaxY - savedMaxY)/(newMaxY  - newMinY) * plotRect.height();
		bottomOffset = (newMinY - savedMinY)/(newMaxY  - newMinY) * plotRect.height();

		setYRange(newMinY, newMaxY);

		return ret;
	}
	
	/**
	 * digit starts as the power of ten of the leading digit of currentMaxY, or of -currentMinY
	 * when the max is not positive. It then settles so steps are at most height/6 px apart.
	 * Example: 300 px over 0..350 gives 100, then 50 per label.
	 */
	private void drawYLabels(Canvas c) {
		
		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		paint.setAntiAlias(true);
		float ratio = (float) ((float) plotRect.height()/(currentMaxY - currentMinY));
		float digit;
		int digitNum;

		// Order of magnitude of the largest absolute axis value
		if (currentMaxY > 0){
			if (currentMaxY >= 1)
				for (digitNum=0;(int) (currentMaxY * Math.pow(10, digitNum-1)) >= 1;digitNum--);
			else
				for (digitNum=0;(int) (currentMaxY * Math.pow(10, digitNum)) < 1;digitNum++);
		} else if (currentMinY <= -1) {
			for (digitNum=0;(int)(-currentMinY * Math.pow(10, digitNum-1)) >= 1;digitNum --);		
		} else {
			for (digitNum=0;(int)(-currentMinY * Math.pow(10, digitNum)) < 1;digitNum ++);
		}
		digit = (float) Math.pow(10, -digitNum);
		float step = ratio * digit;

		// plotRect.height()/MAX_Y_TICK_MARKS is integer division.
		while(step < plotRect.height()/MAX_Y_TICK_MARKS) {
			digit *= 10;
			step  *= 10;
			digitNum--;
		}
		while(step > plotRect.height()/MAX_Y_TICK_MARKS) {
			digit /= 2.0f;
			step  /= 2.0f;
			digitNum ++;	
		}
		
		// A positive axisYDigitNum attribute fixes the decimal places; otherwise there is at least
		// 1 and at most 4.
		if (yDigitNum > 0)
			digitNum = yDigitNum;
		else if (digitNum <= 0)
			digitNum = 1;
		
		if (digitNum>4) digitNum = 4;

		// Counts from 0 so that grid lines fall on every other label counted from zero.
		float currY = 0;
		boolean dispMajorGrid = true;
		if (currentMinY > 0) {
			while (currentMinY > currY) {
				currY += digit;
				dispMajorGrid = !dispMajorGrid;
			}
		} else if (currentMinY < 0) {
			while (currentMinY + digit < currY) {
				currY -= digit;
				dispMajorGrid = !dispMajorGrid;
			}
		}
		float currentY =(float) (plotRect.bottom - ratio * (currY - currentMinY));

		String dispStr;
		Rect bound;
		// Builds a format such as "%1$1.2f", with digitNum decimals.
		dispStr = "%1$1." + Integer.valueOf(digitNum).toString() + "f";

		
		// Twice the width of "a" separates labels from the axis.
		Rect txtBound = textBounds("a", paint);
		
		Paint gridPaint = new Paint ();
		gridPaint.setColor(gridColor);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(3);

		// Draw the Y Axis labels Centered around their respective tick mark (if they fit)
		while (currentY >= plotRect.top) {
			String str = String.format(dispStr, currY);
			bound = textBounds(str, paint);
			c.drawText(str, axisRect.right - bound.width() - txtBound.width()*2, currentY + (bound.height()/2), paint);
			if (dispMajorGrid)
				c.drawLine(labelRect.left, currentY, labelRect.right, currentY, gridPaint);
			currY += digit;
			currentY -= step;
			dispMajorGrid = !dispMajorGrid;
		}
		
		// Y axis title drawn vertically along a path
		Rect titleBounds = textBounds(yAxisTitle, paint);
		// The path runs upward from about mid-height, so the title reads bottom to top.
		int titleX = axisRect.left + titleBounds.height()/2 + 3;
		int clipHeight = c.getClipBounds().bottom - c.getClipBounds().top;
		
		final Path path = new Path();
	    path.moveTo(titleX, clipHeight/2 + titleBounds.width()/2);
	    path.lineTo(titleX, axisRect.top); 
	    c.drawTextOnPath(yAxisTitle, path, 0, 0, paint);	    
	}

	/**
	 * Zoom the plot
	 * 
	 * @param dx
	 * 		The number of pixels to zoom in the horizontal direction
	 * @param dy
	 * 		The number of pixels to zoom in the vertical direction
	 * @param center_x
	 * 		The horizontal point to zoom the plot in the direction of 
	 * @param center_y
	 * 		The vertical point to zoom the plot in the direction of 
	 */
	public void zoom(float dx, float dy, float center_x, float center_y) {
		boolean redraw = false;

		if (dx != 0)
			redraw = zoomX(dx, center_x);

		if (dy != 0)
			redraw = zoomY(dy, center_y) || redraw;

		if(redraw)
			invalidate();
	}

	public boolean containsPoint(float x, float y) {
		if (xData == null || 
			yData == null || yData.length <= 0 ) { return false; }
		
		return (y >= plotRect.top && 
				y <= plotRect.bottom && 
				x >= plotRect.left && 
				x <= plotRect.right);
	}

	/**
	 * Allow the plot to be scrollable
	 * 
	 * @param dx
	 * 		The number of pixels to move in the horizontal direction
	 * @param dy
	 * 		The number of pixels to move in the vertical direction
	 */
	public void scroll(float dx, float dy) {

		boolean redraw = false;

		if (dx != 0)
			redraw = scrollX(dx);	

		if (dy != 0)
			redraw = scrollY(dy) || redraw;	

		if(redraw)
			invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		try {
			// The background and layout are redone on every draw, from that canvas' clip bounds,
			// so they follow size changes and the data and titles set since.
			drawBackground(canvas);
			drawCount++;

			canvas.drawRect(plotRect, backgroundPaint );

			if (yData != null && xData != null && yData.length > 0 ) {

				drawAxes(canvas);

				// saved* and the offsets are reset only after a real render, because the offsets
				// are relative to what the bitmap shows.
				saveBounds = true;

				redrawBitmap();

				if( saveBounds ) {
					leftOffset   = 0;
					rightOffset  = 0;
					topOffset    = 0;
					bottomOffset = 0;

					savedMinX = currentMinX;
					savedMaxX = currentMaxX;
					savedMinY = currentMinY;
					savedMaxY = currentMaxY;
				}
				canvas.save();
				// Stops a shifted or stretched bitmap covering the labels.
				canvas.clipRect(plotRect);
				drawBitmap(canvas);  // Draw the saved bitmap
				canvas.restore();
			}
		} catch (Exception e) {
			Log.e("onDraw",e.toString());  
		} 
	}

	// Fills the background and lays out the label, axis and plot areas
	private void drawBackground(Canvas c) {
		Rect frame = c.getClipBounds();
		Paint backgroundPaint  = new Paint();
		backgroundPaint.setColor(backColor);
		Rect bounds = new Rect(1, 1, frame.width()-20, frame.height());
		c.drawRect(bounds, backgroundPaint);

		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);

		int numDigits = 8;
		// The Y label column is sized from fullMaxY printed with 8 decimals. It is widened by 30%
		// when there is a Y title.
		String dispStr = String.format("%1$1." + Integer.valueOf(numDigits).toString() + "f", fullMaxY);

		int YLabelsWidth;
		int YAxisTitleWidth;
		int YAxisTitleHeight;
		int YAxisTitlePad;

		YLabelsWidth  = (int) textWidth(dispStr, paint);
		// This fixed sample string sizes the right margin and the X label band height.
		YAxisTitleWidth  = (int) textWidth("0000/00/00", paint);
		YAxisTitleHeight = (int) textHeight("0000/00/00", paint) * 2;

		if (!xAxisTitle.equals(""))	YAxisTitlePad = (int) (YAxisTitleHeight * 3.5);
		else YAxisTitlePad  = (int) (YAxisTitleHeight * 2.5);

		if (!yAxisTitle.equals("")) YLabelsWidth = (int) (YLabelsWidth * 1.3);

		// axisRect holds the Y labels on the left and labelRect the X labels below; plotRect fills
		// the space between them.
		labelRect = new Rect(bounds.left + YLabelsWidth + 1, bounds.bottom - YAxisTitlePad, 
					bounds.right - 5 - YAxisTitleWidth/2, bounds.bottom - 5);

		axisRect = new Rect(bounds.left + 20, bounds.top + 20, 
					bounds.left + YLabelsWidth, bounds.bottom - YAxisTitlePad);

		plotRect = new Rect(axisRect.right+1, axisRect.top, 
					labelRect.right, labelRect.top-1 );
	}
	
	// Called to make the chart move horizontally by touching trace.
	public void setMoveChart(boolean OnOff) {
		moveChart = OnOff;
	}
	
}
