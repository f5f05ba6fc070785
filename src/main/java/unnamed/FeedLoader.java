package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Loads an item for a symbol, trying the alternative keys in turn,
 * and forwards calls to the loaded item.
 */
public abstract class FeedLoader<ItemType extends AlertPushHandler> implements ServerListener, QuoteSource {
	private final Counter counter = new Counter(0);
	@Override
	public final int nextValue() {
		return counter.add(1);
	}
	protected AppSettings request;
	/** Runs the fetch and poll tasks. */
	private Executor executor;
	private String proto;
	private String symbolClass;
	private String symbolName;
	private FeedListener listener;
	private long delay;
	private String symbolCode;
	private int refreshFlag;
	private String currency;
	/**
	 * The lock for all mutable state, and the wait/notify object that open waits on and
	 * onFetchDone signals.
	 */
	private final OutputListener monitor = new OutputListener() {
		@Override
		public void onPacketsReady(PacketQueue packets) {
			dispatchNext(packets);
		}
	};
	/**
	 * Keys tried in order after the first fetch. pendingIndex points at the next one to try.
	 */
	private List<String> pendingKeys = new ArrayList<String>();
	private int pendingIndex = 0;
	private MainServerTask notifier;
	private Pair<ItemType, Boolean> currentItem;
	private int depth;

	protected FeedLoader() {
	}

	/**
	 * Returns the configured refresh mode (1, 2 or 3).
	 * @return the mode number.
	 */
	public final int getMode() {
		return refreshFlag;
	}
	/** Resets the current record. */
	public final void clearCurrent() {
		synchronized (monitor) {
			currentItem = null;
		}
	}
	/**
	 * Starts loading the symbol unless an item is present already,
	 * and waits up to three seconds for it.
	 * @param request the settings kept for the loader
	 * @param executor the executor to run the tasks on
	 * @param proto the key passed on to the created items
	 * @param symbolName the default symbol name
	 * @param currency passed on to the created items
	 * @param symbolClass the symbol class
	 * @param symbolCode the symbol code
	 * @param useGzip not used
	 * @param useKeepalive selects mode 1
	 * @param useWebIrc selects mode 3, before useKeepalive
	 * @param refreshDelay the refresh delay in seconds
	 * @param pushDepth the push depth
	 * @param listener the listener for first record arrival
	 * @param desiredKeys the keys to try before the default symbol
	 * @return true if an item is present
	 * @throws IOException if so
	 * @throws InterruptedException if so
	 */
	public final boolean open(
			final AppSettings request, 
			final Executor executor,
			final String proto, 
			final String symbolName, 
			final String currency, 
			final String symbolClass, 
			final String symbolCode,
			final boolean useGzip, 
			final boolean useKeepalive, 
			final boolean useWebIrc, 
			final int refreshDelay,
			final int pushDepth,
			final FeedListener listener,
			final Set<String> desiredKeys
	) throws IOException, InterruptedException {
		boolean result = false;
		synchronized (monitor) {
			if (currentItem == null) {
				// Seconds to milliseconds: 5 becomes 5000.
				final long delay0 = refreshDelay * 1000;
				// useWebIrc wins over useKeepalive. If both are false, the mode is 2.
				final int refreshFlag = useWebIrc ? 3 : useKeepalive ? 1 : 2;
				this.request = request;
				this.listener = listener;
				this.proto = proto;
				this.currency = currency;
				this.symbolClass = symbolClass;
				this.symbolCode = symbolCode;
				this.delay = delay0;
				this.refreshFlag = refreshFlag;
				this.executor = executor;
				depth = pushDepth;
				
				this.symbolName = symbolName;
				pendingKeys.clear();
				if (desiredKeys != null && desiredKeys.size() > 0) {
					pendingKeys.addAll(desiredKeys);
				}
				restartWith(new PacketQueue(), symbolName);
				// wait releases the monitor so onFetchDone can run. The result is true only if
				// the fetch has succeeded meanwhile.
				monitor.wait(3000);
				result = currentItem != null && !currentItem.getValue();
			} else {
				// The pair's value is true while a fetch is running. A successful onFetchDone sets
				// it to false.
				if (currentItem.getValue()) {
					// still loading: wait a bit for the notification
					monitor.wait(3000);
					result = currentItem != null && !currentItem.getValue();
				} else {
					result = true;
				}
				if (result && listener != null) {
					listener.notifyKey(currentItem.getKey().getBaseUrl());
				}
			}
		}
		return result;
	}
	/**
	 * Handles a key press on the currently used item.
	 * @param keyCode the key code
	 * @return true if handled, false if no item present
	 */
	public final boolean handleKey(int keyCode) {
		// -1 stands for no key.
		if (keyCode == -1) {
			return false;
		}
		ItemType item = peekItem();
		if (item != null) {
			item.release(keyCode);
			item.flushAsync();
			return true;
		}
		return false;
	}
	/** Stops retrying and commit any outstanding item. */
	public final void applyValues(int firstKey, int secondKey) {
		synchronized (monitor) {
			// The background query is stopped before the item is committed and dropped.
			stopPoll();
			if (currentItem != null) {
				AlertPushHandler outstandingItem = currentItem.getKey();
				if (outstandingItem != null) {
					boolean change = false;
					if (firstKey != -1) {
						outstandingItem.release(firstKey);
						change = true;
					}
					if (secondKey != -1) {
						outstandingItem.release(secondKey);
						change = true;
					}
					// Commits only when at least one key was applied. An IOException is printed
					// and the item is still stopped.
					if (change) {
						try {
							outstandingItem.sendHttpCommand();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					outstandingItem.disconnect();
				}
				currentItem = null;
			}
		}
	}
	/** Stops retrying and close any outstanding item. */
	public final void stop() {
		synchronized (monitor) {
			stopPoll();
			ItemType outstandingItem = peekItem();
			currentItem = null;
			if (outstandingItem != null) {
				outstandingItem.disconnect();
			}
		}
	}
	/**
	 * @return true if there is no current item.
	 */
	public final boolean isFinished() {
		synchronized (monitor) {
			return currentItem == null;
		}
	}
	/**
	 * Runs when packets are ready. It does nothing once the current pair is cleared, so it stops
	 * after stop or applyValues.
	 */
	private void dispatchNext(PacketQueue packets) {
		synchronized (monitor) {
			if (currentItem != null) {
				// Moves to the next pending key. After the last one, it goes back to the default
				// symbol with the index reset.
				if (pendingIndex < pendingKeys.size()) {
					String nextKey = pendingKeys.get(pendingIndex);
					pendingIndex++;
					continueWith(packets, nextKey);
				} else {
					restartWith(packets, symbolName);
				}
			}
		}
	}
	private void stopPoll() {
		if (notifier != null) {
			notifier.finish();
			notifier = null;
		}
	}
	/**
	 * Starts again from the beginning of the pending keys.
	 * @param packets the queue used for communication
	 * @param symbolName the symbol to fetch
	 */
	private void restartWith(PacketQueue packets, String symbolName) {
		// Reset so that the next dispatch starts again with the first pending key.
		pendingIndex = 0;
		stopPoll();
		startFetch(packets, symbolName);
	}
	/**
	 * Fetches the given symbol, keeping the position in the pending keys.
	 * @param packets the queue used for communication
	 * @param symbolName the symbol to fetch
	 */
	private void continueWith(final PacketQueue packets, String symbolName) {
		startFetch(packets, symbolName);
	}
	private void startFetch(final PacketQueue packets, String symbolName) {
		final ItemType newItem = createItem(packets, executor, proto, symbolName, currency, symbolClass, symbolCode);
		// The new item is visible through peekItem at once, flagged as loading until onFetchDone.
		currentItem = new Pair<ItemType, Boolean>(newItem, true);
		StartServerTask task = new StartServerTask<ItemType>(newItem, monitor, refreshFlag, delay, depth) {
			@Override
			protected void onStartResult(ItemType item, boolean ok) {
				onFetchDone(item, ok);
			}
		};
		// onFetchDone takes the monitor, so a caller holding it must wait() to let the result in.
		executor.execute(task);
	}
	/**
	 * Called when an item load has been finished, successfully or not.
	 * @param result the result of the load
	 * @param success indicates success or not
	 */
	private void onFetchDone(ItemType result, boolean success) {
		synchronized (monitor) {
			if (currentItem != null) {
				AlertPushHandler prevkey = currentItem.getKey();
				boolean defaultSymbol = result.getBaseUrl().equals(symbolName);
				if (success && result.equals(prevkey)) {
					// On success the item is marked loaded. The stored listener is notified once
					// and then dropped.
					currentItem.setKey(result);
					currentItem.setValue(false);
					if (this.listener != null) {
						this.listener.notifyKey(currentItem.getKey().getBaseUrl());
						this.listener = null;
					}
					// When a fallback key has loaded, one background task at a time retries the
					// default symbol while it runs.
					if (!defaultSymbol) {
						if (notifier == null || !notifier.isRunning()) {
							// start background query
							notifier = new MainServerTask(executor, proto, symbolName, currency, symbolClass, symbolCode, refreshFlag, delay) {
								@Override
								protected void isActive() {
									if (isRunning()) {
										retryFetch(); // retry the default symbol
									}
								}
							};
							executor.execute(notifier);
						}
					}
				} else if (result.equals(prevkey)) {
					currentItem.setKey(null);
				}
			}
			// Notifies on success and failure alike, so open's wait ends either way.
			monitor.notifyAll();
		}
	}
	/** Retries the default symbol and fetch. */
	private void retryFetch() {
		synchronized (monitor) {
			ItemType item = peekItem();
			if (item != null) {
				item.disconnect();
				// The restart reuses the stopped item's packet queue.
				restartWith(item.getQueue(), symbolName);
			}
		}
	}
	/**
	 * Sets the refresh delay.
	 * @param newDelay the new delay in seconds
	 */
	public final void setRefreshInterval(int newDelay) {
		// Converted to milliseconds before comparing with the stored delay.
		newDelay *= 1000;
		synchronized (monitor) {
			if (this.delay != newDelay) {
				this.delay = newDelay;
				// only mode 2 reloads the current item
				if (refreshFlag == 2) {
					refreshCurrent();
				}
			}
		}
	}
	/**
	 * Sets the refresh mode.
	 * @param mode the new mode; a change reloads the current item
	 */
	public final void setMode(int mode) {
		synchronized (monitor) {
			// Any change of mode reloads the current item.
			if (this.refreshFlag != mode) {
				this.refreshFlag = mode;
				refreshCurrent();
			}
		}
	}
	/**
	 * Reloads the current item with the refresh mode settings change.
	 */
	private void refreshCurrent() {
		// Both callers hold the monitor. The local variable hides the field of the same name.
		ItemType currentItem = peekItem();
		if (currentItem != null) {
			currentItem.disconnect();
			// reopen items
			PacketQueue queue = currentItem.getQueue();
			String itemKey = currentItem.getBaseUrl();
			// The default symbol restarts the key list. Any other key keeps its position in it.
			if (itemKey.equals(symbolName)) {
				restartWith(queue, symbolName);
			} else {
				continueWith(queue, itemKey);
			}
		}
	}
	public int getIndex(RequestHandler holder) {
		int result = -1;
		ItemType item = peekItem();
		if (item != null) {
			result = item.submitRequest(holder);
			item.flushAsync();
		}
		return result;
	}
	/**
	 * Returns the currently active item or null.
	 * @return the active item or null
	 */
	private ItemType peekItem() {
		synchronized (monitor) {
			ItemType item = currentItem == null ? null : currentItem.getKey();
			return item;
		}
	}
	/**
	 * Returns true if there is no current active item.
	 * @return true if there is no current active item
	 */
	public final boolean isIdle() {
		return peekItem() == null;
	}
	/**
	 * @return true if the current item also has fresh data
	 */
	public final boolean hasFreshData() {
		ItemType item = peekItem();
		if (item != null) {
			return item.isConnected();
		}
		return false;
	}
	@Override
	public final void close() {
		ItemType item = peekItem();
		if (item != null) {
			item.flushAsync();
		}
	}
	public final void suspend() {
		ItemType item = peekItem();
		if (item != null) {
			item.wakePoll();
		}
	}
	/**
	 * Calls onStatus with true for the given index.
	 * @param index the target index
	 */
	public final void moveTo(int index) {
		onStatus(index, true);
	}
	@Override
	public final void onStatus(int slotIndex, boolean value) {
		ItemType item = peekItem();
		if (item != null) {
			item.releaseRequest(slotIndex, value);
		}
	}
	public final int findIndexIn(String[] array, int defaultIndex) {
		ItemType item = peekItem();
		if (item != null) {
			return item.sendBatch(array, defaultIndex);
		}
		// With no item, the result is -1, not defaultIndex.
		return -1;
	}
	public final int findIndexBy(MapObjectPacket cursor) {
		ItemType item = peekItem();
		if (item != null) {
			return item.sendMessage(cursor);
		}
		return -1;
	}
	public final PriceListenerRequest queryItem(String queryKey, SymbolTableListener symbolTableListener) {
		ItemType item = peekItem();
		if (item != null) {
			return item.subscribe(queryKey, symbolTableListener);
		}
		return null;
	}
	public final void applyConfig(Packet packet) {
		ItemType item = peekItem();
		if (item != null) {
			item.enqueueCommand(packet);
		}
	}
	public final int recordValue(String key, String text, int type, long start, long end, byte value) {
		return recordValueWith(key, text, type, start, end, value, null);
	}
	public final int recordValueWith(String key, String text, int type, long start, long end, byte value, AlertsHandler handler) {
		ItemType item = peekItem();
		if (item != null) {
			return item.sendTimed(key, text, type, start, end, value, handler);
		}
		return -1;
	}
	public final int indexOfKey(String key) {
		return indexOfKeyWith(key, null);
	}
	public final int indexOfKeyWith(String key, KeyValueHandler callback) {
		ItemType item = peekItem();
		if (item != null) {
			return item.sendWithCallback(key, callback);
		}
		return -1;
	}
	public final int lookupKey(String key) {
		int result = -1;
		ItemType item = peekItem();
		if (item != null) {
			result = item.login(key);
			item.flushAsync();
		}
		return result;
	}
	public final int lookupValue(String value) {
		int result = -1;
		ItemType item = peekItem();
		if (item != null) {
			result = item.loginExtended(value);
			item.flushAsync();
		}
		return result;
	}
	public final int lookupByCode(String key, int index, SymbolTableHandler handler) {
		ItemType item = peekItem();
		if (item != null) {
			return item.sendRequest(key, index, handler);
		}
		return -1;
	}
	@Override
	public final int connect(String key, String text, int index, SymbolTableHandler handler) {
		ItemType item = peekItem();
		if (item != null) {
			return item.sendRequestTo(key, text, index, handler);
		}
		return -1;
	}
	public final int sendSeriesRequest(String key, int first, int second, int third) {
		ItemType item = peekItem();
		if (item != null) {
			return item.sendQuery(key, first, second, third);
		}
		return -1;
	}
	public final int sendRangeRequest(String key, int first, int second, int third, int fourth) {
		ItemType item = peekItem();
		if (item != null) {
			return item.sendSubscription(key, first, second, third, fourth);
		}
		return -1;
	}
	public final int lookupIndex(MapObjectPacket cursor) {
		int result = -1;
		ItemType item = peekItem();
		if (item != null) {
			result = item.sendMessage(cursor);
			item.flushAsync();
		}
		return result;
	}
	/**
	 * Create an item over a packet.
	 * @param packets the packetsQueue to use
	 * @param executor the executor to use for monitors
	 * @param proto the key
	 * @param symbolName the symbol name
	 * @param currency the currency
	 * @param symbolClass the symbol class
	 * @param symbolCode the symbol code
	 * @return the item
	 */
	protected abstract ItemType createItem(
			PacketQueue packets, 
			Executor executor, 
			String proto, 
			String symbolName,
			String currency,
			String symbolClass,
			String symbolCode
			);
}
