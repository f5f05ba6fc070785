/*
 * Subscribes one handler and callback to the type ids of a list of views on one connection. Type
 * ids without a group are connected with the shared listener and registered with the view, handler
 * and callback, while existing groups only gain the handler. The registry then gets the set of
 * type ids seen, through cleanupUnused. The session is closed once, outside the lock, if anything
 * connected or cleanup reported a change.
 */
package unnamed;

import android.os.Handler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubscribeTask extends ExclusiveTask {

	private final ServerListener session;
	private final List<QuoteView> items;
	private final HandlerGroupRegistry cache;
	private final SymbolTableHandler listener;
	private final Handler handler;
	private final QuoteGroup callback;
	private final ItemFilter resolver;

	private static final Logger logger = Logger.getLogger(SubscribeTask.class.getName());

	public SubscribeTask(Handler handler, QuoteGroup callback, List<QuoteView> items, HandlerGroupRegistry cache, ServerListener session, SymbolTableHandler listener, ItemFilter resolver) {
		this.handler = handler;
		this.resolver = resolver;
		this.callback = callback;
		this.items = items;
		this.cache = cache;
		this.session = session;
		this.listener = listener;
	}

	@Override
	protected final void execute() {
		try {
			boolean removed = false;

			synchronized (cache) {
				Set<Integer> typeIds = new HashSet<Integer>();

				// QuoteMonitor finishes this task when a newer one starts, which ends the loop at
				// the next view.
				for (int i = 0; i < items.size() && isRunning(); ++i) {

					QuoteView item = items.get(i);
					QuoteSymbol quote = item.getQuote();
					if (quote.isSymbolEmpty()) {
						continue;
					}
					int typeId = quote.getTypeId();
					typeIds.add(typeId);
					HandlerGroup handlerGroup = cache.getGroup(typeId);

					if (handlerGroup == null) {
						String symbol = resolver.getAlias(quote.getSymbol());
						if (symbol != null) {
							session.connect(symbol, quote.getExchange(), typeId, listener);
							cache.addGroup(typeId, item, handler, callback);
							removed = true;
						}
					} else {
						// Joining an existing group sends no new connect.
						handlerGroup.addHandler(handler);
					}
				}

				// If the loop stopped early, the set holds only the ids reached so far; a true
				// result also makes the session close below.
				if (cache.cleanupUnused(this, handler, typeIds, session)) {
					removed = true;
				}
			}
			if (removed) {
				this.session.close();
			}

		} catch (Exception e) {
			// Failures are only logged; groups added before the failure stay registered.
			logger.log(Level.SEVERE, "Exception while start monitoring the quotes.", e);
		}
	}
}
