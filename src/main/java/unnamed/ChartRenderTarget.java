package unnamed;

/**
 * Receives chart markers and overlay series, and reports how many points it wants loaded.
 */
public interface ChartRenderTarget {
	void addMarker(Bar m);

	void addOverlay(SeriesSource series);

	int getWantedPointCount();

	int getSeriesRequestId();
}
