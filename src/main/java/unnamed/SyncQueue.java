/*
 * A thread-safe FIFO of objects; every method locks on the instance.
 */
package unnamed;

import java.util.LinkedList;

public class SyncQueue
{
    private LinkedList<Object> items = new LinkedList<>();

    public final synchronized boolean isEmpty()
    {
        return this.items.size() == 0;
    }

    public final synchronized void enqueue(Object item) {
        this.items.add(item);
    }

    public final synchronized Object dequeue() {
        if (this.items.size() > 0) {
            return this.items.removeFirst();
        }
        // An empty queue returns null rather than blocking or throwing.
        return null;
    }

}
