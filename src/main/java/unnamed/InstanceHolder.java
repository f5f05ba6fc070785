package unnamed;

/**
 * Holds a lazily created shared series cache instance.
 */
public class InstanceHolder {

	private static ServiceSeriesCache instance;

	public static synchronized HistoricalSeriesCache getInstance() {
		if (instance == null) {
			instance = new ServiceSeriesCache();
		}
		return instance;
	}

	/**
	 * The next getInstance creates a new cache, while earlier references keep the old one.
	 */
	public static synchronized void reset() {
		instance = null;
	}

}
