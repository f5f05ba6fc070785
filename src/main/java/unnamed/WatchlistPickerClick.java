/*
 * Click handler that adds the held symbol to a watchlist. It gathers workspace groups whose basic
 * workspace is pinned or has the id "My List", then opens the new-list dialog if there are none,
 * or else a single-choice picker. Confirming a pick calls joinList directly when the group has
 * changes, or importList first, which loads the list and then calls joinList. joinList adds the
 * symbol and saves the list with SaveQuoteListTask, reporting success or error.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.veldefen.ui.BaseApplication;


public final class WatchlistPickerClick extends BaseNewListClickListener {
	/**
	 * Position among the picked groups in the order shown; the list's click listener writes it and
	 * the confirm button reads it.
	 */
	private int selectedIndex = 0;

	public WatchlistPickerClick(Activity pActivity, QuoteSymbol quoteSymbol, String pListName) {
		super(pActivity, quoteSymbol);
	}

	@Override
	public final void onClick(View v) {
		final ServiceManager sc = getApplicationInstance().getConnectionChecker();
		final SparseArray<WorkspaceGroup> tabs = new SparseArray<WorkspaceGroup>();
		final FeedManager feedManager = sc.getAccountSettings();
		// Keys are row indexes in the feed manager, so they can have gaps: if rows 0 and 3 match,
		// the keys are 0 and 3.
		for (int i = 0; i < feedManager.getCount(); i++) {
			final WorkspaceGroup tab = feedManager.getRow(i);
			final QuoteGroup tmpqGroup = tab.getFirst().getBasicWorkspace();
			if (tmpqGroup.isPinned() || tmpqGroup.getId().equalsIgnoreCase("My List")) {
				tabs.put(i, tab);
			}
		}

		if (tabs.size() == 0) {
			showNewListDialog();
		} else {
			final int len = tabs.size();
			final CharSequence[] tabNames = new CharSequence[len];
			for (int i = 0; i < len; i++) {
				// SparseArray keeps its keys sorted, so position i in the dialog matches
				// valueAt(i), which the confirm button reads.
				tabNames[i] = tabs.get(tabs.keyAt(i)).getSymbol();
			}

			final ColoredArrayAdapter listAdapter = new ColoredArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, tabNames);

			final CustomDialog dialog = new CustomDialog(activity);
			dialog.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedIndex = which;
				}
			});
			// Reset to the first entry each time, so a pick from an earlier dialog does not carry
			// over.
			selectedIndex = 0;

			dialog.setCheckedItem(selectedIndex);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.newList),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showNewListDialog();
						}
					});

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.addToList),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final WorkspaceGroup tabRef = tabs.valueAt(selectedIndex);
							// A group with changes is joined directly; otherwise its list is
							// loaded first and then joined.
							if (tabRef.hasChanges()) {
								joinList(tabRef);
							} else {
								importList(tabRef);
							}
						}
					});

			// Create the alert dialog
			dialog.show();
		}
	}

	private void joinList(WorkspaceGroup tabRef) {
		final BaseApplication application = getApplicationInstance();
		final ServiceManager serviceManager = application.getConnectionChecker();
		final UserAccount connSettings = serviceManager.getConnectionSettings();
		QuoteBook quoteMap = tabRef.getFirst().getChanges();

		// A symbol already in the list is refused with a toast, and nothing is added or saved.
		if (quoteMap.findBySymbol(listStore.getSymbolKey()) != null) {
			Toast.makeText(activity, R.string.symbolAlreadyInList, Toast.LENGTH_LONG).show();
		} else { // add new symbol
			quoteMap.addQuote(listStore);
			// Saves the group, with the symbol already added, on the app executor. The task result
			// is forwarded to onFailed, which runs the base completion handling before showing
			// either the success toast, naming the symbol and list, or the error.
			new SaveQuoteListTask(activity, 2, connSettings, tabRef) {
				@Override
				public void onFinished(Exception e, Object result) {
					onFailed(e, (WorkspaceGroup) result);
				}

				protected void onFailed(Exception e, WorkspaceGroup tabRef) {
					super.onFinished(e, tabRef);
					if (e == null)
						Toast.makeText(context, WatchlistPickerClick.this.getResources().getString(R.string.symbolAddedToList, WatchlistPickerClick.this.listStore.getName(), tabRef.getSymbol()), Toast.LENGTH_LONG).show();
					else
						showError();
				}
			}.execute(application.getExecutor());
		}
	}

	private void importList(final WorkspaceGroup tabRef) {
		final BaseApplication application = getApplicationInstance();
		final ServiceManager sc = application.getConnectionChecker();
		final QuoteSource appContext = application.getSharedUiConfig();
		final CodeMap codeMap = application.getFieldCodes();
		final Handler handler = application.getHandler();
		final UserAccount loginSettings = sc.getConnectionSettings();

		LocalQuoteListLoadTask lstnr = new LocalQuoteListLoadTask(activity, loginSettings, codeMap, tabRef, appContext, handler) {
			@Override
			public void onFinished(Exception e, Object result) {
				onFailed(e, (WorkspaceGroup) result);
			}

			// On success the loaded group is passed to joinList; on failure only a
			// list-load-failed toast is shown.
			protected void onFailed(Exception e, WorkspaceGroup tabRef) {
				if (e == null)
					joinList(tabRef);
				else
					Toast.makeText(WatchlistPickerClick.this.activity, R.string.listLoadFailed, Toast.LENGTH_LONG).show();
			}
		};
		lstnr.execute(application.getExecutor());
	}
}
