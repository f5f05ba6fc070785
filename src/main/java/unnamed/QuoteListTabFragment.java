/*
 * Quote detail page that adds pages according to the application's code for the quote. Code 1
 * registers a constituents list named "#" + symbol and adds a fragment showing it. Code 2 adds a
 * company profile when the story lists accept "TEST.CST", estimates when a data source exists and
 * FEST or FESQ is hidden, and other listings. A constituents result is stored in onActivityResult
 * and handled in onResume. If shortcut prompting is on and no matching tab exists, a dialog offers
 * to open the add-constituents screen.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldefen.common.ui.constituents.AddInstrumentConstituentsTabActivity;
import com.veldefen.common.ui.constituents.FullQuoteInstrumentConstituentsActivity;
import com.veldefen.sungard.tabs.GeneralTabItem;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.editableTabs.TabItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class QuoteListTabFragment extends BaseQuotePageFragment {
	/**
	 * Created in onCreateView from the account's email value, and read by promptForList.
	 */
	private PreferencesStore tabAdapter;
	/**
	 * Set only for request code 1 with RESULT_OK, and cleared in onResume after it has been read.
	 */
	private Intent pendingResult;

	@Override
	protected BaseApplication getBaseApplication() {
		return getCommonApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);

		UserAccount account = getCommonApplication().getSessionState().getConnectionSettings();
		this.tabAdapter = new PreferencesStore(getActivity(), account.getEmailValue());

		return result;
	}

	@Override
	public PopupMenuItem createQuoteAction(Activity activity, QuoteView quote) {
		// Only quotes with code 1 get the constituents menu item; others use the superclass
		// action.
		if (((AbstractCommonApplication) activity.getApplication()).getCode(quote) == 1) {
			View.OnClickListener addPageListener = new View.OnClickListener() {
				@Override
				public void onClick(View v){
					openConstituentsActivity();
				}
			};
			return new PopupMenuItem(activity.getString(R.string.constituents), addPageListener);
		}
		return super.createQuoteAction(activity, quote);
	}

	protected AbstractCommonApplication getCommonApplication() {
		return (AbstractCommonApplication) super.getBaseApplication();
	}

	@Override
	protected List<BaseFragment> buildPages(View view, LayoutInflater inflater) {
		List<BaseFragment> result = super.buildPages(view, inflater);

		AbstractCommonApplication app = getCommonApplication();
		QuoteSymbol quote = this.quote.getQuote();
		byte typeCode = app.getCode(this.quote);
		if (typeCode == 1) {
			NewsFeedRequest controller = app.getSessionState();

			ConstituentListCollection collection = controller.getSettings();

			// The default codes and the profile settings are passed to addList for the
			// "#"-prefixed list code, which the fragment receives as its quoteListCode argument.
			Collection<Short> fields = WorkspaceBase.defaultCodes();
			FeedManager accounts = controller.getAccountSettings();
			String userName = accounts.getSettings().getDateFormat();
			String filter = controller.getConnectionSettings().getIsoCountryCode();
			CodeMap codeMap = app.getFieldCodes();

			String cCode = "#" + quote.getSymbol();
			String cName = quote.getName();
			collection.addList(cCode, cName, fields, userName, filter, accounts, codeMap);

			ConstituentsListFragment constituentsListFragment = new ConstituentsListFragment();
			constituentsListFragment.dismissPopup();

			Bundle arguments = new Bundle();
			arguments.putString("quoteListCode", cCode);
			constituentsListFragment.setArguments(arguments);

			result.add(constituentsListFragment);
		} else if (typeCode == 2) {
			StoryClient store = app.getSessionState().getStore();

			String quoteId = getQuoteName();
			NameSource nameSource = this.quote.getNameSource();
			// Field 16450 overrides the quote name as the id when it is present and not "N/A".
			if (nameSource != null) {
				String nameValue = nameSource.getName((short) 16450);
				if ((nameValue != null) && !"N/A".equals(nameValue)) {
					quoteId = nameValue;
				}
			}
			String category = quote.getName();
			HashMap<String, String> symbols = getCommonApplication().getAppManager().getProfile().getProperties();
			// The profile page is added only when the story lists accept "TEST.CST" for the
			// profile's properties.
			if (store.getStoryLists().acceptsWith("TEST.CST", symbols)) {
				result.add(new CompanyProfileFragment(quoteId, category));
			}
			ItemFilter settingsEx = app.getSessionState().getItemFilter();

			// Estimates need both a data source and FEST or FESQ hidden in the session's item
			// filter.
			if ((getCommonApplication().getAppManager().getDataSource() != null) && (settingsEx.isHidden("FEST") || settingsEx.isHidden("FESQ"))) {
				result.add(new EstimatesFragment(quoteId, category, quote.getSymbol(), nameSource));
			}

			result.add(new OtherListingsFragment(quoteId));
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK (-1) is kept. The result is held until onResume() runs,
		// not acted on here.
		if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
			this.pendingResult = data;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		consumePendingResult();
		// Cleared after handling, so a result is acted on at most once.
		this.pendingResult = null;
	}

	@Override
	protected String readQuoteName(NameSource nameSource) {
		return nameSource.getName((short) 16450);
	}

	private void consumePendingResult() {
		if ((this.pendingResult != null) && (this.pendingResult.hasExtra("quoteListCode"))) {
			String toPromptList = this.pendingResult.getStringExtra("quoteListCode");
			// Removing the extra before prompting means the same intent cannot trigger the prompt
			// again.
			this.pendingResult.removeExtra("quoteListCode");
			promptForList(toPromptList);
		}
	}

	private void promptForList(final String quoteListCode) {
		boolean promptAddShortcuts = this.tabAdapter.isShortcutPrompted();
		if (promptAddShortcuts) {
			// The dialog appears only when no tab of type 8 already has this list code as its id.
			GeneralTabItem existingItem = findTab(quoteListCode);
			if (existingItem == null) {
				ConstituentsList existingList = getCommonApplication().getSessionState().getSettings().findList(quoteListCode);
				// The dialog receives the list's workspace id, and confirming opens the
				// add-constituents activity for the list code.
				new ShortcutPromptDialog(getActivity(), existingList.getWorkspaceId()){

					@Override
					protected void onConfirm(){
						openAddConstituents(quoteListCode);
					}
				}.show();
			}
		}
	}

	private void openConstituentsActivity() {
		// The quote is handed to the activity through the session state, keyed by the activity
		// class.
		getCommonApplication().getSessionState().setHandler(FullQuoteInstrumentConstituentsActivity.class, quote);
		FragmentActivity activity = getActivity();
		Intent intent = new Intent(activity, FullQuoteInstrumentConstituentsActivity.class);
		String code = "#"+quote.getQuote().getSymbol();

		intent.putExtra("ACTION_BAR_DISPLAY_OPTIONS", 14);
		intent.putExtra("quoteListCode", code);
		ActivityLauncher launcher = new ActivityLauncher(activity, intent, 0, 0, false, 1);
		// The launcher is given to the application as a pending action instead of being started
		// here.
		getCommonApplication().setPendingAction(launcher);
	}

	private void openAddConstituents(String itemId)
	{
		Intent intent = new Intent(getActivity(), AddInstrumentConstituentsTabActivity.class);
		intent.putExtra("quoteListCode", itemId);
		ActivityLauncher launcher = new ActivityLauncher(getActivity(), intent, false);
		getCommonApplication().setPendingAction(launcher);
	}

	/**
	 * Scans the navigator's tabs for a GeneralTabItem of type 8 whose id equals the given code,
	 * and returns null if none matches.
	 */
	private GeneralTabItem findTab(String constituentListId) {
		List<TabItem> tabItems = AppNavigator.getTabItems();
		for (int i = 0; i < tabItems.size(); i++) {
			TabItem item = tabItems.get(i);
			if ((item instanceof GeneralTabItem)) {
				GeneralTabItem generalTabItem = (GeneralTabItem) item;
				if ((generalTabItem.getType() == 8) && (generalTabItem.getId().equals(constituentListId))) {
					return generalTabItem;
				}
			}
		}
		return null;
	}
}
