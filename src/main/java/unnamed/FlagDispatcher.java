/*
 * Keeps one process-wide registry of FlagSet objects; notifyFlags ORs the given bits into each
 * registered set. All access to the listener set is synchronized on it, so registration and
 * notification do not interleave. A set added twice is kept once, and removing a set that was
 * never added does nothing.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public class FlagDispatcher {
 
        /** The singleton instance */
        private static final FlagDispatcher instance = new FlagDispatcher();
 
        private final Set<FlagSet> listeners = new HashSet<FlagSet>();
 
        private FlagDispatcher() { }
 
        /**
         * Get the dispatcher singleton instance.
         */
        public static FlagDispatcher getInstance() {
                return instance;
        }
 
        public void addListener(FlagSet listener) {
                // Null is rejected before any locking with a NullPointerException.
                if (listener == null)
                        throw new NullPointerException("The listner to add cannot be null.");
 
                synchronized (listeners) {
                        listeners.add(listener);
                }
        }
 
        public void removeListener(FlagSet listener) {
                synchronized (listeners) {
                        listeners.remove(listener);
                }
        }
 
        public void notifyFlags(final int flags) {                
                synchronized (listeners) {
                	for (final FlagSet listener : listeners) {       
                                listener.addFlags(flags);
                        }
                }
        }
}
