/*
 * Presents SeriesData as a SeriesSource, taking count, start and end from its id, last sequence
 * and precision.
 */
package unnamed;

public class SeriesDataWrapper implements SeriesSource {

	private SeriesData data;
	
	public SeriesDataWrapper(SeriesData data) {
		this.data=data;
	}
	@Override
	public int getCount() {
		return data.getId();
	}

	@Override
	public double[] getSeriesValues(int index) {
		// The index is cast to short and mapped through the provider's toIndex before the lookup.
		return data.getSeries(ProviderHolder.getInstance().getProvider().toIndex((short) index));
	}

	@Override
	public int getStart() {
		return data.getLastSequence();
	}

	@Override
	public int getEnd() {
		return data.getPrecision();
	}

}
