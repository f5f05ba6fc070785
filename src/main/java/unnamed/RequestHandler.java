/*
 * Callback that receives an InfoMessage in addition to status events.
 */
package unnamed;

public interface RequestHandler extends ValueHandler {

	public void handle(InfoMessage message);
}
