package unnamed;

/**
 * Receives chart markers and overlay series, and reports its width.
 */
public interface ChartRenderTarget {
	void addMarker(Bar m);

	void addOverlay(SeriesSource series);

	int getWidth();

	int getHeight2();
}
