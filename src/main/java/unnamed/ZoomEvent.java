/*
 * Records whether a zoom was inward and its scale factor.
 */
package unnamed;

public class ZoomEvent
{
	private boolean			zoomIn;
	private float			zoomFactor;

	public ZoomEvent( boolean zoomIn, float zoomFactor )
	{
		this.zoomIn = zoomIn;
		this.zoomFactor = zoomFactor;
	}
}
