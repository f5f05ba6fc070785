/*
 * Pairs a CalendarManager callback with the event block a request fills. A null block marks a
 * plain event-list request.
 */
package unnamed;

public class PendingRequest {
    public EventBlock block;
    public CalendarManager.EventCallback callback;

    public PendingRequest () {}

    public PendingRequest(EventBlock block, CalendarManager.EventCallback callback) {
        this.block = block;
        this.callback = callback;
    }
}
