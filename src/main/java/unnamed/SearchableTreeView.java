/*
 * Tree browser for the quote list with a search box above it. The constructor adds the search box
 * and the tree list, loads every node of the tree into an in-memory state manager and attaches a
 * TreeQuoteAdapter. Typing in the box passes the text to the adapter's filter. Clicking a branch
 * row toggles it, and clicking a leaf calls the subclass's onItemSelected with that node.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloEditText;
import com.veldefen.ui.views.editableTreeView.InMemoryTreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeStateManager;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.List;

public abstract class SearchableTreeView extends RelativeLayout {

	private HoloEditText searchBox;

	private TreeViewList treeList;

	private TreeQuoteAdapter adapter;

	private QuoteTreeNode rootNode;

	private TreeStateManager<QuoteTreeNode> stateManager;

	private CharSequence filterText;

	public SearchableTreeView(Activity activity, QuoteTreeNode rootNode, ColorStyle style) {
		super(activity);
		this.rootNode = rootNode;

		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Adds 10 density-scaled pixels of horizontal padding on each side.
		setPadding((int) (10 * BaseApplication.density), 0, (int) (10 * BaseApplication.density), 0);

		searchBox = new HoloEditText(activity);
		searchBox.setId(R.id.SEARCH_BOX);
		searchBox.setHint("What are you looking for?");
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		searchBox.setLayoutParams(param);
		TextStyles.applyDefaultTypeface(searchBox);
		addView(searchBox);

		treeList = new TreeViewList(activity);
		treeList.setId(R.id.TREE_LIST);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param2.addRule(RelativeLayout.BELOW, R.id.SEARCH_BOX);
		treeList.setLayoutParams(param2);
		treeList.setClickable(false);
		treeList.setCacheColorHint(Color.TRANSPARENT);
		treeList.setDivider(DrawableUtils.createTintedDrawable(android.R.drawable.divider_horizontal_dim_dark, style.resolveColorA()));
		treeList.setFocusable(false);
		addView(treeList);

		// The watcher is added before the adapter exists, so it checks for null and keeps the text
		// in filterText.
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				filterText = charSequence;
				if (adapter != null) {
					adapter.filterNodes(charSequence);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		stateManager = new InMemoryTreeStateManager<QuoteTreeNode>();
		addVisibleNodes(rootNode, 0, new LevelIndex<QuoteTreeNode>(stateManager));
		adapter = new TreeQuoteAdapter(activity, stateManager, null);
		
		treeList.setAdapter(adapter);
		stateManager.attachTreeView(treeList);
		
		// Applies any text the watcher recorded before the adapter was created.
		if (filterText != null) {
			adapter.filterNodes(filterText);
		}

		treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's tag holds its QuoteTreeNode, which TreeQuoteAdapter.updateNodeView
				// sets.
				QuoteTreeNode info = (QuoteTreeNode) view.getTag();
				TreeNodeInfo<QuoteTreeNode> node = stateManager.getNodeInfo(info);
				if (node != null) {
					if (node.isWithChildren()) {
						adapter.toggleNode(info);
					} else {
						onItemSelected(node.getNodeId());
					}
				}
			}
		});
	}

	/**
	 * Adds every descendant in depth-first order, but not the root itself. The root's children are
	 * at level 0, e.g. root, A, then B and C under A give A at 0 and B and C at 1.
	 */
	private void addVisibleNodes(QuoteTreeNode parentNode, int level, LevelIndex<QuoteTreeNode> index) {
		if (parentNode.hasChildren()) {
			List<QuoteTreeNode> list = parentNode.getChildren();
			for (int i = 0; i < list.size(); i++) {
				QuoteTreeNode child = list.get(i);
				if (child.hasChildren()) {
					index.addAtLevel(child, level);
					addVisibleNodes(child, level + 1, index);
				} else {
					index.addAtLevel(child, level);
				}
			}
		}

	}

	abstract protected void onItemSelected(QuoteTreeNode value);

}
