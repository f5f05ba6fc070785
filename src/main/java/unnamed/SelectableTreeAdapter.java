/*
 * Binds the rows of a collapsible tree of SelectableItem nodes and keeps track of which nodes are
 * selected. Each value is "key|label", and the label is what gets shown and filtered. In
 * selectable mode, parent rows show check-boxes. setNodeChecked pushes a parent's state down to
 * its direct children, and updateParentStates pulls each parent's state up from its children after
 * every row bind and toggle. The selection flags live on the SelectableItem objects in the shared
 * InMemoryTreeStateManager, and each change ends with refresh() so that the rows redraw.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.ui.views.HoloCheckBox;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeNode;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SelectableTreeAdapter extends TreeNodeAdapter<SelectableItem> {
   private final ColorStyle theme;
   /**
    * Kept as a field of its own because most methods cast it to InMemoryTreeStateManager, so the
    * manager passed in must be of that class.
    */
   private TreeStateManager<SelectableItem> treeState;
   //When set, parent nodes show check-boxes and their state follows their children.
   private boolean selectable;
   private ArrayList<View> recycledViews = new ArrayList<View>();

   public SelectableTreeAdapter(final Activity activity, final LevelIndex<SelectableItem> index, 
         final TreeStateManager<SelectableItem> treeState, final boolean selectable, ColorStyle theme) {
	    // Passes 4 and a new empty SelectableItem to TreeNodeAdapter. Making sure the null node is
	    // visible shows the top-level nodes straight away.
	    super(activity, treeState, 4, new SelectableItem());
	    this.theme = theme;
	    this.selectable = selectable;
	    this.treeState = treeState;
		treeState.ensureVisible(null);
   }
   
   @Override
   public View createNodeView(final TreeNodeInfo<SelectableItem> nodeInfo) {
	    final LayoutInflater inflater = getActivity().getLayoutInflater();
	    // The layout must provide views with the ids title, folder_icon and check_box, which
	    // updateNodeView looks up.
	    final LinearLayout viewLayout = (LinearLayout) inflater.inflate(R.layout.tree_list_item, null);
	    return updateNodeView(viewLayout, nodeInfo);
   }

	@Override
	public View updateNodeView(View view, final TreeNodeInfo<SelectableItem> node) {
		
		final LinearLayout viewLayout = (LinearLayout) view;

		final TextView title = (TextView)viewLayout.findViewById(R.id.title);
		title.setTextColor(theme.padding());
		// Leaf rows are shown in bold and parent rows in the normal typeface.
		if(node.isWithChildren()) {
			title.setTypeface(Typeface.DEFAULT);
		} else {
			title.setTypeface(Typeface.DEFAULT_BOLD);
		}
		final SelectableItem nodeId = node.getNodeId();
		// Shows only the part after the first '|'; a value without '|' throws here.
		title.setText(nodeId.getValue().split("\\|")[1]);

		final View foldersIcon = viewLayout.findViewById(R.id.folder_icon);
		final HoloCheckBox checkBox = (HoloCheckBox)viewLayout.findViewById(R.id.check_box);

	    // A leaf shows its folder icon only while it is selected, and it never shows a check-box.
	    if (!node.isWithChildren()) {
	    	if(nodeId.isSelected()) {
				foldersIcon.setVisibility(View.VISIBLE);
	    	} else {
	    		foldersIcon.setVisibility(View.GONE);
	    	}

	    	checkBox.setVisibility(View.GONE);

		} else {
			foldersIcon.setVisibility(View.GONE);
			if (selectable) {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(node.getNodeId().isSelected());
				// The listener is set again on every bind, so a recycled row always acts on the
				// node it currently shows.
				checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean checked = checkBox.isChecked();
							setNodeChecked(node,checked);
						}
						
				});
			}
		}

	    view.setTag(node.getNodeId());
	    
	    // Runs on every bind, so parent check states are worked out again from their children each
	    // time a row is drawn.
	    updateParentStates();

	    return viewLayout;
   }

   @Override
   protected int computeIndent(TreeNodeInfo<SelectableItem> node) {
		// Fixed indents by depth and kind: a top-level leaf gets 20, a level-1 parent 40, a
		// level-1 leaf 60 and a level-2 leaf 80. A top-level parent and anything deeper use the
		// base indent.
		if(node.getLevel() == 0 && !node.isWithChildren()) {
			return 20;
		} else if (node.getLevel() == 1) {
			if(!node.isWithChildren()) {
				return 60;
			} else {
				return 40;
			}
		} else if (node.getLevel() == 2 && !node.isWithChildren()) {
			return 80;
		}

		return super.computeIndent(node);
	}

	@Override
	public void onNodeSelected(SelectableItem node) {
		super.onNodeSelected(node);
		InMemoryTreeStateManager state = (InMemoryTreeStateManager) getStateManager();

		if(state.treeView == null) {
			return;
		}

		// If the node is not visible, indexOf gives -1 and the scroll goes to position 2. The
		// offset of 3 scrolls a few rows beyond the node.
		int index = state.getVisibleNodes().indexOf(node);
		state.treeView.smoothScrollToPosition(index + 3);
	}

	@Override
	public int getBackgroundColor(TreeNodeInfo<SelectableItem> node) {
		int backgroundColor = theme.startColor();

		// Levels 3 and deeper keep the start colour set above.
		switch (node.getLevel()) {
			case 0:
				backgroundColor = theme.startColor();
				break;
			case 1:
				backgroundColor = theme.border();
				break;
			case 2:
				backgroundColor = theme.grid();
				break;
		}

		return backgroundColor;
	}
   
   public void toggleItem(TreeNodeInfo<SelectableItem> node) {
	   // In non-selectable mode, every expanded node is cleared before this one is flipped, so
	   // only one node stays selected at a time.
	   if(!selectable) {
		   List<SelectableItem> expandedNodes = treeState.getExpandedNodes();
		   for(int i = 0; i < expandedNodes.size(); i++) {
			   expandedNodes.get(i).setSelected(false);
		   }
	   } 
	   
	   // Looks up the manager's own node object, so the flag is set on the instance the tree
	   // keeps.
	   SelectableItem nodeId = (SelectableItem) ((InMemoryTreeStateManager) treeState).getNode(node.getNodeId()).getId();
	   	nodeId.setSelected(!nodeId.isSelected());
	   ((InMemoryTreeStateManager) treeState).refresh();
	   updateParentStates();
   }
   
   /**
    * Sets the parent and its direct children only; grandchildren keep their flags until
    * updateParentStates works out the parents again.
    */
   private void setNodeChecked(TreeNodeInfo<SelectableItem> node, boolean checked) {
	   SelectableItem id = node.getNodeId();
	   SelectableItem ni = (SelectableItem) ((InMemoryTreeStateManager) treeState).getNode(id).getId();
	   ni.setSelected(checked);
	   
	   List<SelectableItem> children = treeState.getChildNodes(id);
	   for(int i = 0; i < children.size(); i++) {
		   SelectableItem nid = children.get(i);
		   SelectableItem ni2 = (SelectableItem) ((InMemoryTreeStateManager) treeState).getNode(nid).getId();
		   ni2.setSelected(checked);
	   }
	   ((InMemoryTreeStateManager) treeState).refresh();
   }
   
   // Derives each parent's selection from the selection of its children.
   private void updateParentStates() {

	   if(!selectable) {
	   		return;
	   }

	   // The check runs again after each child is added. After the last child, a parent is
	   // selected only when all of its children are selected; none selected or a mix both leave it
	   // cleared. For example, children (true, false) leave the parent false.
	   List<SelectableItem> expandedNodes = treeState.getExpandedNodes();
	   for(int i = 0; i < expandedNodes.size(); i++) {
		  SelectableItem id = expandedNodes.get(i);
		  List<SelectableItem> children = treeState.getChildNodes(id);
		  
		  // Leaves are skipped, so their flags are never changed here.
		  if(children == null || children.size() <= 0) {
			  continue;
		  }
		  
		  boolean[] checks = new boolean[children.size()];
		  for(int j = 0; j < children.size(); j++) {
			  checks[j] = children.get(j).isSelected();

			  SelectableItem ni = (SelectableItem) ((InMemoryTreeStateManager) treeState).getNode(id).getId();
			  
			  if(noneChecked(checks)) {
				  ni.setSelected(false);
			  } else if (allChecked(checks)) {
				  ni.setSelected(true);
			  } else {
				  ni.setSelected(false);
			  } 
		  }
	   }
	   ((InMemoryTreeStateManager) treeState).refresh();
   }
   
   private boolean allChecked(boolean[] checks) {
	   for(int i = 0; i < checks.length; i++) {
			  if(checks[i] == false) {
				  return false;
			  }
	   }
	   
	   return true;
   }
   
   private boolean noneChecked(boolean[] checks) {
	   for(int i = 0; i < checks.length; i++) {
		  if(checks[i] == true) {
			  return false;
		  }
	   }

	   return true;
   }

	/**
	 * Returns the values of selected leaves among the expanded nodes; parent nodes are skipped
	 * whatever their flag.
	 */
	public List<String> updateIndentWidth() {
		List<String> activeIndents = new ArrayList<String>();
		List<SelectableItem> expandedNodes  = treeState.getExpandedNodes();

		for(int i = 0; i < expandedNodes.size(); i++) {
			TreeNodeInfo<SelectableItem> ninfo  = treeState.getNodeInfo(expandedNodes.get(i));

			if(ninfo.isWithChildren()) {
				continue;
			}

			if(expandedNodes.get(i).isSelected()) {
				activeIndents.add(expandedNodes.get(i).getValue());
			}
		}

		return activeIndents;
	}

	/**
	 * The counterpart of updateIndentWidth: returns the values of unselected leaves among the
	 * expanded nodes.
	 */
	public List<String> getIndentWidth() {
		List<String> indentValues = new ArrayList<String>();
		List<SelectableItem> expandedNodes  = treeState.getExpandedNodes();

		for(int i = 0; i < expandedNodes.size(); i++) {
			TreeNodeInfo<SelectableItem> ninfo  = treeState.getNodeInfo(expandedNodes.get(i));

			if(ninfo.isWithChildren()) {
				continue;
			}

			if(!expandedNodes.get(i).isSelected()) {
				indentValues.add(expandedNodes.get(i).getValue());
			}
		}

		return indentValues;
	}

	public void deselectExpandedNodes() {
		List<SelectableItem> expandedNodes = treeState.getExpandedNodes();
		for(int i = 0; i < expandedNodes.size(); i++) {
			SelectableItem nodeId = expandedNodes.get(i);

			SelectableItem ni = (SelectableItem) ((InMemoryTreeStateManager) treeState).getNode(nodeId).getId();
			ni.setSelected(false);
		}
		((InMemoryTreeStateManager) treeState).refresh();
	}

	/**
	 * Matching is case-insensitive on the label after '|'. Each match adds itself and its whole
	 * chain of parents, so that it stays reachable. With an empty query, the set passed on is
	 * empty.
	 */
	public void filterItems(CharSequence chars) {
		Set<SelectableItem> visibles = new HashSet<SelectableItem>();

			if (chars.length() > 0) {
				String filter = chars.toString().toLowerCase(Locale.getDefault());

				// filter all nodes using the given query
				List<SelectableItem> expandedNodes = treeState.getExpandedNodes();
				for (SelectableItem nodeId : expandedNodes) {
					if (nodeId.getValue().split("\\|")[1].toLowerCase(Locale.getDefault()).contains(filter)) {
						SelectableItem parent = treeState.getParentNode(nodeId);
						while (parent != null) {
							visibles.add(parent);
							parent = treeState.getParentNode(parent);
						}
						visibles.add(nodeId);
					}
				}
				// The current node is always added, so a filter with no matches still keeps it.
				visibles.add(getCurrentNode());
			}

		// The order matters: the set is applied to the state manager first, and then
		// removeChildren(null) is called on the root.
		getStateManager().setCollapsed(visibles);
		getStateManager().removeChildren(null);
	}
   @Override
   public HashMap<Object, Object> saveNodeState(InMemoryTreeNode<?> node, boolean leaf) {
      // Node state is neither saved nor restored by this adapter.
      return null;
   }

   @Override
   public void restoreState(HashMap<Object, Object> state) {
   }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id 0, so ids cannot tell rows apart.
        return 0;
    }
}
