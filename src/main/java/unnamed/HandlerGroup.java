/*
 * Binds one QuoteView session and a QuoteGroup callback to a set of Android Handlers, and
 * broadcasts integer message codes to every handler with the session as the message object.
 * Posting, adding and removing all lock on the handler set.
 */
package unnamed;

import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class HandlerGroup {
	
	private final QuoteView session;
	private final Set<Handler> handlers;
	private final QuoteGroup callback;
	
	public HandlerGroup(QuoteView session,
						Handler handler,
						QuoteGroup callback) {

		this.session = session;
		this.handlers = new HashSet<Handler>();
		if (handler != null) {
			handlers.add(handler);
		}
		this.callback = callback;
	}
	
	public QuoteView getSession() {
		return session;
	}
	
	public QuoteGroup getCallback() {
		return callback;
	}
	
	public void postState(boolean connected) {
		// Connected is sent as what 2 and disconnected as what 0.
		int what = connected ? 2 : 0;
		synchronized (handlers) {
			for (Handler handler : handlers) {
				handler.obtainMessage(what, session).sendToTarget();
			}
		}
	}
	
	/**
	 * This method allows different codes to be sent to all attached Handlers.
	 */
	public void postCode(int code) {
		synchronized (handlers) {
			for (Handler handler : handlers) {
				handler.obtainMessage(code, session).sendToTarget();
			}
		}
	}
	
	public void addHandler(Handler handler) {
		synchronized (handlers) {
			if (handler != null) {
				handlers.add(handler);
			}
		}
	}
	
	/**
	 * Returns the number of handlers left, so a caller can tell when the group has none.
	 */
	public int removeHandler(Handler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
			return handlers.size();
		}
	}
}
