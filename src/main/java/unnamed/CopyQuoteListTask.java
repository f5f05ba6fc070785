/*
 * Copies an online workspace's quote list into a new local quote group on a background thread and
 * opens it in a tab. doInBackground hands off to copyToLocal, which names a new workspace through
 * QuoteListSaver and creates it with the source's session, language, country and field codes. The
 * first source item fills that workspace with its quotes table and named changes. Each later item
 * adds one more workspace to the group. The task then opens the tab, passes flag 128 to
 * FlagDispatcher, and returns the list item it was given.
 */
package unnamed;

import android.content.Context;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.List;

public class CopyQuoteListTask extends AbstractAsyncTask {

    private final String workspaceName;
    private final AppContext source;
    /**
     * List item whose quote list is copied; it is also the value the task returns.
     */
    private final QuoteListItem workspaceItem;
    private final Context context;

    public CopyQuoteListTask(Context context, String workspaceName, AppContext source, QuoteListItem workspaceItem) {
        this.context = context;
        this.workspaceName = workspaceName;
        this.source = source;
        this.workspaceItem = workspaceItem;
    }


    @Override
    public String getTaskName() {
        return "Exception while copying the online workspace quote list to the local disk.";
    }


    @Override
    public Object doInBackground(RunState params) throws Exception {
        return copyToLocal(params);
    }


    @SuppressWarnings("deprecation")
    protected QuoteListItem copyToLocal(RunState task) throws Exception {

        FeedManager currentSession = source.getSession();
        String talPacketAccount = source.getLanguageCode();
        String sungardLanguageId = source.getDataSource().getIsoCountryCode();
        FeedManager newSession = source.getSession();

        String defaultItems = source.getDataSource().getEmailValue();
        // The saver is built from the data source's email value and is used here only to pick the
        // new workspace's name.
        QuoteListSaver userStore = new QuoteListSaver(context, defaultItems);

        CodeMap fieldCodes = source.getSettings().getFieldCodes();

        // The group is created under the name that uniqueWorkspaceName returns, but the next line
        // sets its caption to workspaceName exactly as passed in.
        QuoteGroup quoteGroup = OnlineQuoteList.createWorkspace(userStore.uniqueWorkspaceName(workspaceName, source.isEnabled(), currentSession), true, talPacketAccount, sungardLanguageId, newSession, fieldCodes);
        quoteGroup.setCaption(workspaceName);


        Workspace workspace = new Workspace(quoteGroup, true);
        WorkspaceGroup wsGroup = new WorkspaceGroup(workspace);


        OnlineWorkspaceQuoteList sourceList = workspaceItem.getQuoteList();
        List<WorkspaceItem> items = sourceList.getItems();
        // The first item fills the workspace made above. List.get(0) throws
        // IndexOutOfBoundsException when the source list has no items.
        WorkspaceItem sourceItem = items.get(0);


        // Quotes are copied from the first item only; later items carry just their named changes.
        quoteGroup.storeQuotes(sourceItem.getBasicWorkspace().getQuotesTable());

        QuoteBook quoteBook = sourceItem.getChanges();
        workspace.addNamedChanges(quoteBook.getCurrency(), quoteBook.getVisibleMap(), quoteBook.getHiddenMap());

        // Starts at 1 because item 0 already went into the initial workspace; with three items,
        // two extra workspaces are added.
        for(int i = 1 ; i < items.size() ; i++) {
            WorkspaceItem tmp = items.get(i);
            quoteBook = tmp.getChanges();
            wsGroup.addWorkspace().addNamedChanges(quoteBook.getCurrency(), quoteBook.getVisibleMap(), quoteBook.getHiddenMap());
        }

        // Called only after every source item has been copied into wsGroup.
        source.openTab(context, wsGroup, true);

        FlagDispatcher.getInstance().notifyFlags(128);
        return workspaceItem;
    }

}
