/*
 * Shows a tree of online workspaces and their quote lists, and lets the user add, rename, delete
 * and copy them, with each change running as a background task. createListView builds the tree
 * view and adapter, registers a listener on the workspace manager and asks it to refresh. Each
 * update rebuilds the tree through buildTree, which replaces the shared treeNodes index. Row and
 * button clicks open input or confirm dialogs; these change the model and tree at once, mark the
 * item busy by setting its subtitle, and undo the change in the task's result callback if it
 * failed. Refreshes and reloads asked for before the fragment is resumed, or before it has a view,
 * are stored as runnables and run in onResume.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldefen.sungard.tabs.OnlineWorkspaceQuoteListTabItem;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.online.workspaces.AddOnlineWorkspaceQuoteListTabActivity;
import com.veldefen.sungard.ui.online.workspaces.OnlineWorkspaceQuoteListInstrumentsActivity;
import com.veldefen.ui.views.editableTabs.TabItem;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OnlineWorkspacesFragment extends SwipeListFragment {
    /**
     * Created in createListView. scheduleReload reads a null value here to mean the view does not
     * exist yet, so the reload has to wait for onResume.
     */
    private TreeViewList treeView;
    /**
     * Holds expansion state and node info for the tree. It is created once in initTreeAdapter and
     * cleared by every buildTree before the rows are added again.
     */
    private TreeStateManager<ListItemConfig> treeStateManager;
    /**
     * Index of the current rows by parent and level, replaced by a new instance on each buildTree.
     * Dialogs and task callbacks look up parents and children here when they finish.
     */
    private LevelIndex<ListItemConfig> treeNodes;
    private ListTreeAdapter treeAdapter;
    /**
     * Rebuilds the tree whenever the workspace manager reports new data. It is registered in
     * createListView and onStart and removed in onStop.
     */
    private OnlineWorkspaceManager.WorkspacesListener dataChangeListener;
    /**
     * Set by markRefreshNeeded and consumed by refreshIfNeeded. refreshIfNeeded clears it before
     * refreshing or deferring, so one mark yields one refresh.
     */
    private boolean refreshPending;
    /**
     * True between onResume and onPause; createListView also resets it to false.
     */
    private boolean resumed;
    /**
     * A refresh deferred by refreshIfNeeded while not resumed. onResume runs it once and clears
     * it; onPause drops it.
     */
    private Runnable pendingResumeAction;
    /**
     * A reload deferred by scheduleReload while there is no tree view. onResume runs it after
     * pendingResumeAction; onPause drops it.
     */
    private Runnable pendingLoadAction;

    @Override
    protected void onRefresh() {
        OnlineWorkspaceManager service = getDataService();
        service.clearWorkspaces();
    }

    @Override
    protected ListView createListView() {
        // Both flags start false for every new view, so a refresh asked for before the next
        // onResume is deferred.
        resumed = false;
        refreshPending = false;

        final ColorStyle theme = getBaseApplication().getColorStyle();

        treeView = new TreeViewList(getActivity());
        treeView.setId(R.id.tree_view);

        AbsListView.LayoutParams layout =
                new AbsListView.LayoutParams(
                               AbsListView.LayoutParams.MATCH_PARENT,
                               AbsListView.LayoutParams.MATCH_PARENT);
        treeView.setLayoutParams(layout);

        treeView.setClickable(false);
        treeView.setCacheColorHint(Color.TRANSPARENT);

        // The standard dim divider is tinted with the theme's start color, so the separators
        // follow the app's color style.
        Drawable divider = DrawableUtils.tintDrawable(
                android.R.drawable.divider_horizontal_dim_dark,
                theme.startColorHex());

        treeView.setDivider(divider);
        treeView.setFocusable(false);

        initTreeAdapter();

        treeView.setAdapter(treeAdapter);
        treeStateManager.attachTreeView(treeView);

        // Each row carries its ListItemConfig as the view tag. The click is resolved through the
        // state manager, so a tag with no node info is ignored.
        treeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItemConfig itemConfig = (ListItemConfig) view.getTag();
                TreeNodeInfo<ListItemConfig> nodeInfo = treeStateManager.getNodeInfo(itemConfig);

                if (nodeInfo != null) {
                    // A node with children only expands or collapses; every other action is for
                    // leaf rows.
                    if (nodeInfo.isWithChildren()) {
                        treeAdapter.toggleNode(nodeInfo.getNodeId());
                    }
                    else {
                        if (nodeInfo.getNodeId() instanceof QuoteListItem) {
                            QuoteListItem quoteItem = (QuoteListItem) nodeInfo.getNodeId();

                            // A non-null subtitle marks an item whose background task (copying,
                            // renaming, deleting or adding) is still running, so a busy quote list
                            // cannot be opened.
                            if (quoteItem.getSubtitle() == null) {
                                openQuoteListInstruments(quoteItem);
                            }
                        }
                        else if (nodeInfo.getNodeId() instanceof SectionItem) {
                            SectionItem quoteItem = (SectionItem) nodeInfo.getNodeId();

                            // Section rows are told apart only by their title text. The tree is
                            // built with the same label getters, so the titles and these checks
                            // stay in step.
                            if (quoteItem.getTitle().equals(getAddWorkspaceLabel())) {
                                showAddWorkspaceDialog(quoteItem);
                            }
                            else if (quoteItem.getTitle().equals(getAddQuoteListLabel())) {
                                showAddQuoteListDialog(quoteItem);
                            }
                        }
                    }
                }
            }
        });

        // Fills the tree from the data the manager already holds, before the refresh below
        // replaces it.
        reloadTree();

        dataChangeListener = new OnlineWorkspaceManager.WorkspacesListener() {
            @Override
            public void onWorkspacesUpdated(QuoteListTemplate oldData, QuoteListTemplate newData) {
                // Each update hides the swipe indicator and discards the whole tree. buildTree's
                // clearAll wipes the state manager before the rows are added again.
                hideRefreshing();
                buildTree(oldData.getTabs(), newData.getTabs());
            }
        };

        OnlineWorkspaceManager dataService = getDataService();
        // The listener is registered before refreshWorkspaces, so a fast reply still reaches it.
        // onStop removes it and onStart adds it back.
        dataService.addCallback(dataChangeListener);
        dataService.refreshWorkspaces();

        return treeView;
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        if (pendingResumeAction != null) {
            pendingResumeAction.run();
            pendingResumeAction = null;
        }

        if (pendingLoadAction != null) {
            pendingLoadAction.run();
            pendingLoadAction = null;
        }
    }

    @Override
    public void onPause() {
        // Clearing resumed makes later refreshIfNeeded calls defer instead of refreshing at once;
        // any stored runnables are dropped here.
        resumed = false;
        pendingResumeAction = null;
        pendingLoadAction = null;

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listen again for data changes after a stop; the view is not always created again
        OnlineWorkspaceManager dataService = getDataService();
        // Removing the listener first means it is not added twice when createListView has already
        // registered it before this onStart.
        dataService.removeCallback(dataChangeListener);
        dataService.addCallback(dataChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop listening for data changes
        getDataService().removeCallback(dataChangeListener);
    }

    /**
     * Only records the need; nothing happens until refreshIfNeeded is called.
     */
    public void markRefreshNeeded() {
        refreshPending = true;
    }

    public void refreshIfNeeded() {
        // Example: markRefreshNeeded is called while paused, then refreshIfNeeded. The flag is
        // cleared and the refresh waits in pendingResumeAction until onResume. A second
        // refreshIfNeeded finds the flag false and does nothing.
        if (refreshPending) {
            refreshPending = false;

            if (resumed) {
                requestRefresh();
            }
            else {
                pendingResumeAction = new Runnable() {
                    @Override
                    public void run() {
                        requestRefresh();
                    }
                };
            }
        }
    }

    /**
     * The result arrives through dataChangeListener, not here.
     */
    private void requestRefresh() {
        getDataService().refreshWorkspaces();
    }

    private void initTreeAdapter() {
        // Builds the click handlers for the row buttons and the adapter that shows them. Each
        // handler reads its item from the button's tag and ignores items whose subtitle marks a
        // running task.
        View.OnClickListener onDeleteButtonClickListener =
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tag is cast straight to QuoteListItem, so this listener can
                                // only work on buttons whose tag is a quote list item.
                                QuoteListItem listItemConfig =
                                              (QuoteListItem) v.getTag();
                                
                                if (listItemConfig.getSubtitle() == null) {
                                    confirmDeleteQuoteList(listItemConfig);
                                }
                            }
                        };
        View.OnClickListener onSaveLocalButtonClickListener =
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Save-local acts only on quote lists; any other item type is
                                // ignored.
                                ListItemConfig listItemConfig =
                                               (ListItemConfig) v.getTag();
                                
                                if (listItemConfig.getSubtitle() == null) {
                                    if (listItemConfig instanceof QuoteListItem) {
                                        QuoteListItem quoteItem = (QuoteListItem) listItemConfig;
                                        showSaveLocalQuoteListDialog(quoteItem);
                                    }
                                }
                            }
                        };
        View.OnClickListener onEditButtonClickListener =
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Rename branches on item type, because quote lists and workspaces
                                // have separate dialogs and separate duplicate checks.
                                ListItemConfig listItemConfig =
                                               (ListItemConfig) v.getTag();
                                
                                if (listItemConfig.getSubtitle() == null) {
                                    if (listItemConfig instanceof QuoteListItem) {
                                        QuoteListItem quoteItem = (QuoteListItem) listItemConfig;
                                        showRenameQuoteListDialog(quoteItem);
                                    }
                                    else if (listItemConfig instanceof OnlineWorkspaceListItem) {
                                        OnlineWorkspaceListItem wsItem = (OnlineWorkspaceListItem) listItemConfig;
                                        showRenameWorkspaceDialog(wsItem);
                                    }
                                }
                            }
                        };

        // The state manager is created here and not in buildTree, so the adapter, the tree view
        // and every rebuilt index share one instance.
        treeStateManager = new InMemoryTreeStateManager<ListItemConfig>();
        treeAdapter = new ListTreeAdapter(getActivity(), treeStateManager,
                                          onDeleteButtonClickListener,
                                          onSaveLocalButtonClickListener,
                                          onEditButtonClickListener);
    }
    
    /**
     * Asks for a name for a local copy of the online quote list, prefilled with its title. The
     * name is trimmed. An empty name shows an error, and a name the session's feed manager already
     * contains is refused before copyQuoteList starts.
     */
    private void showSaveLocalQuoteListDialog(final QuoteListItem item) {
        final InputDialog inputDialog = new InputDialog(getActivity());
        inputDialog.setTitle("Save local quote list as...");
        inputDialog.setText(item.getTitle());
        inputDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                              getString(R.string.ok),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      String name = ((InputDialog) dialog).getText().trim();

                                      if (name.length() > 0) {
                                          if (hasLocalQuoteList(name)) {
                                              getBaseApplication().showErrorDialog(getActivity(), "There is already a local quote list.");
                                          }
                                          else {
                                              copyQuoteList(item, name);
                                          }
                                      }
                                      else {
                                          showQuoteListNameEmptyMessage();
                                      }
                                  }
                              });
        inputDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                              getString(R.string.cancel),
                              null);
        inputDialog.show();
    }
    
    /**
     * The name counts as taken when the session's feed manager already contains that title.
     */
    private boolean hasLocalQuoteList(String name) {
        FeedManager feedManager = getBaseApplication().getAppManager().getSession();
        return feedManager.containsTitle(name);
    }
    
    /**
     * Marks the item as copying, then runs CopyQuoteListTask on the app manager's executor.
     * Nothing in the tree or the online list is changed, so completion only clears the busy
     * subtitle and reports a failure.
     */
    private void copyQuoteList(QuoteListItem item, final String destName) {        
        final QuoteListItem quoteItem = item;
        item.setSubtitle(getString(R.string.copying));
        notifyItemChanged(item);
        
        AppContext context = getBaseApplication().getAppManager();        
        CopyQuoteListTask quoteListTask = new CopyQuoteListTask(getActivity(), destName, context, quoteItem) {
            // Clears the busy subtitle on both success and failure, so the item becomes usable
            // again either way.
            protected void onCopyFinished(Exception ex, QuoteListItem item) {
                item.setSubtitle(null);
                notifyItemChanged(item);
                
                if (ex != null)
                {
                    getBaseApplication().showErrorDialog(getActivity(), "Failed to copy the online quote list.");
                }
            }
            
            @Override
            public void onFinished(Exception ex, Object result) {
                // The task's result object is the item it was given, cast back to QuoteListItem
                // here.
                onCopyFinished(ex, (QuoteListItem) result);
            }
        };
        quoteListTask.execute(context.getExecutor());
    }

    /**
     * Renaming to the same name, ignoring case, closes the dialog with no change. Otherwise the
     * name must be non-empty, pass FileUtils.isValidName and match no existing user workspace tab
     * before renameWorkspace runs.
     */
    private void showRenameWorkspaceDialog(final OnlineWorkspaceListItem wsItem) {
        final InputDialog inputDialog = new InputDialog(getActivity());
        inputDialog.setTitle("Rename online workspace");
        inputDialog.setText(wsItem.getTitle());
        inputDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                              getString(R.string.ok),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      String name = ((InputDialog) dialog).getText().trim();

                                      if (name.length() > 0) {
                                          if (!name.equalsIgnoreCase(wsItem.getTitle())) {
                                              if (FileUtils.isValidName(name)) {
                                                  AbstractCommonApplication app =
                                                              (AbstractCommonApplication) getBaseApplication();
                                                  QuoteListTemplate wsProvider = app.getOnlineWorkspaceManager().getUserWorkspaces();

                                                  // Duplicates are checked against the manager's user
                                                  // workspaces, not against the tree rows.
                                                  if (wsProvider.findTabByName(name) == null) {
                                                      renameWorkspace(wsItem, name);
                                                  }
                                                  else {
                                                      showWorkspaceExistsMessage();
                                                  }
                                              }
                                              else {
                                                  getBaseApplication().showErrorDialog(getActivity(), "The workspace name is invalid.");
                                              }
                                          }
                                      }
                                      else {
                                          showWorkspaceNameEmptyMessage();
                                      }
                                  }
                              });
        inputDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                              getString(R.string.cancel),
                              null);
        inputDialog.show();
    }

    /**
     * Renames optimistically: the description changes before the task runs, so the model carries
     * the new name while the renaming subtitle is shown. The old name is kept so it can be
     * restored.
     */
    private void renameWorkspace(final OnlineWorkspaceListItem wsItem, final String newName) {
        OnlineWorkspace workspace = wsItem.getWorkspace();
        final String oldName = workspace.getDescription();
        workspace.setDescription(newName);
        wsItem.setSubtitle(getString(R.string.renaming));
        notifyItemChanged(wsItem);

        ItemResultTask<OnlineWorkspaceListItem> task =
            new ItemResultTask<OnlineWorkspaceListItem>(getActivity(), getAccountCode(), wsItem, workspace, oldName) {
                @Override
                protected void handleResult(Exception error, OnlineWorkspaceListItem item, String oldName) {
                    onWorkspaceRenamed(error, item, oldName);
                }
            };

        task.execute(getBaseApplication().getExecutor());
    }

    /**
     * On failure the old description is put back before the tree refreshes, so the model returns
     * to the previous name. On success only the subtitle is cleared.
     */
    private void onWorkspaceRenamed(Exception error, OnlineWorkspaceListItem item, String oldName) {
        item.setSubtitle(null);

        if (error != null)
        {
            item.getWorkspace().setDescription(oldName);
            notifyItemChanged(item);
            getBaseApplication().showErrorDialog(getActivity(),
                "Failed to rename the online workspace.");
        }
        else
        {
            notifyItemChanged(item);
        }
    }

    /**
     * Same checks as the workspace rename, except duplicates are looked up by id in the quote
     * list's parent workspace.
     */
    private void showRenameQuoteListDialog(final QuoteListItem quoteItem) {
        final InputDialog inputDialog = new InputDialog(getActivity());
        inputDialog.setTitle("Rename online quotelist");
        inputDialog.setText(quoteItem.getTitle());
        inputDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                              getString(R.string.ok),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      String name = ((InputDialog) dialog).getText().trim();

                                      if (name.length() > 0) {
                                          if (!name.equalsIgnoreCase(quoteItem.getTitle())) {
                                              if (FileUtils.isValidName(name)) {
                                                  OnlineWorkspace workspace = quoteItem.getQuoteList().getParent();

                                                  if (!workspace.containsId(name)) {
                                                      renameQuoteList(quoteItem, name);
                                                  }
                                                  else {
                                                      showQuoteListExistsMessage();
                                                  }
                                              }
                                              else {
                                                  getBaseApplication().showErrorDialog(getActivity(), "The quote list name is invalid.");
                                              }
                                          }
                                      }
                                      else {
                                          showQuoteListNameEmptyMessage();
                                      }
                                  }
                              });
        inputDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                              getString(R.string.cancel),
                              null);
        inputDialog.show();
    }

    /**
     * The id is renamed, not the name; the name holds the server code sent as quoteListCode. The
     * new id applies at once and the old one is kept so onQuoteListRenamed can restore it.
     */
    private void renameQuoteList(QuoteListItem item, final String newName) {
        OnlineWorkspaceQuoteList group = item.getQuoteList();
        final String oldName = group.getId();
        group.setId(newName);
        item.setSubtitle(getString(R.string.renaming));
        notifyItemChanged(item);

        OnlineWorkspace parentWorkspace = item.getQuoteList().getParent();
        ItemResultTask<QuoteListItem> task =
            new ItemResultTask<QuoteListItem>(getActivity(), getAccountCode(), item, parentWorkspace, oldName) {
                @Override
                protected void handleResult(Exception error, QuoteListItem item, String oldName) {
                    onQuoteListRenamed(error, item, oldName);
                }
            };

        task.execute(getBaseApplication().getExecutor());
    }

    /**
     * The busy subtitle is cleared first on both paths; the old id is restored only when the task
     * reported an error.
     */
    private void onQuoteListRenamed(Exception error, QuoteListItem item, String oldName) {
        item.setSubtitle(null);

        if (error == null) {
            notifyItemChanged(item);
        }
        else {
            item.getQuoteList().setId(oldName);
            notifyItemChanged(item);
            getBaseApplication().showErrorDialog(getActivity(),
                "Failed to rename the online quote list.");
        }
    }

    @Override
    protected void handleResultIntent(Intent data) {
        String parentQuoteListCode;
        String quoteListCode;
        boolean isSuperUserLocalQuoteList;

        if (data.hasExtra("parentQuoteListCode")
                && data.hasExtra("quoteListCode")
                && data.hasExtra("IsSuperUserQuoteList")) {
            parentQuoteListCode = data.getStringExtra("parentQuoteListCode");
            quoteListCode = data.getStringExtra("quoteListCode");
            isSuperUserLocalQuoteList = data.getBooleanExtra("IsSuperUserQuoteList", true);

            // Removing the extras means that handling the same Intent again does nothing.
            data.removeExtra("parentQuoteListCode");
            data.removeExtra("quoteListCode");
            data.removeExtra("IsSuperUserQuoteList");

            addQuoteListTab(parentQuoteListCode, quoteListCode, isSuperUserLocalQuoteList);
        }
    }

    /**
     * Linear search of the navigator's tabs for a quote list tab whose parent workspace id and
     * quote list code both match. It returns null when none matches, which addQuoteListTab takes
     * to mean a tab can be offered.
     */
    private OnlineWorkspaceQuoteListTabItem findQuoteListTab(String parentQuoteListCode, String quoteListCode) {
        OnlineWorkspaceQuoteListTabItem quoteListTab = null;
        List<TabItem> tabs = AppNavigator.getTabItems();
        TabItem tabItem;
        OnlineWorkspaceQuoteListTabItem qlTab;
        String wsCode;
        String qlCode;

        for (int i = 0; i < tabs.size(); i++) {
            tabItem = tabs.get(i);

            if (tabItem instanceof OnlineWorkspaceQuoteListTabItem) {
                qlTab = (OnlineWorkspaceQuoteListTabItem) tabItem;
                wsCode = qlTab.getParentWorkspaceId();

                if (wsCode.equals(parentQuoteListCode)) {
                    qlCode = qlTab.getQuoteListCode();

                    if (qlCode.equals(quoteListCode)) {
                        quoteListTab = qlTab;
                        break;
                    }
                }
            }
        }

        return quoteListTab;
    }

    /**
     * Offers a shortcut tab only when findQuoteListTab finds none. It scans the top-level rows for
     * a workspace whose read-only flag equals the superuser flag and whose name matches, then
     * scans that workspace's groups for the quote list name. Both loops stop at the first match.
     */
    private void addQuoteListTab(final String parentQuoteListCode, final String quoteListCode,
                                 final boolean isSuperUserLocalQuoteList) {
        OnlineWorkspaceQuoteListTabItem qlTab =
                findQuoteListTab(parentQuoteListCode, quoteListCode);

        if (qlTab == null)
        {
            List<ListItemConfig> items = treeNodes.getChildren(null);
            OnlineWorkspaceQuoteList quoteList = null;

            ListItemConfig listItem;

            List<OnlineWorkspaceQuoteList> groups;
            OnlineWorkspaceQuoteList group;
            OnlineWorkspaceListItem wsItem;
            OnlineWorkspace ws;

            for (int i = 0; i < items.size() && quoteList == null; i++) {
                listItem = items.get(i);

                if (listItem instanceof OnlineWorkspaceListItem) {
                    wsItem = (OnlineWorkspaceListItem) listItem;
                    ws = wsItem.getWorkspace();

                    // The flag is compared with isReadOnly, the same value
                    // openQuoteListInstruments sends as IsSuperUserQuoteList, so user and
                    // superuser workspaces with the same name stay distinct.
                    if (ws.isReadOnly() == isSuperUserLocalQuoteList) {
                        if (ws.getName().equals(parentQuoteListCode)) {
                            groups = wsItem.getWorkspace().getGroups();

                            for (int j = 0; j < groups.size() && quoteList == null; j++) {
                                group = groups.get(j);

                                if (group.getName().equals(quoteListCode)) {
                                    quoteList = group;
                                }
                            }
                        }
                    }
                }
            }

            // Only onConfirm is overridden. Confirming passes the same three values on to the
            // add-tab screen.
            ShortcutPromptDialog addQuoteListTask = new ShortcutPromptDialog(getActivity(), quoteList.getName()) {
                @Override
                protected void onConfirm() {
                    startAddQuoteListActivity(parentQuoteListCode, quoteListCode, isSuperUserLocalQuoteList);
                }
            };

            addQuoteListTask.show();
        }
    }

    /**
     * The add-tab screen is not started here. An ActivityLauncher carrying the same three extras
     * that handleResultIntent reads is handed to the application as its pending action.
     */
    private void startAddQuoteListActivity(String parentQuoteListCode,
                                           String quoteListCode,
                                           boolean isSuperUserLocalQuoteList) {
        Intent intent = new Intent(getActivity(), AddOnlineWorkspaceQuoteListTabActivity.class);
        ActivityLauncher pendingAction;

        intent.putExtra("parentQuoteListCode", parentQuoteListCode);
        intent.putExtra("quoteListCode", quoteListCode);
        intent.putExtra("IsSuperUserQuoteList", isSuperUserLocalQuoteList);

        pendingAction = new ActivityLauncher(getActivity(), intent, false);
        getBaseApplication().setPendingAction(pendingAction);
    }

    /**
     * Every manager access goes through this cast, so the base application has to be an
     * AbstractCommonApplication.
     */
    private OnlineWorkspaceManager getDataService() {
        AbstractCommonApplication app =
                    (AbstractCommonApplication) getBaseApplication();
        OnlineWorkspaceManager manager = app.getOnlineWorkspaceManager();
        return manager;
    }

    /**
     * Asks before deleting: only the Yes button calls deleteQuoteList, and No has no listener.
     */
    private void confirmDeleteQuoteList(final QuoteListItem item) {
        final CustomDialog confirmDeleteQuoteListDialog = new CustomDialog(getActivity());
        confirmDeleteQuoteListDialog.setIconRes(android.R.drawable.ic_dialog_alert);
        confirmDeleteQuoteListDialog.setTitle(R.string.confirm_delete_title);
        confirmDeleteQuoteListDialog.setMessage("Are you sure you want to delete the quote list?");
        confirmDeleteQuoteListDialog.setButtonFromResource(
                DialogInterface.BUTTON_POSITIVE, R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteQuoteList(item);
                    }
                });
        confirmDeleteQuoteListDialog.setButtonFromResource(
                DialogInterface.BUTTON_NEGATIVE, R.string.no, null);
        confirmDeleteQuoteListDialog.show();
    }

    /**
     * Marks the item as deleting and runs QuoteListResultTask on the base application's executor.
     * The row stays in the tree until the result says the list is gone.
     */
    private void deleteQuoteList(final QuoteListItem item) {
        String deleting = getString(R.string.deleting);
        QuoteListResultTask task;

        item.setSubtitle(deleting);
        notifyItemChanged(item);

        task = new QuoteListResultTask(getActivity(), getAccountCode(), item) {
            @Override
            protected void handleResult(Exception error, QuoteListItem changed, Boolean available) {
                onQuoteListDeleted(error, changed, available);
            }
        };
        task.execute(getBaseApplication().getExecutor());
    }

    /**
     * Removes the list only when there is no error and the task reports it as no longer available;
     * a null or true flag counts as failure. On success the group is dropped from its workspace
     * and its row from the tree. If no quote list rows remain, a No quotelists placeholder goes
     * before the first remaining child, so it sits where the lists were.
     */
    private void onQuoteListDeleted(Exception error,
                                    QuoteListItem item,
                                    Boolean available) {
        OnlineWorkspaceQuoteList quoteList;
        OnlineWorkspace workspace;
        List<ListItemConfig> children;
        OnlineWorkspaceListItem wsItem;

        item.setSubtitle(null);

        if (error != null || available == null || available)
        {
            notifyItemChanged(item);
            getBaseApplication().showErrorDialog(getActivity(), "Failed to delete the online quote list.");
        }
        else {
            quoteList = item.getQuoteList();
            workspace = quoteList.getParent();
            workspace.removeGroup(quoteList);

            // The parent is read while the item is still in the index, before the removal below.
            wsItem = (OnlineWorkspaceListItem) treeNodes.getParentOf(item);
            treeNodes.remove(item);

            if (!hasQuoteList(wsItem)) {
                children = treeNodes.getChildren(wsItem);
                ListItemConfig placeholder = createNoQuoteListsPlaceholder();
                
                if (children.size() > 0) {
                    treeNodes.insertBefore(wsItem, placeholder, children.get(0));
                }
                else {
                    treeNodes.addUnder(wsItem, placeholder);
                }
            }
            
            treeNodes.notifyChanged();
        }
    }

    /**
     * True as soon as one child of the workspace row is a QuoteListItem; placeholder and section
     * rows do not count.
     */
    private boolean hasQuoteList(OnlineWorkspaceListItem wsItem) {
        boolean hasQuoteList = false;
        List<ListItemConfig> items = treeNodes.getChildren(wsItem);
        ListItemConfig item;

        for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
            item = items.get(itemIndex);

            if (item instanceof QuoteListItem) {
                hasQuoteList = true;
                break;
            }
        }

        return hasQuoteList;
    }

    /**
     * Adds a quote list to the workspace that owns the tapped add row. The name is trimmed and an
     * empty one shows an error; duplicates are checked in addQuoteList.
     */
    private void showAddQuoteListDialog(final SectionItem quoteItem) {
        final InputDialog inputDialog = new InputDialog(getActivity());
        inputDialog.setTitle("Add new online quotelist");
        inputDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                              getString(R.string.ok),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      String name = ((InputDialog) dialog).getText().trim();

                                      if (name.length() > 0) {
                                          addQuoteList(name, quoteItem);
                                      }
                                      else {
                                          showQuoteListNameEmptyMessage();
                                      }
                                  }
                              });
        inputDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                              getString(R.string.cancel),
                              null);
        inputDialog.show();
    }

    private void showQuoteListExistsMessage() {
        getBaseApplication().showErrorDialog(getActivity(), "There is already an online quote list.");
    }

    private void showWorkspaceNameEmptyMessage() {
        getBaseApplication().showErrorDialog(getActivity(), "The workspace name cannot be empty.");
    }

    private void showQuoteListNameEmptyMessage() {
        getBaseApplication().showErrorDialog(getActivity(), "The quote list name cannot be empty.");
    }

    /**
     * The add row's parent in the index is its workspace row. The new group is created in the
     * model and its quotes refreshed with the default field codes before the task runs. Its row,
     * shown with an adding subtitle, goes just before the add row, so new lists come last.
     */
    private void addQuoteList(final String name, final SectionItem item) {
        OnlineWorkspaceListItem wsItem = (OnlineWorkspaceListItem) treeNodes.getParentOf(item);
        OnlineWorkspace workspace;

        workspace = wsItem.getWorkspace();

        if (!workspace.containsId(name)) {
            AbstractCommonApplication activity = (AbstractCommonApplication) getBaseApplication();
            NewsFeedRequest request = activity.getSessionState();
            AppContext context = activity.getAppManager();
            String languageCode = context.getLanguageCode();
            String accountCode = getAccountCode();
            FeedManager feedManager = context.getSession();
            WorkspaceItem quoteGroupItem = workspace.addGroupWithItem(name, null, languageCode, accountCode);
            Collection<Short> quoteFields = OnlineQuoteList.defaultCodes();
            
            quoteGroupItem.getBasicWorkspace().refreshQuotes(quoteFields, feedManager, activity.getFieldCodes());
            
            String loadingQuoteListText = getString(R.string.adding_quote_list);
            QuoteListItem quoteListItem = new QuoteListItem(wsItem.getAction(), quoteGroupItem.getGroup(), loadingQuoteListText);
            List<ListItemConfig> siblings = treeNodes.getChildren(wsItem);
            // The first child is where a No quotelists placeholder sits; that placeholder is
            // dropped once a real quote list is added.
            ListItemConfig sibling = siblings.get(0);
            
            if (sibling instanceof TitledListItem) {
                treeNodes.remove(sibling);
            }

            treeNodes.insertBefore(wsItem, quoteListItem, item);

            WorkspaceLoadTask task =
                    new WorkspaceLoadTask(getActivity(), getAccountCode(), quoteGroupItem, quoteListItem) {
                        @Override
                        protected void handleResult(Exception error, QuoteListItem item, String oldName) {
                            onQuoteListAdded(error, item, oldName);
                        }
                    };

            task.execute(getBaseApplication().getExecutor());
        }
        else {
            showQuoteListExistsMessage();
        }
    }

    private void onQuoteListAdded(Exception error, QuoteListItem quoteListItem,
                                  String loadedQuoteListName) {
        OnlineWorkspaceListItem wsItem;
        OnlineWorkspaceQuoteList quoteList;
        
        quoteListItem.setSubtitle(null);
        
        // Failure undoes addQuoteList: the group leaves the workspace, the row leaves the tree,
        // and the placeholder comes back if the workspace now has no quote list rows.
        if (error != null || loadedQuoteListName == null)
        {
            // The parent is read before the row is removed from the index.
            wsItem = (OnlineWorkspaceListItem) treeNodes.getParentOf(quoteListItem);
            quoteList = quoteListItem.getQuoteList();

            wsItem.getWorkspace().removeGroup(quoteList);
            treeNodes.remove(quoteListItem);

            if (!hasQuoteList(wsItem)) {
                List<ListItemConfig> children = treeNodes.getChildren(wsItem);
                ListItemConfig placeholder = createNoQuoteListsPlaceholder();
                
                if (children.size() > 0) {
                    treeNodes.insertBefore(wsItem, placeholder, children.get(0));
                }
                else {
                    treeNodes.addUnder(wsItem, createNoQuoteListsPlaceholder());
                }
            }

            treeNodes.notifyChanged();
            
            getBaseApplication().showErrorDialog(getActivity(), "Failed to add the online quote list.");
        }
        else {
            // The server's UID is stored as the name before the instruments screen opens, since that
            // screen receives it as quoteListCode.
            quoteListItem.getQuoteList().setName(loadedQuoteListName);
            notifyItemChanged(quoteListItem);
            
            openQuoteListInstruments(quoteListItem);
        }
    }

    /**
     * Adds a workspace beside the tapped add row. The name is trimmed and an empty one shows an
     * error; duplicates are checked in addWorkspace.
     */
    private void showAddWorkspaceDialog(final SectionItem item) {
        final InputDialog inputDialog = new InputDialog(getActivity());
        inputDialog.setTitle("Add new online workspace");
        inputDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                              getString(R.string.ok),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      String name = ((InputDialog) dialog).getText().trim();

                                      if (name.length() > 0) {
                                          addWorkspace(name, item);
                                      }
                                      else {
                                          showWorkspaceNameEmptyMessage();
                                      }
                                  }
                              });
        inputDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                              getString(R.string.cancel),
                              null);
        inputDialog.show();
    }
    
    /**
     * Finds the Online workspaces toggle among the given rows and returns -1 if it is absent.
     * addWorkspace uses this index as the start of the user workspace rows.
     */
    private int findOnlineWorkspaceIndex(List<ListItemConfig> workspaces) {
        ListItemConfig customItem;
        String onlineWorkspacesLabel = getOnlineWorkspacesLabel();

        for (int i = 0; i < workspaces.size(); i++) {
            customItem = workspaces.get(i);

            if (customItem instanceof ToggleQuoteItem &&
                customItem.getTitle().equals(onlineWorkspacesLabel)) {
                return i;
            }
        }
        
        return -1;
    }

    private void showWorkspaceExistsMessage() {
        getBaseApplication().showErrorDialog(getActivity(), "There is already an online workspace.");
    }
    
    /**
     * Adds the workspace to the model and tree at once, then creates it on the server with
     * WorkspaceQuoteListTask. The rows scanned are the siblings of the tapped add row, which begin
     * with the Online workspaces toggle followed by the workspace rows.
     */
    private void addWorkspace(final String name, final SectionItem item) {
        final LevelIndex<ListItemConfig> treeItems = treeNodes;
        final ListItemConfig addItem = item;
        final ListItemConfig parent = treeItems.getParentOf(addItem);
        final List<ListItemConfig> items = treeItems.getChildren(parent);
        final int circleIndex = findOnlineWorkspaceIndex(items);
        final ToggleQuoteItem circleItem = (ToggleQuoteItem) items.get(circleIndex);

        ListItemConfig workspace;
        boolean exists = false;

        // The name check ignores case and covers every workspace row after the toggle in this
        // sibling list.
        for (int i = circleIndex + 1; i < items.size() && !exists; i++) {
            workspace = items.get(i);

            if (workspace instanceof OnlineWorkspaceListItem
                    && workspace.getTitle().equalsIgnoreCase(name)) {
                exists = true;
            }
        }

        if (!exists) {
            AbstractCommonApplication activity = (AbstractCommonApplication) getBaseApplication();
            NewsFeedRequest request = activity.getSessionState();
            AppContext context = activity.getAppManager();
            String languageCode = context.getLanguageCode();
            String accountCode = getAccountCode();
            FeedManager feedManager = context.getSession();
            CodeMap codeLookup = activity.getFieldCodes();
            // The new workspace starts with one default quote list, filled locally with the
            // default field codes before any task runs.
            OnlineWorkspace ws2 = new OnlineWorkspace(null, name, false);
            WorkspaceItem quoteGroupItem = ws2.addGroupWithItem("Quote list", null, languageCode, accountCode);
            Collection<Short> quoteFields = OnlineQuoteList.defaultCodes();
            
            // The default quote list is the first group of the new workspace (onWorkspaceAdded
            // reads it back as groups.get(0)); its base field is its first column.
            quoteGroupItem.setBaseFieldIndex(Integer.valueOf(0));
            quoteGroupItem.addItems(quoteFields, feedManager, codeLookup);
            
            String onlineWorkspacesLabel = getOnlineWorkspacesLabel();

            // Walks back from the end and removes a titled row that directly follows the Online
            // workspaces row, the position where the No workspaces placeholder goes. The loop
            // stops at index 1 because it reads the row before.
            for (int i = items.size() - 1; i > 0; i--) {
                workspace = items.get(i);

                if (workspace instanceof TitledListItem
                        && items.get(i - 1).getTitle().equals(onlineWorkspacesLabel)) {
                    treeItems.remove(workspace);
                    break;
                }
            }
            
            String loadingWorkspaceText = getString(R.string.adding_workspace);
            OnlineWorkspaceListItem wsItem2 = new OnlineWorkspaceListItem(circleItem, ws2, loadingWorkspaceText);
            ListItemConfig beforeItem = addItem;
            String itemName;

            // Picks the insertion point: the first workspace row whose title sorts after the new
            // name, ignoring case, or else the add row. Example: with Alpha and Gamma, a new beta
            // goes before Gamma; with only Alpha, it goes just before the add row. The loop stops
            // at the add row, so superuser rows after it are never chosen.
            for (int i = circleIndex + 1; i < items.size() && items.get(i) != addItem; i++) {
                workspace = items.get(i);

                if (workspace instanceof OnlineWorkspaceListItem) {
                    itemName = workspace.getTitle();

                    if (itemName.compareToIgnoreCase(name) > 0) {
                        beforeItem = workspace;
                        break;
                    }
                }
            }

            treeItems.insertBefore(parent, wsItem2, beforeItem);
            // The default quote list row goes under the new workspace row; both show the adding
            // subtitle until the task returns.
            QuoteListItem quoteListItem = new QuoteListItem(circleItem, quoteGroupItem.getGroup(), loadingWorkspaceText);
            treeItems.addUnder(wsItem2, quoteListItem);

            WorkspaceQuoteListTask task =
                    new WorkspaceQuoteListTask(getActivity(), getAccountCode(), quoteGroupItem, wsItem2, quoteListItem) {
                        @Override
                        protected void handleResult(Exception error, OnlineWorkspaceListItem workspaceItem,
                                    QuoteListItem quoteListItem, String newWorkspaceName,
                                    String newQuoteListName) {
                            onWorkspaceAdded(error, workspaceItem, quoteListItem, newWorkspaceName, newQuoteListName);
                        }
                    };

            task.execute(context.getExecutor());
        }
        else {
            showWorkspaceExistsMessage();
        }
    }

    /**
     * Clears both busy subtitles, then either undoes the new workspace or adopts the names the
     * task returned. A missing name counts as failure, just like an error.
     */
    private void onWorkspaceAdded(Exception error,
                                  OnlineWorkspaceListItem wsItem,
                                  QuoteListItem quoteListItem,
                                  String newWorkspaceName,
                                  String newQuoteListName) {
        List<OnlineWorkspaceQuoteList> groups;
        OnlineWorkspaceQuoteList defQuoteList;
        ListItemConfig workspaceParent;
        List<ListItemConfig> children;
        ListItemConfig addQuoteListItem;
        ListItemConfig prevItem = null;
        ListItemConfig nextItem = null;
        
        wsItem.setSubtitle(null);
        quoteListItem.setSubtitle(null);
        
        OnlineWorkspace workspace = wsItem.getWorkspace();        
        groups = workspace.getGroups();
        // The first group is the default quote list created in addWorkspace.
        defQuoteList = groups.get(0);
        
        if (error != null || newWorkspaceName == null || newQuoteListName == null) {
            workspaceParent = treeNodes.getParentOf(wsItem);
            children = treeNodes.getChildren(workspaceParent);

            // Finds the rows just before and after the new workspace row while it is still in the
            // index; the row before is the toggle or another workspace.
            for (int i = 0; i < children.size() && prevItem == null; i++) {
                addQuoteListItem = children.get(i);
                
                if (addQuoteListItem == wsItem) {
                    prevItem = children.get(i - 1);
                    nextItem = i + 1 < children.size() ? children.get(i + 1) : null;
                }
            }

            treeNodes.remove(wsItem);
            
            // When the failed workspace was the only one, the row before it is the Online
            // workspaces row and the next row is not a workspace, so the No workspaces placeholder
            // is put back after it.
            if (prevItem instanceof TitledListItem &&
                prevItem.getTitle().equals(getOnlineWorkspacesLabel())) {
                if (!(nextItem instanceof OnlineWorkspaceListItem)) {
                    treeNodes.insertAfter(workspaceParent, createNoWorkspacesPlaceholder(), prevItem);
                }
            }
            
            treeNodes.notifyChanged();
            getBaseApplication().showErrorDialog(getActivity(), "Failed to add the online workspace.");
        }
        else {
            // Success adopts the returned names and registers the workspace as a tab of the user
            // workspaces. It then adds the add-quote-list row under the workspace and opens the
            // new default list.
            workspace.setName(newWorkspaceName);
            defQuoteList.setName(newQuoteListName);
            notifyWorkspaceChanged(wsItem);

            QuoteListTemplate provider = getDataService().getUserWorkspaces();
            provider.addTab(workspace);

            treeNodes.addUnder(wsItem, createAddQuoteListItem());
            openQuoteListInstruments(quoteListItem);
        }
    }

    /**
     * Every change redraws the whole tree through the index's notifyChanged.
     */
    private void notifyItemChanged(ListItemConfig listItem) {
        treeNodes.notifyChanged();
    }
    
    private void notifyWorkspaceChanged(OnlineWorkspaceListItem item) {
        treeNodes.notifyChanged();
    }

    /**
     * Opens the instruments screen through the application's pending action, not directly, with
     * this fragment as the result target and request code 1. The three extras are the ones
     * handleResultIntent reads.
     */
    private void openQuoteListInstruments(QuoteListItem quoteListItem)
    {
        AbstractCommonApplication application = (AbstractCommonApplication) getActivity().getApplication();
        Intent intent;
        OnlineWorkspaceQuoteList quoteList = quoteListItem.getQuoteList();
        ActivityResultRequest pendingAction = null;

        intent = new Intent(getActivity(), OnlineWorkspaceQuoteListInstrumentsActivity.class);
        intent.putExtra("ACTION_BAR_DISPLAY_OPTIONS", 14);
            
        // The names of the quote list and its workspace, not their ids or descriptions, identify
        // the list to the next screen.
        intent.putExtra("quoteListCode", quoteList.getName());
        intent.putExtra("parentQuoteListCode", quoteList.getParent().getName());
        intent.putExtra("IsSuperUserQuoteList", quoteList.getParent().isReadOnly());
            
        pendingAction = new ActivityResultRequest(this, intent, Integer.valueOf(1));
        application.setPendingAction(pendingAction);
    }

    private ToggleQuoteItem createSuperuserWorkspace() {
        return new ToggleQuoteItem("Superuser workspaces", false);
    }

    private ToggleQuoteItem createOnlineWorkspace() {
        // Redraws the tree after each expand or collapse of the Online workspaces section.
        return new ToggleQuoteItem(getOnlineWorkspacesLabel(), true) {
            @Override
            protected void toggleExpanded() {
                super.toggleExpanded();

                treeNodes.notifyChanged();
            }
        };
    }

    /**
     * Placeholder rows are titled items. addWorkspace and onWorkspaceAdded recognise this one by
     * its type and its position after the Online workspaces row, not by its text.
     */
    private TitledListItem createNoWorkspacesPlaceholder() {
        return new TitledListItem(true, "No workspaces");
    }

    private TitledListItem createNoQuoteListsPlaceholder() {
        return new TitledListItem(true, "No quotelists");
    }

    /**
     * Reloads at once when the view exists. Before createListView has run, the reload is stored
     * and runs in onResume.
     */
    public void scheduleReload() {
        if (treeView == null) {
            pendingLoadAction = new Runnable() {
                @Override
                public void run() {
                    reloadTree();
                }
            };
        }
        else {
            reloadTree();
        }
    }

    /**
     * Rebuilds from the user and superuser workspaces the manager currently holds.
     */
    private void reloadTree() {
        OnlineWorkspaceManager dataService = getDataService();
        buildTree(dataService.getUserWorkspaces().getTabs(),
                  dataService.getSuperUserWorkspaces().getTabs());
    }

    /**
     * Discards all rows and node state and rebuilds in this order: the Online workspaces toggle
     * with its workspaces, the add-workspace row, then, when canRefresh() is true, the Superuser
     * workspaces toggle with its workspaces.
     */
    private void buildTree(List<OnlineWorkspace> workspaces, List<OnlineWorkspace> superWorkspaces) {
        treeStateManager.clearAll();        
        treeNodes = new LevelIndex<ListItemConfig>(treeStateManager);

        ToggleQuoteItem circleItem = createOnlineWorkspace();
        treeNodes.addAtLevel(circleItem, 0);
        addWorkspaceNodes(circleItem, workspaces);

        SectionItem addItem = new SectionItem(getAddWorkspaceLabel());
        treeNodes.addAtLevel(addItem, 0);

        if(canRefresh()){
            ToggleQuoteItem triangleItem = createSuperuserWorkspace();
            treeNodes.addAtLevel(triangleItem, 0);
            addWorkspaceNodes(triangleItem, superWorkspaces);
        }
    }

    /**
     * Adds workspace rows in order of description, ignoring case. Each is followed by its quote
     * list rows (or a No quotelists placeholder if it has none) and by an add-quote-list row
     * unless it is read-only. An empty list yields one No workspaces placeholder.
     */
    private void addWorkspaceNodes(ToggleQuoteItem parent, List<OnlineWorkspace> workspaces) {
        if (workspaces.size() > 0) {
            // Sorting a copy leaves the manager's list in its own order.
            List<OnlineWorkspace> sortedWorkspaces = new ArrayList<OnlineWorkspace>(workspaces);
            
            if (sortedWorkspaces.size() > 1) {
                Collections.sort(sortedWorkspaces, new Comparator<OnlineWorkspace>() {
                    @Override
                    public int compare(OnlineWorkspace o1, OnlineWorkspace o2) {
                        return compareByName(o1, o2);
                    }
                    
                    public int compareByName(OnlineWorkspace lhs, OnlineWorkspace rhs) {
                        return lhs.getDescription().compareToIgnoreCase(rhs.getDescription());
                    }
                });
            }
            
            OnlineWorkspace workspace;
            OnlineWorkspaceListItem workspaceItem;
            QuoteListItem quoteListItem;
            OnlineWorkspaceQuoteList quoteList;
            List<OnlineWorkspaceQuoteList> quoteLists;
            
            for (int i = 0; i < sortedWorkspaces.size(); i++) {
                workspace = sortedWorkspaces.get(i);
                workspaceItem = new OnlineWorkspaceListItem(parent, workspace);
                // Workspace rows go in at level 0 beside the toggle, not under it. The level 1
                // rows that follow nest under the workspace just added, which is how
                // getChildren(wsItem) finds them later.
                treeNodes.addAtLevel(workspaceItem, 0);
                quoteLists = workspace.getGroups();

                if (quoteLists.size() > 0) {
                    for (int j = 0; j < quoteLists.size(); j++) {
                        quoteList = quoteLists.get(j);
                        quoteListItem = new QuoteListItem(parent, quoteList, null);
                        treeNodes.addAtLevel(quoteListItem, 1);
                    }
                }
                else {
                    treeNodes.addAtLevel(createNoQuoteListsPlaceholder(), 1);
                }
                
                if(!workspace.isReadOnly()){
                    treeNodes.addAtLevel(createAddQuoteListItem(), 1);
                }
            }
        }
        else {
            treeNodes.addAtLevel(createNoWorkspacesPlaceholder(), 0);
        }
    }

    private SectionItem createAddQuoteListItem() {
        return new SectionItem(getAddQuoteListLabel());
    }

    /**
     * The account code passed to every task is the key of the application's story client.
     */
    private String getAccountCode() {
        AbstractCommonApplication baseApp =
                                  (AbstractCommonApplication) getBaseApplication();
        return baseApp.getStoryClient().getKey();
    }

    /**
     * These strings are both row titles and row identities, because the click handler and
     * findOnlineWorkspaceIndex compare titles against them.
     */
    private String getAddWorkspaceLabel() {
        return "Add new online workspace";
    }

    private String getAddQuoteListLabel() {
        return "Add new online quotelist";
    }

    private String getOnlineWorkspacesLabel() {
        return "Online workspaces";
    }

    @Override
    public String getFragmentTag() {
        return "Workspaces";
    }
}
