package app.graph;

import com.jjoe64.graphview.series.DataPointInterface;

/**
 * tap listener that is called when the user taps on a point in graph view
 */
public interface OnDataPointTapListener {
	/**
	 * @param series   the series of the clicked data point
	 * @param dataPoint the data point which has been clicked
	 */
	public void onTap(Series series, DataPointInterface dataPoint);
}
