package unnamed;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps one quote updating through the QuoteMonitor. Updates reach the handler as the monitor
 * posts them: what 0 with new values, 3 when the quote's fields are first known.
 */
public class TaskScheduler {
	private final Handler handler;
	private final QuoteMonitor monitor;
	private boolean realtime;
	private QuoteView quote;

	public TaskScheduler(Handler handler, QuoteMonitor monitor) {
		this.handler = handler;
		this.monitor = monitor;
	}

	/**
	 * Realtime updates always come over the main connection; others over the connection in use.
	 */
	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	/**
	 * Starts updates for the quote; group receives the derived fields.
	 */
	public void load(QuoteView quote, QuoteGroup group) {
		this.quote = quote;
		List<QuoteView> views = new ArrayList<QuoteView>();
		views.add(quote);
		if (realtime) {
			monitor.startAll(handler, group, views);
		} else {
			monitor.subscribe(handler, group, views);
		}
	}

	/**
	 * Stops the updates of the last quote loaded.
	 */
	public void cancel() {
		if (quote == null) {
			return;
		}
		if (realtime) {
			Set<Integer> ids = new HashSet<Integer>();
			ids.add(quote.getQuote().getTypeId());
			monitor.stopIds(handler, ids);
		} else {
			List<QuoteView> views = new ArrayList<QuoteView>();
			views.add(quote);
			monitor.startSet(handler, views);
		}
		quote = null;
	}

	/**
	 * Stops the updates and drops those already posted but not yet handled.
	 */
	public void shutdown() {
		cancel();
		handler.removeMessages(0);
		handler.removeMessages(3);
	}
}
