/*
 * Callback that receives a KeyValueResponse in addition to status events.
 */
package unnamed;

public interface KeyValueHandler extends ValueHandler {

	public void handle(KeyValueResponse response);
}
