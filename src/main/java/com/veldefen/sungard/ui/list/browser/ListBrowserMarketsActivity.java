/*
 * Market browser showing a searchable tree of the session's page info; choosing a node that has a
 * value opens that market's instrument list. openMarket adds the market to the collection if
 * absent and queues a launch of ListBrowserMarketInstrumentsActivity. When that returns RESULT_OK
 * for request code 1, onActivityResult keeps the result and onResume handles it. If the result
 * names a list, prompting is on and no type-5 tab exists for it, a dialog offers to add one.
 * Confirming queues AddListBrowserMartketTabActivity.
 */
package com.veldefen.sungard.ui.list.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldefen.sungard.tabs.GeneralTabItem;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.actionbar.ActionBarView;
import com.veldefen.ui.views.editableTabs.TabItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.GridPopup;
import unnamed.ActivityLauncher;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.CodeMap;
import unnamed.ColorStyle;
import unnamed.FeedManager;
import unnamed.MarketCollection;
import unnamed.MarketListItem;
import unnamed.PopupMenuItem;
import unnamed.NewsFeedRequest;
import unnamed.PreferencesStore;
import unnamed.OnlineQuoteList;
import unnamed.QuoteTreeNode;
import unnamed.R;
import unnamed.SearchableTreeView;
import unnamed.ShortcutPromptDialog;
import unnamed.UserAccount;

public class ListBrowserMarketsActivity extends BaseActivity implements GridPopup.ItemSource {

	/**
	 * Preference store for the account's email value; its shortcut-prompt flag gates the add-tab
	 * dialog.
	 */
	private PreferencesStore tabsHelper;
	private SearchableTreeView marketView;
	/**
	 * Result intent kept between onActivityResult and the next onResume; null when nothing is
	 * waiting.
	 */
	private Intent pendingIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AbstractCommonApplication appInstance = (AbstractCommonApplication) getAppInstance();
		NewsFeedRequest feedRequest = appInstance.getSessionState();
		UserAccount account = feedRequest.getConnectionSettings();
		this.tabsHelper = new PreferencesStore(this, account.getEmailValue());
		ColorStyle session = appInstance.getColorStyle();
		QuoteTreeNode marketTree = feedRequest.getPageInfo();

		marketView = new SearchableTreeView(this, marketTree, session) {
			@Override
			public void onItemSelected(QuoteTreeNode selectedNode) {
				// Nodes whose value is null are not opened; the value is the market label sent on
				// as "quoteListCode".
				if (selectedNode.getValue() != null) {
					openMarket(selectedNode);
				}
			}
		};
		setContentView(marketView);
		initActionBar();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Android calls onActivityResult before onResume when an activity returns, so the
			// intent saved here is handled in the onResume that follows.
			this.pendingIntent = data;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		handlePendingIntent();
		// Cleared after handling so a later resume does not prompt again for the same result.
		pendingIntent = null;
	}

	@Override
	public List<PopupMenuItem> getItems() {
		List<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
		// The single account entry feeds both the GridPopup item source and the action bar.
		items.add(createAccountMenuItem());
		return items;
	}

	private void openMarket(QuoteTreeNode marketItem) {
		AbstractCommonApplication appInstance = (AbstractCommonApplication) getAppInstance();
		MarketCollection marketCollection = appInstance.getMarketCollection();
		String marketName = marketItem.getName();
		String marketLabel = marketItem.getValue();

		// A market is added only once; later opens reuse the existing entry in the collection.
		if (!marketCollection.hasMarket(marketLabel)) {
			AppContext appManager = appInstance.getAppManager();
			UserAccount account = appInstance.getSessionState().getConnectionSettings();
			Collection<Short> attributes = OnlineQuoteList.defaultCodes();
			String userSessionId = appManager.getLanguageCode();
			String spinnedCountry = account.getIsoCountryCode();
			FeedManager feedProxy = appManager.getSession();
			CodeMap dictionary = appManager.getSettings().getFieldCodes();
			
			appInstance.getMarketCollection().addMarket(marketLabel, marketName, attributes, userSessionId, spinnedCountry, feedProxy, dictionary);
		}

		Intent intent = new Intent(this, ListBrowserMarketInstrumentsActivity.class);
		intent.putExtra("ACTION_BAR_DISPLAY_OPTIONS", 14);
		intent.putExtra("quoteListCode", marketLabel);
		// The launcher carries Integer 1, the value onActivityResult compares with requestCode;
		// the launch itself is left to the application's pending action.
		appInstance.setPendingAction(new ActivityLauncher(this, intent, 0, 0, false, Integer.valueOf(1)));
	}

	private void handlePendingIntent() {
		if (pendingIntent != null && pendingIntent.hasExtra("quoteListCode")) {
			String quoteListCode = pendingIntent.getStringExtra("quoteListCode");
			// The extra is removed before prompting, so handling the same intent again does
			// nothing.
			pendingIntent.removeExtra("quoteListCode");
			confirmAddTab(quoteListCode);
		}
	}

	/**
	 * Returns the first GeneralTabItem of type 5 whose id equals the code, or null when none
	 * matches.
	 */
	private GeneralTabItem findListTab(String quoteListCode) {
		List<TabItem> items = AppNavigator.getTabItems();
		for (int i = 0; i < items.size(); i++) {
			TabItem item = items.get(i);
			if (item instanceof GeneralTabItem) {
				GeneralTabItem entry = (GeneralTabItem) item;
				// tab type 5 marks market list pages
				if (entry.getType() == 5 && entry.getId().equals(quoteListCode)) {
					return entry;
				}
			}
		}
		return null;
	}

	private void confirmAddTab(final String quoteListCode) {
		// The dialog shows only when shortcut prompting is on and the list has no tab yet.
		if (this.tabsHelper.isShortcutPrompted() && findListTab(quoteListCode) == null) {
			MarketListItem quoteList = ((AbstractCommonApplication) getAppInstance()).getSessionState().getMarketCollection().findMarket(quoteListCode);
			String quoteListName = quoteList.getWorkspaceId();
			new ShortcutPromptDialog(this, quoteListName) {
				@Override
				public void onConfirm() {
					addListTab(quoteListCode);
				}
			}.show();
		}
	}

	private void addListTab(String quoteListCode) {
		Intent intent = new Intent(this, AddListBrowserMartketTabActivity.class);
		intent.putExtra("quoteListCode", quoteListCode);
		// Launching is handed to the application as a pending action, as in openMarket.
		ActivityLauncher lnchr = new ActivityLauncher(this, intent, false);
		getAppInstance().setPendingAction(lnchr);
	}

	private void initActionBar() {
		addHeaderView(getString(R.string.markets_title));
		actionBarController.setItems(getItems());
		// Home in the action bar acts as the back button.
		actionBarController.setActionListener(new ActionBarView.HomeClickListener() {
			@Override
			public boolean onHomeClick(View view) {
				onBackPressed();
				return true;
			}
		});
	}
	
}
