/*
 * Read-only view of a count, value arrays by index, a start and an end.
 */
package unnamed;

public interface SeriesSource {

	int getCount();

	double[] getSeriesValues(int n);

	int getStart();

	int getEnd();

}
