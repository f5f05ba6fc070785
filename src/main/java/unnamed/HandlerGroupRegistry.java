/*
 * Keeps HandlerGroups keyed by integer request code in a Hashtable, whose single calls are
 * synchronized. cleanupUnused detaches one listener Handler from each group that is not excluded.
 * It reports every group left empty to the ServerListener with status false, then drops those
 * groups.
 */
package unnamed;

import android.os.Handler;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class HandlerGroupRegistry {

	private final Map<Integer, HandlerGroup> holders;
	
	
	public HandlerGroupRegistry() {
		holders = new Hashtable<Integer, HandlerGroup>();
	}
	
	public HandlerGroup getGroup(final int requestCode) {
		return holders.get(requestCode);
	}
	
	public QuoteView detachSession(final int requestCode) {
		HandlerGroup g = holders.remove(requestCode);
		return g == null ? null : g.getSession();
	}
	
	public HandlerGroup removeGroup(final int requestCode) {
		return holders.remove(requestCode);
	}
	
	public void clear() {
		holders.clear();
	}
	
	/**
	 * Registers a new group under the given request code.
	 */
	public void addGroup(final int requestCode,
						 final QuoteView session,
						 final Handler listener,
						 final QuoteGroup callback) {
		
		putGroup(requestCode, new HandlerGroup(session, listener, callback));
	}
	
	public void putGroup(final int requestCode,
						 final HandlerGroup group) {
		
		holders.put(requestCode, group);
	}
	
	/**
	 * Returns the Hashtable's live value view, not a copy.
	 */
	public Collection<HandlerGroup> getAllGroups() {
		return holders.values();
	}
	
	public boolean cleanupUnused(final RunState state,
								 final Handler listener,
								 final Set<Integer> excludedGroups,
								 final ServerListener serviceListener) {
		
		if (state.isRunning() == false) {
			return false;
		}
		
		boolean stopSvc = false;
		// Emptied ids are gathered first and removed after the loop, because removing from the
		// Hashtable while iterating its entry set would make the iterator fail.
		Set<Integer> unusedIds = new HashSet<Integer>();
		
		for (Map.Entry<Integer, HandlerGroup> entry : holders.entrySet()) {
			final Integer id = entry.getKey();
			final HandlerGroup group = entry.getValue();
			
			if (excludedGroups.contains(id)) {
				// Skip over excluded groups
				continue;
			}
			
			if (group.removeHandler(listener) == 0) {
				// Group has no more handlers attached
				serviceListener.onStatus(id.intValue(), false);
				stopSvc = true;
				unusedIds.add(id);
			}
		}
		
		for (Integer id : unusedIds) {
			detachSession(id);
		}
		
		// Example: groups 1 and 2 are registered, {2} is excluded, and the listener is group 1's
		// only handler. Group 1 is then reported, removed, and true is returned.
		return stopSvc;
	}
}
