/*
 * Builds and maintains a one- or two-level tree of TreeItem rows for an editable tree view. With
 * one view type every item sits at level 0; otherwise items are grouped under generated parent
 * rows at level 0 whose ids end in "Parent". The constructor fills per-level maps (id to item) and
 * per-level lists from the given values and registers each node in a LevelIndex, and row views are
 * drawn from those maps with icons resolved by resource name and cached per resource id. Save and
 * restore hooks move items out of and back into the level structures, and onRestoreState keeps the
 * restored snapshot in nodeMap for canNavigateUp and nodeComparator until onDataChanged drops it.
 * Text filters build a set of node ids for the state manager's setCollapsed, and each restoreState
 * reapplies the last filter.
 */
package unnamed;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.quotelist.EditWorkspacesActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeNode;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeStateManager;
import com.veldefen.ui.views.editableTreeView.NodeAlreadyInTreeException;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Level 0 holds top rows (all items in single-type mode, generated parent rows otherwise) and
 * level 1 holds grouped items; the level number indexes levelMaps and levelLists directly.
 */
public class WorkspaceTreeAdapter extends TreeNodeAdapter<String> {
    final int rootLevel = 0;
    final int childLevel = 1;

    /**
     * One map per view type, keyed by node id, giving the TreeItem shown for that id; levelMaps
     * and levelLists must be changed together through addToLevel and removeFromLevel.
     */
    private final List<HashMap<Object, Object>> levelMaps = new ArrayList<HashMap<Object, Object>>();
    /**
     * Same items as levelMaps in insertion order; updateIndentWidth sorts these, and the filters
     * scan them.
     */
    private final List<List<Object>> levelLists = new ArrayList<List<Object>>();
    /**
     * Node id to drawable name; at level 0 in multi-level mode the name is used as is, elsewhere
     * it is prefixed with "ic_flag_".
     */
    public HashMap<String, String> flagNames = new HashMap<String, String>();
    /**
     * When false, rows get no flag icon from flagNames.
     */
    public boolean showFlags = true;
    /**
     * Untinted icons for level-0 rows in multi-level mode, keyed by resource id and mutated once
     * so later changes don't reach other users of the same resource.
     */
    private HashMap<Integer, Drawable> iconCache = new HashMap<Integer, Drawable>();
    /**
     * Tinted icons for all other rows, keyed by resource id; a tint is chosen only on first load,
     * so later colour changes don't reach cached entries.
     */
    private HashMap<Integer, Drawable> selectedIconCache = new HashMap<Integer, Drawable>();
    /**
     * Lowercase country code to display name; stays empty when the app language code is "en", so
     * every countryNames lookup then falls through to the plain name.
     */
    private HashMap<String, String> countryNames = new HashMap<String, String>();
    /**
     * Static, so the values loaded from resources in the constructor are shared by all instances
     * and by createParentEntry.
     */
    static String workspacesLabel = "Workspaces";
    static String defaultWorkspaceLabel = "Application Default";
    /**
     * Suffix that separates a parent row's node id from its display name, e.g. group "Europe" gets
     * id "EuropeParent" and alias "Europe".
     */
    private static final String parentLabel = "Parent";
    /**
     * Orders TreeItems by name; any non-TreeItem first argument compares equal to everything, and
     * the second argument is cast to TreeItem.
     */
    public static Comparator<Object> objectComparator = new Comparator<Object>() {
        @Override
        public int compare(Object x, Object y) {
            if (x instanceof TreeItem)
                return ((TreeItem) x).compareByName((TreeItem) y);

            return 0;
        }
    };

    ColorMatrixColorFilter grayFilter;
    /**
     * Expanded-node ids captured by saveTreeIds, compared against the current list by
     * getIndentWidth.
     */
    List<String> lastTreeIds = new ArrayList<String>();
    /**
     * Last non-empty filter text, lowercased; null until a filter runs, and applyFilter does
     * nothing while it is null.
     */
    String filterText;
    /**
     * 0 means the last filter was filterChildren, 1 means filterAll.
     */
    int filterMode;
    /**
     * Snapshot from onRestoreState; null after onDataChanged, in which case findParentEntry
     * returns null and canNavigateUp skips the re-sort.
     */
    HashMap<Object, Object> nodeMap;

    /**
     * Labels and country names must be ready before populate, because entry creation reads them;
     * levelIndex must exist before populate because putEntry writes into it.
     */
    public WorkspaceTreeAdapter(Activity activity,
                                TreeStateManager<String> treeStateManager,
                                List<TreeItem> values,
                                int viewTypeCount, String tag) {
        super(activity, treeStateManager, viewTypeCount, tag);
        // Overwrites the static labels on every construction so they follow the current resource
        // language.
        defaultWorkspaceLabel = BaseApplication.resources.getString(R.string.applicationDefault);
        workspacesLabel = BaseApplication.resources.getString(R.string.workspaces);

        BaseApplication.applyLocale();
        // For each available locale, the display name in the app default locale is stored, falling
        // back to US English when that name is empty; keys are lowercased with Locale.US so
        // lookups by lowercase codes match regardless of locale.
        if (!BaseApplication.resources.getString(R.string.languageCode).equalsIgnoreCase("en")) {
            Locale[] availableLocales = Locale.getAvailableLocales();
            Locale defaultLocale = AppNavigator.defaultLocale;
            for (Locale loc : availableLocales) {
                if (loc.getDisplayCountry(defaultLocale).length() > 0)
                    countryNames.put(loc.getCountry().toLowerCase(Locale.US), loc.getDisplayCountry(defaultLocale));
                else
                    countryNames.put(loc.getCountry().toLowerCase(Locale.US), loc.getDisplayCountry(Locale.US));
            }
        }

        levelIndex = new LevelIndex<String>(treeStateManager);
        // One map and one list per view type, so level indexes run from 0 to viewTypeCount - 1.
        for (int i = 0; i < viewTypeCount; i++) {
            levelMaps.add(new HashMap<Object, Object>());
            levelLists.add(new ArrayList<Object>());
        }
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);//Remove colour
        grayFilter = new ColorMatrixColorFilter(matrix);

        // The expanded-node snapshot is taken after populating, so the first getIndentWidth call
        // compares against the initial tree.
        populate(values);
        saveTreeIds();
        getStateManager().ensureVisible(null);
    }

    @Override
    public View createNodeView(TreeNodeInfo<String> info) {
        LinearLayout layout =
                (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.treeNodeRow, null);
        return updateNodeView(layout, info);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View updateNodeView(View view, TreeNodeInfo<String> info) {
        LinearLayout layout = (LinearLayout) view;
        TextView label = (TextView) layout.findViewById(R.id.nodeLabel);
        // The row text is the item's alias, else its node id, else empty when no item is stored
        // for that id at the level.
        label.setText(getDisplayName(info.getNodeId(), info.getLevel()));

        // apply default theme settings
        label.setTextColor(AppNavigator.getQuoteCache().padding());
        applyIcon(info, label);
        return layout;
    }

    void applyIcon(TreeNodeInfo<String> info, TextView label) {
        // Icons are looked up by name in three steps: "ic_tab_<id lowercased, spaces as
        // underscores>_light", then a flag name from flagNames when showFlags is on, then the
        // lowercased id itself; each step runs only if the one before found nothing (id 0).
        int defaultRes = BaseApplication.resources.getIdentifier("ic_tab_"
                        + info.getNodeId().toLowerCase().replaceAll(" ", "_") + "_light",
                "drawable", AppNavigator.appContext
                        .getPackageName());

        if (defaultRes == 0 && showFlags && flagNames.containsKey(info.getNodeId())) {
            // Top rows in multi-level mode use the flag drawable name directly; all other rows use
            // the "ic_flag_" variant.
            if (viewTypeCount != 1 && info.getLevel() < 1) {
                defaultRes = BaseApplication.resources.getIdentifier(
                        flagNames.get(info.getNodeId()), "drawable", AppNavigator.appContext
                                .getPackageName());
            } else {
                defaultRes = BaseApplication.resources.getIdentifier(
                        "ic_flag_"
                                + flagNames.get(info.getNodeId()), "drawable",
                        AppNavigator.appContext.getPackageName());
            }
        } else if (defaultRes == 0) {
            defaultRes = BaseApplication.resources.getIdentifier(info.getNodeId().toLowerCase(Locale.US), "drawable", AppNavigator.appContext
                    .getPackageName());
        }

        // A miss, or a resolved id whose decimal text equals the node id, falls back to the
        // default icon, so every row gets some icon.
        if (defaultRes == 0 || Integer.toString(defaultRes).equals(info.getNodeId())) {
            defaultRes = R.drawable.defaultIcon;
        }

        label.setCompoundDrawablePadding((int) (2 * BaseApplication.density));

        if (defaultRes != 0) {
            Drawable icon;
            // Top rows in multi-level mode get no left padding and an untinted icon; other rows
            // get 5 dp of padding and an icon tinted with colour B when flagIconIds marks the
            // resource, else colour A.
            if (viewTypeCount != 1 && info.getLevel() < 1) {
                label.setPadding(0, 0, 0, 0);
                if (iconCache.containsKey(defaultRes))
                    icon = iconCache.get(defaultRes);
                else {
                    icon = BaseApplication.resources.getDrawable(defaultRes);
                    icon.mutate();
                    iconCache.put(defaultRes, icon);
                }
            } else {
                label.setPadding((int) (5 * BaseApplication.density), 0, 0, 0);
                if (selectedIconCache.containsKey(defaultRes))
                    icon = selectedIconCache.get(defaultRes);
                else {
                    if (EditableTabActivity.flagIconIds != null && EditableTabActivity.flagIconIds.get(defaultRes) == Boolean.TRUE)
                        icon = DrawableUtils.createTintedDrawable(defaultRes, AppNavigator.getQuoteCache().resolveColorB());
                    else
                        icon = DrawableUtils.createTintedDrawable(defaultRes, AppNavigator.getQuoteCache().resolveColorA());
                    icon.mutate();
                    selectedIconCache.put(defaultRes, icon);
                }
            }
            label.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }

    @Override
    public int getBackgroundColor(TreeNodeInfo<String> info) {
        int rowColor = AppNavigator.getQuoteCache().startColor();

        // Level 0 rows use the grid colour, level 1 the border colour, and any deeper level the
        // start colour.
        switch (info.getLevel()) {
            case 0:
                rowColor = AppNavigator.getQuoteCache().grid();
                break;
            case 1:
                rowColor = AppNavigator.getQuoteCache().border();
                break;
        }
        return rowColor;
    }

    @Override
    public Object getExtraData(Object id) {
        Object item = null;
        // Searches the levels in order and returns the first match, so an id present at several
        // levels resolves to its lowest level; null when no level holds it.
        for (int i = 0; i < viewTypeCount; i++) {
            item = levelMaps.get(i).get(id);
            if (item != null)
                break;
        }
        return item;
    }

    /**
     * Keeps map and list in step; a duplicate id replaces the map entry but adds a second list
     * entry.
     */
    public void addToLevel(Object val, Object id, int level) {
        levelMaps.get(level).put(id, val);
        levelLists.get(level).add(val);
    }

    /**
     * Removes the map entry by id and the first list entry equal to val; an absent entry leaves
     * both unchanged.
     */
    public void removeFromLevel(Object val, Object id, int level) {
        levelMaps.get(level).remove(id);
        levelLists.get(level).remove(val);
    }

    // return a snapshot of the node and its direct children
    @Override
    public HashMap<Object, Object> saveNodeState(InMemoryTreeNode<?> node, boolean remove) {
        HashMap<Object, Object> state = new HashMap<Object, Object>();
        String nodeId = (String) node.getId();
        state.put(nodeId, getExtraData(nodeId));

        // Each direct child's item is added to the snapshot; when remove is set, children the
        // state manager doesn't report as expanded are also taken out of the level below the node.
        for (String id : (List<String>) node.getChildIdList()) {
            Object extra = getExtraData(id);
            state.put(id, extra);
            // The child lives one level below its parent, so node.getLevel() + 1 picks its map and
            // list.
            if (remove && !getStateManager().isExpanded(id)) {
                removeFromLevel(extra, id, node.getLevel() + 1);
            }
        }
        return state;
    }

    @Override
    public void restoreState(HashMap<Object, Object> state) {
        // In multi-level mode each restored item first gets its parent row created at level 0
        // unless one with that id exists, so the item never sits under a missing parent.
        HashMap<Object, Object> parents = levelMaps.get(rootLevel);
        String defaultWorkspaceLabel = WorkspaceTreeAdapter.defaultWorkspaceLabel;
        for (Object key : state.keySet()) {
            Object val = state.get(key);
            // Non-TreeItem values report level -1 and are skipped.
            if (levelOf(val) < 0)
                continue;
            if (viewTypeCount > 1) {
                TreeItem item = (TreeItem) val;
                TreeItem parentItem;

                parentItem = createParentEntry(item);
                if (!parents.containsKey(parentItem.nodeId)) {
                    addToLevel(parentItem, parentItem.nodeId, rootLevel);
                }
            }
            // parentId is set to the parent row's id before levelOf runs; createParentEntry never
            // yields a null id, so in multi-level mode every restored item lands at level 1.
            if (viewTypeCount == 1) {
                ((TreeItem) val).parentId = createParentEntry((TreeItem) val).nodeId;
                addToLevel(val, key, rootLevel);
            } else {
                ((TreeItem) val).parentId = createParentEntry((TreeItem) val).nodeId;
                addToLevel(val, key, levelOf(val));
            }
        }
        // Lists are re-sorted and the last filter reapplied, so restored rows keep the ordering
        // and visibility the user had.
        updateIndentWidth();
        applyFilter();
    }

    public Comparator<Object> nodeComparator = new Comparator<Object>() {
        @Override
        public int compare(Object x, Object y) {
            InMemoryTreeNode xNode = (InMemoryTreeNode) x;
            InMemoryTreeNode yNode = (InMemoryTreeNode) y;
            String xid = (String) xNode.getId();
            String yid = (String) yNode.getId();

            // The bound (current) node compares equal to every node, so sorting leaves its
            // position relative to others undecided.
            if (xid.equalsIgnoreCase(getCurrentNode()) || yid.equalsIgnoreCase(getCurrentNode()))
                return 0;

            // Items come from the restored snapshot first, then from the level maps; nodeMap must
            // be non-null here, which canNavigateUp checks before sorting.
            TreeItem xItem = (TreeItem) nodeMap.get(xNode.getId());
            TreeItem yItem = (TreeItem) nodeMap.get(yNode.getId());

            if (xItem == null)
                xItem = (TreeItem) getExtraData(xNode.getId());

            if (yItem == null)
                yItem = (TreeItem) getExtraData(yNode.getId());

            // Two country entries sort by localized country name, e.g. codes "de" and "fr" compare
            // by their display names; otherwise TreeItem.compareByName decides.
            if (countryNames.containsKey(xItem.label) && countryNames.containsKey(yItem.label))
                return countryNames.get(xItem.label).compareTo(countryNames.get(yItem.label));
            else
                return xItem.compareByName(yItem);
        }
    };

    @Override
    public void onNodeBound(InMemoryTreeNode<?> parent, Object boundValue) {
        InMemoryTreeStateManager<String> state = (InMemoryTreeStateManager<String>) getStateManager();
        // An expanded current node clears the old selection before the new binding marks one as
        // set.
        if (state.isExpanded(getCurrentNode()))
            clearSelection();

        selectionSet = true;
        // A copy is placed so the caller's item keeps its own parentId.
        TreeItem selectedValue = ((TreeItem) boundValue).copy();

        // insert the new node in the right place based on the sort field
        String parentId = (String) parent.getParentId();
        // A parentId gets the "Parent" suffix once (e.g. "Europe" becomes "EuropeParent") so it
        // matches the parent row's node id; the suffix isn't added again if already present.
        if (selectedValue.parentId != null) {
            if (!selectedValue.parentId.contains(parentLabel))
                selectedValue.parentId = selectedValue.parentId + parentLabel;
            parentId = selectedValue.parentId;
        }

        // When the state manager doesn't report the target parent as expanded, the node goes to
        // the top level instead.
        if (!state.isExpanded(parentId))
            parentId = null;

        List<String> nodes = state.getNode(parentId).getChildIdList();
        String newPosition = null;
        String betterPosition = null;

        // newPosition is the first sibling from a different parent whose node id sorts after the
        // new parentId, and the loop stops there; betterPosition ends as the last sibling whose
        // alias sorts after the new alias, e.g. new alias "C" among "B", "D", "F" gives F's id.
        for (String id : nodes) {
            TreeItem item = (TreeItem) getExtraData(id);
            if (selectedValue.parentId != null && !selectedValue.parentId.equals(item.parentId))
                if (selectedValue.parentId.compareTo(item.nodeId) < 0) {
                    newPosition = id;
                    break;
                }
            if (selectedValue.alias.compareTo(item.alias) < 0)
                betterPosition = id;
        }

        // A position found by parent id adds the current node there; otherwise the existing node
        // is moved, with a null position when no alias sorted after it.
        if (newPosition != null)
            state.addNode(parentId, getCurrentNode(), newPosition);
        else
            state.moveNode(parentId, getCurrentNode(), betterPosition);
    }

    private void applyFilter() {
        // Reruns the filter recorded by the last filterChildren or filterAll call.
        if (filterText == null)
            return;

        switch (filterMode) {
            case 0:
                filterChildren(filterText);
                break;
            case 1:
                filterAll(filterText);
                break;
            default:
                break;
        }
    }

    /**
     * Returns 0 for any TreeItem in single-type mode or with no parentId, 1 for any other
     * TreeItem, and -1 for anything else.
     */
    private int levelOf(Object val) {
        if (val instanceof TreeItem) {
            if (viewTypeCount == 1) {
                return rootLevel;
            }
            TreeItem item = (TreeItem) val;
            if (item.parentId == null)
                return rootLevel;
            return childLevel;
        }
        return -1;
    }

    public void filterAll(CharSequence filterValue) {
        // Empty text passes an empty set to setCollapsed and returns without changing filterText
        // or filterMode.
        if (filterValue.length() == 0) {
            getStateManager().setCollapsed(new HashSet<String>());
            return;
        }

        filterValue = filterValue.toString().toLowerCase();
        filterText = filterValue.toString();
        filterMode = 1;

        Set<String> hiddenNodes = new HashSet<String>();
        // Top rows match on alias only; a match adds both the alias and the node id.
        for (Object item : levelLists.get(0)) {
            TreeItem treeItem = (TreeItem) item;
            if (treeItem.alias != null && treeItem.alias.toLowerCase().contains(filterValue)) {
                hiddenNodes.add(treeItem.alias != null ? treeItem.alias : treeItem.nodeId);
                hiddenNodes.add(treeItem.nodeId);
            }
        }

        // Child rows match when their parentId contains the text, so a whole group is picked up by
        // its parent's name.
        for (Object item : levelLists.get(1)) {
            TreeItem treeItem = (TreeItem) item;
            if (treeItem.parentId != null && treeItem.parentId.toLowerCase().contains(filterValue)) {
                hiddenNodes.add(treeItem.alias != null ? treeItem.alias : treeItem.nodeId);
            }
        }
        // The current node is added in every case, so it stays in the set whatever the filter
        // text.
        hiddenNodes.add(getCurrentNode());
        getStateManager().setCollapsed(hiddenNodes);
    }


    /**
     * Matches child rows by alias and adds the row with every id form of its parent, so the match
     * stays reachable under its parent row.
     */
    public void filterChildren(CharSequence filterValue) {
        if (filterValue.length() == 0) {
            getStateManager().setCollapsed(new HashSet<String>());
            return;
        }
        filterValue = filterValue.toString().toLowerCase();
        filterText = filterValue.toString();
        filterMode = 0;
        Set<String> hiddenNodes = new HashSet<String>();

        for (Object item : levelLists.get(1)) {
            TreeItem treeItem = (TreeItem) item;
            // if this node's text view matches the filter, then expand all of the parent nodes
            // so that the child is visible
            if (treeItem.parentId != null && treeItem.alias != null
                    && treeItem.alias.toLowerCase().contains(filterValue)) {
                hiddenNodes.add(treeItem.alias);
                hiddenNodes.add(treeItem.parentId);
                // Both forms are added because grouped items store the parent's display name in
                // parentId while parent rows use that name plus "Parent" as their id, e.g.
                // "Europe" and "EuropeParent".
                hiddenNodes.add(treeItem.parentId + parentLabel);
                hiddenNodes.add(treeItem.nodeId);
            }
        }
        hiddenNodes.add(getCurrentNode());
        getStateManager().setCollapsed(hiddenNodes);
    }

    @Override
    public void onSaveState(HashMap<Object, Object> state) {
        // Entries the state manager doesn't report as expanded are removed from the level their
        // item belongs to.
        for (Object id : state.keySet()) {
            Object value = state.get(id);
            if (!getStateManager().isExpanded((String) id))
                removeFromLevel(value, id, levelOf(value));
        }
    }

    @Override
    public void onRestoreState(HashMap<Object, Object> state) {
        // Kept for nodeComparator and findParentEntry until the next onDataChanged.
        nodeMap = state;
    }

    @Override
    public void onDataChanged() {
        // Cleared before the base class reacts, so nothing run during the refresh sees the
        // outdated snapshot.
        nodeMap = null;
        super.onDataChanged();
    }

    @Override
    public void toggleNode(String node) {
        super.toggleNode(node);
        InMemoryTreeStateManager<String> state = (InMemoryTreeStateManager<String>) getStateManager();
        // Scrolling needs an attached tree view; without one the toggle still happens but nothing
        // scrolls.
        if (state.treeView == null)
            return;

        List<String> visible = state.getVisibleNodes();
        int pos = visible.indexOf(node);
        // Scrolls three rows past the node so rows following it come into view; a node missing
        // from the visible list gives index -1 and scrolls to row 2.
        state.treeView.smoothScrollToPosition(pos + 3);
    }

    public void updateIndentWidth() {
        for (int i = 0; i < viewTypeCount; i++) {
            // Sorts each level list with the tab comparator from EditWorkspacesActivity; the level
            // maps are left as they are.
            Collections.sort((List) levelLists.get(i), EditWorkspacesActivity.createTabComparator());
        }
    }

    // return the tree item name based on the level
    private String getDisplayName(String node, int level) {
        // Single-type mode stores everything at level 0, so the row level is ignored there.
        int levelAdj = viewTypeCount == 1 ? rootLevel : level;
        Object obj = levelMaps.get(levelAdj).get(node);
        if (obj == null)
            return "";

        TreeItem item = (TreeItem) obj;

        if (item.alias == null)
            return item.nodeId;

        return item.alias;
    }

    /**
     * True when the expanded-node list differs from the last saveTreeIds snapshot in size or,
     * compared case-insensitively, at any position.
     */
    public boolean getIndentWidth() {
        List<String> ids = ((InMemoryTreeStateManager) getStateManager()).getExpandedNodes();
        if (lastTreeIds.size() != ids.size())
            return true;

        int i = 0;
        for (String id : lastTreeIds) {
            if (!id.equalsIgnoreCase(ids.get(i))) {
                return true;
            }
            i++;
        }
        return false;
    }

    public void saveTreeIds() {
        lastTreeIds = ((InMemoryTreeStateManager) getStateManager()).getExpandedNodes();
    }

    // return entry for the new entry's parent
    private TreeItem createParentEntry(TreeItem newEntry) {
        // Without a group for the entry, the result is the default workspace parent with alias
        // "Application Default" (localized) and id that label plus "Parent".
        String labelId = defaultWorkspaceLabel;
        String nodeId = defaultWorkspaceLabel;

        TreeItem parent = new TreeItem(defaultWorkspaceLabel);

        QuoteGroup group = AppContext.getInstance().getInstrument(
                newEntry.nodeId);

        // With a group found, every branch overwrites the starting pair; the checks run in order
        // and a later match wins, e.g. a group that has a parent group and is also pinned ends
        // under the parent group, not Workspaces.
        if (group != null) {
            labelId = defaultWorkspaceLabel + parentLabel;
            nodeId = newEntry.nodeId;
            if (group.isPinned()) {
                labelId = workspacesLabel + parentLabel;
                nodeId = workspacesLabel;
            }
            if (group.getGroup() == null && !group.isPinned() && !group.isSortable()) {
                labelId = defaultWorkspaceLabel + parentLabel;
                nodeId = defaultWorkspaceLabel;
            }
            // The alias becomes the parent group's name, or its localized country name when the
            // parent group's source URL is a key in countryNames.
            if (group.getGroup() != null) {
                labelId = group.getGroup() + parentLabel;
                nodeId = group.getGroup();
                QuoteGroup parentGroup = AppContext.getInstance().getInstrument(
                        group.getGroup());
                if (countryNames.containsKey(parentGroup.getSourceUrl()))
                    nodeId = countryNames.get(parentGroup.getSourceUrl());
            }
            // Ungrouped sortable groups become their own parent: id plus "Parent", shown by
            // caption or else id.
            if (group.isSortable() && group.getGroup() == null && !group.isPinned()) {
                labelId = group.getId() + parentLabel;
                nodeId = group.getCaption() == null ? group.getId() : group.getCaption();
                QuoteGroup parentGroup = AppContext.getInstance().getInstrument(
                        group.getGroup());
                if (parentGroup != null && countryNames.containsKey(parentGroup.getSourceUrl()))
                    nodeId = countryNames.get(parentGroup.getSourceUrl());
            }
            // The alias is the shown name and nodeId the suffixed id, matching the layout
            // addMixedEntries gives parent rows.
            parent.alias = nodeId;
            parent.nodeId = labelId;
        } else {
            parent.alias = defaultWorkspaceLabel;
            parent.nodeId = defaultWorkspaceLabel + parentLabel;
        }

        return parent;
    }

    /**
     * Single-type mode: every item goes to level 0, and items without a parent are tagged with the
     * default workspace parent id and note.
     */
    private void addRootEntries(List<TreeItem> values) {
        Map<Object, Object> rootMap = levelMaps.get(rootLevel);
        List<Object> rootList = levelLists.get(rootLevel);

        for (TreeItem item : values) {
            if (item.parentId == null) {
                item.parentId = defaultWorkspaceLabel + parentLabel;
                item.note = defaultWorkspaceLabel;
            }
            // A null parent makes putEntry register the item at level 0 in the index.
            putEntry(rootMap, null, item.nodeId, item, rootLevel);
            rootList.add(item);
        }
    }

    // populate index levels from scratch
    private void addMixedEntries(List<TreeItem> values) {
        Map<Object, Object> rootMap = levelMaps.get(rootLevel);
        Map<Object, Object> childMap = levelMaps.get(childLevel);
        List<Object> childList = levelLists.get(childLevel);
        List<Object> rootList = levelLists.get(rootLevel);
        String parentId;
        String nodeId;
        String label;
        int insertIndex;

        for (TreeItem item : values) {
            // label is used only for items without a group, as their key in the child map.
            label = item.alias != null ? item.alias : item.nodeId;
            QuoteGroup group = AppContext.getInstance()
                    .getInstrument(item.nodeId);

            // parentId receives the suffixed id of the chosen parent row and nodeId its display
            // name; later checks overwrite earlier ones.
            if (group != null) {
                parentId = null;
                nodeId = defaultWorkspaceLabel;
                insertIndex = rootLevel;

                // Items in a group go under that group, e.g. group "Europe" gives parent id
                // "EuropeParent" with the country name for item.label if one exists, else
                // "Europe".
                if (group.getGroup() != null) {
                    insertIndex = rootLevel;
                    parentId = group.getGroup() + parentLabel;
                    nodeId = group.getGroup();
                    if (!rootMap.containsKey(parentId)) {
                        String parentName = countryNames.containsKey(item.label) ? countryNames.get(item.label) : nodeId;

                        TreeItem parentItem = new TreeItem(parentName, parentId);
                        putEntry(rootMap, null, parentId, parentItem,
                                rootLevel);
                        childList.add(parentItem);
                        rootList.add(parentItem);
                    }
                } else {
                    insertIndex = childLevel;
                }

                // Pinned groups go under the Workspaces parent.
                if (group.isPinned()) {
                    insertIndex = rootLevel;
                    parentId = workspacesLabel + parentLabel;
                    nodeId = workspacesLabel;
                    if (!rootMap.containsKey(parentId)) {
                        TreeItem parentItem = new TreeItem(nodeId, parentId);
                        putEntry(rootMap, null, parentId, parentItem,
                                rootLevel);
                        childList.add(parentItem);
                        rootList.add(parentItem);
                    }
                }

                // Groups with no parent group that are neither pinned nor sortable go under the
                // default workspace parent.
                if (group.getGroup() == null && !group.isPinned()
                        && !group.isSortable()) {
                    insertIndex = rootLevel;
                    parentId = defaultWorkspaceLabel + parentLabel;
                    nodeId = defaultWorkspaceLabel;
                    if (!rootMap.containsKey(parentId)) {
                        TreeItem parentItem = new TreeItem(nodeId, parentId);
                        putEntry(rootMap, null, parentId, parentItem,
                                rootLevel);
                        childList.add(parentItem);
                        rootList.add(parentItem);
                    }
                }

                // Sortable, unpinned groups become their own parent row, named by caption or else
                // id; this check doesn't test for a parent group, so it overrides the grouped case
                // above.
                if (group.isSortable() && !group.isPinned()) {
                    parentId = group.getId() + parentLabel;
                    nodeId = group.getCaption() == null ? group.getId() : group.getCaption();
                    if (!rootMap.containsKey(parentId)) {
                        TreeItem parentItem = new TreeItem(
                                countryNames.containsKey(item.label) ? countryNames.get(item.label) : nodeId, parentId);
                        putEntry(rootMap, null, parentId, parentItem, rootLevel);
                        childList.add(parentItem);
                        rootList.add(parentItem);
                    }
                }

                // An item is stored once and only while its group isn't loaded; its parentId gets
                // the parent's display name, not the suffixed id.
                if (!childMap.containsKey(item.nodeId)
                        && !group.isLoaded()) {
                    item.parentId = nodeId;
                    putEntry(childMap, parentId, item.nodeId,
                            item, insertIndex);
                    childList.add(item);
                }
            } else {
                // Items with no group share one default workspace parent, created on first need.
                if (!rootMap.containsKey(defaultWorkspaceLabel
                        + parentLabel)) {
                    TreeItem parentItem = new TreeItem(defaultWorkspaceLabel,
                            defaultWorkspaceLabel + parentLabel);
                    putEntry(rootMap, null, defaultWorkspaceLabel
                            + parentLabel, parentItem, rootLevel);
                    childList.add(parentItem);
                    rootList.add(parentItem);
                }
                if (!childMap.containsKey(item.nodeId)) {
                    item.parentId = defaultWorkspaceLabel + parentLabel;
                    // These items keep the suffixed parent id and are keyed in the child map by
                    // alias (or node id), while the duplicate check uses the node id.
                    putEntry(childMap, item.parentId, label,
                            item, childLevel);
                    childList.add(item);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void populate(List<TreeItem> values) {
        // One view type gives a flat list; more give parent rows over grouped items.
        if (viewTypeCount == 1)
            addRootEntries(values);
        else
            addMixedEntries(values);
    }

    /**
     * Records which node ids sit at which level or under which parent; putEntry is the only writer
     * in this class.
     */
    private LevelIndex<String> levelIndex;

    private void putEntry(Map<Object, Object> map, String parent, String nodeId, TreeItem item, int insertLevel) {
        // A parent id registers the node under it; without one the node is placed at insertLevel.
        if (parent != null)
            levelIndex.addUnder(parent, nodeId);
        else
            levelIndex.addAtLevel(nodeId, insertLevel);

        map.put(nodeId, item);
    }

    @Override
    public boolean canNavigateUp() {
        // Without a bound selection there is nothing to move.
        if (!selectionSet)
            return false;
        InMemoryTreeStateManager<String> state = (InMemoryTreeStateManager<String>) getStateManager();
        String boundNode = getCurrentNode();
        InMemoryTreeNode<String> rootNode = state.getTree();
        boolean restored = true;
        // Re-sorting afterwards needs a restored snapshot and an expanded root; nodeComparator
        // reads nodeMap.
        boolean close = nodeMap != null && state.isExpanded(rootNode.getId());
        String parentId = rootNode.getParentId();
        // Single-type mode with no parent, or an expanded one: children of the tree's root are
        // flattened to level 0, using the bound node as the move position; an empty or id-less
        // root only asks whether the bound node can move to its parent.
        if (viewTypeCount == 1 && (parentId == null || state.isExpanded(parentId))) {
            if (rootNode.getId() == null || rootNode.getChildrenListSize() <= 0)
                restored = state.canMoveNode(state.getParentNode(boundNode), boundNode);
            else {
                for (InMemoryTreeNode<String> item : rootNode.getChildren()) {
                    item.setLevel(0);
                    item.setParent(null);
                    state.moveNode(null, item.getId(), boundNode);
                }
            }
            // Without a snapshot the flattened order stays as moved.
            if (!close)
                return restored;

            // restore original sort
            rootNode = state.getNode(rootNode.getId());
            // Children are re-sorted with nodeComparator, written back and the view refreshed.
            List children = rootNode.getChildren();
            Collections.sort(children, nodeComparator);
            rootNode.setChildren(children);

            state.refresh();
            return restored;
        }

        // Other cases need the item's parent row, built from the restored snapshot; no snapshot or
        // no item stops here with false.
        TreeItem newParent = findParentEntry(rootNode);
        if (newParent == null)
            return false;

        if (viewTypeCount > 1) {
            boolean added = false;
            // The parent row is added beside the bound node and recorded at level 0; if the tree
            // already holds it, only the move below is tried.
            try {
                state.addNode(state.getParentNode(boundNode), newParent.nodeId, boundNode);
                addToLevel(newParent, newParent.nodeId, 0);
                added = true;
            } catch (NodeAlreadyInTreeException e) {
            }
            // The root drops to child level under the parent row.
            rootNode.setLevel(1);
            restored = state.canMoveNode(newParent.nodeId, null);
            // A failed move with a newly added parent row undoes both the level entry and the tree
            // node, so no empty parent row stays behind.
            if (!restored && added) {
                removeFromLevel(newParent, newParent.nodeId, 0);
                state.collapseNode(newParent.nodeId);
            }
        } else {
            // Single-type mode moves the root to top level instead.
            rootNode.setLevel(0);
            restored = state.canMoveNode(null, boundNode);
        }
        return restored;
    }

    private TreeItem findParentEntry(InMemoryTreeNode<String> node) {
        // Returns null when no snapshot is held or it has no item for the node; otherwise the
        // parent row the item would get.
        if (nodeMap == null)
            return null;

        TreeItem currentItem = (TreeItem) nodeMap.get(node.getId());
        if (currentItem == null)
            return null;

        return createParentEntry(currentItem);
    }

    @Override
    public void toggleItemAt(int node) {
        String nodeId = getNodeAt(node);
        InMemoryTreeStateManager<String> manager = (InMemoryTreeStateManager<String>) getStateManager();
        String parentId = manager.getParentNode(nodeId);
        // The row at that position is removed from the tree rather than toggled.
        manager.removeNode(nodeId);
        manager.collapseNode(nodeId);
        if (parentId != null) {
            InMemoryTreeNode<String> parent = manager.getNode(parentId);
            // drop a parent that has no children left
            if (parent != null && parent.getChildrenListSize() == 0) {
                removeFromLevel(getExtraData(parentId), parentId, parent.getLevel());
                manager.collapseNode(parentId);
            }
        }
    }

    @Override
    public Drawable resolveIcon(Drawable v) {
        // Drawables pass through unchanged; null stays null.
        if (v == null)
            return null;

        return v;
    }
}
