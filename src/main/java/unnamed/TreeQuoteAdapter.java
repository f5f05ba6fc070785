/*
 * Adapter that renders QuoteTreeNode rows for the searchable tree. updateNodeView writes each
 * node's name, makes leaves bold and tags the row with its node for click handling. Indent and
 * background depend on the node's level. toggleNode scrolls after expanding or collapsing, and
 * filterNodes turns a search text into the node set given to the state manager.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.ui.views.editableTreeView.InMemoryTreeNode;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TreeQuoteAdapter extends TreeNodeAdapter<QuoteTreeNode> {

	/**
	 * Kept as the concrete state manager to read expanded and parent nodes while filtering.
	 */
	TreeStateManager<QuoteTreeNode> quoteStateManager;

	public TreeQuoteAdapter(Activity activity, TreeStateManager<QuoteTreeNode> stateManager, QuoteTreeNode rootNode) {
		super(activity, stateManager, 6, rootNode);
		this.quoteStateManager = stateManager;
		getStateManager().ensureVisible(null);
	}

	@Override
	public View createNodeView(TreeNodeInfo<QuoteTreeNode> nodeInfo) {
		LinearLayout rowLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.TREE_QUOTE_ROW, null);
		return updateNodeView(rowLayout, nodeInfo);
	}

	@Override
	public View updateNodeView(View currentView, TreeNodeInfo<QuoteTreeNode> nodeInfo) {
		LinearLayout rowLayout = (LinearLayout) currentView;
		TextView quoteText = (TextView) rowLayout.findViewById(R.id.ROW_TEXT);
		quoteText.setTextColor(AppNavigator.getQuoteCache().padding());
		if (nodeInfo.isWithChildren()) {
			quoteText.setTypeface(Typeface.DEFAULT);
		} else {
			quoteText.setTypeface(Typeface.DEFAULT_BOLD);
		}
		quoteText.setText(nodeInfo.getNodeId().getName());
		currentView.setTag(nodeInfo.getNodeId());
		return rowLayout;
	}

	@Override
	protected int computeIndent(TreeNodeInfo<QuoteTreeNode> node) {
		// Indents 40 per level plus 20 for leaves, e.g. a leaf at level 2 gets 100.
		int indent = node.getLevel() * 40;
		if (!node.isWithChildren()) {
			indent += 20;
		}
		return indent;
	}

	@Override
	protected void toggleNode(QuoteTreeNode info) {
		super.toggleNode(info);

		InMemoryTreeStateManager<QuoteTreeNode> inMemoryManager = (InMemoryTreeStateManager<QuoteTreeNode>) getStateManager();
		if (inMemoryManager.treeView == null) {
			return;
		}
		// Scrolls three rows past the toggled node so the rows below it come into view. A node not
		// in the visible list gives index -1, and the scroll goes to row 2.
		int currentPos = inMemoryManager.getVisibleNodes().indexOf(info);
		inMemoryManager.treeView.smoothScrollToPosition(currentPos + 3);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public HashMap<Object, Object> saveNodeState(InMemoryTreeNode<?> node, boolean selected) {
		return null;
	}

	@Override
	public void restoreState(HashMap<Object, Object> savedState) {
	}

	@Override
	public int getBackgroundColor(TreeNodeInfo<QuoteTreeNode> node) {
		int backgroundColor = AppNavigator.getQuoteCache().startColor();
		// Levels 0, 1 and 2 get their own colours; deeper levels keep the start colour.
		switch (node.getLevel()) {
			case 0:
				backgroundColor = AppNavigator.getQuoteCache().startColor();
				break;
			case 1:
				backgroundColor = AppNavigator.getQuoteCache().border();
				break;
			case 2:
				backgroundColor = AppNavigator.getQuoteCache().grid();
				break;
		}
		return backgroundColor;
	}

	public void filterNodes(CharSequence charSequence) {
		// An empty search passes an empty set to setCollapsed.
		if (charSequence.length() == 0) {
			getStateManager().setCollapsed(new HashSet<QuoteTreeNode>());
			return;
		}
		String name = charSequence.toString().toLowerCase();
		Set<QuoteTreeNode> nextSet = new HashSet<QuoteTreeNode>();
		for (QuoteTreeNode node : quoteStateManager.getExpandedNodes()) {
			String nodeName = node.getName().toLowerCase();
			// Case-insensitive substring match. Each match is added with all of its ancestors, and
			// the current node is always added, before the set goes to setCollapsed.
			if (nodeName.contains(name)) {
				QuoteTreeNode parent = quoteStateManager.getParentNode(node);
				while (parent != null) {
					nextSet.add(parent);
					parent = quoteStateManager.getParentNode(parent);
				}
				nextSet.add(node);
			}
		}
		nextSet.add(getCurrentNode());
		getStateManager().setCollapsed(nextSet);
		getStateManager().removeChildren(null);
	}

}
