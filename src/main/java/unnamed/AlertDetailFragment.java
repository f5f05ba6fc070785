/*
 * Displays one alert from the fragment's arguments. applyArguments resolves the alert's category
 * flags and provider note, parses the JSON symbol list embedded in the source text into symbol
 * entries, marks the alert read and reports it to the push service. The story or price is then
 * drawn in a WebView, either as inline HTML with source and timestamp, or as a web page opened in
 * place or handed to an external viewer. The collected entries feed the alert manager, alert
 * editor and full quote actions, which go through chooseSymbolThen to set the selected symbol,
 * provider and index first. onCreateView must run before applyArguments, whose code uses the views
 * it looks up.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veldefen.datastorage.notifications.Alert;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertManagerActivity;
import com.veldefen.ui.fullquote.FullQuoteActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the story or price of an alert together with the symbols the alert refers to.
 */
public class AlertDetailFragment extends BaseFragment {
	
	// for full quote
	private QuoteSymbol selectedSymbol = null;	// mutable
	/**
	 * Set with selectedIndex and selectedSymbol by selectEntry, then read by startFullQuote.
	 */
	private WorkspaceBase selectedProvider; 	// mutable
	private int selectedIndex; 					// mutable
	
	/**
	 * Taken from the category's vibrate flag; together with isWebLink it sends the url to an
	 * external activity instead of the WebView.
	 */
	private boolean openExternal = false;
	/**
	 * Null until the first page finishes loading; while null, link loads stay inside the WebView,
	 * afterwards they open outside.
	 */
	private String currentUrl = null;
	/**
	 * Taken from the category's notify flag; when true, renderContent treats the story text as a
	 * url.
	 */
	private boolean isWebLink = false;
	private String url;
	/**
	 * Instrument records gathered from symbol search results; cleared when a search comes back
	 * empty.
	 */
	private List<InstrumentInfo> items;

	/**
	 * Raw source text: the JSON between its first '{' and last '}' holds the symbol list, and the
	 * whole string is looked up for sourceId.
	 */
	public String source;
	
	private boolean isEnabled; 
	
	/**
	 * Index of source among the server keys; showStory drops text sent for any other id, and it
	 * stays 0 unless applyArguments sets it.
	 */
	public int sourceId;
	/**
	 * Category key; a segment from '#' up to the next '|' is cut before lookup, so "a#b|c" becomes
	 * "a" + "|c" = "a|c".
	 */
	private String sourceDescr;
	
	private View loadingView;
	
	public String price;
	
	/**
	 * When set, sourceId is computed even if no story is expected.
	 */
	private boolean fromPush;
	private String timestamp;
	
	/**
	 * The "sym|prv" key of the last symbol entry parsed with a provider.
	 */
	public String symbolKey;
	
	/**
	 * Only the last ISIN found in the symbol list is kept.
	 */
	private String isin = "";
	
	/**
	 * Value of the profile series whose label lists the category's provider; renderContent appends
	 * it under the story.
	 */
	private String providerNote = null;
	
	/**
	 * One selectable symbol: the quote symbol, the workspace it opens in, its position in that
	 * workspace's changes and, for search results, the instrument record.
	 */
	static class SymbolEntry {
		QuoteSymbol symbol;
		WorkspaceBase provider;
		int index;
		InstrumentInfo alertItem;

		private SymbolEntry() {}
	}
	
	/**
	 * Filled in order by parseSymbols, addSymbolsFromResults and showPrice and never emptied; the
	 * dialog in chooseSymbolThen lists them in this order, so a choice's index maps straight back
	 * here.
	 */
	private List<SymbolEntry> entries = new ArrayList<SymbolEntry>();
	/**
	 * Set by showPrice when its symbol is unknown; from then on providerFor returns it for every
	 * symbol.
	 */
	private WorkspaceBase defaultProvider;
	private LinearLayout symbolContainer;
	private WebView webView;

	public AlertDetailFragment() {
		super();
		items = new ArrayList<InstrumentInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so no layout params come from container.
		final View view = inflater.inflate(R.layout.alert_detail, null, false);

		final ColorStyle colorStyle = getBaseApplication().getColorStyle();
		 
		RelativeLayout rl = (RelativeLayout)view;
		rl.setDrawingCacheEnabled(true);
		rl.setBackgroundColor(colorStyle.startColor());
		
		symbolContainer = (LinearLayout) view.findViewById(R.id.symbol_container);
	
		webView = (WebView) view.findViewById(R.id.web_view);
		webView.setBackgroundColor(colorStyle.startColor());
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true); 
		webView.getSettings().setDisplayZoomControls(false);
		
		// The stub is inflated here, so loadingView is non-null after this method; it stays hidden
		// until applyArguments runs.
		ViewStub loadingStub = (ViewStub) view.findViewById(R.id.loading_stub);
		loadingView = loadingStub.inflate();
		loadingView.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		applyArguments(getArguments());
	}
	
	public void applyArguments(Bundle arguments) {
		// With no arguments nothing is loaded and the loading view stays hidden.
		if (arguments == null)
			return;
		
		// The loading view stays until showStory or the web client hides it; the symbol container
		// stays hidden until an entry is added.
		loadingView.setVisibility(View.VISIBLE);
		symbolContainer.setVisibility(View.GONE);
		
		source = arguments.getString("source");
		timestamp = arguments.getString("timestamp");
		sourceDescr = arguments.getString("sourceDescr"); 
		boolean hasStory = arguments.getBoolean("com.veldefen.extra_has_story");
		
		if (sourceDescr != null) {
			// Same trimming as in renderContent, so both use the same key, e.g. "a#b|c" becomes
			// "a|c".
			if (sourceDescr.contains("#")) {
				sourceDescr = sourceDescr.substring(0, sourceDescr.indexOf('#')) + sourceDescr.substring(sourceDescr.indexOf('|'));
			}
						
			QuoteAlert alertEntry = AppContext.getInstance().findCategory(sourceDescr);
			if (alertEntry != null) {
				isEnabled = alertEntry.isSnoozed();
				isWebLink = alertEntry.isNotify();
				openExternal = alertEntry.isVibrate();
				// The key's second '|' segment is a provider code compared case-insensitively with
				// each ';'-separated label of the profile series; the first match ends both loops.
				// Example: key "x|ABC" matches label "abc;def".
				String[] segs = alertEntry.getKey().split("\\|");
				if (segs.length > 1) {
					providerNote = null;
					for (LabeledValue lv : AppContext.getInstance().getProfile().getSeries()) {
						SimpleLabeledValue sv = (SimpleLabeledValue)lv;
						for (String sprov : sv.getLabel().split(";")) {
							if (lv instanceof SimpleLabeledValue && segs[1].equalsIgnoreCase(sprov)) {
								providerNote = sv.getValue();
								break;
							}
						}
						if (providerNote != null)
							break;
					}
				}
			}		
		}
		price = arguments.getString("price");
		
		
		fromPush = arguments.getBoolean("com.veldefen.alert.extra_from_push", false);
		String alertId = arguments.getString("alertId");
		boolean isTradeAlert = arguments.getBoolean("com.veldefen.is_trade_alert", false);
		
		// Parse errors are printed and ignored so the alert is still marked and shown; entries
		// added before the error stay.
		if (source != null) {
			try {
				parseSymbols(source);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		boolean isNewAlert = arguments.getBoolean("isNewAlert", false);
		
		final Alert al = Alert.findAlert(alertId, AppContext.getInstance().getAlerts());
		if (al == null) {
			// An alert not yet in the list but flagged as new is stored as last seen unmarked,
			// keyed by the account email, on a background thread.
			if (isNewAlert && alertId != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						UserAccount account = getBaseApplication().getConnectionChecker().getConnectionSettings();
						
						PushPreferences.storeLastSeenUnmarked(
								account.getEmailValue(), 
								alertId, true);
					}
				}).start();
			}
		} else {
			// The read flag makes the account state drop by one only on the first open; then a
			// copy of the whole alert list is serialized to Base64 and stored off the main thread.
			if (!al.markedReadByUser) {
				al.markedReadByUser = true;
				
				final UserAccount account = getBaseApplication().getConnectionChecker().getConnectionSettings();
				account.setState(account.getState() - 1);
				new Thread(new Runnable() {
					@Override
					public void run() {							
						if (AppContext.getInstance().getAlerts() != null)
							PushPreferences.storeLastSeenDate( 
									AppNavigator.appContext,
									account.getEmailValue(),
									StringUtils.serializeToBase64(new ArrayList<Alert>(
											AppContext.getInstance().getAlerts())));
					}
				}).start();
			}
		}
		UserAccount lgs = getBaseApplication().getConnectionChecker().getConnectionSettings();
		// Only alerts with a price are reported: trade alerts are deleted, others get an action;
		// alertId must be decimal text here or Integer.parseInt throws.
		if (price != null) {
			if (isTradeAlert) {
				PushSync.deleteAlertAction(
					PushPreferences.getStoredDeviceId(getActivity(), lgs.getEmailValue()),
				    Integer.parseInt(alertId));
			} else {
				PushSync.sendAlertAction(
					PushPreferences.getStoredDeviceId(getActivity(), lgs.getEmailValue()),
				    Integer.parseInt(alertId));	
			}
		}
		// Without an expected story or push origin, sourceId keeps its earlier value.
		if (source != null && (hasStory || fromPush)) {
			sourceId = getSourceId(source);
		}
		String storyToShow = arguments.getString("story");
		// storyText is kept as the exact string object, so showStory can tell by reference whether
		// it gets other text.
		if (storyToShow != null || !hasStory) {
			story = storyToShow;
			storyText = story;
		}
		// When a story is expected later nothing is rendered here; otherwise a given story is
		// shown at once.
		if (!hasStory && storyToShow != null)
			showStory(storyToShow, sourceId);
	}
	
	/**
	 * The "Syms" array holds three kinds of element: "sym" with "prv" gives an entry for a known
	 * symbol or an inactive placeholder; "sym" alone gives an entry for a known symbol or starts a
	 * search; "isin" starts a search. Search results arrive later through addSymbolsFromResults,
	 * so entries can grow after applyArguments returns.
	 */
	private void parseSymbols(final String sourceText) throws JSONException, Resources.NotFoundException, InterruptedException {
		int startBracket = sourceText.indexOf("{");
		// lastIndexOf gives -1 when there is no '}', so endBracket is then 0.
		int endBracket = sourceText.lastIndexOf("}") + 1;
		if (startBracket == -1 || endBracket == 0)
			return;
		final JSONObject json = new JSONObject(sourceText.substring(startBracket, endBracket));
		// "Syms" is read as a string and parsed again, so it may carry the array as text.
		JSONArray symbolArray = new JSONArray(json.getString("Syms"));
		if (symbolArray.length() <= 0)
			return;
		int count = symbolArray.length();
		final AppContext data = getBaseApplication().getAppManager();

		
		QuoteSymbol symbol;
		for (int i = 0; i < count; ++i) {
			JSONObject jSymb = symbolArray.getJSONObject(i);
			String sym = jSymb.optString("sym", null);
			SymbolEntry item;
			if (jSymb.has("prv") && sym != null) {
				item = new SymbolEntry();
				symbolKey = jSymb.getString("sym")+"|"+jSymb.getString("prv");
				symbol = findSymbol(sym);
				if (symbol != null) {
					item.symbol = symbol;
					item.provider = providerFor(symbol);
					// Position of the symbol in the provider's list of changes, used later as the
					// full quote index.
					item.index = item.provider.getChanges().indexOfQuote(symbol);
				} else {
					// Unknown symbol: an inactive placeholder keyed "sym|prv" in an "N/A" group at
					// index 0.
					symbol = new QuoteSymbol(symbolKey, sym, AppContext.getInstance().getLocale());
					symbol.setActive(false);
					item.symbol = symbol;
					QuoteGroup tmp = new QuoteGroup("N/A", false, false);
					item.provider = new Workspace(tmp);
					item.index = 0;
				}
				entries.add(item);
				symbolContainer.setVisibility(View.VISIBLE);
			} else if (jSymb.has("sym") && sym != null) {
				item = new SymbolEntry();
				symbol = findSymbol(sym);
				if (symbol != null) {
					item.symbol = symbol;
					item.provider = providerFor(symbol);
					item.index = item.provider.getChanges().indexOfQuote(symbol);
					entries.add(item);
					symbolContainer.setVisibility(View.VISIBLE);
				} else {
					String symKey = jSymb.getString("sym");
					// Results are posted to the main handler so entries and views change only on
					// the main thread; zero matches pass an empty list, which clears items.
					SearchManager.ResultListener rl = new SearchManager.ResultListener() {
						
						@Override
						public void onResults(final List<ResultGroup> results, String query, final boolean zeroMatches) {
							BaseApplication.mainHandler.post(new Runnable() {
								@Override
								public void run() {
								    if (zeroMatches) {
								    	addSymbolsFromResults(new ArrayList<ResultGroup>());
								    } else {
								    	addSymbolsFromResults(results);
								    }
								}
							});
						}
					};
					data.getSettings().getSearchManager().search(symKey, null, null, null, null, rl);
					
				}
			} else if (jSymb.has("isin")) {
				// Each ISIN overwrites the previous one.
				this.isin = jSymb.getString("isin");
				String str = isin;
				
				SearchManager.ResultListener rl = new SearchManager.ResultListener() {
					
					@Override
					public void onResults(final List<ResultGroup> results, String query, final boolean zeroMatches) {
						BaseApplication.mainHandler.post(new Runnable() {
							@Override
							public void run() {
							    if (zeroMatches) {
							    	addSymbolsFromResults(new ArrayList<ResultGroup>());
							    } else {
							    	addSymbolsFromResults(results);
							    }
							}
						});
					}
				};
				data.getSettings().getSearchManager().search(str, null, null, null, null, rl);
			}
		}
	}
	
	
	
	/**
	 * Each shown instrument of each group becomes an entry with its own workspace and index 0;
	 * selectedSymbol is overwritten each time, ending as the last one. An empty result clears
	 * items but leaves entries as they are.
	 */
	private void addSymbolsFromResults(List<ResultGroup> results) {
	    if (results.size() > 0) {
	    	SymbolEntry item;
	    	for (ResultGroup group : results) {	    		
	    		for (InstrumentInfo m : group.shown) {
	    			item = new SymbolEntry();
	    			item.alertItem = m;
	    			
	    			selectedSymbol = LocalQuoteListLoadTask.createQuoteInfo(m);
			    	item.symbol = selectedSymbol;
			    	QuoteGroup tmp = new QuoteGroup(m.primarySymbol);
			    	item.provider =  new Workspace(tmp);
	    			entries.add(item);
	    			
	    			items.add(m);
	    		}
	    	}
	    	symbolContainer.setVisibility(View.VISIBLE);
	    } else {
	    	items.clear();
	    }	
	}
	
	/**
	 * The ServerFactory is closed right after the key lookup.
	 */
	private int getSourceId(String source) {
		int pos = ServerFactory.getInstance().indexOfKey(source);
		ServerFactory.getInstance().close();
		return pos;
	}
	
	/**
	 * Empty or null text falls back to the stored story. The title line is drawn when text is not
	 * the same object as storyText; HTML mode is on when removing the first tag shortens the text,
	 * e.g. "<p>hi" becomes "hi".
	 */
	public void showStory(String text, int forSource) {
		if (forSource != sourceId)
			return;
		if (text == null || "".equals(text)) {
			if (story != null)
				text = story;
		}
		boolean analyzedText = text != storyText;
		boolean containsOneTag = text != null ? text.length() >text.replaceFirst("<[^>]+>", "").length(): false;
		story = text;
		// A web-link provider's story is the address of its page.
		url = text;
		hasHtml = containsOneTag;
		loadingView.setVisibility(View.GONE);
		renderContent(false, analyzedText );
	}
	
	/**
	 * Shows the price HTML-escaped in a pre block. An unknown symbol with non-empty id, name and
	 * source becomes an inactive placeholder keyed "id|name" in a new defaultProvider that
	 * providerFor returns from then on; id, name and source must be non-null when the lookup
	 * fails.
	 */
	public void showPrice(String desc, String price, String id, String name, String source) {
		String colorStr = "#" + getBaseApplication().getColorStyle().paddingHex();
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
		
		this.price = price;
		webView.loadDataWithBaseURL(null, "<pre><font color=\"" + colorStr + "\">" + (price != null ? TextUtils.htmlEncode(price) : price) + "</font></pre>", "text/html", "utf-8", "about:blank");
	
		QuoteSymbol symbol = findSymbol(id);
		if (symbol == null && id.length() > 0 && name.length() > 0 && source.length() > 0) {
			symbol = new QuoteSymbol(id + "|" + name, source, AppContext.getInstance().getLocale());
			QuoteGroup tmp = new QuoteGroup(symbol.getSymbolKey());
			defaultProvider = new Workspace(tmp);
			symbol.setActive(false);
			defaultProvider.addChange(symbol);
		}
		if (symbol != null) {
			SymbolEntry item = new SymbolEntry();
			item.symbol = symbol;
		
    		item.provider =  providerFor(symbol);
			item.index = item.provider.getChanges().indexOfQuote(symbol);
			
			
			entries.add(item);
			symbolContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Text last shown or stored from the arguments.
	 */
	private String story;
	/**
	 * Story text from the arguments, drawn bold as a title when showStory gets other text.
	 */
	private String storyText;
	/**
	 * True when the story contains at least one tag; tables then get the text color too.
	 */
	private boolean hasHtml;
	
	@SuppressLint("NewApi")
	private void renderContent(boolean showSymbol, boolean showTitle) {
		String colorStr = "#" + ColorUtils.toRgbHex(getBaseApplication().getColorStyle().padding());
		String selectedSymbolStr = showTitle ? "<b>" + storyText + "</b><br><br>" : "";
		String sourceTemplate = "";
		if (sourceDescr != null) {
			String s = sourceDescr;
			if (s.contains("#"))
				s = s.substring(0, s.indexOf('#')) + s.substring(s.indexOf('|'));
			String html = AppContext.getInstance().getSession().getLinks().get(s);
			if (html != null) {
				sourceTemplate = "<br>" + BaseApplication.resources.getString(R.string.source_label) + " <b>" + html + "</b>";
				// The timestamp is epoch milliseconds in text and is shown with a 1 to 24 hour
				// clock.
				if (this.timestamp != null)
					sourceTemplate += "<br><br>" + 
							DateFormat.format("dd-MMMM-yyyy kk:mm:ss", Long.valueOf(this.timestamp).longValue());		
			}
		}
		// The story wins; a price is HTML-escaped; with neither, content is null.
		String content = story != null ? story : (price != null ? TextUtils.htmlEncode(price) : null);
		String providerNoteStr = "";
		// The note's font size is the dimension resource in pixels.
		if (providerNote != null)
			providerNoteStr = "<p style=\"font-size:"+getActivity().getResources().getDimension(R.dimen.provider_note_text_size)+"px\">"+
					providerNote+"</p>";
		if (isWebLink && url != null && !openExternal) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebViewClient(){

				@Override
				public void onPageStarted(WebView view, String url,
				        Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					if (loadingView != null) {
						loadingView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if (loadingView != null)
						loadingView.setVisibility(View.GONE);
					currentUrl = url;
					super.onPageFinished(view, url);
				}

				// once the first page has loaded, further links open outside
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true stops the WebView from loading the link; an external viewer
					// gets it instead, and a missing one is ignored without a message.
					if (currentUrl != null) {
						Intent i1;
						try {
							i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i1);
						} catch (android.content.ActivityNotFoundException ae) {
							//ignore
						}
						return true;
					}
					return false;
				}
			});
			webView.loadUrl(url);
		} else if (isWebLink && url != null && openExternal) {
			Intent i1;
			try {
				i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i1);
			} catch (android.content.ActivityNotFoundException ae) {
				Toast.makeText(getActivity(),
						R.string.activity_not_found, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			// JavaScript is turned off again since an earlier web-link render may have turned it
			// on.
			webView.getSettings().setJavaScriptEnabled(false);
			String contentFinal = hasHtml ? content.replace("<table", "<table style=\"color:" + colorStr + "\" ") : content; 
			webView.loadDataWithBaseURL(null, "<div style=\"color:" + colorStr + "\">" + selectedSymbolStr +  contentFinal + sourceTemplate + providerNoteStr + "</div>", "text/html", "utf-8", "about:blank");
		}

	}

	private QuoteSymbol findSymbol(String string) {
		return AppContext.getInstance().getEntryByName(string);
	}

	/**
	 * Returns defaultProvider when set, else a new workspace holding only this symbol.
	 */
	private WorkspaceBase providerFor(QuoteSymbol symbol) {
		if (defaultProvider != null)
			return defaultProvider;
		WorkspaceBase provider = new Workspace(new QuoteGroup(symbol.getSymbolKey()));
		provider.addChange(symbol);
		return provider;
	}
	
	/**
	 * After a symbol is chosen, the alert manager opens with a filter action and the symbol's type
	 * id.
	 */
	public void showAlertManager() {
		chooseSymbolThen(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent().setClass(getActivity(), AlertManagerActivity.class);
				intent.setAction("com.veldefen.alert.FILTER_ALERT");
				intent.putExtras(buildExtras());

				startActivity(intent);
			}
		});
	}
	
	/**
	 * Opens the alert editor for the chosen symbol's view.
	 */
	public void setAlert() {
		chooseSymbolThen(new Runnable() {
			@Override
			public void run() {
				AppNavigator.openAlertEditor(
						getBaseApplication().getConnectionChecker().getServiceWrapper().getOrCreateView(selectedSymbol),
				        getActivity(), null, null);
			}
		});
	}

	/**
	 * Opens the full quote at the chosen index inside the chosen provider.
	 */
	public void startFullQuote(final boolean ftSession) {
		chooseSymbolThen(new Runnable() {
			@Override
			public void run() {
				AppNavigator.openQuoteActivity(
				        getBaseApplication().getConnectionChecker().getServiceWrapper().getOrCreateView(selectedSymbol),
				        selectedIndex, getActivity(), selectedProvider, ftSession, FullQuoteActivity.class);
			}
		});
	}
	
	/**
	 * The itemId extra is only added when a symbol is selected.
	 */
	private Bundle buildExtras() {
		final Bundle extras = new Bundle();
		if (selectedSymbol != null) {
			getBaseApplication().getConnectionChecker().getServiceWrapper().getOrCreateView(selectedSymbol);
			extras.putInt("itemId", selectedSymbol.getTypeId());
		}
		return extras;
	}

	/**
	 * More than one entry shows a dialog whose labels add market and delay for search results:
	 * delay 0 shows the no-delay text, -1 shows only the market, any other value the formatted
	 * delay. One entry runs at once; with none, entries.get(0) throws IndexOutOfBoundsException.
	 */
	private void chooseSymbolThen(final Runnable action) {
		if (entries.size() > 1) {
			List<String> items = new ArrayList<String>();
			for (SymbolEntry item : entries) {
				String name = item.symbol.getName();
				if (item.alertItem == null)
					items.add(name);
				else if (item.alertItem.delay != 0 && item.alertItem.delay != -1) 
					items.add(name + ", " + item.alertItem.marketName + " " + BaseApplication.resources.getString(R.string.delay_format, item.alertItem.delay));
				else if (item.alertItem.delay == 0)
					items.add(name + ", " + item.alertItem.marketName + "  ("+ BaseApplication.resources.getString(R.string.no_delay) +")");
				else if (item.alertItem.delay == -1)
					items.add(name + ", " + item.alertItem.marketName);
			}
			CharSequence[] symbolNames = items.toArray(new String[items.size()]);
			CustomDialog dialog = new CustomDialog(getActivity());
			dialog.setItems(symbolNames, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SymbolEntry item = entries.get(which);
					selectEntry(item);
					action.run();
				}
			});
			dialog.show();
		} else {
			SymbolEntry item = entries.get(0);
			selectEntry(item);
			action.run();
		}

	}
	
	/**
	 * The pending quote is null for entries that did not come from a search; the entry's workspace
	 * is pushed so the next screen opens in it.
	 */
	private void selectEntry(SymbolEntry item) {
		selectedIndex = item.index;
		selectedProvider = item.provider;
		selectedSymbol = item.symbol;
		
		AppNavigator.pendingQuote = item.alertItem;
		
		AppNavigator.getInstance().pushWorkspace(item.provider);
	}	
}
