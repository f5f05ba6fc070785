/*
 * Removes one handler from the groups of a set of type ids and unsubscribes each type id whose
 * group has no handler left. Counting and unsubscribing run under the registry lock, and detaching
 * follows once the loop ends. The session is closed once at the end, only if something was
 * unsubscribed.
 */
package unnamed;

import android.os.Handler;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StopMonitorTask extends ExclusiveTask {

	private final ServerListener session;
	private final Set<Integer> ids;
	private final HandlerGroupRegistry cache;
	private final Handler handler;
	
	private static final Logger logger = Logger.getLogger(StopMonitorTask.class.getName());

	public StopMonitorTask(Handler handler, Set<Integer> ids, HandlerGroupRegistry cache, ServerListener session) {
		this.handler = handler;
		this.ids = ids;
		this.cache = cache;
		this.session = session;
	}

	@Override
	protected final void execute() {
		try {
			boolean removed = false;
			synchronized (cache) {
				Set<Integer> deletedIds = new HashSet<Integer>();
				for (Integer id : ids) {
					// Once finished, ids not yet reached keep the handler.
					if (!isRunning()) {
						break;
					}
					int typeId = id.intValue();
					HandlerGroup handlerGroup = cache.getGroup(typeId);
					if (handlerGroup != null) {
						// A count of 0 means this was the last handler, e.g. two handlers on one
						// type id leave 1 after the first stop, so the subscription stays.
						int count = handlerGroup.removeHandler(handler);
						if (count == 0) {
							session.onStatus(typeId, false);
							removed = true;
							deletedIds.add(typeId);
						}
					}
				}

				// detaching the groups no handler uses any more
				for (int deletedId : deletedIds) {
					cache.detachSession(deletedId);
				}
			}
			if (removed) {
				this.session.close();
			}
		} catch (Exception e) {
			// Failures are only logged; groups unsubscribed before the failure are not detached if
			// the failure came first.
			logger.log(Level.SEVERE, "Exception while stop monitoring the quotes.", e);
		}
	}
}
