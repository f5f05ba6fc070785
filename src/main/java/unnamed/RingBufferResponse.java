package unnamed;

public class RingBufferResponse extends Message {
	
	private int requestId;
	private int capacity;
	private SymbolInfo[] items;
	private int head; /** Current index in ring buffer. */
	private int count; /** Total number of elements in buffer. */

	/**
	 * Creates new instance of this class.
	 * @param items items that will be added to the ring buffer as initial elements
	 * @param bufferCapacity total buffer's capacity
	 * @param requestId request id
	 */
	public RingBufferResponse(SymbolInfo[] items, int bufferCapacity, int requestId) {
		
		super((byte)6);
		this.requestId = requestId;
		this.capacity = bufferCapacity;
		// Keeps the newest bufferCapacity items. For example, capacity 3 with five items keeps the
		// last three and sets head to 2.
		this.items = new SymbolInfo[this.capacity];
		
		if (items.length > this.capacity) {
			
			System.arraycopy(items, items.length - this.capacity, this.items, 0, this.capacity);
			this.head = this.capacity - 1;
			this.count = this.capacity;
		} else {
			
			System.arraycopy(items, 0, this.items, 0, items.length);
			this.head = items.length - 1;
			this.count = items.length;
		}
	}
	
	public synchronized void add(SymbolInfo item) {
		
		// Once the buffer is full, head wraps to 0 and the oldest item is overwritten.
		advance();
		items[head] = item;
	}

	/**
	 * Calculates next free index in ring buffer.
	 */
	private void advance() {
		
		++head;
		
		if (head >= capacity) {
			
			count = capacity;
			head = 0;
		} else if (count < capacity) {
			
			++count;
		}
	}

	/**
	 * Returns the buffered items from oldest to newest.
	 * @return the buffered items in insertion order
	 */
	public synchronized SymbolInfo[] getItems() {
		
		SymbolInfo[] res;
		
		// Full with head not at the end, so the oldest item sits at head + 1. For example,
		// capacity 4 with head 1 returns slots 2, 3, 0, 1.
		if (count >= capacity && head < capacity - 1) {
			
			res = new SymbolInfo[capacity];
			System.arraycopy(items, head + 1, res, 0, capacity - 1 - head);
			System.arraycopy(items, 0, res, capacity - 1 - head, head + 1);
		} else {
			
			res = new SymbolInfo[head + 1];
			System.arraycopy(items, 0, res, 0, head + 1);
		}
		
		return res;
	}

	public int getRequestId() {
		return requestId;
	}
}
