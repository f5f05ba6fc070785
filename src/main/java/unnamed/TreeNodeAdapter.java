package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeNode;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;

import java.util.HashMap;

/**
 * Adapter that shows the visible nodes of a TreeStateManager as list rows.
 *
 * Subclasses have to implement the actual view to display a tree node.
 *
 * @param <T>
 *            the type of the node ID. Must match the type in the internal
 *            {@link TreeStateManager}
 */
public abstract class TreeNodeAdapter<T> extends BaseAdapter implements ListAdapter {
	private final Activity activity;
	private final TreeStateManager<T> stateManager;
	private final LayoutInflater inflater;
	/**
	 * Compared by reference with the node ID in getView. The matching row fades in once, then this
	 * is cleared.
	 */
	public String animatedNode;
	private int indentWidth = 0;
	private int gravity = Gravity.CENTER_VERTICAL;
	private Drawable collapsedIcon;
	private Drawable expandedIcon;
	private boolean indented;
	private Drawable leafIcon;
	public boolean singleSelection = false;
	/**
	 * getItemViewType returns the node level, so every level must be below this count.
	 */
	public final int viewTypeCount;
	/**
	 * The row of this node is drawn as an empty 58 dp placeholder instead of node content.
	 */
	public T currentNode;
	public boolean selectionSet = false;

	Animation fadeAnimation;

	/**
	 * Constructor to create a new TreeViewAdapter.
	 *  @param activity
	 *            The current activity.
	 * @param treeStateManager
	 *            The StateManager that keps track of the tree nodes.
	 * @param numberOfLevels
	 *            the number of view types
	 */
	public TreeNodeAdapter(Activity activity,
			TreeStateManager<T> treeStateManager, int numberOfLevels, T currentNode) {
		this.currentNode = currentNode;
		this.activity = activity;
		this.stateManager = treeStateManager;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.viewTypeCount = numberOfLevels;
		this.collapsedIcon = null;
		this.expandedIcon = null;
		this.leafIcon = null;
		fadeAnimation = AnimationUtils
				.loadAnimation(this.activity, R.anim.FADE_IN);
	}

	/**
	 * @return the activity associated with this adapter.
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Gets the state manager that maintains the tree state.
	 *
	 * @return the state manager
	 */
	public final TreeStateManager<T> getStateManager() {
		return stateManager;
	}

	/**
	 * Toggles the given node. Nodes without children are ignored. In single
	 * selection mode all ancestors of the node are selected first.
	 *
	 * @param id The ID of the node
	 */
	protected void toggleNode(T id) {
		TreeNodeInfo<T> nodeInfo = stateManager.getNodeInfo(id);
		if (!nodeInfo.isWithChildren()) {
			return;
		}
		if (singleSelection) {
			// The ancestor walk stops at the first node whose parent is null.
			stateManager.ensureVisible(null);
			T node = stateManager.getParentNode(id);
			while (node != null) {
				stateManager.selectNode(node);
				node = stateManager.getParentNode(node);
			}
		}

		if (nodeInfo.isExpanded()) {
			stateManager.ensureVisible(id);
		} else {
			stateManager.selectNode(id);
		}
		onNodeSelected(id);
	}

	/**
	 * Called by TreeViewList when an expandable list's row with children is tapped; toggles it.
	 *
	 * @param itemId the ID of the node
	 */
	@SuppressWarnings("unchecked")
	public void selectItem(Object itemId) {
		toggleNode((T) itemId);
	}

	/**
	 * Recalculates the indent width based on the width of the icons.
	 */
	private void updateIndentWidth() {
		// A zero indent width stays zero, so icons alone never turn indentation on. A nonzero
		// width only grows to the widest icon, e.g. width 10 with a 24 px icon becomes 24.
		if (indentWidth == 0) {
			return;
		}
		if (expandedIcon != null) {
			indentWidth = Math.max(getIndentWidth(), expandedIcon.getIntrinsicWidth());
		}
		if (collapsedIcon != null) {
			indentWidth = Math.max(getIndentWidth(), collapsedIcon.getIntrinsicWidth());
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers go straight to the state manager, so its change notifications reach the list.
		// The adapter keeps none itself.
		stateManager.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		stateManager.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public int getCount() {
		return stateManager.getVisibleNodeCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed item ID, not the node. Use getNodeAt to get the node ID.
		return getItemId(position);
	}

	public T getCurrentNode() {
		return currentNode;
	}

	public T getNodeAt(int position) {
		// The position indexes the currently visible nodes only.
		return stateManager.getVisibleNodes().get(position);
	}

	public TreeNodeInfo<T> getNodeInfo(int position) {
		return stateManager.getNodeInfo(getNodeAt(position));
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		return getNodeInfo(position).getLevel();
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * Replace this to supply your own layout for tree nodes.
	 *
	 * @return the layout ID
	 */
	protected int getItemLayoutId() {
		return R.layout.TREE_NODE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseApplication.logDebug("Creating a view based on " + convertView + " with position " + position);
		LinearLayout layout;
		TreeNodeInfo<T> nodeInfo = getNodeInfo(position);
		// Identity comparison, not equals.
		boolean isChosen = getCurrentNode() == nodeInfo.getNodeId();

		// Placeholder rows have had all children removed, so they cannot be rebound and are
		// inflated fresh instead.
		if (convertView != null && (convertView.getTag() == getCurrentNode()
				|| convertView.findViewById(R.id.ROW_CHILD_CONTAINER) == null)) {
			convertView = null;
		}

		if (convertView == null) {
			BaseApplication.logDebug("Creating the view a new");
			layout = (LinearLayout) inflater.inflate(getItemLayoutId(), null);

			// The current node's row is emptied and returned before createNodeView, so no content
			// view is built for it.
			if (isChosen) {
				return resetRow(layout);
			}

			View childContent = createNodeView(nodeInfo);
			convertView = bindRow(layout, childContent, nodeInfo, true);
		} else {
			BaseApplication.logDebug("Reusing the view");
			layout = (LinearLayout) convertView;

			if (isChosen) {
				return resetRow(layout);
			}

			// A reused row keeps the content view added on first bind, at index 0. bindRow gets
			// false so it is not added twice.
			View childContent = ((FrameLayout) layout.findViewById(R.id.ROW_CHILD_CONTAINER)).getChildAt(0);
			updateNodeView(layout, nodeInfo);
			convertView = bindRow(layout, childContent, nodeInfo, false);
		}
		if (nodeInfo.getNodeId() == animatedNode) {
			convertView.requestLayout();
			convertView.startAnimation(fadeAnimation);
			animatedNode = null;
		}
		return convertView;
	}

	private View resetRow(LinearLayout layout) {
		layout.removeAllViews();
		layout.setBackgroundColor(Color.TRANSPARENT);
		// 58 dp converted to pixels, e.g. density 2.0 gives 116 px.
		layout.setMinimumHeight((int) (58 * BaseApplication.density));
		// This tag is what marks the row as a placeholder for the check at the top of getView.
		layout.setTag(getCurrentNode());
		layout.requestLayout();
		return layout;
	}

	public Drawable resolveIcon(Drawable icon) {
		if (icon == null) {
			// mutate gives this drawable its own state, so changing it does not affect other
			// drawables loaded from the same resource.
			return activity.getResources().getDrawable(R.drawable.DEFAULT_ICON).mutate();
		} else {
			return icon;
		}
	}

	/**
	 * Updates the bind view contents to show the correct information for the
	 * given node.
	 *  @param newView
	 *            the view to bind the data to
	 * @param nodeInfo
	 *            information about the node
	 * @param withChildren
	 *            true to add the content view to the row's container
	 */
	public final LinearLayout bindRow(LinearLayout newView, View content, TreeNodeInfo<T> nodeInfo, boolean withChildren) {

		newView.setBackgroundColor(getBackgroundColor(nodeInfo));

		final View border = newView.findViewById(R.id.ROW_BORDER);
		// Level 0 rows get the root border. All deeper levels share the child border.
		if (nodeInfo.getLevel() >= 1) {
			border.setBackgroundResource(R.drawable.NODE_BG_CHILD);
		} else {
			border.setBackgroundResource(R.drawable.NODE_BG_ROOT);
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = gravity;
		lp.leftMargin = computeIndent(nodeInfo);

		((LinearLayout) newView.findViewById(R.id.ROW_CONTENT)).setLayoutParams(lp);

		ImageView icon = (ImageView) newView.findViewById(R.id.ROW_ICON);
		icon.setImageDrawable(getIcon(nodeInfo));
		icon.setBackgroundDrawable(resolveIcon(leafIcon));
		icon.setScaleType(ImageView.ScaleType.CENTER);

		icon.setTag(nodeInfo.getNodeId());
		newView.setTag(nodeInfo.getNodeId());

		FrameLayout container = (FrameLayout) newView.findViewById(R.id.ROW_CHILD_CONTAINER);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// Leaf rows also shift their content container by the full indent, but only when an indent
		// width is set.
		if (!nodeInfo.isWithChildren() && indentWidth != 0) {
			params.leftMargin = computeIndent(nodeInfo);
		}
		container.setTag(nodeInfo.getNodeId());
		if (withChildren) {
			container.addView(content, params);
		}
		return newView;
	}

	protected int computeIndent(TreeNodeInfo<T> nodeInfo) {
		// Example: level 2, indented, width 20 gives (2 + 1) * 20 = 60 px.
		return (nodeInfo.getLevel() + (indented ? 1 : 0)) * getIndentWidth();
	}

	protected Drawable getIcon(TreeNodeInfo<T> nodeInfo) {
		// Expand and collapse icons are only used when indented. If they were never set, the image
		// is empty.
		if (nodeInfo.isWithChildren() && indented) {
			if (nodeInfo.isExpanded()) {
				return expandedIcon;
			} else {
				return collapsedIcon;
			}
		} else {
			return resolveIcon(leafIcon);
		}
	}

	public int getBackgroundColor(TreeNodeInfo<T> nodeInfo) {
		// 0 is transparent. Subclasses override this to color rows.
		return 0;
	}

	/**
	 * Creates a view for the given node.
	 * @param nodeInfo the node info
	 */
	public abstract View createNodeView(TreeNodeInfo<T> nodeInfo);

	/**
	 * Updates the contents of the base row for reuse.
	 *  @param row the base row
	 * @param nodeInfo the node info
	 */
	public abstract View updateNodeView(View row, TreeNodeInfo<T> nodeInfo);

	// Hooks for subclasses; empty by default.
	public void onDataChanged() {
	}

	public void onNodeBound(InMemoryTreeNode<?> node, Object holder) {
	}

	public void onSaveState(HashMap<Object, Object> map) {
	}

	public void onRestoreState(HashMap<Object, Object> map) {
	}

	/**
	 * Called after toggleNode has expanded or collapsed the node.
	 */
	public void onNodeSelected(T node) {
	}

	public void onIconChanged(Drawable icon) {
	}

	public abstract HashMap<Object, Object> saveNodeState(
			InMemoryTreeNode<?> node, boolean expanded);

	public abstract void restoreState(HashMap<Object, Object> nodeStateMap);

	/**
	 * Sets the gravity to use for the row layouts.
	 *
	 * @param gravity the gravity
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/**
	 * @param icon the collapsedIcon to set
	 */
	public void setCollapsedIcon(Drawable icon) {
		this.collapsedIcon = icon;
		updateIndentWidth();
	}

	/**
	 * @param icon
	 *            the expandedIcon to set
	 */
	public void setExpandedIcon(Drawable icon) {
		this.expandedIcon = icon;
		updateIndentWidth();
	}

	/**
	 * @param indentWidth
	 *            the indentWidth to set
	 */
	public void setIndentWidth(int indentWidth) {
		this.indentWidth = indentWidth;
		updateIndentWidth();
	}

	/**
	 * @param leafIcon
	 *            the leafIcon to set
	 */
	public void setLeafIcon(Drawable leafIcon) {
		this.leafIcon = leafIcon;
	}

	/**
	 * @param indented
	 *            the indented to set
	 */
	public void setIndented(boolean indented) {
		this.indented = indented;
	}

	public Object getExtraData(Object magicCookie) {
		return null;
	}

	private int getIndentWidth() {
		return indentWidth;
	}

	public void selectPosition(int position) {
		// The old selection is cleared first only when the current node is expanded.
		if (stateManager.isExpanded(currentNode)) {
			clearSelection();
		}
		selectionSet = true;
		int size = getCount();

		boolean constrained = false;
		// Clamps the position to the visible range. Example: with 5 rows, position 7 becomes 4 and
		// is marked constrained. With no rows it goes to -1, then to 0.
		if (position >= size) {
			position = size - 1;
			constrained = true;
		}
		if (position < 0) {
			position = 0;
		}
		stateManager.setLevelLimit(position);
		// With an empty list the current node is moved under a null parent.
		if (size == 0) {
			stateManager.moveNode(null, currentNode, null);
		} else {
			final T node = getNodeAt(position);
			if (constrained) {
				stateManager.moveNode(stateManager.getParentNode(node),
						currentNode, node);
			} else {
				// Base level nodes and the first two positions use addNode. Deeper positions move
				// relative to the node one row above, with the level limit reset to that row.
				if (stateManager.getLevel(node) == stateManager.getTree()
						.getLevel() || position <= 1) {
					stateManager.addNode(stateManager.getParentNode(node),
							currentNode, node);
				} else {
					final int upPosition = position - 1;
					final T newNode = getNodeAt(upPosition);
					stateManager.setLevelLimit(upPosition);
					stateManager.moveNode(stateManager.getParentNode(newNode),
							currentNode, newNode);
				}
			}
		}
	}

	public void clearSelection() {
		// No-op unless selectPosition ran since the last clear.
		if (!selectionSet) {
			return;
		}
		selectionSet = false;
		stateManager.collapseNode(currentNode);
	}

	public void toggleItemAt(int position) {
		final T node = getNodeAt(position);
		stateManager.removeNode(node);
		stateManager.collapseNode(node);
	}

	public boolean canNavigateUp() {
		// Stays false until a position has been selected.
		if (!selectionSet) {
			return false;
		}
		return stateManager.canMoveNode(stateManager.getParentNode(currentNode), currentNode);
	}
}
