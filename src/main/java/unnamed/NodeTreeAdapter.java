/*
 * Adapts a flat list of QuoteRow entries into nodes for an expandable tree view. It keeps, for
 * each level, a map from node code to row and a list of rows, and the display, lookup, filter and
 * state-saving paths all read these. The constructor loads the rows through addItems, which
 * registers each code with the LevelIndex at level 0. Unless the adapter is frozen, it then
 * snapshots the expanded-node list. saveNodeState and onSaveState drop collapsed entries from the
 * per-level storage, and restoreState puts them back, re-sorts them by code and reapplies the last
 * filter. getIndentWidth reports whether the expanded nodes differ from the snapshot taken by
 * saveState.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeNode;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NodeTreeAdapter extends TreeNodeAdapter<String> {
    /**
     * Holds one map per level from node id, which is the row code, to its row; putAt and removeAt
     * change it together with levelLists.
     */
    private final List<HashMap<Object, Object>> levelMaps;
    /**
     * Holds the rows of each level in insertion order until sortLevels orders them by code;
     * applyFilter scans level 0 of this list.
     */
    private final List<List<Object>> levelLists;

    private final LevelIndex<String> treeHelper;
    private final boolean frozen;
    /**
     * Holds the last filter given to applyFilter, which restoreState reapplies when it is not
     * null.
     */
    private String filterString;
    /**
     * Holds the expanded-node list captured by saveState, which getIndentWidth compares against.
     */
    private List<String> prevStateIdx;
    /**
     * Orders QuoteRow entries by code string, so "AB" comes before "B". Any pair whose first
     * element is not a QuoteRow compares as equal, and the stable sort then keeps those elements
     * in their current order.
     */
    private static final Comparator<Object> idComparator = new Comparator<Object>() {
        @Override
        public int compare(Object obj1, Object obj2) {
            if (obj1 instanceof QuoteRow) {
                return ((QuoteRow) obj1).getCode().compareTo(((QuoteRow) obj2).getCode());
            }
            return 0;
        }
    };

    @Override
    public void selectItem(Object itemValue) {
        // The value must be a node id string; the cast throws for any other type.
        String itemId = (String) itemValue;
        scrollToItem(itemId);
    }

    public NodeTreeAdapter(Activity listViewBase, List<QuoteRow> list, boolean isFrozen) {
        this(listViewBase, new InMemoryTreeStateManager(), list, isFrozen);
    }

    private NodeTreeAdapter(Activity activity, TreeStateManager<String> treeStateManager, List<QuoteRow> values, boolean isFrozen) {
        super(activity, treeStateManager, 1, "-999L");
        treeHelper = new LevelIndex<String>(treeStateManager);
        levelMaps = new ArrayList<HashMap<Object, Object>>();
        levelLists = new ArrayList<List<Object>>();
        prevStateIdx = new ArrayList<String>();
        // Creates one map and one list per view type, so every node level later passed to
        // levelMaps.get must be below viewTypeCount. They must exist before addItems, which writes
        // into level 0.
        for (int i = 0; i < viewTypeCount; ++i) {
            levelMaps.add(new HashMap<Object, Object>());
            levelLists.add(new ArrayList<Object>());
        }
        frozen = isFrozen;
        addItems(values);
        // A frozen adapter never takes a snapshot, and getIndentWidth then returns false without
        // reading one.
        if (!frozen) {
            saveState();
        }
        getStateManager().ensureVisible(null);
    }

    @Override
    public View createNodeView(TreeNodeInfo nodeInfo) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.tree_node_item, (ViewGroup) null);
        return updateNodeView(linearLayout, nodeInfo);
    }

    @Override
    public View updateNodeView(View convertView, TreeNodeInfo nodeInfo) {
        LinearLayout layout = (LinearLayout) convertView;
        HashMap<Object, Object> levelMap = levelMaps.get(nodeInfo.getLevel());
        // Looks up the row by the node's level and then its id; the node must have a row stored
        // there, because item is used directly below.
        QuoteRow item = (QuoteRow) levelMap.get(nodeInfo.getNodeId());

        final TextView itemDesc = (TextView) layout.findViewById(R.id.node_name);
        itemDesc.setText(item.getName());
        itemDesc.setTextColor(AppNavigator.getQuoteCache().padding());
        itemDesc.setTag(item);
        // Converts a left padding of 5 density-independent units to pixels, for example 10 px at
        // density 2.0.
        itemDesc.setPadding((int) (BaseApplication.density * 5.0F), 0, 0, 0);
        return layout;
    }


    public LevelIndex<String> getTreeHelper() {
        return treeHelper;
    }

    /**
     * Returns the live per-level maps rather than a copy, so a caller's changes affect later
     * lookups.
     */
    public List<HashMap<Object, Object>> updateIndentWidth() {
        return levelMaps;
    }

    @Override
    public int getBackgroundColor(TreeNodeInfo treeNodeInfo) {
        // Level 0 nodes get the grid color, level 1 nodes the border color, and deeper levels keep
        // startColor.
        int backgroundColor = AppNavigator.getQuoteCache().startColor();
        switch (treeNodeInfo.getLevel()) {
            case 0:
                backgroundColor = AppNavigator.getQuoteCache().grid();
                break;
            case 1:
                backgroundColor = AppNavigator.getQuoteCache().border();
                break;
        }
        return backgroundColor;
    }


    @Override
    public Object getExtraData(Object nodeId) {
        Object ret = null;
        // Searches the levels in order and returns the first match, or null if no level holds the
        // id; an id stored at two levels resolves to the lower level.
        for (int i = 0; i < viewTypeCount; ++i) {
            HashMap<Object, Object> levelMap = levelMaps.get(i);
            ret = levelMap.get(nodeId);
            if (ret != null) {
                break;
            }
        }
        return ret;
    }

    public void addItem(QuoteRow item) {
        final String itemId = item.getCode();
        // Unlike addItems, this does not check for an existing code: a repeated code overwrites
        // the map entry while the list gains a second row.
        this.putAt(item, itemId, levelOf(item));
        treeHelper.addUnder(null, itemId);
    }

    private void putAt(Object item, Object itemId, int level) {
        levelMaps.get(level).put(itemId, item);
        levelLists.get(level).add(item);
    }

    private void removeAt(Object item, Object itemId, int level) {
        levelMaps.get(level).remove(itemId);
        levelLists.get(level).remove(item);
    }

    @Override
    public HashMap saveNodeState(final InMemoryTreeNode node, boolean recursive) {
        // Records the node and each direct child as id-to-row pairs. With recursive set, collapsed
        // children are also removed from the storage one level below the node, so the returned map
        // is what restoreState needs to put them back.
        HashMap stateMap = new HashMap();
        Object nodeId = node.getId();
        Object itemValue = getExtraData(nodeId);
        stateMap.put(nodeId, itemValue);
        List<String> childrenIds = node.getChildIdList();
        for (String childId : childrenIds) {
            Object childValue = getExtraData(childId);
            stateMap.put(childId, childValue);
            if (recursive && !getStateManager().isExpanded(childId)) {
                removeAt(childValue, childId, node.getLevel() + 1);
            }
        }
        return stateMap;
    }

    @Override
    public void restoreState(HashMap state) {
        for (Object elementId : state.keySet()) {
            Object element = state.get(elementId);
            // Values that are not QuoteRow give level -1 and are skipped; this includes null
            // values recorded when getExtraData found nothing.
            int level = levelOf(element);
            if (level >= 0) {
                putAt(element, elementId, level);
            }
        }
        sortLevels();
        if (filterString != null) {
            applyFilter(filterString);
        }
    }

    private int levelOf(Object item) {
        if (item instanceof QuoteRow) {
            return 0;
        }
        return -1;
    }

    public void applyFilter(String filterStr) {
        this.filterString = filterStr;
        // Gathers the codes of level-0 rows to pass to setCollapsed; a row with a null name is
        // never matched. For example, the filter "ban" matches the name "Urban" ignoring case.
        Set<String> codeList = new HashSet<String>();
        List<Object> items = levelLists.get(0);
        // Match on the row name first, then on the code of its quote
        for (Object value : items) {
            QuoteRow quoteRow = (QuoteRow) value;
            if (quoteRow.getName() != null) {
                if (StringUtils.containsIgnoreCase(quoteRow.getName(), filterStr)) {
                    codeList.add(quoteRow.getCode());
                } else if (quoteRow.getQuote() != null) {
                    if (StringUtils.containsIgnoreCase(quoteRow.getQuote().getSymbolKey(), filterStr)) {
                        codeList.add(quoteRow.getCode());
                    }
                }
            }
        }
        // The current node is always added, even when no row matches.
        codeList.add(getCurrentNode());
        getStateManager().setCollapsed(codeList);
    }

    @Override
    public void onSaveState(HashMap state) {
        for (Object elementId : state.keySet()) {
            Object element = state.get(elementId);
            // Removes every entry whose id is not expanded, at the level that levelOf gives, so
            // each value here is expected to be a QuoteRow.
            if (!getStateManager().isExpanded((String) elementId)) {
                removeAt(element, elementId, levelOf(element));
            }
        }


    }

    private void sortLevels() {
        for (int i = 0; i < viewTypeCount; ++i) {
            List<Object> levelList = levelLists.get(i);
            Collections.sort(levelList, idComparator);
        }
    }

    public boolean getIndentWidth() {
        if (frozen) {
            return false;
        }
        InMemoryTreeStateManager stateManager = (InMemoryTreeStateManager) getStateManager();
        final List<String> idx = stateManager.getExpandedNodes();

        // Any difference in size counts as a change. Otherwise, entries are compared by position,
        // ignoring case: [A, B] against [A, C] returns true, while [a] against [A] returns false.
        if (prevStateIdx.size() != idx.size()) {
            return true;
        }

        int i = 0;
        for (final String sn : prevStateIdx) {
            if (!sn.equalsIgnoreCase(idx.get(i))) {
                return true;

            }
            i++;

        }


        return false;
    }

    public void saveState() {
        InMemoryTreeStateManager stateManager = (InMemoryTreeStateManager) getStateManager();
        // Keeps the list reference that getExpandedNodes returns.
        prevStateIdx = stateManager.getExpandedNodes();
    }

    private void addItems(List<QuoteRow> items) {
        HashMap<Object, Object> map1 = levelMaps.get(0);
        List<Object> itemList = levelLists.get(0);
        InMemoryTreeStateManager stateManager = (InMemoryTreeStateManager) getStateManager();
        // inLoop stays true only while the rows are being registered with the LevelIndex.
        stateManager.inLoop = true;
        for (QuoteRow item : items) {
            // Skips null rows and codes already stored, so the first row for a repeated code wins.
            if (item != null
                    && !map1.containsKey(item.getCode())) {
                String itemId = item.getCode();
                map1.put(itemId, item);
                itemList.add(item);
                treeHelper.addAtLevel(itemId, 0);
            }
        }
        stateManager.inLoop = false;
    }


    protected void scrollToItem(final String itemId) {
        // Toggles the node first, so the position below is read from the visible list after the
        // toggle.
        super.toggleNode(itemId);
        final InMemoryTreeStateManager treeStateManager = (InMemoryTreeStateManager) getStateManager();
        if (treeStateManager.treeView == null) {
            return;
        }
        // indexOf gives -1 if the item is not visible, which leads to a scroll target of 2.
        final int expPosition = treeStateManager.getVisibleNodes().indexOf(itemId);
        // Scrolls a few rows past the item's visible position
        treeStateManager.treeView.smoothScrollToPosition(expPosition + 3);
    }


    @Override
    public void onNodeBound(final InMemoryTreeNode parentNode, Object parentNodeValue) {

        InMemoryTreeStateManager stateManager = (InMemoryTreeStateManager) getStateManager();
        // If the current node is expanded, the previous selection is cleared before selectionSet
        // is marked.
        if (stateManager.isExpanded(getCurrentNode())) {
            clearSelection();
        }
        selectionSet = true;
        QuoteRow clickedNode = ((QuoteRow) parentNodeValue).copy();
        String selectedNodeId;
        // Uses the parent as the insertion parent only if that parent is expanded; otherwise it
        // uses null.
        if (stateManager.isExpanded(parentNode.getParentId())) {
            selectedNodeId = (String) parentNode.getParentId();
        } else {
            selectedNodeId = null;
        }
        // Places the current node among the siblings, ordered by code
        List<String> childrenNodes = stateManager.getNode(selectedNodeId).getChildIdList();
        String prevNodeId = null;
        String nextNodeId = null;
        for (String childId : childrenNodes) {
            QuoteRow child = (QuoteRow) getExtraData(childId);
            // With sibling codes B, D and F, a clicked code C stops at D, which goes to addNode. A
            // clicked code G never stops, so moveNode receives F.
            if (clickedNode.getCode().compareTo(child.getCode()) < 0) {
                nextNodeId = childId;
                break;
            } else {
                prevNodeId = childId;
            }
        }
        if (nextNodeId != null) {
            stateManager.addNode(selectedNodeId, getCurrentNode(), nextNodeId);
        } else {
            stateManager.moveNode(selectedNodeId, getCurrentNode(), prevNodeId);
        }
    }

    @Override
    public Drawable resolveIcon(Drawable baseIcon) {
        // Returns the given icon unchanged, including null.
        if (baseIcon == null) {
            return null;
        }
        return baseIcon;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports the same id, 0.
        return 0;
    }
}
