/*
 * Reconnects a list of existing handler groups on one connection; QuoteMonitor runs it after
 * clearing its registry. Each group whose non-empty quote is not registered and resolves to an
 * alias is connected with the shared listener and put back into the registry under the registry
 * lock. The session is then closed once, outside the lock.
 */
package unnamed;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartMonitorTask extends ExclusiveTask {

	private final ServerListener session;
	private final List<HandlerGroup> items;
	private final HandlerGroupRegistry cache;
	private final SymbolTableHandler listener;
	private final ItemFilter resolver;

	private static final Logger logger = Logger.getLogger(StartMonitorTask.class.getName());

	public StartMonitorTask(List<HandlerGroup> items, HandlerGroupRegistry cache, ServerListener session, SymbolTableHandler listener, ItemFilter resolver) {
		this.resolver = resolver;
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

				// The loop ends early once the task is finished, leaving the remaining groups
				// unregistered.
				for (int i = 0; i < items.size() && isRunning(); ++i) {

					HandlerGroup item = items.get(i);
					QuoteView quoteView = item.getSession();
					QuoteSymbol quote = quoteView.getQuote();
					if (quote.isSymbolEmpty()) {
						continue;
					}
					int typeId = quote.getTypeId();
					typeIds.add(typeId);

					if (cache.getGroup(typeId) == null) {
						String symbol = resolver.getAlias(quote.getSymbol());
						if (symbol != null) {
							session.connect(symbol, quote.getExchange(), typeId, listener);
							// The group object itself is stored, so the handlers and callback it
							// already held carry over.
							cache.putGroup(typeId, item);
							removed = true;
						}
					}
				}

			}
			if (removed) {
				this.session.close();
			}

		} catch (Exception e) {
			// Any failure is only logged; groups put before it stay registered.
			logger.log(Level.SEVERE, "Exception while start monitoring the quotes.", e);
		}
	}
}
