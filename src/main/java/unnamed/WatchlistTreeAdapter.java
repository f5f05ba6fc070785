/*
 * Builds a two-level tree of news providers grouped by country. Level 0 holds country items keyed
 * by iso and level 1 holds provider items keyed by source. Each level has a map and a list
 * (levelMaps, levelLists) that putItem and removeItem change together. buildTree fills them once
 * in the constructor and registers ids with the LevelIndex, and bindView reads the map of the
 * node's level. The save and restore hooks move items out of and back into these maps, while
 * itemsByKey holds the restored map that sortComparator and canNavigateUp read. The two searches
 * collect the ids of matching providers and their countries and hand them to the state manager.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WatchlistTreeAdapter extends TreeNodeAdapter<String> {
    /**
     * Orders NewsProviderItem entries by compareWith, and any other first argument compares equal. When
     * the first argument is a NewsProviderItem, the second must be one too, or the cast throws
     * ClassCastException.
     */
    private static Comparator<Object> nodeComparator = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            if (o1 instanceof NewsProviderItem) {
                return ((NewsProviderItem) o1).compareWith((NewsProviderItem) o2);
            }
            return 0;
        }

    };

    /**
     * 0 - by name, 1 - by country name
     */
    int searchMode;
    /**
     * The last search text in lower case; restoreState runs it again in searchMode.
     */
    String searchText;

    /**
     * When set, canNavigateUp sorts the children of the top node it restores.
     */
    public boolean alphabetical;

    /**
     * Gets each country code at level 0 and each provider source at level 1 in buildTree.
     */
    private final LevelIndex<String> indexer;
    /**
     * Index rootLevel maps iso to country items and index childLevel maps source to provider
     * items. levelLists holds the same items in the order sortLevels gives them.
     */
    private final List<HashMap<Object, Object>> levelMaps = new ArrayList<HashMap<Object, Object>>();
    private final List<List<Object>> levelLists = new ArrayList<List<Object>>();
    private final ColorStyle theme;

    final int rootLevel = 0;
    final int childLevel = 1;

    public WatchlistTreeAdapter(Activity context, List<NewsProviderItem> items, TreeStateManager<String> treeStateManager, ColorStyle theme) {
        super(context, treeStateManager, 2, "-999L");
        this.theme = theme;
        indexer = new LevelIndex<String>(treeStateManager);
        // Both levels must exist before buildTree reads them by index.
        for (int i = 0; i < 2; i++) {
            levelMaps.add(new HashMap<Object, Object>());
            levelLists.add(new ArrayList<Object>());
        }

        // Filled first, so updateIndentWidth snapshots the expanded nodes of the built tree.
        buildTree(items);
        updateIndentWidth();
        getStateManager().ensureVisible(null);

    }

    /**
     * Either node being the current node compares equal. Otherwise each item is taken from
     * itemsByKey, or from the level maps through getExtraData, and the two are ordered by
     * compareWith. canNavigateUp uses it only when itemsByKey is non-null.
     */
    private Comparator<InMemoryTreeNode<String>> sortComparator = new Comparator() {
        public int compare(Object object1, Object object2) {
            return compareNodes((InMemoryTreeNode<String>) object1, (InMemoryTreeNode<String>) object2);
        }


        public int compareNodes(InMemoryTreeNode<String> node1, InMemoryTreeNode<String> node2) {
            String key1 = node1.getId();
            String key2 = node2.getId();

            if (key1.equalsIgnoreCase(getCurrentNode())
                    || key2.equalsIgnoreCase(getCurrentNode())) {
                return 0;
            }

            NewsProviderItem li1 = (NewsProviderItem) itemsByKey.get(node1.getId());
            NewsProviderItem li2 = (NewsProviderItem) itemsByKey.get(node2.getId());

            if (li1 == null) {
                li1 = (NewsProviderItem) getExtraData(node1.getId());
            }

            if (li2 == null) {
                li2 = (NewsProviderItem) getExtraData(node2.getId());
            }

            return li1.compareWith(li2);
        }

    };

    @Override
    public int getBackgroundColor(TreeNodeInfo<String> nodeInfo) {
        int color = theme.startColor();
        switch (nodeInfo.getLevel()) {
            case 0:
                color = theme.grid();
                break;
            case 1:
                color = theme.border();
                break;
        }

        return color;
    }

    List<String> snapshotKeys = new ArrayList<String>();

    /**
     * Stores the ids of the expanded nodes for getIndentWidth to compare against later.
     */
    public void updateIndentWidth() {
        snapshotKeys = ((InMemoryTreeStateManager<String>) getStateManager()).getExpandedNodes();

    }

    /**
     * Returns true when the expanded-node list changed size or order since the snapshot. For
     * example, a snapshot [a, b] against [a, c] differs at index 1, and ids are compared
     * case-insensitively.
     */
    public boolean getIndentWidth() {
        List<String> current = ((InMemoryTreeStateManager<String>) getStateManager()).getExpandedNodes();
        if (snapshotKeys.size() != current.size()) {
            return true;
        }
        int i = 0;
        for (String nodeId : snapshotKeys) {
            if (!nodeId.equalsIgnoreCase(current.get(i))) {
                return true;
            }
            i++;
        }
        return false;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View updateNodeView(View view, TreeNodeInfo nodeInfo) {
        return bindView(view, nodeInfo);
    }

    @Override
    public View createNodeView(TreeNodeInfo<String> nodeInfo) {
        LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.treeNodeItem, null);
        return bindView(viewLayout, nodeInfo);
    }

    /**
     * The node id must be present in the map of its own level, because the item is used without a
     * null check. Highlighted items use fillColor and the others use padding.
     */
    public LinearLayout bindView(View inView, TreeNodeInfo<String> nodeInfo) {
        final LinearLayout viewLayout = (LinearLayout) inView;
        final TextView text = (TextView) viewLayout.findViewById(R.id.treeNodeText);
        final HashMap<Object, Object> map = levelMaps.get(nodeInfo.getLevel());
        NewsProviderItem item = (NewsProviderItem) map.get(nodeInfo.getNodeId());
        text.setText(item.name);
        if (item.highlighted) {
            text.setTextColor(theme.fillColor());
        } else {
            text.setTextColor(theme.padding());
        }
        applyStyle(nodeInfo, text);

        return viewLayout;
    }

    private void applyStyle(TreeNodeInfo<String> nodeInfo, final TextView text) {
        // A country node uses its id as a drawable resource name; id 0 means no such resource, so
        // no icon is set. Padding is scaled by density, and provider rows get a 5-unit left
        // indent.
        if (nodeInfo.getLevel() == rootLevel) {
            String currentItem = nodeInfo.getNodeId();
            int drawableId = BaseApplication.resources.getIdentifier(currentItem, "drawable", AppNavigator.appContext.getPackageName());
            text.setCompoundDrawablePadding((int) (2 * BaseApplication.density));
            text.setPadding(0, 0, 0, 0);
            if (drawableId != 0) {
                text.setCompoundDrawablesWithIntrinsicBounds(BaseApplication.resources.getDrawable(drawableId), null, null, null);
            }
        } else {
            text.setPadding((int) (5 * BaseApplication.density), 0, 0, 0);
        }
    }

    @Override
    public Object getExtraData(final Object key) {
        Object result = null;
        for (int i = 0; i < viewTypeCount; i++) {
            result = levelMaps.get(i).get(key);
            if (result != null) {
                return result;
            }
        }
        return result;
    }


    @Override
    public Drawable resolveIcon(final Drawable drawableId) {
        if (drawableId == null) {
            return null;
        }
        return drawableId;
    }


    @Override
    public void onNodeBound(InMemoryTreeNode<?> startNode, Object data) {
        InMemoryTreeStateManager<String> stateManager = (InMemoryTreeStateManager<String>) getStateManager();
        if (stateManager.isExpanded(getCurrentNode())) {
            clearSelection();
        }

        selectionSet = true;

        NewsProviderItem li = (NewsProviderItem) data;
        li = li.copy();
        String parentId = (String) startNode.getParentId();
        parentId = stateManager.isExpanded(parentId) ? parentId : null;
        InMemoryTreeNode<String> parent = stateManager.getNode(parentId);
        int startLevel = startNode.getLevel();
        if (parent.getLevel() - startLevel != -1) {
            li.source = null;
        }

        String previousSibling = null;
        String nextSibling = null;
        List<String> children = parent.getChildIdList();
        for (String nodeId : children) {
            NewsProviderItem li2 = (NewsProviderItem) getExtraData(nodeId);
            if (li.compareWith(li2) < 0) {
                previousSibling = nodeId;
                break;
            }
            nextSibling = nodeId;
        }

        if (previousSibling != null) {
            stateManager.addNode(parentId, getCurrentNode(), previousSibling);
        } else {
            stateManager.moveNode(parentId, getCurrentNode(), nextSibling);
        }
    }

    /**
     * Set by onRestoreState and cleared by onDataChanged. While it is null, copyItemFor returns
     * null and canNavigateUp skips its sorting branch.
     */
    HashMap<Object, Object> itemsByKey;

    @Override
    public HashMap<Object, Object> saveNodeState(final InMemoryTreeNode<?> treeNode, final boolean forMangCur) {

        HashMap<Object, Object> extra = new HashMap<Object, Object>();
        String parentKey = (String) treeNode.getId();
        Object parentItem = getExtraData(parentKey);
        extra.put(parentKey, parentItem);
        List<String> children = (List<String>) treeNode.getChildIdList();
        for (String child : children) {
            Object childItem = getExtraData(child);
            extra.put(child, childItem);
            if (forMangCur) {
                if (!getStateManager().isExpanded(child)) {
                    removeItem(childItem, child, treeNode.getLevel() + 1);
                }
            }
        }
        return extra;
    }

    @Override
    public void restoreState(final HashMap<Object, Object> extraData) {
        Object node;
        for (Object key : extraData.keySet()) {
            node = extraData.get(key);
            int level = levelOf(node);
            if (level >= 0) {
                putItem(node, key, level);
            }

        }

        sortLevels();

        applySearch();
    }

    private void applySearch() {
        if (searchText == null) {
            return;
        }
        switch (searchMode) {
            case 0:
                searchByName(searchText);
                break;
            case 1:
                searchByLabel(searchText);
                break;
        }

    }

    /**
     * An item with a null source is a country (level 0), any other NewsProviderItem is a provider
     * (level 1), and anything else gives -1.
     */
    private int levelOf(final Object item) {
        if (item instanceof NewsProviderItem) {
            if (((NewsProviderItem) item).source == null) {
                return rootLevel;
            } else {
                return childLevel;
            }
        }
        return -1;
    }

    @Override
    public void onRestoreState(HashMap<Object, Object> saved) {
        itemsByKey = saved;
    }

    @Override
    public void onDataChanged() {
        itemsByKey = null;
        super.onDataChanged();
    }

    @Override
    public void onSaveState(HashMap<Object, Object> saved) {
        Object item;
        for (Object key : saved.keySet()) {
            item = saved.get(key);
            if (!getStateManager().isExpanded((String) key)) {
                removeItem(item, key, levelOf(item));
            }
        }
    }

    private void sortLevels() {
        // Sorts with nodeComparator, which orders NewsProviderItem entries by compareWith.
        for (int i = 0; i < viewTypeCount; i++) {
            Collections.sort(levelLists.get(i), nodeComparator);
        }
    }

    public HashMap<Object, Object> getChildMap() {
        return levelMaps.get(childLevel);
    }

    /**
     * The first item with a given iso creates a country item from its iso and ctrName. Every item
     * is stored at level 1 under its source, even if indexing that source threw (which is only
     * logged). Items (DE, s1), (DE, s2), (FR, s3) give countries DE and FR and providers s1, s2
     * and s3.
     */
    private void buildTree(List<NewsProviderItem> list) {
        Map<Object, Object> sourceMap = levelMaps.get(childLevel);
        Map<Object, Object> targetMap = levelMaps.get(rootLevel);
        List<Object> sourceList = levelLists.get(childLevel);
        List<Object> targetList = levelLists.get(rootLevel);

        for (NewsProviderItem item : list) {
            if (!targetMap.containsKey(item.iso)) {
                String coutryCode = item.iso;
                NewsProviderItem countryItem = new NewsProviderItem(item.iso, item.ctrName);
                targetMap.put(coutryCode, countryItem);
                targetList.add(countryItem);
                indexer.addAtLevel(coutryCode, 0);
            }

            try {
                indexer.addAtLevel(item.source, 1);
            } catch (Exception e) {
                Log.d(WatchlistTreeAdapter.class.getName(), "buildTree: source = " + item.source);
            }
            sourceMap.put(item.source, item);
            sourceList.add(item);
        }

    }

    /**
     * Matches provider names case-insensitively in the default locale and collects each match's
     * source and iso, plus the current node. An empty text matches every named provider.
     */
    public void searchByName(CharSequence cs2) {
        cs2 = cs2.toString().toLowerCase(Locale.getDefault());
        this.searchText = cs2.toString();
        searchMode = 0;
        Set<String> paths = new HashSet<String>();

        Object o;
        NewsProviderItem va;
        List<Object> list2 = levelLists.get(childLevel);
        Iterator<Object> children = list2.iterator();

        while (children.hasNext()) {
            o = children.next();
            va = (NewsProviderItem) o;
            if (va.name != null
                    && va.name.toLowerCase
                    (Locale.getDefault()).contains(cs2)) {
                paths.add(va.source);
                paths.add(va.iso);
            }

        }

        String cur = getCurrentNode();
        paths.add(cur);

        getStateManager().setCollapsed(paths);
    }

    /**
     * The same as searchByName but it matches ctrName, so mode 1 filters by country name.
     */
    public void searchByLabel(CharSequence cs2) {
        cs2 = cs2.toString().toLowerCase(Locale.getDefault());
        this.searchText = cs2.toString();
        searchMode = 1;
        Set<String> paths = new HashSet<String>();

        Object o;
        NewsProviderItem li;
        List<Object> list2 = levelLists.get(childLevel);
        Iterator<Object> children = list2.iterator();

        while (children.hasNext()) {
            o = children.next();
            li = (NewsProviderItem) o;
            if (li.ctrName != null
                    && li.ctrName.toLowerCase
                    (Locale.getDefault()).contains(cs2)) {
                paths.add(li.source);
                paths.add(li.iso);
            }

        }

        String cur = getCurrentNode();
        paths.add(cur);
        getStateManager().setCollapsed(paths);
    }

    @Override
    public void toggleItemAt(int position) {
        String nodeId = getNodeAt(position);
        InMemoryTreeStateManager<String> state = (InMemoryTreeStateManager<String>) getStateManager();
        String parentId = state.getParentNode(nodeId);

        if (parentId != null) {
            InMemoryTreeNode<String> node = state.getNode(parentId);
            if (node != null && node.getChildrenListSize() == 1) {
                nodeId = parentId;
            }
        }

        state.removeNode(nodeId);
        state.collapseNode(nodeId);
    }

    @Override
    public void toggleNode(String nodeId) {
        super.toggleNode(nodeId);
        InMemoryTreeStateManager<String> manager = (InMemoryTreeStateManager<String>) getStateManager();
        if (manager.treeView == null) {
            return;
        }
        // Scrolls to three rows past the node's visible index. A node that is not visible gives
        // indexOf -1, so the target is row 2.
        int index = manager.getVisibleNodes().indexOf(nodeId) + 3;
        manager.treeView.smoothScrollToPosition(index);
    }

    @Override
    public boolean canNavigateUp() {
        if (!selectionSet) {
            return false;
        }
        InMemoryTreeStateManager<String> stateManager = (InMemoryTreeStateManager<String>) getStateManager();
        String currentNode = getCurrentNode();
        InMemoryTreeNode<String> top = stateManager.getTree();
        boolean rootExpandedOnly = itemsByKey != null && stateManager.isExpanded(top.getId());
        boolean result;
        String topKey = top.getParentId();
        if (topKey != null
                && !stateManager.isExpanded(topKey)) {
            NewsProviderItem li = copyItemFor(top);
            if (li == null) {
                return false;
            }
            stateManager.addNode(stateManager.getParentNode(currentNode), li.iso, currentNode);
            putItem(li, li.iso, rootLevel);
            result = stateManager.canMoveNode(li.iso, null);
            if (!result) {
                stateManager.expandNode(li.iso);
            }
        } else {
            result = stateManager.canMoveNode(stateManager.getParentNode(currentNode), currentNode);
            if (!rootExpandedOnly) {
                return result;
            }
            // Only when a saved map exists and the top node is expanded: the root's children are
            // sorted when alphabetical is set, then everything is collapsed.
            InMemoryTreeNode<String> rootCollapsed = stateManager.getNode(top.getId());
            List<InMemoryTreeNode<String>> siblings = rootCollapsed.getChildren();
            if (alphabetical) {
                Collections.sort(siblings, sortComparator);
            }
            rootCollapsed.setChildren(siblings);
            stateManager.collapseAll();
        }

        return result;
    }

    /**
     * The copy gets only iso and ctrName, so its source is null and levelOf puts it at level 0.
     */
    private NewsProviderItem copyItemFor(final InMemoryTreeNode<String> rootTopParent) {
        if (itemsByKey == null) {
            return null;
        }
        NewsProviderItem li = (NewsProviderItem) itemsByKey.get(rootTopParent.getId());
        if (li == null) {
            return null;
        }
        return new NewsProviderItem(li.iso, li.ctrName);
    }

    /**
     * A repeated key replaces the map entry but is appended to the list again.
     */
    public void putItem(Object item, Object key, final int level) {
        levelMaps.get(level).put(key, item);
        levelLists.get(level).add(item);
    }

    /**
     * The list removes the first element equal to the item, while the map removes by key.
     */
    public void removeItem(Object item, Object key, final int level) {
        levelMaps.get(level).remove(key);
        levelLists.get(level).remove(item);
    }
}
