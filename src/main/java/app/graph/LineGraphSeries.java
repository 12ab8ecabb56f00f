/*
 * Draws a graph series as straight segments between consecutive points, clipped to the graph's
 * content area, with an optional filled area below, optional point circles and a short grow-in
 * animation. draw maps each value from the viewport or second-scale range onto content pixels and
 * clips each segment against all four borders. It then either draws the segment at once or adds it
 * to a path that is stroked after the loop. The fill path is closed down to the bottom edge at the
 * end. Animation state persists between draw calls, and appendData resets it so newly added points
 * animate in over 333 ms.
 */
package app.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.AccelerateInterpolator;

import androidx.core.view.ViewCompat;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPointInterface;

import java.util.Iterator;

/**
 * A series that connects its data points with lines.
 */
public class LineGraphSeries<E extends DataPointInterface> extends BaseSeries<E> {
	private Style style;
	private Paint linePaint;
	private Paint fillPaint;
	private Path fillPath;
	private Path linePath;

	private Paint customPaint;

	private boolean animated;
	/**
	 * Start time of the current animation in ms. 0 means not started, and the next animated
	 * segment in draw then starts the clock.
	 */
	private long animationStart;
	private int animationStep;
	/**
	 * X value up to which points have finished animating. It is NaN until the first animation
	 * completes, so until then every point animates.
	 */
	private double lastAnimatedX = Double.NaN;
	private AccelerateInterpolator interpolator;

	/** use Draw as Path */
	private boolean drawAsPath = false;

	public LineGraphSeries() {
		init();
	}

	/**
	 * @param data values
	 */
	public LineGraphSeries(E[] data) {
		super(data);
		init();
	}

	/**
	 * @param paint the custom paint
	 */
	public void setCustomPaint(Paint paint) {
		this.customPaint = paint;
	}

	/**
	 * True within 333 ms of animationStart; appendData uses this so it does not restart a running
	 * animation.
	 */
	private boolean isAnimating() {
		return animated && System.currentTimeMillis()-animationStart<=333;
	}

	private void drawLines(Canvas canvas, float[] pts, Paint paint) {
		canvas.drawLines(pts, paint);
	}

	@Override
	public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale) {
		// Clears the tap points registered on the previous pass, because registerDataPoint adds
		// each visible unclipped point again below.
		resetDataPoints();

		double maxX = graphView.getViewport().getMaxX(false);
		double minX = graphView.getViewport().getMinX(false);
		double maxY;
		double minY;
		if (isSecondScale) {
			maxY = graphView.getSecondScale().getMaxY(false);
			minY = graphView.getSecondScale().getMinY(false);
		} else {
			maxY = graphView.getViewport().getMaxY(false);
			minY = graphView.getViewport().getMinY(false);
		}

		Iterator<E> values = getValues(minX, maxX);

		linePaint.setStrokeWidth(style.thickness);
		linePaint.setColor(getColor());
		fillPaint.setColor(style.fillColor);

		// A custom paint takes precedence, and then the stroke width and colour set on linePaint
		// above do not apply.
		Paint tmpPaint = customPaint == null ? linePaint : customPaint;
		linePath.reset();
		if (style.drawBackground) fillPath.reset();

		// Pixel position is contentWidth*(x-minX)/diffX, with y measured upward from the bottom.
		// Example: x range 0..24 and width 480 put x=6 at 120 px.
		double diffY = maxY - minY;
		double diffX = maxX - minX;
		float contentHeight = graphView.getGraphContentHeight();
		float contentWidth = graphView.getGraphContentWidth();
		float contentLeft = graphView.getGraphContentLeft();
		float contentTop = graphView.getGraphContentTop();

		// x of the end of the last drawn line segment
		float lastEndX = 0;
		// x from which new points are animated
		float lastAnimationReferenceX = contentLeft;
		// previous point, relative to the content area
		double orgX=0, orgY=0;
		// last point added to the background path
		double curEndX=0, curEndY=0;

		// first point of the background path
		float startX=-1, startY=-1;
		int i=0;
		while(values.hasNext()) {
			DataPointInterface value = values.next();

			double valY = value.getY() - minY;
			double ratY = valY / diffY;
			double endY = contentHeight * ratY;

			double valueX = value.getX();
			double valX = valueX - minX;
			double ratX = valX / diffX;
			double endX = contentWidth * ratX;

			// The first value has no predecessor, so it can only get a circle; segments start at
			// the second value.
			if (i > 0) {
				// clip the end of the line at the right border
				double clippedEndX;
				double clippedEndY;
				boolean isEndClipped;
				// Moves the end onto the right border by linear interpolation from the previous
				// point. Example: from (400,100) to (560,300) with width 480, clippedEndY = 100 +
				// 80*200/160 = 200.
				if (endX > contentWidth) {
					clippedEndX = contentWidth;
					clippedEndY = orgY + (contentWidth - orgX) * (endY - orgY) / (endX - orgX);
					isEndClipped = true;
				} else {
					clippedEndX = endX;
					clippedEndY = endY;
					isEndClipped = false;
				}

				boolean skipDraw = false;
				boolean isClippedY = false;

				// clip the end of the line at the top and bottom borders
				if (clippedEndY < 0) {
					// If both ends lie below the area the segment is skipped; otherwise its end
					// slides along the line to y=0.
					if (orgY < 0) skipDraw = true;
					else clippedEndX = orgX + (0 - orgY) * (clippedEndX - orgX) / (clippedEndY - orgY);
					clippedEndY = 0;
					isClippedY = true;
					isEndClipped = true;
				}
				if (clippedEndY > contentHeight) {
					if (orgY > contentHeight) skipDraw = true;
					else clippedEndX = orgX + (contentHeight - orgY) * (clippedEndX - orgX) / (clippedEndY - orgY);
					clippedEndY = contentHeight;
					isClippedY = true;
					isEndClipped = true;
				}

				// clip the start of the line at the left border
				if (orgX < 0) {
					// A start left of the area is moved to x=0 along the line, using the already
					// clipped end.
					orgY = clippedEndY - (0 - clippedEndX) * (clippedEndY - orgY) / (orgX - clippedEndX);
					orgX = 0;
				}

				float xOffset = contentLeft + 1;
				// Captured before the start is clipped vertically, so the fill can begin at the
				// start's unclipped x.
				float fillStartX = (float) orgX + xOffset;

				// clip the start of the line at the top and bottom borders
				if (orgY < 0) {
					if (!skipDraw) orgX = clippedEndX - (0 - clippedEndY) * (clippedEndX - orgX) / (orgY - clippedEndY);
					orgY = 0;
					isClippedY = true;
				}
				if (orgY > contentHeight) {
					if (!skipDraw) orgX = clippedEndX - (contentHeight - clippedEndY) * (clippedEndX - orgX) / (orgY - clippedEndY);
					orgY = contentHeight;
					isClippedY = true;
				}

				// first point of line
				float startXf = (float) orgX + xOffset;
				// Screen y grows downward, so a value at minY lands on the bottom edge,
				// contentTop+contentHeight.
				float startYf = (float) (contentTop - orgY) + contentHeight;

				// second point of line
				float endXf = (float) clippedEndX + xOffset;
				float endYf = (float) (contentTop - clippedEndY) + contentHeight;

				// line
				if (endXf < startXf) skipDraw = true;
				if (!skipDraw && !Float.isNaN(startYf) && !Float.isNaN(endYf)) {
					float animatedEndX;
					if (animated) {
						// Points at or before lastAnimatedX have already animated and are drawn at
						// their final position, which becomes the new reference.
						if (!Double.isNaN(lastAnimatedX) && !(lastAnimatedX < valueX)) {
							lastAnimationReferenceX = endXf;
							animatedEndX = lastAnimationReferenceX;
						} else {
							// timer start
							long curTime = System.currentTimeMillis();
							// The first animated segment starts the clock. Later ones reset it to
							// now up to 15 more times, which delays when the 333 ms window runs
							// out.
							if (animationStart==0) {
								animationStart = curTime;
								animationStep = 0;
							} else if (animationStep<15) {
								animationStart = curTime;
								animationStep++;
							}
							// ratio runs from 0 to 1 over 333 ms. The interpolator with factor 2
							// returns ratio^4, so at 167 ms ratio≈0.5 and offset≈0.0625, and the
							// end is drawn about 6% of the way from the reference x.
							float ratio = (curTime - animationStart) / 333f;
							float offset = interpolator.getInterpolation(ratio);
							if (ratio <= 1) {
								startXf = Math.max((startXf - lastAnimationReferenceX) * offset + lastAnimationReferenceX, lastAnimationReferenceX);
								animatedEndX = (endXf - lastAnimationReferenceX) * offset + lastAnimationReferenceX;
								// Requests another frame so the animation keeps advancing without
								// new data.
								ViewCompat.postInvalidateOnAnimation(graphView);
							} else {
								lastAnimatedX = valueX;
								animatedEndX = endXf;
							}
						}
					} else animatedEndX = endXf;

					// A clipped end is a border crossing, not a data point, so it gets neither a
					// circle nor a tap registration.
					if (!isEndClipped) {
						if (style.drawDataPoints) {
							Paint.Style paintStyle = tmpPaint.getStyle();
							tmpPaint.setStyle(Paint.Style.FILL);
							canvas.drawCircle(animatedEndX, endYf, style.pointRadius, tmpPaint);
							tmpPaint.setStyle(paintStyle);
						}

						// register data point
						registerDataPoint(endXf, endYf, (E)value);
					}

					// In path mode each segment begins with moveTo, so the path holds separate
					// segments that are stroked together after the loop.
					if (drawAsPath) linePath.moveTo(startXf, startYf);

					// Skips segments ending within 0.3 px of the last drawn end, which thins dense
					// data. lastEndX moves only when something is drawn.
					if (Math.abs(endXf - lastEndX) > 0.3f) {
						if (drawAsPath) {
							linePath.lineTo(animatedEndX, endYf);
						} else
							drawLines(canvas, new float[] { startXf, startYf, animatedEndX, endYf },
									tmpPaint);
						lastEndX = endXf;
					}
					// The fill below uses the animated end, so the area grows together with the
					// line.
					endXf = animatedEndX;
				}

				// draw background
				if (style.drawBackground) {
					// After vertical clipping, the fill starts at the unclipped start x on the
					// border and runs to the clipped start, so it hugs the edge.
					if (isClippedY) {
						// start outside the visible area
						if (startX==-1) {
							fillPath.moveTo(fillStartX, startYf);
							startX = fillStartX;
							startY = startYf;
						}

						fillPath.lineTo(startXf, startYf);
					}
					// first point -> in viewport
					if (startX==-1) {
						fillPath.moveTo(startXf, startYf);
						startX = startXf;
						startY = startYf;
					}

					fillPath.lineTo(startXf, startYf); // start
					fillPath.lineTo(endXf, endYf); // end
				}

				curEndY = endYf;
				curEndX = endXf;
			} else if (style.drawDataPoints) {
				// first value: only its data point is drawn
				float firstX = (float) endX + (contentLeft + 1);
				float firstY = (float) (contentTop - endY) + contentHeight;
				// The circle is skipped only when the point lies left of the area or below its
				// bottom.
				if (firstX >= contentLeft && firstY <= contentTop + contentHeight) {
					if (animated && (Double.isNaN(lastAnimatedX) || lastAnimatedX < valueX)) {
						long curTime = System.currentTimeMillis();
						if (animationStart==0) {
							animationStart = curTime;
						}
						float ratio = (curTime - animationStart) / 333f;
						float offset = interpolator.getInterpolation(ratio);
						if (ratio <= 1) {
							firstX = (firstX - lastAnimationReferenceX) * offset + lastAnimationReferenceX;
							ViewCompat.postInvalidateOnAnimation(graphView);
						} else {
							lastAnimatedX = valueX;
						}
					}
					Paint.Style paintStyle = tmpPaint.getStyle();
					tmpPaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(firstX, firstY, style.pointRadius, tmpPaint);
					tmpPaint.setStyle(paintStyle);
				}
			}

			i++;

			// mark last point
			orgY = endY;
			orgX = endX;
		}

		// Path mode strokes every collected segment in a single call.
		if (drawAsPath) canvas.drawPath(linePath, tmpPaint);

		if (style.drawBackground && startX!=-1) {
			float bottomY = contentHeight + contentTop;
			// Closes the fill: down from the last end to the bottom, across to startX, then back
			// up to the first point.
			if (curEndY != bottomY) fillPath.lineTo((float) curEndX, bottomY);

			fillPath.lineTo(startX, bottomY);
			if (startY != bottomY)
				fillPath.lineTo(startX, startY);

			canvas.drawPath(fillPath, fillPaint);
		}
	}

	/**
	 * Appends a data point; the animation start is reset unless an animation is running.
	 */
	@Override
	public void appendData(E value, boolean scrollToEnd, int maxDataPoints, boolean silent) {
		// A new point resets the start to 0 so draw restarts the timer, unless an animation is
		// still within its 333 ms.
		if (!isAnimating()) {
			animationStart = 0;
		}
		// call super
		super.appendData(value, scrollToEnd, maxDataPoints, silent);
	}

	protected void init() {
		style = new Style();

		// line
		linePaint = new Paint();
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStyle(Paint.Style.STROKE);

		// background
		fillPaint = new Paint();
		fillPath = new Path();
		linePath = new Path();
		// A factor of 2 makes the offset equal to ratio^4.
		interpolator = new AccelerateInterpolator(2);
	}



	/**
	 * @param drawAsPath toggle draw as path or line fragments
	 */
	public void setDrawAsPath(boolean drawAsPath) {
		this.drawAsPath = drawAsPath;
	}

	public void setThickness(int thickness)
	{
		this.style.thickness = thickness;
	}

	/**
	 * Default drawing settings; thickness is the only field with a setter here. fillColor has
	 * alpha 100 of 255, so the area stays translucent.
	 */
	private final class Style
	{
		/** line thickness */
		private int thickness = 5;
		private boolean drawBackground = false;
		private boolean drawDataPoints = false;
		private float pointRadius = 10f;
		private int fillColor = Color.argb(100, 172, 218, 255);
	}
}
