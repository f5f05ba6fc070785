package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Parent of the requests sent by one sendBatch. The snapshots of the children are merged into one
 * response under the parent id, and the parent counts as unavailable once every child is.
 */
public class BatchRequest {

	public final int requestId;
	private final int kind;
	private final List<Integer> ids = new ArrayList<Integer>();
	private final List<SymbolInfo> entries = new ArrayList<SymbolInfo>();
	private int removed;

	public BatchRequest(int requestId, int kind) {
		this.requestId = requestId;
		this.kind = kind;
	}

	public synchronized void add(int childId) {
		ids.add(childId);
	}

	public synchronized int[] getIds() {
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	/**
	 * Removes the parent and every child from the map of batch requests.
	 */
	public synchronized void clearFrom(Hashtable<Integer, BatchRequest> map) {
		map.remove(requestId);
		for (Integer id : ids) {
			map.remove(id);
		}
	}

	/**
	 * Forgets what the children sent; they are sent again after a reconnect.
	 */
	public synchronized void cancel() {
		entries.clear();
		removed = 0;
	}

	/** A child was reported unavailable. */
	public synchronized void onRemoved() {
		removed++;
	}

	public synchronized boolean hasEntries() {
		return !entries.isEmpty();
	}

	/** True once every child was reported unavailable. */
	public synchronized boolean isDone() {
		return removed >= ids.size();
	}

	public synchronized void addEntries(SymbolInfo[] items) {
		for (SymbolInfo item : items) {
			entries.add(item);
		}
	}

	/**
	 * The merged snapshots, with room for one page (kind) of live updates after them.
	 */
	public synchronized RingBufferResponse toResponse() {
		return new RingBufferResponse(entries.toArray(new SymbolInfo[entries.size()]), entries.size() + kind, requestId);
	}
}
