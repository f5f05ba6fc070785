/*
 * Loads a workspace's quote group as an async task: onPrepare refreshes the workspace's group, and
 * doInBackground loads that group through loadData into a QuoteListSaver bound to the account's
 * email, passing along the listener, settings, handler and run state.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

public class LocalQuoteListNestedLoadTask extends AbstractAsyncTask {

    private final Context context;
    private final UserAccount config;
    private final CodeMap settings;
    private final Workspace loader;
    private final QuoteSource listener;
    private final Handler handler;

    public LocalQuoteListNestedLoadTask(final Context context, final UserAccount config, final CodeMap settings,
                                final Workspace loader, final QuoteSource listener, final Handler handler) {
        this.context = context;
        this.settings = settings;
        this.config = config;
        this.loader = loader;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void onPrepare() {
        loader.getWorkspaceGroup().refreshAll();
    }

    @Override
    public Object doInBackground(final RunState state) throws Exception {
        return loadData(state);
    }

    @Override
    public final String getTaskName() {
        return "Exception while loading the local quote list instruments.";
    }

    /**
     * Returns the workspace itself rather than its group, so the task's result is the same object
     * given to the constructor.
     */
    protected final Workspace loadData(final RunState state) throws Exception {
        // A new saver is created for each load, keyed by the account's email value.
        QuoteListSaver store = new QuoteListSaver(context, config.getEmailValue());
        loader.getWorkspaceGroup().load(state, store, listener, false, settings, handler);
        return loader;
    }


}
