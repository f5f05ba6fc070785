/*
 * Shows a pull-to-refresh list of quote lists grouped under toggle headers: online user lists and
 * an "add online" row when the application has the feature, then local workspaces and an "add
 * local" row, then superuser lists when the feature is present and canRefresh() is true.
 * rebuildItems clears and refills one ArrayAdapter from the OnlineQuoteListManager and the
 * session's workspaces, and a listener registered with the manager rebuilds the list after each
 * load; onStop removes that listener and onStart adds it back. Add, rename, delete and copy
 * actions change the adapter row at once, run an asynchronous task on an executor, and then keep,
 * revert or remove the row in the task's callback. Opening a list or an editor does not start an
 * activity here; it hands a launcher or result request to the application as its pending action. A
 * refresh() call made before the list view exists is deferred to onResume.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldefen.sungard.tabs.GeneralTabItem;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.online.quotelists.AddLocalQuoteListTabActivity;
import com.veldefen.sungard.ui.online.quotelists.AddOnlineQuoteListTabActivity;
import com.veldefen.sungard.ui.online.quotelists.OnlineQuoteListInstrumentsActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.quotelist.QuoteListActivity;
import com.veldefen.ui.views.editableTabs.TabItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QuoteListFragment extends SwipeListFragment {
	/**
	 * One flat list that holds headers, list rows, empty-placeholder rows and "add" rows in
	 * display order. Positions are found by scanning for header titles, so the order that
	 * rebuildItems sets is relied on by every insert and lookup.
	 */
	private ArrayAdapter<ListItemConfig> adapter;
	private ListView listView;
	/**
	 * Set by refresh() while listView is still null. onResume runs it once and clears it, and
	 * onPause drops it.
	 */
	private Runnable pendingRefresh;
	/**
	 * Created in createListView only when hasFeature() is true and stays null otherwise, which is
	 * why onStart and onStop test it.
	 */
	private OnlineQuoteListManager.QuoteListsListener listChangeListener;
	/**
	 * The row button listeners are built once in createClickListeners and shared by every
	 * QuoteItemView. Each one reads its row item from the clicked view's tag.
	 */
	private View.OnClickListener editListener;
	private View.OnClickListener deleteListener;
	private View.OnClickListener renameListener;

	@Override
	protected BaseApplication getBaseApplication() {
		return getCommonApplication();
	}

	@Override
	protected void onRefresh() {
		// Only asks the manager to reload. The refresh indicator is hidden later by
		// listChangeListener.onListsLoaded, so it is never hidden when the feature is off and no
		// listener exists.
		OnlineQuoteListManager listManager = getListManager();
		listManager.refresh();
	}

	@Override
	protected ListView createListView() {
		ColorStyle colorStyle = getCommonApplication().getColorStyle();

		listView = new ListView(getActivity());
		listView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		// The cache color hint is set to the style's start color, so rows drawn while scrolling
		// use the same background color.
		listView.setCacheColorHint(colorStyle.startColor());
		// This must run before the adapter is created, because getView passes these listener
		// fields into each new QuoteItemView.
		createClickListeners();

		// The resource id is 0 because getView is overridden and builds QuoteItemView rows itself,
		// so the adapter never inflates a layout.
		adapter = new ArrayAdapter<ListItemConfig>(getActivity(), 0,
				new ArrayList<ListItemConfig>()) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				QuoteItemView childView;
				// Recycled views are cast straight to QuoteItemView, which holds because this
				// adapter is the only one that creates rows for this list.
				if (convertView == null) {
					childView = new QuoteItemView(getActivity(), deleteListener, editListener, renameListener);
				} else {
					childView = (QuoteItemView) convertView;
				}
				// The row height is applied on every bind, so recycled views get it too.
				childView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						QuoteItemView.getRowHeight()));

				ListItemConfig item = getItem(position);
				childView.bind(item);
				return childView;
			}

			@Override
			public boolean isEnabled(int position) {
				ListItemConfig config = getItem(position);
				// A row is clickable only when its config is enabled and it has no subtitle. The
				// click, delete, rename and edit handlers apply the same subtitle-is-null check.
				return config.isEnabled() && config.getSubtitle() == null;
			}

			@Override
			public boolean areAllItemsEnabled() {
				// Returns false so that ListView asks isEnabled for each position rather than
				// treating every row as selectable.
				return false;
			}
		};

		listView.setAdapter(adapter);
		AlertListView.styleSelector(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				// The action depends on the item's type. A CenteredTextItem is told apart by
				// comparing its title with the two label strings. Local and online rows open only
				// when they have no subtitle, and any other type does nothing.
				ListItemConfig item = adapter.getItem(position);
				if (item instanceof CenteredTextItem) {
					CenteredTextItem centeredT = (CenteredTextItem) item;
					if (centeredT.getTitle().equals(getAddLocalLabel())) {
						showAddLocalDialog();
					} else if (centeredT.getTitle().equals(getAddOnlineLabel())) {
						showAddOnlineDialog();
					}
				} else if (item instanceof LocalQuoteListItem) {
					if (item.getSubtitle() == null) {
						openLocalQuoteList((LocalQuoteListItem) item);
					}
				} else if (item instanceof OnlineQuoteListItem) {
					if (item.getSubtitle() == null) {
						openOnlineInstruments((OnlineQuoteListItem) item);
					}
				}
			}
		});

		// Fills the rows once when the view is created. Later rebuilds come from the manager
		// listener or from refresh().
		rebuildItems();
		// Without the feature no listener is registered, so pull-to-refresh never hides its
		// indicator here and only local lists are shown.
		if (getCommonApplication().hasFeature()) {
			listChangeListener = new OnlineQuoteListManager.QuoteListsListener() {
				@Override
				public void onListsLoaded(final QuoteListRegistry userLists,
						final QuoteListRegistry superUserLists) {
					// Runs on every load the manager reports, including ones this fragment did not
					// request, and replaces every row with a full rebuild.
					hideRefreshing();
					rebuildItems();
				}
			};
			getListManager().addCallback(listChangeListener);
		}

		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs a refresh requested before listView existed, then clears it so it runs only once.
		if (pendingRefresh != null) {
			pendingRefresh.run();
			pendingRefresh = null;
		}
	}

	@Override
	public void onPause() {
		pendingRefresh = null; // discard the refresh here
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getCommonApplication().hasFeature() && listChangeListener != null) {
			OnlineQuoteListManager listManager = getListManager();
			// Removing the listener before adding it keeps it from being registered twice, since
			// createListView has already added it and onStart can follow.
			listManager.removeCallback(listChangeListener);
			listManager.addCallback(listChangeListener);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getCommonApplication().hasFeature() && listChangeListener != null) {
			OnlineQuoteListManager listManager = getListManager();
			// While the fragment is stopped, loads do not rebuild the list; onStart registers the
			// listener again.
			listManager.removeCallback(listChangeListener);
		}
	}

	protected AbstractCommonApplication getCommonApplication() {
		// The cast assumes the hosting application is an AbstractCommonApplication. getActivity()
		// must be non-null, so this works only while the fragment is attached.
		return (AbstractCommonApplication) getActivity().getApplication();
	}

	@Override
	protected void handleResultIntent(Intent data) {
		// Both extras present marks an online list result; the code extra alone marks a local one.
		// Extras are removed after reading so that handling the same intent again does nothing.
		if (data.hasExtra("quoteListCode") && data.hasExtra("IsSuperUserQuoteList")) {
			String code = data.getStringExtra("quoteListCode");
			boolean superUser = data.getBooleanExtra("IsSuperUserQuoteList", true);
			data.removeExtra("quoteListCode");
			data.removeExtra("IsSuperUserQuoteList");
			confirmAddOnlineList(code, superUser);
		} else if (data.hasExtra("quoteListCode")) {
			String code = data.getStringExtra("quoteListCode");
			AbstractCommonApplication application = getCommonApplication();
			AppContext appContext = application.getAppManager();
			// Looks up the local workspace by the returned code in the session.
			WorkspaceGroup workspace = appContext
					.getSession().findEntry(code);
			data.removeExtra("quoteListCode");
			confirmAddLocalList(workspace);
		}
	}

	private OnlineQuoteListManager getListManager() {
		OnlineQuoteListManager listManager = getCommonApplication()
				.getOnlineQuoteListManager();
		return listManager;
	}

	private GeneralTabItem findTabItem(String code, boolean superUser) {
		List<TabItem> tabList = AppNavigator.getTabItems();
		// superUser maps to tab type 2 and a user list to type 1. A tab matches only when both the
		// type and the id equal the given values. The method returns null when no tab matches.
		int type = superUser ? 2 : 1;
		for (int i = 0; i < tabList.size(); i++) {
			TabItem tabItem = tabList.get(i);
			if (tabItem instanceof GeneralTabItem) {
				GeneralTabItem generalItem = (GeneralTabItem) tabItem;
				if (generalItem.getType() == type
						&& generalItem.getId().equals(code)) {
					return generalItem;
				}
			}
		}
		return null;
	}

	private void confirmAddOnlineList(final String code,
			final boolean superUser) {
		// The prompt is skipped when a tab for this list and kind already exists.
		GeneralTabItem generalItem = findTabItem(code, superUser);
		if (generalItem != null) {
			// ignore the pending request - if the tab already exists
			return;
		}

		QuoteProvider listSelection = null;
		// Scans the rows for the first online item whose provider name equals code and whose
		// isEnabled() equals superUser. The loop stops at the first match.
		for (int i = 0; i < adapter.getCount() && listSelection == null; i++) {
			ListItemConfig item = adapter.getItem(i);
			if (item instanceof OnlineQuoteListItem) {
				OnlineQuoteListItem onlineFilter = (OnlineQuoteListItem) item;
				QuoteProvider currentFilter = onlineFilter.getQuoteList();
				if (currentFilter.getName().equals(code)
						&& superUser == currentFilter.isEnabled()) {
					listSelection = currentFilter;
				}
			}
		}
		// The dialog is labelled with the matched provider's id. Confirming it queues the online
		// tab editor for the same code and kind.
		ShortcutPromptDialog shortcutDialog = new ShortcutPromptDialog(
				getActivity(), listSelection.getId()) {
			@Override
			protected void onConfirm() {
				openOnlineListEditor(code, superUser);
			}
		};
		shortcutDialog.show();
	}

	private void confirmAddLocalList(final WorkspaceGroup workspace) {
        // The shortcut prompt is shown only when AppNavigator finds a tab for the workspace name;
        // otherwise nothing happens.
        TabItem tabItem = AppNavigator.findTabItem(workspace.getName());
		if (tabItem != null) {
			ShortcutPromptDialog shortcutDialog = new ShortcutPromptDialog(getActivity(), workspace.getSymbol()) {
				@Override
				protected void onConfirm() {
					openLocalListEditor(workspace.getName());
				}
			};
			shortcutDialog.show();
		}
	}
	
	private void openOnlineListEditor(String code, boolean superUser) {
		Intent intent = new Intent(getActivity(), AddOnlineQuoteListTabActivity.class);
		intent.putExtra("quoteListCode", code);
		intent.putExtra("IsSuperUserQuoteList", superUser);
		// The editor is not started here. It is wrapped in a launcher and set as the application's
		// pending action.
		ActivityLauncher launcher = new ActivityLauncher(getActivity(), intent, false);
		getCommonApplication().setPendingAction(launcher);
	}

	private void openLocalListEditor(String name) {
		Intent intent = new Intent(getActivity(), AddLocalQuoteListTabActivity.class);
		intent.putExtra("WORKSPACE_NAME", name);
		String className = QuoteListActivity.class.getName();
		intent.putExtra("CLASS_NAME", className);
		ActivityLauncher launcher = new ActivityLauncher(getActivity(), intent, false);
		getCommonApplication().setPendingAction(launcher);
	}

	private void showRenameDialog(final LocalQuoteListItem item) {
		InputDialog renameDialog = new InputDialog(getActivity());
		renameDialog.setTitle("Rename local quotelist");
		renameDialog.setText(item.getTitle());
		renameDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						InputDialog dialog = (InputDialog) dialogInterface;
						String text = dialog
								.getText().trim();
						// An empty name after trimming shows an error. A name equal to the current
						// title, ignoring case, closes the dialog with no change. An invalid name
						// or one already used by a local list shows an error instead of renaming.
						if (text.length() > 0) {
							if (!text.equalsIgnoreCase(item.getTitle())) {
								if (FileUtils.isValidName(text)) {
									AbstractCommonApplication application = getCommonApplication();
									if (hasLocalList(text)) {
										application
												.showErrorDialog(getActivity(),
														"There is already a local quote list.");
									} else {
										renameLocalList(item, text);
									}
								} else {
									// handle invalid name
									getCommonApplication()
											.showErrorDialog(getActivity(),
													"The local quote list name is invalid.");
								}
							}
						} else {
							showEmptyNameError();
						}
					}
				});
		renameDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.cancel), null);
		renameDialog.show();
	}

	private void renameLocalList(final LocalQuoteListItem item,
			final String text) {
        // The caption is changed and redrawn before the task runs. oldTitle is kept so that
        // onRenameFailed can put it back.
        final WorkspaceGroup workspace = item.getList();
		final QuoteGroup settings = workspace.getFirst().getBasicWorkspace();
		final String oldTitle = settings.getCaption();
		settings.setCaption(text);
		adapter.notifyDataSetChanged();

        AbstractCommonApplication application = getCommonApplication();
		AppContext appContext = application.getAppManager();
		RenameQuoteListTask renameTask = new RenameQuoteListTask(appContext,
				getActivity(), workspace) {
			@Override
			public void onFinished(Exception exception, Object result) {
				// The result is always cast to Void. finish restores the caption only on error,
				// but it always runs refreshCache.
				finish(exception, (Void) result);
			}

			protected void finish(Exception exception, Void result) {
				if (exception != null) {
					onRenameFailed(settings, oldTitle);
				}
				refreshCache();
			}
		};
		renameTask.execute(appContext.getExecutor());
	}

	private void onRenameFailed(QuoteGroup settings, String oldTitle) {
		settings.setCaption(oldTitle);
		adapter.notifyDataSetChanged();
		getCommonApplication().showErrorDialog(getActivity(),
				"Failed to rename the local quote list.");
	}

    private void refreshCache() {
		// Only runs whatever pending action the application holds; this class does not reload any
		// data here.
		getCommonApplication().runPendingAction();
	}

	private void createClickListeners() {
		renameListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ListItemConfig listItem = (ListItemConfig) view.getTag();
				// Rows with a subtitle ignore the rename button, and only local lists can be
				// renamed.
				if (listItem.getSubtitle() == null) {
					if (listItem instanceof LocalQuoteListItem) {
						LocalQuoteListItem item = (LocalQuoteListItem) listItem;
						showRenameDialog(item);
					}
				}
			}
		};
		deleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ListItemConfig item = (ListItemConfig) view.getTag();
				if (item.getSubtitle() == null) {
					confirmDelete(item);
				}
			}
		};
		// Edit copies a list to the other kind: a local row opens the save-online dialog and an
		// online row opens the save-local dialog. Other row types are ignored.
		editListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ListItemConfig listItem = (ListItemConfig) view.getTag();
				if (listItem.getSubtitle() == null) {
					if (listItem instanceof LocalQuoteListItem) {
						LocalQuoteListItem item = (LocalQuoteListItem) listItem;
						if (item.getSubtitle() == null) {
							showSaveOnlineDialog(item);
						}
					} else if (listItem instanceof OnlineQuoteListItem) {
						OnlineQuoteListItem item = (OnlineQuoteListItem) listItem;
						if (item.getSubtitle() == null) {
							showSaveLocalDialog(item);
						}
					}
				}
			}
		};
	}

	private void confirmDelete(final ListItemConfig item) {
		CustomDialog dialog = new CustomDialog(getActivity());
		dialog.setIconRes(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.deleteTitle);
		dialog.setMessage("Are you sure you want to delete the quote list?");
		dialog.setButtonFromResource(DialogInterface.BUTTON_POSITIVE,
				R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// deleteItem runs only on the "yes" button; "no" has no listener and just
						// closes the dialog.
						deleteItem(item);
					}
				});
		dialog.setButtonFromResource(DialogInterface.BUTTON_NEGATIVE,
				R.string.no, null);
		dialog.show();
	}

	private void refreshAdapter(ListItemConfig item) {
		// Redraws the whole list so that changed names or captions show; it does not add or remove
		// rows.
		adapter.notifyDataSetChanged();
	}

	private void deleteItem(final ListItemConfig item) {
		// The row's name is set to the "deleting" text and redrawn before the task starts.
		// onDeleted clears the name again before onDeleteResult handles success or failure.
		String deletingStr = getString(R.string.deleting);
        AbstractCommonApplication application = getCommonApplication();
		String title = application.getTitle();
		if (item instanceof OnlineQuoteListItem) {
			OnlineQuoteListItem onlineItem = (OnlineQuoteListItem) item;
			onlineItem.setName(deletingStr);
			refreshAdapter(item);
            // An online delete is identified by the provider's name and the user key. A local
            // delete passes null for both and relies on the item itself.
            String listId = onlineItem.getQuoteList().getName();
			AppContext appContext = getCommonApplication().getAppManager();
			String userName = getUserName();
			DeleteCloudQuoteListTask<OnlineQuoteListItem> deleteTask = new DeleteCloudQuoteListTask<OnlineQuoteListItem>(
					getActivity(), appContext, userName, listId, onlineItem, title) {
				@Override
				protected void onDeleted(boolean success,
						OnlineQuoteListItem item) {
					item.setName(null);
					onDeleteResult(success, item, false);
				}
			};
			deleteTask.execute(application.getExecutor());
		} else {
            LocalQuoteListItem localItem = (LocalQuoteListItem) item;
            localItem.setName(deletingStr);
			refreshAdapter(item);
			AppContext appContext = getCommonApplication().getAppManager();
			DeleteCloudQuoteListTask<LocalQuoteListItem> deleteTask = new DeleteCloudQuoteListTask<LocalQuoteListItem>(
					getActivity(), appContext, null, null, localItem, title) {
				@Override
				protected void onDeleted(boolean success,
						LocalQuoteListItem item) {
					item.setName(null);
					onDeleteResult(success, item, true);
				}
			};
			deleteTask.execute(application.getExecutor());
		}
	}

	private void onDeleteResult(boolean success, ListItemConfig item,
			boolean local) {
		if (success) {
			// On success the row goes away, and the section's empty placeholder is added back if
			// no row of that kind follows the header.
			adapter.remove(item);
			adapter.notifyDataSetChanged();
			if (local) {
				ensureLocalEmptyItem();
			} else {
				ensureOnlineEmptyItem();
			}
		} else {
			// On failure the row stays. Its name was already cleared in onDeleted, so the redraw
			// shows it as before.
			refreshAdapter(item);
			getCommonApplication().showErrorDialog(getActivity(),
					"Failed to delete the quote list.");
		}
	}

	private String getUserName() {
		Credentials credentials = getCommonApplication()
				.getStoryClient();
		// The user name sent to the online tasks is the credentials key.
		String userName = credentials.getKey();
		return userName;
	}

	private Intent createIntent(Class<?> aClass) {
		Intent intent = new Intent(getActivity(), aClass);
		intent.putExtra("ACTION_BAR_DISPLAY_OPTIONS", 14);
		return intent;
	}

	private void openOnlineInstruments(OnlineQuoteListItem item) {
		Intent intent = createIntent(OnlineQuoteListInstrumentsActivity.class);
		QuoteProvider filter = item.getQuoteList();
		intent.putExtra("quoteListCode", filter.getName());
		intent.putExtra("IsSuperUserQuoteList", filter.isEnabled());
		// The list screen is wrapped as a request with request code 1 and handed to the
		// application as its pending action, not started directly.
		ActivityResultRequest request = new ActivityResultRequest(this, intent,
				1);
		getCommonApplication().setPendingAction(request);
	}

	private void openLocalQuoteList(LocalQuoteListItem item) {
		Intent intent = createIntent(QuoteListActivity.class);
		intent.putExtra("quoteListCode", item.getList()
				.getName());
		ActivityResultRequest request = new ActivityResultRequest(this, intent,
				1);
		getCommonApplication().setPendingAction(request);
	}

	private ToggleQuoteItem createSuperuserHeader() {
		// Unlike the online and local headers, this one passes false and does not override
		// toggleExpanded, so toggling it does not notify the adapter here.
		return new ToggleQuoteItem("Superuser quotelists", false);
	}

	private ToggleQuoteItem createOnlineHeader() {
		return new ToggleQuoteItem(getOnlineHeaderTitle(), true) {
			@Override
			protected void toggleExpanded() {
				// The adapter is notified after the toggle so that the rows under this header are
				// redrawn.
				super.toggleExpanded();
				adapter.notifyDataSetChanged();
			}
		};
	}

	private ToggleQuoteItem createLocalHeader() {
		return new ToggleQuoteItem(getLocalHeaderTitle(), true) {
			@Override
			protected void toggleExpanded() {
				super.toggleExpanded();
				adapter.notifyDataSetChanged();
			}
		};
	}

	private ListItemConfig createEmptyItem(String msg) {
		// A null msg gives the subtitle "No quotelist", and any other value gives an empty string.
		// Every caller in this class passes null.
		String subtitle = msg == null ? "No quotelist" : "";
		ListItemConfig item = new TitleItem(subtitle);
		return item;
	}

	private ListItemConfig createAddLocalRow() {
		return new CenteredTextItem(getAddLocalLabel());
	}

	private void showAddLocalDialog() {
		InputDialog nameDialog = new InputDialog(getActivity());
		nameDialog.setTitle("Add new local quotelist");
		nameDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						InputDialog dialog = (InputDialog) dialogInterface;
						String text = dialog
								.getText().trim();
						if (text.length() > 0) {
							// Duplicates are not checked here; addLocalList checks them against
							// the session titles.
							addLocalList(text);
						} else {
							showEmptyNameError();
						}
					}
				});
		nameDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.cancel), null);
		nameDialog.show();
	}

	private void showEmptyNameError() {
		getCommonApplication().showErrorDialog(getActivity(),
				"The quote list name cannot be empty.");
	}

	private void showAddOnlineDialog() {
		InputDialog nameDialog = new InputDialog(getActivity());
		nameDialog.setTitle("Add new online quotelist");
		nameDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						InputDialog dialog = (InputDialog) dialogInterface;
						String text = dialog.getText().trim();
						if (text.length() > 0) {
							addOnlineList(text);
						} else {
							showEmptyNameError();
						}
					}
				});
		nameDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.cancel), null);
		nameDialog.show();
	}

	private ListItemConfig createAddOnlineRow() {
		return new CenteredTextItem(getAddOnlineLabel());
	}

	private void addLocalList(final String fileName) {
        AbstractCommonApplication application = getCommonApplication();
		String title = application.getTitle();
		// The duplicate check asks the session, so a name already used by a workspace is refused
		// even when that workspace is filtered out of the list.
		if (hasLocalList(fileName)) {
			application.showErrorDialog(getActivity(), getString(R.string.localListExists));
		} else {
			// The row is inserted at once with the "adding" subtitle, before the task runs;
			// onLocalListAdded later clears it and then keeps or removes the row.
			final LocalQuoteListItem quoteItem = insertLocalItem(fileName);

			AppContext appContext = application.getAppManager();
			AddQuoteListTask<LocalQuoteListItem> task = new AddQuoteListTask<LocalQuoteListItem>(
					appContext, getActivity(), null, quoteItem, title) {
				@Override
				protected void onComplete(Exception error,
						LocalQuoteListItem item, String serviceId) {
					// The add counts as a success only when the task returned a non-null service
					// id.
					onLocalListAdded(error, item, serviceId != null);
				}
			};
			task.execute(application.getExecutor());
		}
	}

	private void addOnlineList(final String filterName) {
        AbstractCommonApplication application = getCommonApplication();
		String title = application.getTitle();
		// hasOnlineList compares the name only with the provider ids of the rows between the
		// online header and the first non-online row.
		if (hasOnlineList(filterName)) {
			application.showErrorDialog(getActivity(),
					"There is already an online quote list.");
		} else {
			final OnlineQuoteListItem quoteList = insertOnlineItem(filterName);
			AppContext appContext = application.getAppManager();
			String userName = getUserName();
			AddQuoteListTask<OnlineQuoteListItem> task = new AddQuoteListTask<OnlineQuoteListItem>(
					appContext, getActivity(), userName, quoteList, title) {
				@Override
				protected void onComplete(Exception error,
						OnlineQuoteListItem quoteList, String id) {
					onOnlineListAdded(error, quoteList, id);
				}
			};
			task.execute(application.getExecutor());
		}
	}

	private OnlineQuoteListItem insertOnlineItem(String name) {
		// index stays -1 only if the scan finds neither the placeholder, a later-sorting title nor
		// a CenteredTextItem.
		int index = -1;
		int headerIndex = findHeaderIndex(getOnlineHeaderTitle());
		// The cast and headerIndex + 1 both expect the online header to be present, which holds
		// only when rebuildItems ran with the feature on.
		ToggleQuoteItem listFolder = (ToggleQuoteItem) adapter.getItem(headerIndex);
		
		int position = headerIndex + 1;
		ListItemConfig listItem = adapter.getItem(position);

		// When the first row under the header is the "No quotelist" placeholder, it is replaced by
		// the new row. Otherwise the new row goes before the first row whose title sorts after
		// name, ignoring case, or before the "add" row. For example, with rows "Alpha", "Gamma"
		// and the add row, "beta" lands at Gamma's index and "zeta" at the add row's index.
		if (listItem instanceof TitleItem) {
			adapter.remove(listItem);
			index = position;
        } else {
			for (int i = position; i < adapter.getCount(); i++) {
				if (index >= 0) {
					break;
				}
				listItem = adapter.getItem(i);
				if (listItem instanceof CenteredTextItem) {
					index = i;
				} else {
					String quoteListTitle = listItem.getTitle();
					if (quoteListTitle.compareToIgnoreCase(name) > 0) {
						index = i;
					}
				}
			}
		}
		
		// This provider is a placeholder. On success onOnlineListAdded or onLocalCopied sets its
		// name to the returned service id.
		QuoteProvider quote = new QuoteProvider(null, false, name);
		OnlineQuoteListItem quoteList = new OnlineQuoteListItem(listFolder, quote, getString(R.string.adding));
		insertItemAt(quoteList, index);
		return quoteList;
	}

	private LocalQuoteListItem insertLocalItem(String name) {
		int index = -1;
		int headerIndex = findHeaderIndex(getLocalHeaderTitle());
		ToggleQuoteItem toggleFolder = (ToggleQuoteItem) adapter.getItem(headerIndex);
		
		int position = headerIndex + 1;
		ListItemConfig listItem = adapter.getItem(position);

		// Finds the insert position the same way as insertOnlineItem, but within the local
		// section.
		if (listItem instanceof TitleItem) {
			adapter.remove(listItem);
			index = position;
		} else {
			for (int i = position; i < adapter.getCount(); i++) {
				if (index >= 0) {
					break;
				}
				listItem = adapter.getItem(i);
				if (listItem instanceof CenteredTextItem) {
					index = i;
				} else {
					String quoteListTitle = listItem.getTitle();
					if (quoteListTitle.compareToIgnoreCase(name) > 0) {
						index = i;
					}
				}
			}
		}
		
		BaseApplication application = getCommonApplication();
		ServiceManager serviceManager = application.getConnectionChecker();
		CodeMap codeMap = application.getFieldCodes();
		// A new workspace is created through the service manager using the application's field
		// code map. The row can be edited only when the feature is on.
		WorkspaceGroup list = serviceManager.createConnection(getActivity(), name, codeMap);
		boolean editable = getCommonApplication().hasFeature();
		LocalQuoteListItem quoteList = new LocalQuoteListItem(toggleFolder, list, getString(R.string.adding), editable);
		insertItemAt(quoteList, index);
		return quoteList;
	}

	/**
	 * Inserts the row and notifies the adapter before the visible row is rebound.
	 */
	private void insertItemAt(ListItemConfig quoteList, int index) {
		adapter.insert(quoteList, index);
		adapter.notifyDataSetChanged();

		// rebind the last visible row with the new item
		int firstIndex = listView.getFirstVisiblePosition();
        // len is the count of visible rows minus one. For example, with rows 4 to 10 visible, len
        // is 6; inserting at index 3 passes the test and binds the new item to child 6.
        int len = listView.getLastVisiblePosition() - firstIndex;
		if (index <= len) {
			QuoteItemView view = (QuoteItemView) listView.getChildAt(len);
			view.bind(quoteList);
		}
	}

	private boolean hasOnlineList(String filterName) {
		int headerIndex = findHeaderIndex(getOnlineHeaderTitle());
		// The scan starts after the online header and stops at the first row that is not an online
		// list, which is the add row or the placeholder. Each provider's id is compared with the
		// name, ignoring case.
		for (int i = headerIndex + 1; i < adapter.getCount(); i++) {
			ListItemConfig item = adapter.getItem(i);
			if (item instanceof OnlineQuoteListItem) {
				OnlineQuoteListItem list = (OnlineQuoteListItem) item;
				if (list.getQuoteList().getId()
						.equalsIgnoreCase(filterName)) {
					return true;
				}
			} else {
				break;
			}
		}
		return false;
	}

	private boolean hasLocalList(String fileName) {
		AbstractCommonApplication application = getCommonApplication();
        AppContext appContext = application.getAppManager();
		FeedManager workspaces = appContext.getSession();
		// Local duplicates are checked against the session's titles, not against the adapter rows.
		return workspaces.containsTitle(fileName);
	}

	private void showSaveLocalDialog(final OnlineQuoteListItem onlineItem) {
		InputDialog nameDialog = new InputDialog(getActivity());
		nameDialog.setTitle("Save local quote list as...");
		nameDialog.setText(onlineItem.getTitle());
		nameDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						InputDialog dialog = (InputDialog) dialogInterface;
						String text = dialog
								.getText().trim();
						if (text.length() > 0) {
							// The new name must be non-empty and must not match an existing local
							// list title.
							if (hasLocalList(text)) {
								getCommonApplication()
										.showErrorDialog(getActivity(),
												"There is already a local quote list.");
							} else {
								copyToLocal(onlineItem, text);
							}
						} else {
							showEmptyNameError();
						}
					}
				});
		nameDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.cancel), null);
		nameDialog.show();
	}

	private void copyToLocal(final OnlineQuoteListItem onlineSource,
			String fileName) {
		LocalQuoteListItem targetItem = insertLocalItem(fileName);

        AbstractCommonApplication application = getCommonApplication();
		Credentials credentials = application.getStoryClient();
		// For a source whose provider isEnabled(), the credentials secret is sent as the user
		// name; for any other source the key is sent.
		String userName = onlineSource.getQuoteList().isEnabled() ? credentials.getSecret()
				: credentials.getKey();

		String companyName = application.getTitle();
		AppContext appContext = application.getAppManager();
		CopyOnlineQuoteListTask copyTask = new CopyOnlineQuoteListTask(appContext,
				getActivity(), userName, onlineSource, targetItem, companyName) {
			@Override
			protected void handleResult(Exception error,
					OnlineQuoteListItem quoteList, LocalQuoteListItem listItem, String serviceId) {
				onOnlineCopied(error, quoteList, listItem);
			}
		};
		copyTask.execute(appContext.getExecutor());
	}

	private void showSaveOnlineDialog(final LocalQuoteListItem localItem) {
		InputDialog nameDialog = new InputDialog(getActivity());
		nameDialog.setTitle("Save online quote list as...");
		nameDialog.setText(localItem.getTitle());
		nameDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						InputDialog dialog = (InputDialog) dialogInterface;
						String text = dialog
								.getText().trim();
						if (text.length() > 0) {
							if (hasOnlineList(text)) {
								getCommonApplication()
										.showErrorDialog(getActivity(),
												"There is already an online quote list.");
							} else {
								copyToOnline(localItem, text);
							}
						} else {
							showEmptyNameError();
						}
					}
				});
		nameDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.cancel), null);
		nameDialog.show();
	}

	private void copyToOnline(final LocalQuoteListItem localItem,
			String fileName) {
        AbstractCommonApplication application = getCommonApplication();
		String userName = getUserName();
		String companyName = application.getTitle();
		// The target online row is inserted before the task starts; onLocalCopied clears its
		// placeholder and then keeps or removes it.
		final OnlineQuoteListItem targetItem = insertOnlineItem(fileName);
		AppContext appContext = application.getAppManager();
		CopyLocalQuoteListTask copyTask = new CopyLocalQuoteListTask(appContext,
				getActivity(), userName, targetItem, localItem, companyName) {
			@Override
			protected void handleResult(Exception error,
					OnlineQuoteListItem onlineItem, LocalQuoteListItem local,
					String serviceId) {
				onLocalCopied(error, onlineItem, local, serviceId);
			}
		};
		copyTask.execute(application.getExecutor());
	}

	private int findHeaderIndex(String title) {
		int headerCount = adapter.getCount();
		for (int i = 0; i < headerCount; i++) {
			ListItemConfig item = adapter.getItem(i);
			// A header matches only if it is not the last row, so headerIndex + 1 is a valid
			// position for callers that get a non-negative result. The method returns -1 when no
			// header matches.
			if (item instanceof ToggleQuoteItem
					&& item.getTitle().equals(title) && i < headerCount - 1) {
				return i;
			}
		}
		return -1;
	}

	private void ensureOnlineEmptyItem() {
		int headerIndex = findHeaderIndex(getOnlineHeaderTitle());
		// The placeholder is inserted only when the row right after the header is not a list of
		// that kind, so calling this twice adds one placeholder, not two.
		if (headerIndex >= 0
				&& !(adapter.getItem(headerIndex + 1) instanceof OnlineQuoteListItem)) {
			int index = headerIndex + 1;

			adapter.insert(createEmptyItem(null), index);
		}
	}

	private void ensureLocalEmptyItem() {
		int headerIndex = findHeaderIndex(getLocalHeaderTitle());
		if (headerIndex >= 0
				&& !(adapter.getItem(headerIndex + 1) instanceof LocalQuoteListItem)) {
			int index = headerIndex + 1;

			adapter.insert(createEmptyItem(null), index);
		}
	}

	private void onOnlineListAdded(Exception error,
			final OnlineQuoteListItem quotelist, final String filterId) {
		// The "adding" name is cleared first, so it is gone in both the success and the failure
		// branch.
		quotelist.setName(null);
		// A null id counts as a failure even when there is no exception.
		if (error != null || filterId == null) {
			onOnlineAddFailed(quotelist, "Failed to add the online quote list.");
		} else {
			QuoteProvider filter = quotelist.getQuoteList();
			// The placeholder provider takes the service id as its name. It is then registered
			// with the manager and its instruments screen is queued.
			filter.setName(filterId);
			refreshAdapter(quotelist);

			OnlineQuoteListManager listManager = getListManager();
			listManager.addList(filter);
			openOnlineInstruments(quotelist);
		}
	}

	private void onLocalListAdded(Exception error, LocalQuoteListItem item, boolean success) {
		item.setName(null);
		if (error != null || !success) {
			onLocalAddFailed(item, "Failed to add the local quote list.");
		} else {
			refreshAdapter(item);
			openLocalQuoteList(item);
		}
	}

	private void onOnlineAddFailed(OnlineQuoteListItem listItem,
			String message) {
		// The row is removed, and the "No quotelist" placeholder comes back if the section is now
		// empty.
		adapter.remove(listItem);
		ensureOnlineEmptyItem();
		adapter.notifyDataSetChanged();
		getCommonApplication().showErrorDialog(getActivity(), message);
	}

	private void onLocalAddFailed(LocalQuoteListItem listItem, String message) {
		adapter.remove(listItem);
		ensureLocalEmptyItem();
		adapter.notifyDataSetChanged();
		getCommonApplication().showErrorDialog(getActivity(), message);
	}

	private void onOnlineCopied(Exception error,
			final OnlineQuoteListItem onlineItem,
			final LocalQuoteListItem localItem) {
		localItem.setName(null);
		if (error != null) {
			onLocalAddFailed(localItem, "Failed to copy the online quote list.");
		} else {
			refreshAdapter(localItem);
		}
	}

	private void onLocalCopied(Exception error,
			final OnlineQuoteListItem onlineItem,
			final LocalQuoteListItem localItem, final String filterId) {
		onlineItem.setName(null);
		if (error != null || filterId == null) {
			onOnlineAddFailed(onlineItem, "Failed to copy the local quote list.");
		} else {
			QuoteProvider filter = onlineItem.getQuoteList();
			filter.setName(filterId);
			refreshAdapter(onlineItem);

			OnlineQuoteListManager listManager = getListManager();
			listManager.addList(filter);
		}
	}

	public void refresh() {
		// listView is null until createListView runs, so the rebuild is stored for onResume.
		if (listView == null) {
			pendingRefresh = new Runnable() {
				@Override
				public void run() {
					rebuildItems();
				}
			};
		} else {
			rebuildItems();
		}
	}

	private void rebuildItems() {
		// Every row is rebuilt from the source data, so any temporary in-progress rows are dropped
		// too. The order is the online header, its lists and the add-online row, then the local
		// header, its lists and the add-local row, then the superuser header and its lists.
		adapter.clear();

		boolean editable = getCommonApplication().hasFeature();
		if (editable) {
			OnlineQuoteListManager listManager = getListManager();
			ToggleQuoteItem folder = createOnlineHeader();
			adapter.add(folder);
			addQuoteListsToHeader(folder, listManager.getUserLists().getLists());
			adapter.add(createAddOnlineRow());
		}
		ToggleQuoteItem folder = createLocalHeader();
		adapter.add(folder);
		addLocalListsToHeader(folder, editable);
		adapter.add(createAddLocalRow());
		// The superuser section also needs canRefresh(), while the online section needs only the
		// feature.
		editable = editable && canRefresh();
		if (editable) {
			OnlineQuoteListManager listManager = getListManager();
			ToggleQuoteItem folder1 = createSuperuserHeader();
			adapter.add(folder1);
			addQuoteListsToHeader(folder1, listManager.getSuperUserLists().getLists());
		}
	}

	private void addQuoteListsToHeader(ToggleQuoteItem folder, List<QuoteProvider> list) {
		if (list != null && list.size() > 0) {
			// The lists are copied before sorting so the manager's lists keep their order.
			List<QuoteProvider> sortedList = new ArrayList<QuoteProvider>(list);
			// Lists are sorted by provider id, ignoring case; a single list needs no sort.
			if (sortedList.size() > 1) {
				Collections.sort(sortedList, new Comparator() {
					@Override
					public int compare(Object object1, Object object2) {
						return compareIds((QuoteProvider) object1, (QuoteProvider) object2);
					}
					
					public int compareIds(QuoteProvider first, QuoteProvider second) {
						return first.getId().compareToIgnoreCase(second.getId());
					}
				});
			}
			for (int i = 0; i < sortedList.size(); i++) {
				QuoteProvider filter = sortedList.get(i);
				// Passes null as the third argument, whereas newly added rows pass the "adding"
				// text.
				OnlineQuoteListItem quoteList = new OnlineQuoteListItem(folder, filter, null);
				adapter.add(quoteList);
			}
		} else {
			adapter.add(createEmptyItem(null));
		}
	}

	private void addLocalListsToHeader(ToggleQuoteItem folder, boolean editable) {
		AbstractCommonApplication application = getCommonApplication();
		AppContext appContext = application.getAppManager();
		FeedManager workspaces = appContext.getSession();
		List<WorkspaceGroup> workspaceList = new ArrayList<WorkspaceGroup>();
		for (int i = 0; i < workspaces.getCount(); i++) {
			WorkspaceGroup workspace = workspaces.getRow(i);
			// Only workspaces whose first entry's basic workspace settings are enabled appear in
			// the list.
			QuoteGroup settings = workspace.getFirst().getBasicWorkspace();
			if (settings.isEnabled()) {
                workspaceList.add(workspace);
			}
		}
		if (workspaceList.size() > 1) {
			Collections.sort(workspaceList, new Comparator() {
				@Override
				public int compare(Object object1, Object object2) {
					return compareSymbols((WorkspaceGroup) object1, (WorkspaceGroup) object2);
				}
				
				public int compareSymbols(WorkspaceGroup first, WorkspaceGroup second) {
					// Rows are sorted by symbol, ignoring case, while insertLocalItem places new
					// rows by comparing titles.
					return first.getSymbol().compareToIgnoreCase(second.getSymbol());
				}
			});
		}
		boolean added = false;
		for (int i=0; i<workspaceList.size(); i++) {
			WorkspaceGroup workspace = workspaceList.get(i);
			LocalQuoteListItem localItem = new LocalQuoteListItem(folder, workspace, null, editable);
			adapter.add(localItem);
			added = true;
		}
		// The placeholder is added when no workspace passes the enabled filter.
		if (!added) {
			adapter.add(createEmptyItem(null));
		}
	}

	/**
	 * These label and header strings also identify rows: the item click compares CenteredTextItem
	 * titles with the labels, and findHeaderIndex matches header titles. Changing one string here
	 * changes both the text shown and the row it finds.
	 */
	private String getAddLocalLabel() {
		return "Add new local quotelist";
	}

	private String getAddOnlineLabel() {
		return "Add new online quotelist";
	}

	private String getOnlineHeaderTitle() {
		return "Online quotelists";
	}

	private String getLocalHeaderTitle() {
		return "Local quotelists";
	}

	@Override
	public String getFragmentTag() {
		return "Quotelists";
	}
}
