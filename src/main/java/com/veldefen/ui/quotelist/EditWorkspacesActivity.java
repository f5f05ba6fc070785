/*
 * A screen that decides which tabs are shown. It builds two linked TreeViewLists from
 * AppNavigator's tab items: the left tree holds visible items in tab order, and the right tree
 * holds hidden or available ones sorted by createTabComparator. Rows can be dragged between the
 * two trees, and a search field filters the right tree. Leaving with unsaved changes offers save
 * or discard. Save runs saveWorkspaces on a background thread, and the screen closes only if
 * saveFailed stays false. saveTabs rebuilds and stores the tab list from the node keys each tree's
 * state returns.
 */
package com.veldefen.ui.quotelist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.actionbar.ActionBarView;
import com.veldefen.ui.views.HoloRadioButton;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.editableTabs.TabItem;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.AlertListView;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.AppUtils;
import unnamed.CustomDialog;
import unnamed.FlagDispatcher;
import unnamed.PopupMenuItem;
import unnamed.QuoteGroup;
import unnamed.R;
import unnamed.TreeItem;
import unnamed.TreeNodeInfo;
import unnamed.WorkspaceTreeAdapter;

public class EditWorkspacesActivity extends BaseActivity {
   private EditText searchField;
   private TreeViewList leftTree;
   /**
    * Filled by buildTabItems and shared by both adapters as flagNames. Keys are group ids, group
    * ids with "Parent" appended, or node ids. Values are source URLs or labels.
    */
   private HashMap<String, String> parentByKey = new HashMap<>();
   private WorkspaceTreeAdapter leftAdapter;
   private TreeViewList rightTree;
   private WorkspaceTreeAdapter rightAdapter;
   private TreeStateManager<String> leftState;
   private TreeStateManager<String> rightState;
   /**
    * Written on the save thread and read in the callback posted to the main handler after the
    * save. Each save resets it first.
    */
   private boolean saveFailed;


   public EditWorkspacesActivity() {
      this.leftState = null;
      this.rightState = null;
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // All setup runs only while the activity is visible; otherwise the views, adapters and tree
      // states stay unset.
      if(this.isActivityVisible()) {
         this.setContentView(R.layout.editWorkspaces);
         this.leftState = new InMemoryTreeStateManager<>();
         List<TabItem> tabItems = AppNavigator.getTabItems();
         // Both builds run, and so fill parentByKey, before the map is handed to the adapters
         // below. Each build also renames the TabItems it visits.
         ArrayList<TreeItem> leftItems = this.buildLeftItems(tabItems);
         this.leftAdapter = new WorkspaceTreeAdapter(this, this.leftState, leftItems, 1, "-999L");
         this.rightState = new InMemoryTreeStateManager<>();
         ArrayList<TreeItem> rightItems = this.buildRightItems(tabItems);
         Collections.sort(rightItems, createTabComparator());
         this.rightAdapter = new WorkspaceTreeAdapter(this, this.rightState, rightItems, 2, "-999L");
         this.leftAdapter.flagNames = this.parentByKey;
         this.rightAdapter.flagNames = this.parentByKey;
         this.rightAdapter.showFlags = false;
         this.leftTree = (TreeViewList)this.findViewById(R.id.visibleTabsList);
         this.leftTree.setAdapter(this.leftAdapter);
         AlertListView.styleSelector(this.leftTree);
         this.rightTree = (TreeViewList)this.findViewById(R.id.availableTabsList);
         this.rightTree.setAdapter(this.rightAdapter);
         this.rightTree.draggable = true;
         AlertListView.styleSelector(this.rightTree);
         this.initSearch();
         this.applyTheme();
         // Each tree state is attached only after its tree has its adapter.
         this.leftState.attachTreeView(this.leftTree);
         this.rightState.attachTreeView(this.rightTree);
         // Each tree must point at the other for drags between them. The right tree turns dragging
         // on, places dropped rows in sorted order and uses single selection.
         this.rightTree.linkedTree = this.leftTree;
         this.leftTree.linkedTree = this.rightTree;
         this.rightTree.sortedInsert = true;
         this.leftTree.sortedInsert = false;
         // The tag of a row's view holds its node key. Tapping a node with children toggles it,
         // and tapping a leaf does nothing here.
         this.leftTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               String tag = (String)view.getTag();
               TreeNodeInfo nodeInfo = EditWorkspacesActivity.this.leftState.getNodeInfo(tag);
               if(nodeInfo != null && nodeInfo.isWithChildren()) {
                  EditWorkspacesActivity.this.leftAdapter.toggleNode(tag);
               }
            }
         });
         this.rightTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               String tag = (String)view.getTag();
               TreeNodeInfo nodeInfo = EditWorkspacesActivity.this.rightState.getNodeInfo(tag);
               if(nodeInfo != null && nodeInfo.isWithChildren()) {
                  EditWorkspacesActivity.this.rightAdapter.toggleNode(tag);
               }
            }
         });
         this.rightAdapter.singleSelection = true;
         this.addInfoAction();
      }

   }

   private void addInfoAction() {
      ActionBarView.HomeClickListener homeListener = new ActionBarView.HomeClickListener() {
         @Override
         public boolean onHomeClick(View view) {
            EditWorkspacesActivity.this.goUp(view);
            return true;
         }
      };
      // The header shows the info item, the screen title, and a home handler that goes through
      // goUp.
      this.setupActionBarWithHandler(this.buildActionItems(), 14, this.getString(R.string.editWorkspacesTitle), homeListener);
   }

   private List<PopupMenuItem> buildActionItems() {
      List<PopupMenuItem> items = new ArrayList<>();
      PopupMenuItem infoItem = new PopupMenuItem("Info", new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            EditWorkspacesActivity.this.showHtmlDialog(R.string.editWorkspacesInfo);
         }
      });
      infoItem.setIndent(R.drawable.infoIcon);
      items.add(infoItem);
      return items;
   }

   private ArrayList<TreeItem> buildTabItems(List<TabItem> tabItems, boolean visible, int type) {
      ArrayList<TreeItem> result = new ArrayList<>();
      // Used only on the hidden pass: it counts tab items per parent, skipping items that have a
      // parent and are visible. A group whose id appears here as a parent is treated as a
      // container below.
      HashMap<String, Integer> childCounts = new HashMap<>();
      if(!visible) {
         for(TabItem tabItem : tabItems) {
            if(tabItem.getParent() != null && tabItem.isVisible()) {
               continue;
            }

            Integer count = childCounts.get(tabItem.getParent());
            String parent = tabItem.getParent();
            int newCount = 1;
            if(count != null) {
               newCount = 1 + count.intValue();
            }

            childCounts.put(parent, newCount);
         }
      }

      for(int index = 0; index < tabItems.size(); ++index) {
         TabItem tabItem = tabItems.get(index);
         // Tab items without a class produce no tree item. saveTabs keeps the hidden ones.
         if(tabItem.getClazz() != null) {
            QuoteGroup group = AppContext.getInstance().getInstrument(tabItem.getId());
            String sourceUrl = null;
            // With no group for the id, the name comes from a string resource of the same id when
            // one exists, and the item carries no source URL.
            if(group == null) {
               int nameRes = AppUtils.getStringResourceId(tabItem.getId(), this.getPackageName());
               if(nameRes != 0) {
                  tabItem.setName(BaseApplication.resources.getString(nameRes));
               }

               TreeItem treeItem = new TreeItem(type, tabItem.getId(), tabItem.getName(), tabItem.getParent(), tabItem.getIndex(), null);
               if(tabItem.isVisible() == visible) {
                  result.add(treeItem);
               }
            } else {
               tabItem.setName(EditableTabActivity.getTabLabel(group, this.getPackageName()));
               // A loaded group that is not a parent in childCounts only records its source URL
               // under its id and its id plus "Parent", and adds no tree item. On the visible pass
               // childCounts stays empty, so every loaded group takes this branch there.
               if(group.isLoaded() && !childCounts.containsKey(group.getId())) {
                  if(group.getSourceUrl() != null) {
                     this.parentByKey.put(group.getId(), group.getSourceUrl());
                     this.parentByKey.put(group.getId() + "Parent", group.getSourceUrl());
                  }
               } else {
                  if(group.getSourceUrl() != null) {
                     sourceUrl = group.getSourceUrl();
                  }

                  // fall back to the parent group's source
                  if(sourceUrl == null && group.getGroup() != null) {
                     // group now refers to the parent group, so the source check further down
                     // looks at the parent.
                     group = AppContext.getInstance().getInstrument(group.getGroup());
                     if(group != null) {
                        sourceUrl = group.getSourceUrl();
                     }
                  }

                  TreeItem treeItem = new TreeItem(type, tabItem.getId(), tabItem.getName(), tabItem.getParent(), tabItem.getIndex(), sourceUrl);
                  if(tabItem.isVisible() == visible) {
                     result.add(treeItem);
                  }

                  // The node's label is recorded for its id when the group, or its parent group,
                  // has a non-empty source URL.
                  if(group != null && group.getSourceUrl() != null && !"".equals(group.getSourceUrl())) {
                     this.parentByKey.put(treeItem.nodeId, treeItem.label);
                  }
               }
            }
         }
      }

      return result;
   }

   protected ArrayList<TreeItem> buildLeftItems(List<TabItem> tabItems) {
      // Left tree: tab items that are visible, built with type 1.
      return this.buildTabItems(tabItems, true, 1);
   }

   protected ArrayList<TreeItem> buildRightItems(List<TabItem> tabItems) {
      // Right tree: tab items that are not visible, built with type -1.
      return this.buildTabItems(tabItems, false, -1);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Clearing the search field's focus collapses the search mode buttons through the focus
      // listener, and focus moves to the left tree.
      if(this.searchField != null) {
         this.searchField.clearFocus();
      }

      if(this.leftTree != null) {
         this.leftTree.requestFocus();
      }
   }

   @Override
   public void goUp(View view) {
      // With changes pending, a dialog offers save (-1, BUTTON_POSITIVE) or discard (-2,
      // BUTTON_NEGATIVE). Without changes the screen closes with the exit animation.
      if(this.hasUnsavedChanges()) {
         String message = this.getString(R.string.unsavedChangesMessage);
         // The extra note is appended only when quoteManager is enabled.
         String fullMessage = this.quoteManager.isEnabled() ? message + "\n\n" + this.getString(R.string.unsavedChangesNote) : message;
         CustomDialog dialog = new CustomDialog(this);
         dialog.setIconRes(android.R.drawable.ic_dialog_alert);
         dialog.setTitle(R.string.unsavedChangesTitle);
         dialog.setMessage(fullMessage);
         dialog.setButtonFromResource(-1, R.string.save, new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
               EditWorkspacesActivity.this.showDialog(18, null);
               // The save runs off the main thread. Removing the dialog and finishing are posted
               // back to the main handler. If the save failed, the screen stays open.
               new Thread(new Runnable() {
                  @Override
                  public void run() {
                     EditWorkspacesActivity.this.saveWorkspaces();
                     BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           EditWorkspacesActivity.this.removeDialog(18);
                           if(!EditWorkspacesActivity.this.saveFailed) {
                              EditWorkspacesActivity.this.finishActivity();
                           }
                        }
                     });
                  }
               }).start();
            }
         });
         dialog.setButtonFromResource(-2, R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
               EditWorkspacesActivity.this.finishActivity();
            }
         });
         dialog.show();
      } else {
         this.finishActivity();
      }
   }

   private void finishActivity() {
      this.finish();
      this.overridePendingTransition(0, R.anim.exitAnimation);
   }

   @Override
   public void onBackPressed() {
      // The same save-or-discard dialog as goUp, with strings taken from
      // BaseApplication.resources. Without changes, the default back handling runs, followed by
      // the same exit animation.
      if(this.hasUnsavedChanges()) {
         String message = BaseApplication.resources.getString(R.string.unsavedChangesMessage);
         String fullMessage = this.quoteManager.isEnabled() ? message + "\n\n" + BaseApplication.resources.getString(R.string.unsavedChangesNote) : message;
         CustomDialog dialog = new CustomDialog(this);
         dialog.setIconRes(android.R.drawable.ic_dialog_alert);
         dialog.setTitle(R.string.unsavedChangesTitle);
         dialog.setMessage(fullMessage);
         dialog.setButtonFromResource(-1, R.string.save, new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
               EditWorkspacesActivity.this.showDialog(18, null);
               new Thread(new Runnable() {
                  @Override
                  public void run() {
                     EditWorkspacesActivity.this.saveWorkspaces();
                     BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           EditWorkspacesActivity.this.removeDialog(18);
                           if(!EditWorkspacesActivity.this.saveFailed) {
                              EditWorkspacesActivity.this.finishActivity();
                           }
                        }
                     });
                  }
               }).start();
            }
         });
         dialog.setButtonFromResource(-2, R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
               EditWorkspacesActivity.this.finishActivity();
            }
         });
         dialog.show();
      } else {
         super.onBackPressed();
         this.overridePendingTransition(0, R.anim.exitAnimation);
      }

   }

   private void saveWorkspaces() {
      // Reset before each attempt, so an earlier failure does not stop this save from closing the
      // screen.
      this.saveFailed = false;
      if(this.leftAdapter != null) {
         // The left tree's expanded nodes become the visible keys and the right tree's the hidden
         // keys. A failure in saveTabs skips saveTreeIds and keeps the screen open.
         List<String> leftKeys = this.getLeftKeys();
         List<String> rightKeys = this.rightState.getExpandedNodes();

         try {
            this.saveTabs(leftKeys, rightKeys);
            // Tree ids are saved only when saveTabs has completed without throwing.
            this.leftAdapter.saveTreeIds();
         } catch(Exception e) {
            this.saveFailed = true;
            e.printStackTrace();
         }
      }

   }

   protected final List<String> getLeftKeys() {
      return this.leftState.getExpandedNodes();
   }

   /**
    * The new list is the visible keys in their order, then the hidden keys, then hidden items
    * without a class from the current list whose id is not yet present. Keys that findAnyTabItem
    * cannot resolve are dropped, and always-hidden items keep their visibility. For visible keys
    * [a, b], hidden [c] and a classless hidden d, the result is [a, b, c, d]. It is then stored,
    * tab loading restarts, flag 8 is dispatched and the list is returned.
    */
   protected List<TabItem> saveTabs(List<String> visibleKeys, List<String> hiddenKeys) throws IOException, ClassNotFoundException {
      List<TabItem> currentItems = AppNavigator.getTabItems();
      List<TabItem> newItems = new ArrayList<>();

      for(String key : visibleKeys) {
         TabItem tabItem = AppNavigator.findAnyTabItem(key);
         if(tabItem == null) {
            continue;
         }

         if(!tabItem.isAlwaysHidden()) {
            tabItem.setVisible(true);
         }

         newItems.add(tabItem);
      }

      for(String key : hiddenKeys) {
         TabItem tabItem = AppNavigator.findAnyTabItem(key);
         if(tabItem == null) {
            continue;
         }

         if(!tabItem.isAlwaysHidden()) {
            tabItem.setVisible(false);
         }

         newItems.add(tabItem);
      }

      // keep hidden items without a class that are not in either tree
      for(int index = 0; index < currentItems.size(); ++index) {
         TabItem tabItem = currentItems.get(index);
         if(tabItem.getClazz() == null && !tabItem.isVisible()) {
            boolean found = false;

            // The search for an id already in the new list stops at the first match.
            for(int other = 0; other < newItems.size() && !found; ++other) {
               if(newItems.get(other).getId().equals(tabItem.getId())) {
                  found = true;
               }
            }

            if(!found) {
               newItems.add(tabItem);
            }
         }
      }

      AppNavigator.setTabItems(newItems);
      EditableTabActivity.startTabLoadTask();
      FlagDispatcher.getInstance().notifyFlags(8);
      return newItems;
   }

   protected boolean hasUnsavedChanges() {
      return this.leftAdapter.getIndentWidth();
   }

   public void initSearch() {
      this.searchField = (EditText)this.findViewById(R.id.searchField);
      final RadioGroup modeGroup = (RadioGroup)this.findViewById(R.id.searchModeGroup);
      modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Changing the mode re-runs the matching filter with the current text. If neither
            // button is checked, no filter runs.
            String searchText = EditWorkspacesActivity.this.searchField.getText().toString();
            if(checkedId == R.id.filterChildrenButton) {
               EditWorkspacesActivity.this.rightAdapter.filterChildren(searchText);
            }

            if(checkedId == R.id.filterAllButton) {
               EditWorkspacesActivity.this.rightAdapter.filterAll(searchText);
            }

         }
      });
      // the search mode buttons are only shown while the search field has focus
      this.searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean hasFocus) {
            ViewGroup.LayoutParams layoutParams = modeGroup.getLayoutParams();
            if(hasFocus) {
               // Height 40dp while focused, for example 80 pixels at density 2.0. The height is 0
               // otherwise, and requestLayout applies the change.
               layoutParams.height = (int)(BaseApplication.density * 40.0F);
            } else {
               layoutParams.height = 0;
            }

            modeGroup.requestLayout();
         }
      });
      this.searchField.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable editable) {}

         @Override
         public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

         @Override
         public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Each edit re-runs the filter of the checked mode.
            int checkedId = modeGroup.getCheckedRadioButtonId();
            if(checkedId == R.id.filterChildrenButton) {
               EditWorkspacesActivity.this.rightAdapter.filterChildren(text);
            }

            if(checkedId == R.id.filterAllButton) {
               EditWorkspacesActivity.this.rightAdapter.filterAll(text);
            }

            // This call runs after every text change, whichever mode is checked.
            EditWorkspacesActivity.this.rightState.removeChildren(null);
         }
      });
   }

   public void applyTheme() {
      // The header background and both mode buttons take their colours from the quote cache.
      this.findViewById(R.id.headerBackground).setBackgroundColor(AppNavigator.getQuoteCache().startColor());
      HoloRadioButton childrenButton = (HoloRadioButton)this.findViewById(R.id.filterChildrenButton);
      HoloRadioButton allButton = (HoloRadioButton)this.findViewById(R.id.filterAllButton);
      childrenButton.setTextColor(AppNavigator.getQuoteCache().padding());
      allButton.setTextColor(AppNavigator.getQuoteCache().padding());
   }

   // sorts by country display name where the label is a country code, else by parent and name
   public static Comparator<TreeItem> createTabComparator() {
      // Maps each lower-cased country code of the available locales to its name in the default
      // locale. A code shared by several locales keeps the last name put.
      Locale[] locales = Locale.getAvailableLocales();
      final HashMap<String, String> countryNames = new HashMap<>();

      for(Locale locale : locales) {
         countryNames.put(locale.getCountry().toLowerCase(), locale.getDisplayCountry(Locale.getDefault()));
      }

      return new Comparator<TreeItem>() {
         @Override
         public int compare(TreeItem first, TreeItem second) {
            return this.compareItems(first, second);
         }

         public int compareItems(TreeItem first, TreeItem second) {
            String firstName;
            if(first.alias != null) {
               firstName = first.alias;
            } else {
               firstName = first.nodeId;
            }

            String secondName;
            if(second.alias != null) {
               secondName = second.alias;
            } else {
               secondName = second.nodeId;
            }

            // The parent id is prefixed without a separator so items sort within their parent:
            // parent "eu" with alias "dax" gives "eudax". Without an alias, the node id is used.
            String firstKey = first.parentId != null ? first.parentId + firstName : firstName;
            String secondKey = second.parentId != null ? second.parentId + secondName : secondName;
            // An item whose label is a known country code sorts by country name, so "de" sorts as
            // "Germany" under an English locale. Other items sort by their prefixed key, and the
            // two kinds are compared as plain strings.
            return (countryNames.containsKey(first.label) ? countryNames.get(first.label) : firstKey)
                  .compareTo(countryNames.containsKey(second.label) ? countryNames.get(second.label) : secondKey);
         }
      };
   }

}
