/*
 * Base callback for status events keyed by request id, which every handler interface here extends.
 */
package unnamed;

public interface ValueHandler {

	public void handleEvent(int requestId, byte event);
}
