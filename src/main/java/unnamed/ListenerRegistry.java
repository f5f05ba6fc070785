/*
 * Keeps static lists of listeners and fans out session resets and session events to every
 * registered session listener, in the order they were added. Event listeners are only collected
 * here; nothing in this class notifies them.
 */
package unnamed;

import java.util.LinkedList;

public class ListenerRegistry {
	
	public interface EventListener {}

	public interface SessionListener {
		public void onReset();
		public void onEvent(String type);
	}
	
	private static LinkedList<SessionListener> sessionListeners = new LinkedList<ListenerRegistry.SessionListener>();
	private static LinkedList<EventListener> eventListeners = new LinkedList<ListenerRegistry.EventListener>();

	/**
	 * Duplicates are not checked, so a listener added twice is called twice per notification.
	 */
	public static void addSessionListener(SessionListener listener) {
		sessionListeners.add(listener);
	}
	
	public static void addEventListener(EventListener listener) {
		eventListeners.add(listener);
	}
	
	public static void notifySessionReset() {
		// A listener must not register another from inside onReset or onEvent, because changing
		// the LinkedList during this loop throws ConcurrentModificationException.
		for (SessionListener listener : sessionListeners) {
			listener.onReset();
		}
	}
	
	public static void notifySessionEvent(String event) {
		for (SessionListener listener : sessionListeners) {
			listener.onEvent(event);
		}
	}
	
}
