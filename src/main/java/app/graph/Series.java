/*
 * Contract for a graph series. draw renders it on the GraphView canvas on either scale, the extent
 * getters report the range of its data, and getValues yields the values within an x range.
 */
package app.graph;

import android.graphics.Canvas;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;

import java.util.Iterator;

public interface Series<E extends DataPointInterface> {
	void draw(GraphView graphView, Canvas canvas, boolean isSecondScale);

	double getHighestValueX();

	double getHighestValueY();

	double getLowestValueX();

	double getLowestValueY();

	int getColor();

	String getTitle();

	Iterator<E> getValues(double from, double until);

	boolean isEmpty();

	void onGraphViewAttached(GraphView graphView);

	void setDrawingOffset(float offsetX, float offsetY);
}
