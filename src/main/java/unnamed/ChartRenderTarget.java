package unnamed;

/**
 * Receives chart markers and overlay series, and reports its width.
 */
public interface ChartRenderTarget {
	void addMarker(Bar m);

	void addOverlay(SeriesData2 series);

	int getWidth();

	int getHeight2();
}
