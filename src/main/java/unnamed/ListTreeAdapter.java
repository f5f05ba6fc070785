/*
 * Shows a tree of ListItemConfig nodes as rows, each a QuoteItemView wired to the add, edit and
 * delete listeners. Rows are indented by tree level and sized to QuoteItemView's row height.
 * Expanding or collapsing a node scrolls the list so the rows after it come into view. No node
 * state is saved or restored.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.veldefen.ui.views.editableTreeView.InMemoryTreeNode;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;

import java.util.HashMap;

public class ListTreeAdapter extends TreeNodeAdapter<ListItemConfig>
{
	private final View.OnClickListener deleteClickListener;
	private final View.OnClickListener editClickListener;
	private final View.OnClickListener addClickListener;

	public ListTreeAdapter(
			Activity activity,
			TreeStateManager<ListItemConfig> treeStateManager,
			View.OnClickListener addClickListener,
			View.OnClickListener editClickListener,
			View.OnClickListener deleteClickListener)
	{
		super(activity, treeStateManager, 3, null);
		this.addClickListener = addClickListener;
		this.editClickListener = editClickListener;
		this.deleteClickListener = deleteClickListener;
	}

	@Override
	public boolean isEnabled(int position)
	{
		ListItemConfig element = getStateManager().getVisibleNodes().get(position);
		// A row is selectable only when its element is enabled and has no subtitle.
		return (element.isEnabled() && (element.getSubtitle() == null));
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returns false because isEnabled varies by row.
		return false;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	protected int computeIndent(TreeNodeInfo<ListItemConfig> nodeInfo)
	{
		// Each level adds 40, and leaves add 30 more. Example: a leaf at level 2 gives 40 * 2 + 30
		// = 110.
		int indent = 40 * nodeInfo.getLevel();
		if (!nodeInfo.isWithChildren())
		{
			// Increase indent for entries without expander.
			indent += 30;
		}
		return indent;
	}

	/**
	 * Scroll in order to show the expanded items.
	 */
	@Override
	protected void toggleNode(ListItemConfig element)
	{
		super.toggleNode(element);
		InMemoryTreeStateManager treeStateManager = (InMemoryTreeStateManager) getStateManager();
		// Scrolling is skipped when the state manager has no list view attached.
		if (treeStateManager.treeView == null)
		{
			return;
		}
		// indexOf gives -1 for an element that is not visible, so the scroll then targets position
		// 2.
		int p = treeStateManager.getVisibleNodes().indexOf(element);
		treeStateManager.treeView.smoothScrollToPosition(p + 3);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		// Replaces whatever layout params the superclass set, forcing full width and the shared
		// row height.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, QuoteItemView.getRowHeight()));
		return view;
	}

	@Override
	public View createNodeView(TreeNodeInfo<ListItemConfig> info)
	{
		final RelativeLayout frameLayout = new RelativeLayout(getActivity());
		final QuoteItemView quoteItem = new QuoteItemView(
				getActivity(),
				addClickListener,
				editClickListener,
				deleteClickListener);
		// The fixed id lets updateNodeView find the item inside a recycled wrapper.
		quoteItem.setId(android.R.id.list);
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		frameLayout.addView(quoteItem, lp);
		// New wrappers are bound through the same path as recycled ones.
		return updateNodeView(frameLayout, info);
	}

	@Override
	public View updateNodeView(View view, TreeNodeInfo<ListItemConfig> info)
	{
		final QuoteItemView quoteItem = (QuoteItemView) view.findViewById(android.R.id.list);
		quoteItem.bind(info.getNodeId());

		return view;
	}

	@Override
	public HashMap<Object, Object> saveNodeState(InMemoryTreeNode<?> node, boolean expanded2)
	{
		// Returns no state, and restoreState ignores its input.
		return null;
	}

	@Override
	public void restoreState(HashMap<Object, Object> oldState)
	{
	}
}
