/*
 * Lets the user edit which quote symbols and which fields a workspace shows, using two pairs of
 * linked tree lists. onCreate reads the workspace from the intent extras and pushes it to
 * AppNavigator. When the "com.veldefen.user_wk_market" extra is set, it also builds a list spinner
 * backed by a CustomDialog; it then builds the four trees and the action-bar mode spinner. The
 * mode spinner switches between the quotes pair (quotesTree/activeTree) and the fields pair
 * (selectedTree/secondSelectedTree). Up and back both go through confirmAndFinish, whose Save path
 * calls saveChanges to write tree order back into the workspace and then starts SyncQuoteListTask
 * with the returned bitmask.
 */
package com.veldefen.ui.quotelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.actionbar.ActionBarView;
import com.veldefen.ui.views.HoloSpinner;
import com.veldefen.ui.views.HoloSpinnerItem;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import unnamed.AlertListView;
import unnamed.QuoteSource;
import unnamed.AppNavigator;
import unnamed.CodeMap;
import unnamed.ColorStyle;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.FeedManager;
import unnamed.ItemDescriptor;
import unnamed.ItemList;
import unnamed.ItemLookup;
import unnamed.LocalQuoteListNestedLoadTask;
import unnamed.PopupMenuItem;
import unnamed.NodeTreeAdapter;
import unnamed.QuoteBook;
import unnamed.QuoteGroup;
import unnamed.QuoteRow;
import unnamed.QuoteSymbol;
import unnamed.R;
import unnamed.SequenceCounter;
import unnamed.SyncQuoteListTask;
import unnamed.UserAccount;
import unnamed.Workspace;
import unnamed.WorkspaceBase;

/**
 * Abstract base whose protected, non-final methods (getQuoteFromBundle, formatItemName,
 * onPositionChanged, getFilterOptions, runSaveTask, saveSymbolCodes and the change checks) can be
 * overridden by subclasses.
 */
public abstract class EditQuotesActivity
    extends BaseActivity {

  /**
   * Read from the intent extras in onCreate. Only when it is true are listSpinner and
   * selectionDialog created, so both stay null otherwise, and setEditMode checks listSpinner for
   * null.
   */
  private boolean platinumUserWkMarket = false;
  /**
   * Inflated from its ViewStub once in onCreate and kept hidden; showLoading and hideLoading
   * toggle it around the nested load task in performSave.
   */
  private View loadingView;

  protected TreeViewList quotesTree;
  protected TreeViewList activeTree;

  private TreeViewList selectedTree;
  private TreeViewList secondSelectedTree;

  /**
   * quotesAdapter holds the visible symbols and activeAdapter the hidden ones. activeAdapter is
   * replaced whenever another list is chosen or buildActiveList runs, so the search filter and
   * saveChanges act on the latest one.
   */
  public NodeTreeAdapter quotesAdapter;
  protected NodeTreeAdapter activeAdapter;
  private NodeTreeAdapter selectedAdapter;
  private NodeTreeAdapter secondSelectedAdapter;

  /**
   * searchEdit filters activeAdapter and secondSearchEdit filters secondSelectedAdapter; each is
   * shown only with its own tree pair.
   */
  private EditText searchEdit;
  private EditText secondSearchEdit;

  protected WorkspaceBase quoteList;
  protected QuoteSource iconCache;

  public HoloSpinner listSpinner;
  public CustomDialog selectionDialog;

  protected EditQuotesActivity() {}

  /**
   * Final so subclasses cannot change the order: quoteList must be set before initTrees, because
   * bindAdapters builds every row list from it. loadingView must exist before any load task calls
   * showLoading.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isActivityVisible()) {
      setContentView(R.layout.activity_edit_quotes);

      final Bundle extras = getIntent().getExtras();
      // Without extras there is no workspace to edit, so the activity closes immediately and
      // nothing else is set up.
      if (extras == null) {
        finish();
      } else {
        quoteList = getQuoteFromBundle(extras);
        QuoteGroup workspace = quoteList.getBasicWorkspace();
        AppNavigator.getInstance().pushWorkspace(quoteList);
        final ColorStyle theme = getAppInstance().getColorStyle();
        findViewById(R.id.edit_quotes_root).setBackgroundColor(theme.startColor());

        // One SequenceCounter is shared by every QuoteRow that buildTreeItems creates.
        iconCache = new SequenceCounter();

        // The stub is inflated only when loadingView is still null; inflation replaces the stub in
        // the layout, so a second inflate could not find it.
        if (this.loadingView == null) {
          this.loadingView = ((ViewStub)findViewById(R.id.loading_stub))
              .inflate();
          loadingView.setVisibility(View.GONE);
        }

        platinumUserWkMarket = getIntent().getExtras().getBoolean("com.veldefen.user_wk_market", false);
        //prepare layout for W/K market
        if (platinumUserWkMarket) {
          TextView textView = (TextView)findViewById(R.id.quotes_title);
          if (BaseApplication.regularTypeface != null) {
            textView.setTypeface(BaseApplication.regularTypeface);
          }
          // The workspace with id "My List" gets a localized title; every other workspace shows
          // its display name.
          if (workspace.getId().equals("My List")) {
            textView.setText(getString(R.string.my_list));
          } else {
            textView.setText(workspace.getDisplayName());
          }
          findViewById(R.id.quotes_subheader).setVisibility(View.GONE);
          selectionDialog = new CustomDialog(this);
          listSpinner = (HoloSpinner)this.findViewById(R.id.list_spinner);
          // Converts 48dp to pixels and sets both the minimum height and the layout height; for
          // example, a density of 2.0 gives 96 px.
          listSpinner.setMinimumHeight( (int)(48 * BaseApplication.density));
          listSpinner.getLayoutParams().height = (int)(48 * BaseApplication.density);
          this.initListSpinner();
        }
        // end preparing layout for W/K market

        initTrees();

        setupActionBar();
      }
    }
  }

  @Override
  public final void goUp(View view) {
    // Up and back share the same unsaved-changes check.
    confirmAndFinish();
  }

  @Override
  public final void onBackPressed() {
    confirmAndFinish();
  }

  /**
   * When changes exist, finish runs only after the user picks Save (after the sync task) or
   * Discard. Without changes it finishes at once.
   */
  private void confirmAndFinish() {
    if (hasUnsavedChanges()) {
      showSaveConfirm(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      });
    } else {
      finish();
    }
  }

  /**
   * Finds the session entry for the "quoteListCode" feed code and takes the element at
   * "itemPosition"; a missing int extra reads as 0, the Bundle default.
   */
  protected WorkspaceBase getQuoteFromBundle(Bundle extras) {
    String feedCode = extras.getString("quoteListCode");
    int position = extras.getInt("itemPosition");
    return quoteManager.getSession().findEntry(feedCode).get(position);
  }

  /**
   * Offers only workspaces whose group is not pinned, not "My List", has position -1, and is
   * neither loaded nor editable. The same adapter backs both listSpinner and selectionDialog.
   */
  private ArrayAdapter<WorkspaceBase> createQuoteAdapter() {

    List<WorkspaceBase> quoteLists = new ArrayList<WorkspaceBase>();
    FeedManager manager = quoteManager.getSession();
    for (int i = 0; i < manager.getCount(); i++) {
      WorkspaceBase ws = manager.getFeedRefAt(i);
      QuoteGroup entry = ws.getBasicWorkspace();
      if (!entry.isPinned() &&
          !entry.getId().equals("My List") &&
          entry.getPosition() == -1 &&
          !entry.isLoaded() && !entry.isEditable()) {
        quoteLists.add(ws);
      }
    }
    ArrayAdapter<WorkspaceBase> adapter = new ArrayAdapter<WorkspaceBase>(this, android.R.layout.simple_list_item_single_choice, quoteLists) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

          WorkspaceBase workspace = getItem(position);
          QuoteGroup entry = workspace.getBasicWorkspace();
          LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View view;

          // One getView serves two places. While the dialog is closed, it draws the spinner's
          // collapsed title with the theme color and bold face. While the dialog is open, it draws
          // a single-choice dialog row instead.
          if (!selectionDialog.isShowing() ) {
            view = inflater.inflate(R.layout.spinner_title_item, parent, false);
            ColorStyle theme = getAppInstance().getColorStyle();
            TextView textView = (TextView)view;
            textView.setTextColor(theme.resolveColorD());
            textView.setText( entry.getDisplayName());
            if (BaseApplication.boldTypeface != null) {
              textView.setTypeface(BaseApplication.boldTypeface);
            }
            int orientation = getBaseContext().getResources().getConfiguration().orientation;

            // On screens that are not large, the title is limited to spinner_max_ems in portrait;
            // in landscape, 300 ems lets long names show almost in full.
            if (!BaseApplication.largeScreen) {
              int maxChars = (int) getResources().getDimension(R.dimen.spinner_max_ems);
              if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                textView.setMaxEms(maxChars);
              } else {
                textView.setMaxEms(300);
              }
            }
          } else {
            //Custom dialog view for quotes list
            view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            TextView textView = (TextView)view.findViewById(android.R.id.text1);
            textView.setText(entry.getDisplayName());
            textView.setTextColor(getResources().getColor(R.color.dialog_item_text));
            if (BaseApplication.regularTypeface != null) {
              textView.setTypeface(BaseApplication.regularTypeface);
            }
          }
          return view;
        }
    };
    adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
    return adapter;
  }

  protected void initListSpinner() {
    ArrayAdapter<WorkspaceBase> adapter = createQuoteAdapter();
    listSpinner.setAdapter(adapter);
    listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        onQuoteItemSelected(parent, view, position, id);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // Replaces the spinner's own dropdown. DOWN sets the pressed state and UP clears it and opens
    // selectionDialog with the current position checked; both return true, so the spinner never
    // handles those taps itself. CANCEL only clears the pressed state.
    listSpinner.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            listSpinner.setPressed(false);
          }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
          listSpinner.setPressed(false);
          selectionDialog.show();
          selectionDialog.setCheckedItem(listSpinner.getSelectedItemPosition());
          return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          listSpinner.setPressed(true);
          return true;
        }
        return false;
      }
    });
    // A dialog click dismisses the dialog and moves the spinner selection. The spinner's
    // item-selected listener then reloads the active tree, but only when the position actually
    // changes.
    selectionDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        selectionDialog.dismiss();
        listSpinner.setSelection(which);
      }
    });
    // Pre-checks the spinner's current position so the dialog opens on the shown list.
    selectionDialog.setCheckedItem(listSpinner.getSelectedItemPosition());
  }

  /**
   * Chooses one of three paths for the chosen workspace. If its QuoteBook exists and the visible
   * map size differs from the group version, the active tree is rebuilt from that book right away.
   * Otherwise, a group with changes is shown through showQuoteTrees. Anything else is loaded in
   * the background by performSave first.
   */
  private void onQuoteItemSelected(AdapterView<?> parent, View view, int position, long id) {
    Workspace selectedItem = (Workspace)parent.getItemAtPosition(position);
    QuoteGroup selectedWorkspace = selectedItem.getBasicWorkspace();
    QuoteBook book = selectedItem.getChanges();
    if (book != null && book.getVisibleMap().size() != selectedWorkspace.getVersion()) {
      List<QuoteRow> treeItems = new ArrayList<QuoteRow>();
      // Visible symbols come first and hidden ones follow, all with position -1.
      treeItems.addAll(buildTreeItems(book.getVisibleMap(), false, -1));
      treeItems.addAll(buildTreeItems(book.getHiddenMap(), false, -1));
      activeAdapter = new NodeTreeAdapter(this, treeItems, true);
      activeTree.setAdapter(activeAdapter);
      AlertListView.styleSelector(activeTree);
    } else {
      if (selectedItem.getWorkspaceGroup().hasChanges()) {
        showQuoteTrees(selectedItem);
      } else {
        this.performSave(selectedItem);
      }
    }
  }

  /**
   * Called after each mode-spinner selection with that position; this base version does nothing.
   */
  protected void onPositionChanged(int position) {}

  /**
   * Save hands the action to saveThenRun, so it runs after the sync task; Discard runs it at once
   * without saving.
   */
  protected void showSaveConfirm(final Runnable action) {
    String message = getString(R.string.save_changes_message);

    CustomDialog confirm = new CustomDialog(this);
    confirm.setIconRes(android.R.drawable.ic_dialog_alert);
    confirm.setTitle(R.string.save_changes_title);
    confirm.setMessage(message);

    confirm.setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.save,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            saveThenRun(action);
          }
        });

    confirm.setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.discard,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            action.run();
          }
        });

    confirm.show();
  }

  private void saveThenRun(final Runnable action) {
    // saveChanges returns 0 when nothing was persisted, and only a nonzero mode starts the sync
    // task that later runs the action.
    int mode = saveChanges();
    if (mode != 0) {
      runSaveTask(mode, action);
    }
  }

  /**
   * The mode bitmask (2 for quotes, 4 for fields, 6 for both) and the follow-up action go to
   * SyncQuoteListTask on the app's executor, with quoteList cast to Workspace.
   */
  protected void runSaveTask(int mode, Runnable action) {
    new SyncQuoteListTask(this, mode, (Workspace)quoteList, action, false).execute(getAppInstance().getExecutor());
  }

  private TreeViewList findTreeView(int id) {
    TreeViewList treeView = (TreeViewList)findViewById(id);
    AlertListView.styleSelector(treeView);
    return treeView;
  }

  protected void initTrees() {
    // Each tree gets the shared selector style as it is looked up.
    this.quotesTree = findTreeView(R.id.quotes_tree);
    this.activeTree = findTreeView(R.id.active_tree);
    this.selectedTree = findTreeView(R.id.selected_tree);
    this.secondSelectedTree = findTreeView(R.id.second_selected_tree);

    // The search listeners read the adapter fields when text changes, not when they are attached,
    // so setting them up before bindAdapters is fine.
    setupSearchFields();

    // Trees are linked in pairs: quotes with active, and selected with second selected. The
    // right-hand tree of each pair turns dragging on for the pair.
    activeTree.selectable = true;
    activeTree.draggable = true;
    activeTree.expandable = true;
    // Only activeTree is also selectable and expandable; linkedTree is set in both directions for
    // each pair.
    activeTree.linkedTree = quotesTree;

    secondSelectedTree.draggable = true;
    secondSelectedTree.linkedTree = selectedTree;

    quotesTree.linkedTree = activeTree;
    selectedTree.linkedTree = secondSelectedTree;

    // The record source supplies the field descriptors for both field trees.
    bindAdapters(quoteList, loadingView, quoteManager.getRecordSource());
  }

  private NodeTreeAdapter createTreeAdapter(List<QuoteRow> rows, boolean editable) {
    return new NodeTreeAdapter(this, rows, editable);
  }

  private void setupSearchFields() {
    ColorStyle theme = getAppInstance().getColorStyle();
    // A single tinted search icon is built and placed at the end of both search fields.
    Drawable iconSearch = DrawableUtils.createTintedDrawable(R.drawable.ic_search,
        theme.resolveColorA());

    searchEdit = (EditText)this.findViewById(R.id.search_edit);
    searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, iconSearch, null);
    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Goes through the field on every keystroke, so an activeAdapter replaced after list
        // selection is the one filtered.
        EditQuotesActivity.this.activeAdapter.applyFilter(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    secondSearchEdit = (EditText)this.findViewById(R.id.second_search_edit);
    secondSearchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, iconSearch, null);
    secondSearchEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        EditQuotesActivity.this.secondSelectedAdapter.applyFilter(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  /**
   * Builds quotesAdapter (editable false) from the visible map and activeAdapter (editable true)
   * from the hidden map. selectedAdapter holds the workspace's fields in its stored order, and
   * secondSelectedAdapter holds the remaining fields sorted by name. Each tree helper is attached
   * after its adapter is set.
   */
  protected void bindAdapters(WorkspaceBase quoteList, View loadingView, Iterable<ItemDescriptor> itemDescriptors) {
    this.quotesAdapter = createTreeAdapter(buildQuoteItems(), false);
    this.activeAdapter = createTreeAdapter(buildSecondItems(), true);
    this.selectedAdapter = createTreeAdapter(buildSelectedItems(itemDescriptors), false);
    this.secondSelectedAdapter = createTreeAdapter(buildSortedItems(itemDescriptors), true);

    quotesTree.setAdapter(quotesAdapter);
    activeTree.setAdapter(activeAdapter);
    selectedTree.setAdapter(selectedAdapter);
    secondSelectedTree.setAdapter(secondSelectedAdapter);

    quotesAdapter.getTreeHelper().attachTo(quotesTree);
    activeAdapter.getTreeHelper().attachTo(activeTree);
    selectedAdapter.getTreeHelper().attachTo(selectedTree);
    secondSelectedAdapter.getTreeHelper().attachTo(secondSelectedTree);
  }

  /**
   * Swaps in a new activeAdapter built from the given symbols and returns its rows; unlike
   * showQuoteTrees, it does not restyle the selector.
   */
  protected final List<QuoteRow> buildActiveList(List<QuoteSymbol> items) {
    List<QuoteRow> treeItems = buildTreeItems(items, false, -1);
    activeAdapter = createTreeAdapter(treeItems, true);
    activeTree.setAdapter(activeAdapter);
    return treeItems;
  }

  /**
   * setupActionBar compares the selected text against these same two strings; an override
   * returning other strings changes no visibility but still reaches onPositionChanged.
   */
  protected List<String> getFilterOptions() {
    List<String> spinnerItems = new ArrayList<String>(2);
    spinnerItems.add(getString(R.string.mode_quotes));
    spinnerItems.add(getString(R.string.mode_fields));
    return spinnerItems;
  }

  private void setupActionBar() {
    HoloSpinner spinner = HoloSpinner.populate(this, getFilterOptions(), new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        HoloSpinnerItem item = (HoloSpinnerItem)view;

        // Matches the selected mode by its visible text rather than by position.
        if (item.getText().equals(getString(R.string.mode_quotes))) {
          findViewById(R.id.quotes_title).setVisibility(View.VISIBLE);
          // The quotes subheader stays hidden in the platinumUserWkMarket layout, matching what
          // onCreate did.
          if (!platinumUserWkMarket) {
            findViewById(R.id.quotes_subheader).setVisibility(View.VISIBLE);
          }
          findViewById(R.id.fields_title).setVisibility(View.GONE);
          findViewById(R.id.fields_subheader).setVisibility(View.GONE);
          // true shows the quotes pair with its search and list spinner; false shows the fields
          // pair.
          setEditMode(true);
        } else if (item.getText().equals(getString(R.string.mode_fields))) {
          findViewById(R.id.quotes_title).setVisibility(View.GONE);
          findViewById(R.id.quotes_subheader).setVisibility(View.GONE);
          findViewById(R.id.fields_title).setVisibility(View.VISIBLE);
          findViewById(R.id.fields_subheader).setVisibility(View.VISIBLE);
          setEditMode(false);
        }
        onPositionChanged(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    }, null, 0);

    PopupMenuItem infoAction = new PopupMenuItem("Info", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The info entry opens the edit_quotes_info text in an HTML dialog.
        showHtmlDialog(R.string.edit_quotes_info);
      }
    });
    infoAction.setIndent(R.drawable.ic_info);

    List<PopupMenuItem> actions = new ArrayList<PopupMenuItem>(1);
    actions.add(infoAction);

    this.setupActionBarWithView(actions, 14, "", new ActionBarView.HomeClickListener() {
      @Override
      public boolean onHomeClick(View v) {
        // Home goes through goUp, so it gets the same save prompt as back.
        goUp(v);
        return true;
      }
    }, spinner);
  }

  /**
   * Loads the chosen workspace in the background with the app's connection settings, field codes,
   * locale source and handler. onPrepare shows the loading view, and onFinished hides it. The
   * trees are shown only when there is no exception and the result is non-null; on failure the
   * active tree stays as it was.
   */
  private void performSave(final Workspace selectedItem) {
    BaseApplication app = getAppInstance();
    Handler handler = app.getHandler();
    QuoteSource appContext = app.getAppManager().getLocale();
    CodeMap codes = app.getFieldCodes();
    UserAccount account = app.getConnectionChecker().getConnectionSettings();
    LocalQuoteListNestedLoadTask task = new LocalQuoteListNestedLoadTask(this, account, codes, selectedItem, appContext, handler) {

      @Override
      public void onFinished(Exception e, Object result) {
        handleLoadResult(e, (Workspace)result);
      }

      @Override
      public void onPrepare() {
        EditQuotesActivity.this.showLoading();
        super.onPrepare();
      }

      protected void handleLoadResult(Exception e, Workspace result) {
        EditQuotesActivity.this.hideLoading();
        if (e == null && result != null) {
          EditQuotesActivity.this.showQuoteTrees(result);
        }
      }
    };
    task.execute(app.getExecutor());
  }

  public final void showLoading() {
    loadingView.setVisibility(View.VISIBLE);
  }

  protected final void hideLoading() {
    loadingView.setVisibility(View.GONE);
  }

  /**
   * Rebuilds only the active tree from the chosen workspace's visible then hidden symbols;
   * getChanges must be non-null here. quotesTree and quoteList are untouched, and saveChanges
   * writes whatever activeAdapter holds into quoteList's hidden map.
   */
  private void showQuoteTrees(WorkspaceBase selectedItem) {
    List<QuoteRow> treeItems = new ArrayList<QuoteRow>();
    QuoteBook book = selectedItem.getChanges();
    treeItems.addAll(buildTreeItems(book.getVisibleMap(), false, -1));
    treeItems.addAll(buildTreeItems(book.getHiddenMap(), false, -1));
    activeAdapter = new NodeTreeAdapter(this, treeItems, true);
    activeTree.setAdapter(activeAdapter);
    AlertListView.styleSelector(activeTree);
  }

  /**
   * Each symbol becomes a QuoteRow with the shared iconCache, the given position and the symbol's
   * name, in iteration order.
   */
  private List<QuoteRow> buildTreeItems(Iterable<QuoteSymbol> items, boolean selectable, int position) {
    List<QuoteRow> treeItems = new ArrayList<QuoteRow>();
    for (QuoteSymbol item : items) {
      treeItems.add(new QuoteRow(iconCache, position, item.getName(), item));
    }
    return treeItems;
  }

  /**
   * With id 1, the list is pre-filled with one null per quoteList item, and each descriptor found
   * in quoteList goes to its findValue slot, so rows follow the workspace's own order. With id -1,
   * descriptors already in quoteList are skipped, leaving only unused fields. Example: quoteList
   * holds ids 7 and 3 with findValue 0 and 1, and descriptors are 3, 5, 7; id 1 gives [7, 3] and
   * id -1 gives [5].
   */
  private List<QuoteRow> buildItemList(int id, Iterable<ItemDescriptor> items, final Set<Integer> excludedIds) {
    List<QuoteRow> treeItems = new ArrayList<QuoteRow>();
    if (id == 1) {
      for (int i = 0; i < quoteList.getItemCount(); i++)
        treeItems.add(null);
    }
    // position counts every descriptor, skipped ones included, so with id -1 a row's index comes
    // from the input order, not the output order.
    int position = -1;
    CodeMap codeMap = getAppInstance().getFieldCodes();
    for (final ItemDescriptor item : items) {
      position += 1;
      if (excludedIds != null && excludedIds.contains(item.getPosition())) {
        continue;
      }
      // The base code is never offered in either list.
      if ((id == -1 && quoteList.hasValue(item.getId())) ||
          codeMap.getBaseCode() == item.getId()) {
        continue;
      }
      int assocIndex = position;
      if (id == 1) {
        if (!quoteList.hasValue(item.getId())) {
          continue;
        }
        assocIndex = quoteList.findValue(item.getId());
      }
      // Looks for a string resource named "f" plus the id, such as "f12"; getIdentifier returns 0
      // when there is none, and then the descriptor's own name is kept.
      int resId = getResources().getIdentifier("f" + item.getId(), "string", getPackageName());
      String name = item.getName();
      if (resId != 0) {
        name = getResources().getString(resId);
      }
      // The key is the numeric id as text, which saveChanges parses back with Short.parseShort.
      QuoteRow quoteRow = new QuoteRow(id, name, String.valueOf(item.getId()), null);
      if (id == 1) {
        treeItems.set(assocIndex, quoteRow);
      } else {
        treeItems.add(quoteRow);
      }
    }
    return treeItems;
  }

  protected List<QuoteRow> buildQuoteItems() {
    return buildTreeItems(quoteList.getChanges().getVisibleMap(), true, 1);
  }

  private List<QuoteRow> buildSecondItems() {
    return buildTreeItems(quoteList.getChanges().getHiddenMap(), false, -1);
  }

  private List<QuoteRow> buildSelectedItems(Iterable<ItemDescriptor> items) {
    return buildItemList(1, items, null);
  }

  private List<QuoteRow> buildSortedItems(Iterable<ItemDescriptor> items) {
    // Fields whose descriptor position appears in the account's selected ids are left out of this
    // list.
    List<QuoteRow> treeItems =
        buildItemList(-1, items, getAppInstance().getConnectionChecker().getAccountSettings().getSettings().getSelectedIds());
    // Sorts case-insensitively by row name, so "abc" and "ABC" compare equal and letter case does
    // not split entries.
    Collections.sort(treeItems, new Comparator() {
      int compareNames(QuoteRow item1, QuoteRow item2) {
        return item1.getName().compareToIgnoreCase(item2.getName());
      }

      @Override
      public int compare(Object item1, Object item2) {
        return compareNames((QuoteRow)item1, (QuoteRow)item2);
      }
    });

    return treeItems;
  }

  /**
   * Clears the target map (hidden when isActive, visible otherwise) and refills it in the tree's
   * key order, looking up each key's row in the adapter's map. Rows without a QuoteSymbol are
   * skipped. Each kept symbol is renamed when formatItemName returns non-null and gets its active
   * flag set.
   */
  private void persistTreeItems(boolean isActive, List<String> keys, HashMap<Object, Object> anIndent) {
    QuoteBook book = quoteList.getChanges();

    ItemList<QuoteSymbol> map;
    if (isActive)
      map = book.getHiddenMap();
    else
      map = book.getVisibleMap();

    map.clear();

    for (int i = 0; i < keys.size(); i++) {
      String key = keys.get(i);
      QuoteRow adapter = (QuoteRow)anIndent.get(key);
      QuoteSymbol symbol = adapter.getQuote();
      if (symbol != null) {
        String newName = formatItemName(isActive, key);
        if (newName != null)
          symbol.setSymbol(newName);
        symbol.setActive(isActive);
        map.add(symbol);
      }
    }
  }

  /**
   * Returning null keeps every symbol's existing name.
   */
  protected String formatItemName(boolean isActive, String key) {
    //Implement in child class
    return null;
  }

  /**
   * Returns a bitmask: 2 when the quote trees were written, 4 when the field order was written, 0
   * when neither; both together give 6.
   */
  protected final int saveChanges() {
    int result = 0;

    if (hasQuoteChanges()) {
      // Both maps are refilled: visible from quotesTree and hidden from activeTree.
      persistTreeItems(false, quotesAdapter.getTreeHelper().getKeys(), quotesAdapter.updateIndentWidth().get(0));
      persistTreeItems(true, activeAdapter.getTreeHelper().getKeys(), activeAdapter.updateIndentWidth().get(0));

      QuoteGroup entry = quoteList.getBasicWorkspace();
      entry.setUpdated(true);

      quotesAdapter.saveState();

      // For a pinned group or "My List", the hidden list just written is cleared again.
      if (entry.isPinned() || (entry.getId().equals("My List"))) {
        quoteList.getChanges().clearHidden();
      }

      // Sets the group's expiry time to the current time in milliseconds.
      entry.setExpiryTime(System.currentTimeMillis());

      result |= 2;
    }

    if (hasSymbolChanges()) {
      // The keys are selectedTree's field ids in displayed order; they are parsed to short codes
      // and stored through saveSymbolCodes.
      List<String> keys = selectedAdapter.getTreeHelper().getKeys();

      final List<Short> codes = new ArrayList<Short>();
      for (String key : keys)
        codes.add(Short.parseShort(key));

      saveSymbolCodes(codes, quoteManager.getSession(),
          quoteManager.getSettings().getFieldCodes());
      selectedAdapter.saveState();
      result |= 4;
    }

    return result;
  }

  protected void saveSymbolCodes(final List<Short> codes, ItemLookup itemLookup,
      CodeMap codeMap) {
    // Adds the codes to quoteList with the session's lookup and the settings' field codes, then
    // marks the group updated so the change is synced.
    quoteList.addItems(codes, itemLookup, codeMap);
    quoteList.getBasicWorkspace().setUpdated(true);
  }

  protected boolean hasQuoteChanges() {
    // A null adapter counts as no change; otherwise the adapter's getIndentWidth flag decides.
    return quotesAdapter != null && quotesAdapter.getIndentWidth();
  }

  protected boolean hasSymbolChanges() {
    return selectedAdapter != null && selectedAdapter.getIndentWidth();
  }

  private boolean hasUnsavedChanges() {
    return hasQuoteChanges() || hasSymbolChanges();
  }

  /**
   * Exactly one pair is visible at a time: quotes mode shows searchEdit, listSpinner and the quote
   * trees, and fields mode shows secondSearchEdit and the field trees.
   */
  private void setEditMode(boolean isEditModeOn) {
    final int quotesVisibility = isEditModeOn ? View.VISIBLE : View.GONE;
    final int fieldsVisibility = isEditModeOn ? View.GONE : View.VISIBLE;
    searchEdit.setVisibility(quotesVisibility);
    if (listSpinner != null) {
      listSpinner.setVisibility(quotesVisibility);
    }

    quotesTree.setVisibility(quotesVisibility);
    activeTree.setVisibility(quotesVisibility);

    secondSearchEdit.setVisibility(fieldsVisibility);
    selectedTree.setVisibility(fieldsVisibility);
    secondSelectedTree.setVisibility(fieldsVisibility);
  }
}
