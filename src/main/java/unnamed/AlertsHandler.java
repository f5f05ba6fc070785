/*
 * Callback that receives an AlertsResponse in addition to status events.
 */
package unnamed;

public interface AlertsHandler extends ValueHandler {

	public void handle(AlertsResponse response);
}
