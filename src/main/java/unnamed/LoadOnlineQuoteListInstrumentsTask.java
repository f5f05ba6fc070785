/*
 * Fills an online quote list provider by running QuoteListSyncTask.download on the worker thread.
 * It uses the locale, language, settings title, feed and field codes read from the session at run
 * time. The task returns nothing; onComplete receives the same provider object, which holds
 * whatever the download put into it.
 */
package unnamed;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

public abstract class LoadOnlineQuoteListInstrumentsTask
        extends AbstractAsyncTask {
    /**
     * Passed as the sync task's first argument.
     */
    private final String name;
    private final String cacheKey;
    private final QuoteProvider quoteList;
    private final AppContext session;

    @Override
    public Object doInBackground(RunState runState)
            throws Exception {
        return runTask(runState);
    }

    @Override
    public void onFinished(Exception error, Object result) {
        finish(error, (Void) result);
    }

    public LoadOnlineQuoteListInstrumentsTask(String name, AppContext session, QuoteProvider quoteList, String cacheKey) {
        this.name = name;
        this.session = session;
        this.quoteList = quoteList;
        this.cacheKey = cacheKey;
    }

    @Override
    public final String getTaskName() {
        return "Exception while loading the online quote list instruments.";
    }

    protected abstract void onComplete(Exception error, QuoteProvider quoteList);

    protected final void finish(Exception error, Void result) {
        // The outcome is read from the provider itself; the Void result is always null.
        onComplete(error, this.quoteList);
    }

    protected final Void runTask(RunState runState)
            throws Exception {
        // The session's settings are read when the task runs, not when it is constructed.
        ServerFactory server = ServerFactory.getInstance();
        QuoteSource locale = this.session.getLocale();
        String language = this.session.getLanguageCode();
        String sessionKey = this.session.getSettings().getTitle();
        FeedManager feed = this.session.getSession();
        CodeMap fieldCodes = this.session.getSettings().getFieldCodes();
        QuoteListSyncTask task = new QuoteListSyncTask(this.name, server, this.quoteList, language, sessionKey, feed, locale, fieldCodes, this.cacheKey);
        task.download();
        return null;
    }
}
