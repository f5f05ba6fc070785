/*
 * Copies an online quote list into a local list without sending any create request. runTask makes
 * sure the online provider has items, downloading them through QuoteListSyncTask when it is empty.
 * It then writes each online item into a workspace of the local list and opens that list in a tab.
 * responseData is never set on this path, so handleResult receives null as its name argument.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public abstract class CopyOnlineQuoteListTask
        extends AddQuoteListTask {
    /**
     * Holds the same value as cacheKey and is passed as the sync task's last argument.
     */
    private final String listName;
    private final LocalQuoteListItem localList;

    @Override
    protected void onComplete(Exception error, ListItemConfig item, String response) {
        finishWith(error, (OnlineQuoteListItem) item, response);
    }

    @Override
    public Object doInBackground(RunState runState)
            throws Exception {
        return runTask(runState);
    }

    public CopyOnlineQuoteListTask(AppContext session, Context context, String userName, OnlineQuoteListItem item, LocalQuoteListItem localList, String cacheKey) {
        super(session, context, userName, item, cacheKey);
        this.localList = localList;
        this.listName = cacheKey;
    }

    @Override
    public final String getTaskName() {
        return "Exception while copying the online quote list to the local quote lists.";
    }

    protected abstract void handleResult(Exception error, OnlineQuoteListItem item, LocalQuoteListItem localList, String name);

    protected final void finishWith(Exception error, OnlineQuoteListItem item, String response) {
        handleResult(error, item, this.localList, response);
    }

    @Override
    protected Void runTask(RunState runState)
            throws Exception {
        QuoteProvider quoteList = ((OnlineQuoteListItem) this.item).getQuoteList();
        // The download runs only when the provider holds no items; a provider that already has
        // items is copied as it stands.
        if (quoteList.getItems().size() == 0) {
            ServerFactory server = ServerFactory.getInstance();
            QuoteSource locale = this.session.getLocale();
            String language = this.session.getLanguageCode();
            String sessionKey = this.session.getSettings().getTitle();
            FeedManager feed = this.session.getSession();
            CodeMap fieldCodes = this.session.getSettings().getFieldCodes();
            QuoteListSyncTask task = new QuoteListSyncTask(this.userName, server, quoteList, language, sessionKey, feed, locale, fieldCodes, this.listName);
            task.download();
        }
        List<OnlineQuoteList> items = quoteList.getItems();
        // If the download still leaves the provider empty, get(0) throws IndexOutOfBoundsException
        // and the task fails.
        OnlineQuoteList parentHandler = items.get(0);
        QuoteGroup quoteGroup = parentHandler.getBasicWorkspace();
        WorkspaceGroup list = this.localList.getList();
        Workspace browser = list.getFirst();
        // Only the first workspace receives a quote table; the later ones get only currency and
        // visible and hidden maps.
        browser.getBasicWorkspace().storeQuotes(quoteGroup.getQuotesTable());
        QuoteBook book = parentHandler.getChanges();
        browser.addNamedChanges(book.getCurrency(), book.getVisibleMap(), book.getHiddenMap());
        int count = items.size();
        // Starts at 1 because item 0 reuses the local list's first workspace; e.g. three online
        // items add two new workspaces.
        for (int loop = 1; loop < count; loop++) {
            book = items.get(loop).getChanges();
            browser = list.addWorkspace();
            browser.addNamedChanges(book.getCurrency(), book.getVisibleMap(), book.getHiddenMap());
        }
        // The tab is opened only after every workspace has been filled, and the flag notification
        // follows it.
        this.session.openTab(this.context, list, true);
        FlagDispatcher.getInstance().notifyFlags(128);
        return null;
    }
}
