package com.veldefen.sungard.ui.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.search.GlobalSearchActivity;

import java.util.List;

import unnamed.AppNavigator;
import unnamed.FilterItem;
import unnamed.QuoteGroup;
import unnamed.QuoteSymbol;
import unnamed.QuoteView;
import unnamed.R;
import unnamed.InstrumentInfo;

/**
 * The instrument search of the quote lists, opened with the list's WORKSPACE_NAME. Above the
 * results a header names what is searched, offers what a tap on a result does (show its quote
 * details, or the actions of the long-press menu) and an info button that names the search
 * directories. A tap on a "load more" row loads the next page of that directory.
 */
public class SungardGlobalSearchActivity extends GlobalSearchActivity {

	private static final int ACTION_DETAILS = 0;

	protected ImageButton infoButton;
	protected TextView headerLabel;
	protected Spinner actionSpinner;

	@Override
	public void initViews() {
		super.initViews();
		// The base builds nothing while the user is not logged in.
		if (resultList == null) {
			return;
		}

		headerLabel = new TextView(this);
		headerLabel.setTextColor(AppNavigator.getQuoteCache().padding());
		QuoteGroup ws = workspace != null ? workspace.getBasicWorkspace() : null;
		if (ws != null) {
			headerLabel.setText(ws.getCaption() != null ? ws.getCaption() : ws.getId());
		} else {
			headerLabel.setText(R.string.search);
		}

		actionSpinner = new Spinner(this);
		ArrayAdapter<String> actions = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				new String[] { "Quote Details", "More actions" });
		actions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		actionSpinner.setAdapter(actions);

		infoButton = new ImageButton(this);
		infoButton.setImageResource(android.R.drawable.ic_menu_info_details);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDirectories();
			}
		});

		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.addView(headerLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(actionSpinner);
		row.addView(infoButton);
		((ViewGroup) findViewById(R.id.searchHeader)).addView(row);
	}

	/**
	 * Names the directories every search goes through, for example "Searched in: Stocks, Funds".
	 */
	private void showDirectories() {
		StringBuilder names = new StringBuilder();
		List<FilterItem> directories = quoteManager.getEntries();
		for (int i = 0; i < directories.size(); i++) {
			names.append(i == 0 ? "" : ", ").append(directories.get(i).getName());
		}
		showAlert("Searched in: " + names);
	}

	/**
	 * A "load more" row loads the next page of its directory and a directory header does nothing.
	 * Any other result gets the action chosen in the header.
	 */
	@Override
	public void onResultClicked(AdapterView<?> parent, View view, int position, long id) {
		Object item = resultList.getItemAtPosition(position);
		if (item instanceof InstrumentInfo) {
			InstrumentInfo info = (InstrumentInfo) item;
			if (info.isInstrument) {
				loadMoreResults(info.source);
				return;
			}
			if (info.isSymbolOnly) {
				return;
			}
		}
		if (actionSpinner.getSelectedItemPosition() == ACTION_DETAILS) {
			onDetailsClicked(parent, view, position, id);
		} else {
			showItemPopup(parent, view, position, id);
		}
	}

	/**
	 * Opens the full quote of a found instrument, or of a quote of the searched list.
	 */
	public void onDetailsClicked(AdapterView<?> parent, View view, int position, long id) {
		Object item = resultList.getItemAtPosition(position);
		if (item instanceof InstrumentInfo) {
			AppNavigator.openFullQuote((InstrumentInfo) item, this);
		} else if (item instanceof QuoteSymbol) {
			QuoteSymbol quote = (QuoteSymbol) item;
			QuoteView quoteView = getCommonApplication().getSessionState().getServiceWrapper().getOrCreateView(quote);
			AppNavigator.openQuoteActivityNotExpanded(quoteView, workspace.getChanges().indexOfQuote(quote), this,
					workspace, FullQuoteActivity.class);
		}
	}

	public AbstractCommonApplication getCommonApplication() {
		return (AbstractCommonApplication) super.getAppInstance();
	}
}
