/*
 * Holds one calendar's event blocks and its server requests that are still pending, keyed by
 * request id. pendingRequestId records the id of the current subscription.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class CalendarCache extends NamedEntry {

    public Hashtable<Integer, PendingRequest> pendingRequests;
    public Vector<EventBlock> blocks;
    /**
     * A value of -1 means no subscription is active; CalendarManager.subscribe sends nothing while
     * this is not -1.
     */
    public int pendingRequestId = -1; // for cancel

    public CalendarCache (String key) {
        super(key);
        pendingRequests = new Hashtable<Integer, PendingRequest>();
        blocks = new Vector<EventBlock>();
    }

    /**
     * Both bounds are exclusive, so a point exactly equal to a block's startTime or endTime
     * matches no block. When blocks overlap, the first one in list order wins.
     */
    public synchronized EventBlock findBlockAt (long point) {
        synchronized (blocks) {
            for (EventBlock info : blocks) {
                if (info.endTime > point && info.startTime < point) {
                    return info;
                }
            }
        }
        return null;
    }
}
