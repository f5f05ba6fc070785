/*
 * Opens a feed for a caller. The constructor fixes every connection argument, and execute hands
 * them unchanged to the open call of whichever loader the subclass supplies through getLoader.
 * Because execute is final, subclasses choose only the loader. Any exception from getLoader or
 * open is logged at SEVERE and not rethrown, so the task finishes normally either way.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the loader that getLoader names on the executor, so the caller does not wait for it. The
 * arguments are those of FeedLoader.open.
 */
public abstract class PollingTask extends ExclusiveTask {

	private static final Logger LOG = Logger.getLogger(PollingTask.class.getName());

	private final Executor executor;
	private final String proto;
	private final String symbolName;
	private final String currency;
	private final String symbolClass;
	private final String symbolCode;
	private final boolean useGzip;
	private final boolean useKeepalive;
	private final boolean useWebIrc;
	private final int refreshDelay;
	private final int pushDepth;
	private final FeedListener listener;
	private final AppSettings settings;
	/**
	 * Stored as given, not copied, so changes the caller makes before execute runs reach open.
	 */
	private final Set<String> desiredKeys;

	public PollingTask(Executor executor, String proto, String symbolName, String currency, String symbolClass,
			String symbolCode, boolean useGzip, boolean useKeepalive, boolean useWebIrc, int refreshDelay,
			int pushDepth, FeedListener listener, AppSettings settings, Set<String> desiredKeys) {
		this.executor = executor;
		this.proto = proto;
		this.symbolName = symbolName;
		this.currency = currency;
		this.symbolClass = symbolClass;
		this.symbolCode = symbolCode;
		this.useGzip = useGzip;
		this.useKeepalive = useKeepalive;
		this.useWebIrc = useWebIrc;
		this.refreshDelay = refreshDelay;
		this.pushDepth = pushDepth;
		this.listener = listener;
		this.settings = settings;
		this.desiredKeys = desiredKeys;
	}

	@Override
	protected final void execute() {
		try {
			getLoader().open(settings, executor, proto, symbolName, currency, symbolClass, symbolCode,
					useGzip, useKeepalive, useWebIrc, refreshDelay, pushDepth, listener, desiredKeys);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception opening the server.", e);
		}
	}

	/**
	 * A null return makes the open call throw NullPointerException, which execute logs like any
	 * other failure.
	 */
	protected abstract FeedLoader<?> getLoader();
}
