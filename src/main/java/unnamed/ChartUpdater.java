package unnamed;

public interface ChartUpdater
{
	/**
	 * This method is called after a pan has been applied.
	 */
	void onUpdate();
}
