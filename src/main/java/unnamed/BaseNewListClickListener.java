package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import com.veldefen.ui.BaseApplication;

/**
 * Menu action for a quote symbol: asks for the name of a new local quote list, creates the list
 * with the symbol in it and opens it as a tab. WatchlistPickerClick first offers the lists the
 * symbol can join and falls back to this dialog.
 */
public class BaseNewListClickListener implements View.OnClickListener {

	protected final Activity activity;
	protected final Context context;
	protected final QuoteSymbol listStore;

	public BaseNewListClickListener(Activity activity, QuoteSymbol quoteSymbol) {
		this.activity = activity;
		this.context = activity;
		this.listStore = quoteSymbol;
	}

	@Override
	public void onClick(View v) {
		showNewListDialog();
	}

	protected final BaseApplication getApplicationInstance() {
		return (BaseApplication) this.activity.getApplication();
	}

	protected final String getString(int resId) {
		return this.activity.getString(resId);
	}

	protected final Resources getResources() {
		return this.activity.getResources();
	}

	protected final void showError() {
		Toast.makeText(this.activity, R.string.serviceFailureMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * An empty name (after trimming) or the name of an existing local list is refused with a
	 * toast and nothing is created.
	 */
	protected final void showNewListDialog() {
		final InputDialog dialog = new InputDialog(this.activity);
		dialog.setTitle(getString(R.string.newList));
		dialog.setHint(getString(R.string.workspace_name_hint));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.create),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						String name = dialog.getText().trim();
						if (name.length() == 0) {
							Toast.makeText(activity, R.string.empty_workspace_name, Toast.LENGTH_LONG).show();
						} else {
							createList(name);
						}
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * The list is built on the UI thread; adding it to the session as a tab and saving it run in
	 * the background.
	 */
	private void createList(String name) {
		final BaseApplication application = getApplicationInstance();
		final ServiceManager sc = application.getConnectionChecker();
		if (sc.getAccountSettings().containsTitle(name)) {
			Toast.makeText(this.activity, R.string.localListExists, Toast.LENGTH_LONG).show();
			return;
		}
		final WorkspaceGroup list = sc.createConnection(this.activity, name, application.getFieldCodes());
		list.getFirst().addChange(this.listStore);
		new ActivityTask(this.activity) {
			@Override
			protected Object doInBackground(RunState state) throws Exception {
				application.getAppManager().openTab(activity, list, true);
				return list;
			}

			@Override
			protected String getTaskName() {
				return "Exception while creating the quote list.";
			}

			@Override
			protected void onFinished(Exception e, Object result) {
				super.onFinished(e, result);
				if (e == null) {
					Toast.makeText(context, getResources().getString(R.string.symbolAddedToList, listStore.getName(), list.getSymbol()), Toast.LENGTH_LONG).show();
				} else {
					showError();
				}
			}
		}.execute(application.getExecutor());
	}
}
