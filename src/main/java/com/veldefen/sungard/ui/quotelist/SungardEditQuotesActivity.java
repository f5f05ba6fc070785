/*
 * Extends the edit quotes screen for editable lists with renaming, adding inactive instruments and
 * choosing a source list from a tree dialog. confirmAndFinish reports whether the list is editable
 * and gates these features in initTrees, initListSpinner and onResume. Instrument descriptors are
 * cached per workspace in a static map shared by every instance. bindAdapters fills that map
 * synchronously when a quote view with data exists, and otherwise through a FieldLoaderTask whose
 * result reaches onInstrumentsFiltered. Choosing a list loads its instruments with
 * LoadQuoteListInstrumentsTask and registers the rows with a TreeQuoteUpdater.
 */
package com.veldefen.sungard.ui.quotelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.quotelist.EditQuotesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import unnamed.CodeMap;
import unnamed.ColorStyle;
import unnamed.FeedManager;
import unnamed.FieldLoaderTask;
import unnamed.InputDialog;
import unnamed.ItemDescriptor;
import unnamed.LoadQuoteListInstrumentsTask;
import unnamed.QuoteBook;
import unnamed.QuoteMonitor;
import unnamed.QuoteRow;
import unnamed.QuoteSymbol;
import unnamed.QuoteTreeNode;
import unnamed.QuoteView;
import unnamed.R;
import unnamed.SearchableTreeView;
import unnamed.TreeQuoteUpdater;
import unnamed.WorkspaceBase;

/**
 * Edit quotes screen with support for adding and renaming instruments of editable lists
 */
public class SungardEditQuotesActivity extends EditQuotesActivity {
	/**
	 * Static, so entries persist across screens and instances. A cached empty list makes
	 * bindAdapters fall back to the active quotes.
	 */
	private static final Map<String, List<ItemDescriptor>> instrumentCache = new HashMap<String, List<ItemDescriptor>>();

	/**
	 * Maps a code to its new name. It stays null until setupSearchFields runs, so a non-editable
	 * list reports no rename changes.
	 */
	private Map<String, String> renamedItems;
	private ArrayAdapter<QuoteTreeNode> itemAdapter;
	/**
	 * Set only by setupSearchFields, which is why onPositionChanged checks it for null.
	 */
	private Button addButton;

	@Override
	public BaseApplication getAppInstance() {
		return createQuoteAdapter();
	}

	/**
	 * @return True if items were renamed or the base list has changes
	 */
	@Override
	public boolean hasQuoteChanges() {
		// Any stored rename counts as a change, even one that restores the original symbol.
		boolean hasRenameChanges = renamedItems != null && renamedItems.size() > 0;
		return hasRenameChanges || super.hasQuoteChanges(); 
	}

	/**
	 * Applies the custom renamed text to this list item
	 */
	@Override
	public final String formatItemName(boolean native_, String code) {
		if(!native_ && renamedItems != null) {
			return renamedItems.get(code);
		}
		
		return super.formatItemName(native_, code);
	}

	@Override
	public final void initTrees() {
		super.initTrees();
		
		// Only editable lists get the add button and click-to-rename.
		if (confirmAndFinish()) {
			setupSearchFields();
		}
	}
	
	/**
	 * Binds the adapters using the item descriptors cached per workspace key
	 */
	@Override
	public void bindAdapters(WorkspaceBase workspaceItem, View view, Iterable<ItemDescriptor> activeQuotes) {
		// The cache key is the basic workspace's id.
		String path = workspaceItem.getBasicWorkspace().getId();
		List<ItemDescriptor> instruments = instrumentCache.get(path);

		if (instruments == null) {
			// cache not found lookup via quote managers
			QuoteBook instrumentBook = workspaceItem.getChanges();
			final AbstractCommonApplication app = createQuoteAdapter();
			final QuoteMonitor monitor = app.getConnectionChecker().getServiceWrapper();
			// Looks for an existing view with data for the list's visible quotes. When one exists,
			// fields resolve at once and are cached before binding.
			QuoteView quoteView = monitor.findWithData(instrumentBook.getVisibleMap());
			
			CodeMap codes = app.getFieldCodes();
			FeedManager feeds = quoteManager.getSession();
			
			if (quoteView != null) {
				instruments = FieldLoaderTask.resolveFields(quoteView.getNameSource().getCodes(), codes, feeds, activeQuotes);
				instrumentCache.put(path, instruments);
				super.bindAdapters(workspaceItem, view, instruments);
			} else {
				// no quote view with data available - resolve the fields asynchronously
				new FieldLoaderTask(monitor, feeds, codes, workspaceItem, view, activeQuotes) {
					@Override
					public void onFieldsReady(Exception e, WorkspaceBase workspaceItem, 
							List<ItemDescriptor> instruments, Iterable<ItemDescriptor> activeQuotes) {
						onInstrumentsFiltered(e, workspaceItem, instruments, activeQuotes);
					}
				}.execute(quoteManager.getExecutor());
			}
		} else if (instruments.size() > 0) {
			super.bindAdapters(workspaceItem, view, instruments);
		} else {
			super.bindAdapters(workspaceItem, view, activeQuotes);
		}
	}
	
	@Override
	public final void initListSpinner() {
		if(confirmAndFinish()) {
			buildSecondItems();
		} else {
			super.initListSpinner();
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		if(confirmAndFinish()) {
			final AbstractCommonApplication app = createQuoteAdapter();
			final String id = app.getMarketCollection().getName();
			selectMatchingItem(app.getQuoteTree(), id);
		}
	}

	@Override
	public void onPositionChanged(int pos) {
		if(addButton != null) {
			// The add button shows only at position 0.
			int visibility = pos == 0 ? View.VISIBLE : View.GONE;
			addButton.setVisibility(visibility);
		}
	}

	/**
	 * @return True if this list is editable
	 */
	protected boolean confirmAndFinish() {
		return quoteList.getBasicWorkspace().isEditable();
	}

	/**
	 * Sets up the new instrument button and renaming of clicked list items
	 */
	private void setupSearchFields() {
		// Called from initTrees, after the parent's setup, and only for editable lists.
		addButton = (Button) findViewById(R.id.addInstrumentButton);
		addButton.setText("New instrument");
		addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add dialog opens only once the quotes adapter exists, because addInstrument
				// adds rows to it.
				if(quotesAdapter != null) {
					setupActionBar();
				}
			}
		});
		
		// A fresh map is created here, so renames from an earlier call are dropped.
		renamedItems = new HashMap<String, String>();
		quotesTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
				showEditDialog(pos);
			}
		});
	}

	/**
	 * Registers the filtered instrument list
	 * @param e Loading exception, null if valid data was received
	 * @param wl This quote list
	 * @param instruments Filtered instruments, may be null
	 * @param existing Instruments to fall back to
	 */
	private void onInstrumentsFiltered(Exception e, WorkspaceBase wl, List<ItemDescriptor> instruments, Iterable<ItemDescriptor> existing) {
		Iterable<ItemDescriptor> shown = instruments;
		// On failure or a null list, the existing quotes are shown and nothing is cached.
		if(e != null || instruments == null) {
			shown = existing;
		} else {
			// A successful result is cached under the workspace name even when it is empty. An
			// empty result still shows the existing quotes.
			instrumentCache.put(wl.getWorkspaceName(), instruments);
			
			if (instruments.size() <= 0)
				shown = existing;
			
		}
		
		super.bindAdapters(null, null, shown);
	}
	
	private QuoteRow findTreeView(int position) {
		// Maps a list position to its key through the tree helper, then looks the row up in the
		// first map that updateIndentWidth returns.
		String key = quotesAdapter.getTreeHelper().getKeys().get(position);
		HashMap treeMap = quotesAdapter.updateIndentWidth().get(0);
		return (QuoteRow) treeMap.get(key);
	}
	
	private void showEditDialog(final int position) {
		final QuoteRow treeView = findTreeView(position);
		final InputDialog editBox = new InputDialog(this);
		final String oldText = renamedItems.get(treeView.getCode());
		// The dialog starts with the current rename, or with the instrument's symbol if the row
		// has none.
		String newText = oldText == null ? treeView.getQuote().getSymbol() : oldText;

		editBox.setText(newText);
		editBox.setTitle("Edit " + treeView.getQuote().getName());
		InputFilter[] filters = { new InputFilter.AllCaps() };
		editBox.setFilters(filters);
		editBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The AllCaps filter upper-cases the input, and the text is then trimmed. An empty
				// entry is still stored as a rename.
				String text = ((InputDialog) dialog).getText().trim();
				renameItem(position, text);
			}
		});
		
		editBox.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), null);
		editBox.show();
	}
	
	private void renameItem(int position, String text) {
		QuoteRow treeView = findTreeView(position);
		renamedItems.put(treeView.getCode(), text);
		treeView.setName(text);
		// Child views cover only the visible rows, so the index is offset: position 12 with first
		// visible 10 gives child 2. An off-screen row yields null, and only the model is updated.
		View quoteListItem = quotesTree.getChildAt(position - quotesTree.getFirstVisiblePosition());
		if (quoteListItem != null) {
			TextView childView = (TextView) quoteListItem.findViewById(R.id.node_name);
			childView.setText(treeView.getName());
		}
	}
	
	/**
	 * Shows the dialog for adding a new instrument to this quote list
	 */
	private void setupActionBar() {
		final InputDialog addDialog = new InputDialog(this);
		addDialog.setTitle("Add new instrument");
		InputFilter[] filters = { new InputFilter.AllCaps() };
		addDialog.setFilters(filters);
		addDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = ((InputDialog) dialog).getText().trim();
				addInstrument(text);
			}
		});
		
		addDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), null);
		addDialog.show();
	}
	
	public final AbstractCommonApplication createQuoteAdapter() {
		return (AbstractCommonApplication) super.getAppInstance();
	}
	
	/**
	 * Adds an inactive instrument row for the given symbol
	 * @param text Instrument symbol
	 */
	private void addInstrument(String text) {
		// The id joins the typed symbol and the application title with a pipe, so symbol ABC gives
		// ABC| followed by the title.
		String securityId = text+"|"+createQuoteAdapter().getTitle();
		QuoteSymbol instrument = new QuoteSymbol(securityId, text, quoteManager.getLocale());
		// Added rows start inactive.
		instrument.setActive(false);
		QuoteRow newRow = new QuoteRow(iconCache, 1, instrument.getName(), instrument);
		quotesAdapter.addItem(newRow);
	}

	/**
	 * Configures the quote list selection spinner and its tree selection dialog
	 */
	private void buildSecondItems() {
		AbstractCommonApplication app = createQuoteAdapter();
		// The tree dialog lists the nodes under the session's page info root. Picking a node shows
		// it in the spinner, closes the dialog and loads that node's instruments.
		QuoteTreeNode root = app.getSessionState().getPageInfo();
		ColorStyle style = app.getColorStyle();
		SearchableTreeView testViews = new SearchableTreeView(this, root, style) {
			
			@Override
			public void onItemSelected(QuoteTreeNode node) {
				showSelectedItem(node);
				selectionDialog.dismiss();
				fetchQuotes(node.getValue());
			}
		};
		
		selectionDialog.setContentViewWithMargins(testViews, 0, 0, 0, 0);
		selectionDialog.setContentView(testViews);
		
		final List<QuoteTreeNode> secondaryItems = new ArrayList<QuoteTreeNode>();
		// The spinner always holds exactly one entry. Null stands for no selection and is drawn
		// with the noSelection text.
		secondaryItems.add(null);

		itemAdapter = new ArrayAdapter<QuoteTreeNode>(this, android.R.layout.simple_list_item_single_choice, secondaryItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.spinnerItem, parent, false);
				}
				
				ColorStyle colorStyle = createQuoteAdapter().getColorStyle();
				QuoteTreeNode item = getItem(position);
				String name = item == null ? getString(R.string.noSelection) : item.getName();
				
				TextView text1 = ((TextView) convertView);
				text1.setTextColor(colorStyle.resolveColorD());
				text1.setText(name);
				
				if (BaseApplication.boldTypeface != null) {
					text1.setTypeface(BaseApplication.boldTypeface);
				}
				
				int screenOrientation = getBaseContext().getResources().getConfiguration().orientation;
				
				// On small screens, portrait limits the width to the maxEms dimension while
				// landscape allows 300 ems. Large screens keep the default width.
				if (!BaseApplication.largeScreen) {
					float size = getResources().getDimension(R.dimen.maxEms);
					
					if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
						text1.setMaxEms((int) size);
					} else {
						text1.setMaxEms(300);
					}
				}
				
				return convertView;
			}
		};
		itemAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		listSpinner.setAdapter(itemAdapter);
		
		listSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are swallowed until the quotes adapter exists, so the dialog cannot open
				// early.
				if (quotesAdapter == null) {
					return true;
				}

				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					listSpinner.setPressed(false);
				}

				// The spinner's own dropdown never opens. Lifting the finger shows the tree dialog
				// instead, and a press only sets the pressed state.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					listSpinner.setPressed(false);
					selectionDialog.show();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					listSpinner.setPressed(true);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Runs a preorder depth-first search for the first leaf whose value equals the id. Children
	 * are pushed in reverse so the leftmost is visited first, and a null id matches the first
	 * leaf. For a root with A(a1, a2) and B(b1) and id b1, leaves are visited in the order a1, a2,
	 * b1. With no match, the first leaf a1 is used. A leaf top node is the only candidate.
	 */
	private void selectMatchingItem(QuoteTreeNode topNode, String selectedNodeId) {
		Stack<QuoteTreeNode> stack = new Stack<QuoteTreeNode>();
		stack.push(topNode);
		QuoteTreeNode currentNode = null, bestMatch = null, firstLeaf = null;
		
		while (!stack.isEmpty() && bestMatch == null) {
			currentNode = stack.pop();
			
			if (currentNode.hasChildren()) {
				List<QuoteTreeNode> childrens = currentNode.getChildren();
				for (int i = childrens.size()-1; i >= 0; i--) {
					stack.push(childrens.get(i));
				}
				continue;
			}
			
			if (firstLeaf == null) {
				firstLeaf = currentNode;
			}
			if (selectedNodeId == null || selectedNodeId.equals(currentNode.getValue())) {
				bestMatch = currentNode;
			}
		}

		// fall back to the first leaf when no node matches
		if (bestMatch == null) {
			bestMatch = firstLeaf;
		}

		if (bestMatch != null) {
			showSelectedItem(bestMatch);
			fetchQuotes(bestMatch.getValue());
		}
	}

	private void fetchQuotes(String workspaceCode) {
		// Clears the active list before the new load starts.
		buildActiveList(Collections.<QuoteSymbol>emptyList());
		final AbstractCommonApplication app = createQuoteAdapter();
		String groupName = app.getTitle();
		
		LoadQuoteListInstrumentsTask getTask = new LoadQuoteListInstrumentsTask(workspaceCode, groupName) {
			@Override
			public void onPrepare() {
				showLoading();
			}
			
			@Override
			public void onLoaded(Exception asyncError, List<QuoteSymbol> instruments, String quoteListKey) {
				onQuotesLoaded(asyncError, instruments, quoteListKey);
			}
		};
		getTask.execute(app.getExecutor());
	}
	
	private void onQuotesLoaded(Exception e, List<QuoteSymbol> instruments, String workspaceCode) {
		hideLoading();
		final AbstractCommonApplication app = createQuoteAdapter();
		// The code is saved as the market collection's name even on failure, and onResume
		// reselects the node that has that value.
		app.getMarketCollection().setName(workspaceCode);
		
		// On an error or no data, the spinner resets to no selection and an empty list is shown.
		if (e != null || instruments == null) {
			showSelectedItem(null);
			instruments = Collections.emptyList();
		}
		
		List<QuoteRow> instrumentRows = buildActiveList(instruments);
		// The new rows are registered for live updates on the active tree.
		TreeQuoteUpdater updater = new TreeQuoteUpdater(activeTree);
		updater.registerRows(instrumentRows);
	}

	private void showSelectedItem(QuoteTreeNode node) {
		itemAdapter.clear();
		itemAdapter.add(node);
		itemAdapter.notifyDataSetChanged();
		listSpinner.setSelection(0);
	}
	
}
