/*
 * Loads workspace groups taken from a queue until the queue yields null. The worker registers with
 * a shared counter on construction and releases that count once when it stops. Each group loads
 * through the given storage, quote source and code map. With flush set, the first entry's changes
 * are reset after loading.
 */
package unnamed;

import java.io.IOException;

import org.xml.sax.SAXException;

public class QuoteWorker implements Runnable {

    private final BlockingQueue<WorkspaceGroup> queue;

    private final FileStorage localStorageService;
    private final QuoteSource idSource;
    private final CodeMap settings;
    private final boolean flush;
    private final BoundedCounter counter;

    public QuoteWorker(BlockingQueue<WorkspaceGroup> queue, BoundedCounter counter, FileStorage localStorageService,
                       QuoteSource idSource, CodeMap settings, boolean flush) {
        this.queue = queue;
        this.localStorageService = localStorageService;
        this.idSource = idSource;
        this.settings = settings;
        this.flush = flush;
        this.counter = counter;
        // Counted at construction rather than when run starts, so the count includes workers not
        // yet started.
        this.counter.increment(1);
    }

    @Override
    public final void run() {
        try {
            processQueue();
        } catch (Exception e) {
            // Exceptions end the worker after being printed; Errors are not caught here.
            e.printStackTrace();
        }
    }

    public final void processQueue() throws InterruptedException, SAXException, IOException {
        boolean hasMoreItems = true;
        while (hasMoreItems) {
            try {
                WorkspaceGroup g = this.queue.take();
                // A null item is the stop signal.
                if (g != null){
                    g.load(null, localStorageService, this.idSource, false, this.settings, null);
                    if (this.flush) {
                        g.getFirst().resetChanges();
                    }
                } else {
                    hasMoreItems = false;
                }
            } catch (Throwable e) {
                // Releases the count before rethrowing, so the counter drops on failure as well as
                // after the null signal.
                this.counter.decrement(1);
                throw e;
            }
        }
        // Released once, after the queue has been drained.
        this.counter.decrement(1);
    }

}
