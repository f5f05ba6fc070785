package unnamed;

public interface ZoomListener
{
	/**
	 * This method is called after a zoom has been applied.
	 */
	void onZoom( ZoomEvent zoomEvent );

	/**
	 * Sent by notifyChanged, separately from zoom events.
	 */
	void onChanged();
}
