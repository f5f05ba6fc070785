/*
 * Tracks news lists per client key through two kinds of server request. A live request is made by
 * monitor or monitorProviders, and its id is held as the query's request id. Snapshot requests are
 * made by search, the loadMore methods and monitorCountry, and their ids are held in newsIds. Each
 * response handler finds the owning query by that id, merges the items into its news list through
 * addItem or addItems, and then notifies the listener kept in the query's sortOrder field. Every
 * request path returns early while ServerFactory reports idle, and ends with close on the factory
 * after queuing requests.
 */
package unnamed;

import android.util.Log;

import com.veldefen.ui.BaseApplication;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one NewsQuery per client key in a shared list, sends live and snapshot requests through
 * ServerFactory, and merges the responses into each query's news list. Listener callbacks are
 * posted to the main handler and get copies of the list.
 */
public class NewsMonitor {

	/**
	 * Used only by monitorCountry, which logs through it regardless of debugLogging.
	 */
	private static final Logger logger = Logger.getLogger(AbstractAsyncTask.class.getName());
	/**
	 * Callbacks are run on the main thread. List arguments are copies, so a listener may keep or
	 * change them.
	 */
	public interface NewsListener{
		public void onSnapshotLoaded(List<NewsItem> news, String clientId);
		public void onNewsLoaded(List<NewsItem> news, String clientId);

		public void onNewsAdded(NewsItem newsItem, String clientId, int queueSize);

		public void onNewsUpdated(List<NewsItem> oldIds, String clientId);
		public void onError(String clientId);
	}

	/**
	 * The item is ignored if it is already present (by equals) or if the query has no list.
	 * Otherwise it is added, the list is re-sorted by NewsItem's natural order, and the list is
	 * trimmed twice: first to pageNumber times ListConfig.defaultSize, then to the profile width.
	 * For example, pageNumber 2 with a default size of 20 keeps 40 items, unless the width is
	 * smaller.
	 */
	private synchronized static void addItem(final NewsQuery query, NewsItem newsItem){
		List<NewsItem> monitor = query.news;
		if(monitor == null) return;
		if(monitor.contains(newsItem)) return;
		monitor.add(0, newsItem);
		Collections.sort(monitor);						
		if(monitor.size() > query.pageNumber * ListConfig.defaultSize){
			monitor.subList(query.pageNumber * ListConfig.defaultSize, monitor.size()).clear();
		}
		if(monitor.size() > AppContext.getInstance().getProfile().getOptions().getWidth()){
			monitor.subList(AppContext.getInstance().getProfile().getOptions().getWidth(), monitor.size()).clear();
		}
	}
	
	/**
	 * A batch version of addItem that applies the same duplicate skip, sort and two trims.
	 * clearExtra empties extraNews once the last pending snapshot has answered.
	 */
	private synchronized static void addItems(final NewsQuery query, List<NewsItem> newsItem, boolean clearExtra){
		List<NewsItem> news = query.news;
		if(news == null){
			logWarning("null list on " + query);
			return;
		}
		Collections.sort(newsItem);
		for (NewsItem res : newsItem) {
			if(news.contains(res)) continue;
			news.add(0, res);
		}
		
		Collections.sort(news);			
		if(news.size() > query.pageNumber * ListConfig.defaultSize){
			news.subList(query.pageNumber * ListConfig.defaultSize, news.size()).clear();
		}
		if(news.size() > AppContext.getInstance().getProfile().getOptions().getWidth()){
			news.subList(AppContext.getInstance().getProfile().getOptions().getWidth(), news.size()).clear();
		}
		if(clearExtra){
			query.extraNews.clear();
		}
	}

	/*
	 * Convenience static wrapper
	 * Contains methods for monitoring, loading, searching and aggregating news items.
	 */
	
	private static byte maxMonitors = 15;
	/**
	 * Maps a two-letter country prefix to its provider keys, so findProvidersForCountry runs once
	 * per prefix until clearState.
	 */
	private static Hashtable<String, String[]> providersCache = new Hashtable<String, String[]>(); 
	/**
	 * Copy-on-write, so handlers can iterate while another thread adds or removes queries.
	 */
	private static List<NewsQuery> monitors = new CopyOnWriteArrayList<NewsQuery>();
	/**
	 * Returns a copy of the key's list, or an empty list for an unknown key.
	 */
	public static ArrayList<NewsItem> getNews(String clientId){
		NewsQuery newsQuery = findMonitor(clientId);
		if(newsQuery == null) return new ArrayList<NewsItem>();
		return new ArrayList<NewsItem>(newsQuery.news);
	}

	/*
	 * @param key - is the clientId of the list that will receive news
	 * @param isin - it can be null
	 * If the isin is not null then system appends at the end of provider separated by # 
	 * @param newsListener - is the listener
	 */
	public static void monitor(final String key, String isin, final NewsListener newsListener) {
		
		if(isin == null){
			logWarning("\n =========!!! No isin, monitoring without ISIN !!!======== \n");
		}
		
		// No request is made and no query is created while the factory is idle.
		if(ServerFactory.getInstance().isIdle()) {
			return;
		}
		
		NewsQuery query = findMonitor(key);
		if(query == null){
			query = new NewsQuery(key);
			monitors.add(query);
			
			// Eviction scans from the front and skips the global and country queries. At a
			// removal, i stays put because the next query shifts into that slot. For example, with
			// 16 queries whose first two are protected, the third is removed and the list is back
			// at 15. If the first 15 are all protected, nothing is removed.
			if(monitors.size() > maxMonitors){
				NewsQuery candidate = monitors.get(0);
				int i = 0;
				while(i < maxMonitors){
					candidate = monitors.get(i);
					if(!candidate.key.equals("App_global_news") &&
							!candidate.key.startsWith("App_country_news_preffix_")){
						logDebug("Removed from chache: " + monitors.remove(i));
						if(monitors.size() <= maxMonitors){
							break;
						}
					}else{
						i++;
					}
				}
			}
			logDebug("Added in monitor: " + query);
		}
		query.sortOrder = newsListener;
		// Provider filters are built once per query and then reused on later calls.
		if(query.keywords.isEmpty()){
			query.keywords = buildProviderList(isin, key, false);
		}
		query.header = isin;
		query.subtitle = key;
		// The product is capped at one page size. For example, pageNumber 3 with size 50 gives
		// 150, which becomes 50.
		int requestSize = query.pageNumber * AppContext.getInstance().getProfile().getOptions().getSize();
		//max cap
		if(requestSize > AppContext.getInstance().getProfile().getOptions().getSize()){
			requestSize = AppContext.getInstance().getProfile().getOptions().getSize();
		}

		AppEnvironment controller = AppContext.getInstance().getSettings();
		StringHolder news = controller.createRequest(query.keywords.toArray(new String[query.keywords.size()]), isin, requestSize);
		
		// The returned id becomes the live request id that onHistoryResponse and onNewsUpdate
		// match against.
		query.setRequestId(ServerFactory.getInstance().findIndexIn(news.getValues(), requestSize));
		logDebug("Syncing: " + query);
		ServerFactory.getInstance().close();
	}
	
	/**
	 * Reuses a single query under the search key. Any earlier results are emptied before the new
	 * search starts.
	 */
	public static void search(final NamedTimestamp timetamp, final NewsListener newsListener){
		
		NewsQuery query = findMonitor("App_global_news_search");
		if(query == null){
			query = new NewsQuery("App_global_news_search");
			monitors.add(query);
		}else{
			query.news.clear();
			query.extraNews.clear();
		}
		if(newsListener != null){
			query.sortOrder = newsListener;
		}
		
		logDebug("Search for " + timetamp.getName());
		
		// GregorianCalendar months are zero-based, so month 1 here is February. This fixed time is
		// the lower bound of the requested range.
		long firstDate = new GregorianCalendar(1970, 1, 1, 1, 1, 1).getTimeInMillis();
		if(timetamp.getTimestamp() == -1 || ServerFactory.getInstance().isIdle()){
			return;
		}else{
			if(query == null){
				return;
			}
			// Old snapshot ids are dropped, so only responses to this search are accepted.
			query.newsIds.clear();
			if(query.keywords.isEmpty()){
				query.keywords = buildProviderList(null, null, true);
			}
			for (String key : query.keywords) {
				// Each provider filter becomes its own snapshot request. Filters whose event
				// stream has no name are skipped.
				NamedTarget eventStream = AppContext.getInstance().getSettings().openEventStream(key, timetamp);
				if(eventStream.getName() != null)
				{
					int newsHistory = ServerFactory.getInstance().recordValue(eventStream.getName(), timetamp.getName(), ListConfig.defaultSize, firstDate, timetamp.getTimestamp(), (byte) 0);
					query.newsIds.add(newsHistory);
				}
			}
		}
		ServerFactory.getInstance().close();
	}
	
	/**
	 * Adds a history response to the monitor with the matching request id.
	 * @param newsResponse
	 * @return false if no monitor matches
	 */
	public static boolean onHistoryResponse(NewsList newsResponse){

		final NewsQuery query = findMonitorByReqId(newsResponse.getCount(), false);
		if(query == null){
			return false;
		}
		List<NewsItem> items = new ArrayList<NewsItem>();
		NewsData[] results = newsResponse.getItems();
		for (NewsData newsRequestData : results) {
			NewsItem item = new NewsItem(newsRequestData);
			items.add(0, item);
		}
		addItems(query,items,false);
		logDebug("History response length: " + results.length  + " for " + query);
		BaseApplication.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(query.sortOrder != null){
					query.sortOrder.onSnapshotLoaded(new ArrayList<NewsItem>(query.news), query.key);
					query.sortOrder.onNewsUpdated(new ArrayList<NewsItem>(query.news), query.key);
				}
			}
		});
		return true;
	}
	
	
	/**
	 * Adds a single news update to the monitor with the matching request id.
	 * @param news
	 * @return false if no monitor matches
	 */
	public static boolean onNewsUpdate(final NewsData news){
		
		// The update's priority field serves as the request id, matched against live requests.
		final NewsQuery query = findMonitorByReqId(news.getPriority(), false);
		if(query == null){
			return false;
		}
		
		final NewsItem item = new NewsItem(news);
		
		addItem(query, item);
		logDebug("News update for " + query);
		
		BaseApplication.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(query.sortOrder != null){
					query.sortOrder.onSnapshotLoaded(getNews(query.key), query.key);
					// The size is read when the posted task runs, so it may include items added
					// after this update.
					query.sortOrder.onNewsAdded(item, query.key, query.news.size());
				}
			}
		});
		return true;
	}
	
	/**
	 * Adds a snapshot response to the monitor that is waiting for it.
	 * @param response
	 * @return false if no monitor matches
	 */
	public static boolean onSearchResponse(final NewsResponse response){
		
		// Matching a snapshot id removes it from newsIds. After that removal, an empty newsIds
		// means this was the last outstanding snapshot, which triggers clearing extraNews.
		final NewsQuery query = findMonitorByReqId(response.getRequestId(), true);
		if(query == null){
			return false;
		}

		NewsData[] results = response.getNewsRecords();
		List<NewsItem> items = new ArrayList<NewsItem>();
		for (NewsData res : results) {
			items.add(new NewsItem(res));
		}

		logDebug("Search response length: " + results.length + " for " + query);
		addItems(query, items, query.newsIds.isEmpty());
		BaseApplication.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(query.sortOrder != null){
					query.sortOrder.onSnapshotLoaded(getNews(query.key), query.key);
					query.sortOrder.onNewsLoaded(getNews(query.key), query.key);
				}
			}
		});
		
		return true;
	}
	
	/**
	 * @param key is the key of the monitor to page
	 * @param timestamp optional filter; its timestamp is set to the last item's time minus 1000ms
	 */
	public static void loadMoreNews(String key, NamedTimestamp timestamp) {
		NewsQuery query = findMonitor(key);
		if(query == null) {
			return;
		}
		boolean hasFilter = false;
		boolean isGlobalSearch = "App_global_news_search".equals(key);
		if(query.news.size() <= 1) {
			return;
		}
		// The page counter is raised first, so the trims in addItems admit the larger page. It
		// stays raised even if the idle check below returns early.
		query.pageNumber++;
		// The range ends one second before the last item's time, so that item is not fetched
		// again.
		long firstDate = query.news.get(query.news.size() - 1).getTime() - 1000;
		long secondDate = new GregorianCalendar(1970, 1, 1, 1, 1, 1).getTimeInMillis();
		
		if(timestamp != null)
		{
			if(timestamp.getName() == null)
			{
				timestamp.setName("");
			}
			// The caller's timestamp object is changed in place. A filter adds the flag byte 1 to
			// each request.
			timestamp.setTimestamp(firstDate);
			hasFilter = true;
		}
		
		if(firstDate == -1 || ServerFactory.getInstance().isIdle()) {
			return;
		}
		List<Integer> loadMoreIds = new ArrayList<Integer>();
		
		if(query.keywords.isEmpty()){
			query.keywords = buildProviderList(null, key, isGlobalSearch);
		}
		ServerFactory queue = ServerFactory.getInstance();
		for (String keyword : query.keywords) {
			NamedTarget eventStream = AppContext.getInstance().getSettings().openEventStream(keyword, timestamp);
			String eventStreamName = eventStream.getName();
			
			if(eventStreamName != null)
			{
				int newsHistory = queue.recordValue(eventStreamName, timestamp != null?timestamp.getName():"", ListConfig.defaultSize, secondDate, firstDate, hasFilter ? (byte)1 : 0);
				// Ids are added without clearing older pending ones, so earlier snapshots can
				// still be matched.
				query.newsIds.add(newsHistory);
				loadMoreIds.add(newsHistory);
			}
		}

		logInfo("snaphots more " + key + " news: " + loadMoreIds);
		queue.close();
		
	}
	
	/**
	 * Pages backward for an instrument list. With no items yet, the range ends at the current
	 * time.
	 */
	public static void loadMoreInstrumentNews(String key, String rc) {
		
		NewsQuery query = findMonitor(key);
		if(query == null){
			return;
		}
		query.pageNumber++;//raise page size
		AppContext session = AppContext.getInstance();
		
		if(query.keywords.isEmpty()){
			// If the query has no filters yet, it falls back to the session's selected providers.
			query.keywords = Arrays.asList(session.getSession().getSelected());
		}
		long firstDate = 0;
		if(query.news.size() != 0){
			firstDate = query.news.get(query.news.size() - 1).getTime() - 1000;
		}else{
			firstDate = new GregorianCalendar().getTimeInMillis();
		}
		long secondDate = new GregorianCalendar(1970, 1, 1, 1, 1, 1).getTimeInMillis();
		ServerFactory queue = ServerFactory.getInstance();
		if(firstDate == -1 || queue.isIdle()){
			return;
		}
		
		// Pending snapshot ids are cleared, so only this page's responses are accepted.
		query.newsIds.clear();
		AppEnvironment controller = session.getSettings();
		
		List<Integer> loadMoreIds = new ArrayList<Integer>();
		
		// Key and rc are joined with a comma to form the filter name for every provider's session.
		String filterName = key + "," + rc ; 
		for (String k : query.keywords) {
			NamedTimestamp filter = controller.createSession(null, firstDate, filterName, null, null, null, false);
			NamedTarget postEvent = controller.openEventStream(k, filter); 
			if(postEvent.getName() != null)
			{
				int newsHistory = queue.recordValue(postEvent.getName(), "", ListConfig.defaultSize, secondDate, firstDate, (byte) 0);
				query.newsIds.add(newsHistory);
				loadMoreIds.add(newsHistory);
			}
		}

		logInfo("snaphots more instrument news: " + loadMoreIds);
		queue.close();
	}

	/**
	 * Keeps every query and listener but empties its data. Setting the request id to -1 means
	 * later live responses no longer match.
	 */
	public static void clearAll() {
		for (NewsQuery newsQuery : monitors) {
			List<NewsItem> newsItems = newsQuery.news;
			newsItems.clear();
			newsQuery.extraNews.clear();
			newsQuery.newsIds.clear();
			newsQuery.setRequestId(-1);
		}
	}

	/**
	 * Monitor entry point for displaying live news
	 */
	public static void monitorGlobalNews(final NewsListener newsListener, NamedTimestamp timestamp){
		FeedManager session = AppContext.getInstance().getSession();
		String[] selectedProviders = session.getSelected();
		
		if(selectedProviders.length == 0){
			logDebug("No providers");
			return;
		}

		// Uses the session's page size as the batch limit, under the fixed global key.
		monitorProviders(newsListener, "App_global_news", selectedProviders, session.getSettings().getOptions().getSize(), timestamp);
	}
	
	/**
	 * Applied monitoring logic
	 * @param key is the name you want to associate with the request
	 * @param maxBatch is the maximum query response size
	 */
	public static void monitorProviders(final NewsListener newsListener, String key, String[] keywords, int maxBatch, NamedTimestamp timestamp){
		
		NewsQuery searchQuery = findMonitor(key);
		
		ServerFactory queue = ServerFactory.getInstance();
		
		// A query with a live request is dropped and replaced: onStatus is called for the old id,
		// and a fresh query starts with empty news. Only a query whose request id is -1 keeps its
		// items.
		if(searchQuery != null && searchQuery.getRequestId() != -1){
			monitors.remove(searchQuery);
			queue.onStatus(searchQuery.getRequestId(), true);
			searchQuery = null;
		}
		
		if(searchQuery == null){
			searchQuery = new NewsQuery(key);
			// Inserted at the front, so findMonitor finds it before any other query with the same
			// key.
			monitors.add(0, searchQuery);
		}
		if(newsListener != null){
			searchQuery.sortOrder = newsListener;			
		}
		searchQuery.keywords = Arrays.asList(keywords);

		long initialPageSize;

		searchQuery.newsIds.clear();
		NamedTarget postEvent;

		AppEnvironment controller = AppContext.getInstance().getSettings();
		
		if(searchQuery.news.isEmpty()){
			initialPageSize = maxBatch;
			// The page count scales the batch but never past maxBatch. For example, pageNumber 1
			// with maxBatch 30 gives 30.
			initialPageSize = searchQuery.pageNumber * initialPageSize <= maxBatch ? searchQuery.pageNumber * initialPageSize : maxBatch;
		}else{			
			long firstDate;
			long secondDate = 0;
			if(searchQuery.news.size() == 0){
				secondDate = new GregorianCalendar(1970, 1, 1, 1, 1, 1).getTimeInMillis();
			}else{
				// Existing items are back-filled from the first item's time up to now, one
				// snapshot per provider. The live request then asks for just 1 item.
				secondDate = searchQuery.news.get(0).getTime();
			}
			if(secondDate == -1){
				secondDate = new GregorianCalendar(1970, 1, 1, 1, 1, 1).getTimeInMillis();
			}
			firstDate = new GregorianCalendar().getTimeInMillis();  

			for (String k : searchQuery.keywords) {
				NamedTimestamp filter = controller.createSession("", secondDate, "", "", "", "", null);
				NamedTarget postEvent2 = controller.openEventStream(k, filter);
				if(postEvent2.getName() != null)
				{
					int newsHistory = queue.recordValue(postEvent2.getName(), "", ListConfig.defaultSize, secondDate, firstDate, (byte) 0);
					searchQuery.newsIds.add(newsHistory);
				}
			}
			initialPageSize = 1;
		}
		
		// Without a timestamp, the filters go straight into the live request. With one, each
		// filter is turned into an event stream, and blank stream names are dropped.
		if(timestamp == null){
			StringHolder news = controller.createRequest(keywords, null, (int) initialPageSize);
			searchQuery.setRequestId(queue.findIndexIn(news.getValues(), (int) initialPageSize));
		}else{
			List<String> eventStream = new ArrayList<String>();
			for(int i = 0;i<keywords.length;i++){
				postEvent = controller.createEventStream(keywords[i], timestamp);
				if(!StringUtils.isBlank(postEvent.getName()))
				{
					eventStream.add(postEvent.getName());
				}
			}
			String[] eventStreams = new String[eventStream.size()];
			for(int j=0;j<eventStream.size();j++){
				eventStreams[j] = eventStream.get(j);
			}
			searchQuery.setRequestId(queue.findIndexIn(eventStreams, (int) initialPageSize));
		}
		
		
		logDebug("Adding in monitor: " + searchQuery);
		
		queue.close();
	}
	
	/**
	 * Builds the provider filters for a request.
	 * @param isin the isin. It can be null if the list is made of categories
	 * @param categoryClientId used as the filter value when there is no isin
	 * @param overrideUserCategories use the popup or recurring categories instead of the selected providers
	 * @return the provider filters
	 */

	private static List<String> buildProviderList(String isin, String categoryClientId, boolean overrideUserCategories){
		
		List<String> aggregatedProvidersList = new ArrayList<String>();
		List<String> symbolExchangeProviderList = new ArrayList<String>();
		
		String exchangeSuffix = AppContext.getInstance().getProfile().getOptions().getText();
		
		boolean hasIsinCode = false;
		if(isin != null && !isin.equals("N/A")) 
		{
			hasIsinCode = true;
		}
		
		String[] selectedProviders = AppContext.getInstance().getSession().getSelected();
		
		if(overrideUserCategories){
			List<String> forcedCategories = new ArrayList<String>();
			List<QuoteAlert> categories = AppContext.getInstance().getCategories();
			for (QuoteAlert quoteAlert : categories) {
				if(quoteAlert.isPopup() || quoteAlert.isRecurring()){
					forcedCategories.add(quoteAlert.getKey());
				}
			}
			selectedProviders = forcedCategories.toArray(new String[forcedCategories.size()]);
		}
		
		if(hasIsinCode){
			String countryPrefix = isin.substring(0, 2);
			if(providersCache.containsKey(countryPrefix)){
				selectedProviders = providersCache.get(countryPrefix);
			}else{
				String currentLanguage = BaseApplication.resources.getString(R.string.LANGUAGE);
				// A language value of "zh_cn" is passed as "zh-Hans" and all others unchanged,
				// because the category notes are matched against that form.
				List<QuoteAlert> countryProviders = findProvidersForCountry(countryPrefix, currentLanguage.equalsIgnoreCase("zh_cn") ? "zh-Hans" : currentLanguage);
				selectedProviders = new String[countryProviders.size()]; 
				for (int i = 0; i < countryProviders.size(); i++) {
					selectedProviders[i] = countryProviders.get(i).getKey();
				}
				providersCache.put(countryPrefix, selectedProviders);
			}
		}
		
		if(!hasIsinCode && categoryClientId != null){
			if(!categoryClientId.equals("App_global_news") && !categoryClientId.equals("App_global_news_search")){
				hasIsinCode = true;
				isin = categoryClientId;
			}
		}
		
		//construct the filter string in a sorted brute manner 
		String requestProviders = "";
		// Sorting makes the grouped filter strings come out the same for the same provider set.
		Arrays.sort(selectedProviders);
		String[] providerSymbol = null;
		int groupSizeCount = 0;//this will force split groups
		for (String provider : selectedProviders) {
			providerSymbol = provider.split("\\|");
			if(providerSymbol.length == 2 && providerSymbol[1].equals(exchangeSuffix)){//only make news matching user suffix choice
				if(hasIsinCode){
					requestProviders += providerSymbol[0] + "#" + isin + ";";
				}else{
					requestProviders += providerSymbol[0] + ";";
				}	
				groupSizeCount++;
				if(AppContext.getInstance().getProfile().getOptions().getPadding() != 0 && 
						groupSizeCount == AppContext.getInstance().getProfile().getOptions().getPadding()){
					groupSizeCount = 0;
					requestProviders = requestProviders.substring(0, requestProviders.length() - 1)
							+ "|" + exchangeSuffix;
					aggregatedProvidersList.add(requestProviders);
					requestProviders = "";
				}
			}else{
				if(hasIsinCode){
					symbolExchangeProviderList.add(providerSymbol[0] + "#" + isin + "|" + providerSymbol[1]);
				}else{
					symbolExchangeProviderList.add(provider);
				}
			}
		}
		
		// Any unfinished group left after the loop is closed here, with its trailing semicolon
		// swapped for the suffix.
		if(requestProviders.length() > 1){
			requestProviders = requestProviders.substring(0, requestProviders.length() - 1);
			aggregatedProvidersList.add(requestProviders + "|" + exchangeSuffix);
		}
		aggregatedProvidersList.addAll(symbolExchangeProviderList);
		
		logInfo("providers: " + aggregatedProvidersList);
		return aggregatedProvidersList;
	}
	
	/**
	 * Collects categories for a country. A category qualifies if its key has no "^", its sound
	 * names the country and it has no note, or if its note names the language. Feed filter items
	 * whose message equals the country code are added too, and the search stops at the first feed
	 * that contributes any.
	 */
	private static List<QuoteAlert> findProvidersForCountry(String countryId, String language){
	
		List<QuoteAlert> symbolFilters = new ArrayList<QuoteAlert>();
		
		countryId = countryId.toLowerCase();
		
		List<QuoteAlert> categories = AppContext.getInstance().getCategories();
		for (QuoteAlert quoteAlert : categories) {
			if(!quoteAlert.getKey().contains("^") && 
					quoteAlert.getSound() != null && 
					quoteAlert.getSound().toLowerCase(Locale.US).contains(countryId) && 
					quoteAlert.getNote() == null){
				symbolFilters.add(quoteAlert);
			}else{
				if(quoteAlert.getNote() != null && quoteAlert.getNote().contains(language))
				{
					symbolFilters.add(quoteAlert);
				}	
			}
		}
		
		boolean hasSelectedCountryFilter = false;
		FeedManager session = AppContext.getInstance().getSession();
		for (int j = 0; j < session.getCount(); j++) {
			Workspace quoteFeedRef = session.getFeedRefAt(j);
			QuoteGroup quoteSettings = quoteFeedRef.getBasicWorkspace();
			if(quoteSettings.getFilter() != null){
				for (QuoteAlert quoteAlert : quoteSettings.getFilter().getItems()) {
					if(quoteAlert.getMessage() == null) continue;
					if(quoteAlert.getMessage().toLowerCase(Locale.US).equals(countryId)){
						symbolFilters.add(quoteAlert);
						hasSelectedCountryFilter = true;
					}
				}

				if(hasSelectedCountryFilter) return symbolFilters;
				
			}			
		}
		
		return symbolFilters;
	}

	/**
	 * The filter key must have the form name|suffix, because the request name is built from both
	 * parts. It asks for up to 1000 items from a fixed start time up to now.
	 */
	public static void monitorCountry(QuoteAlert filter, final NewsListener newsListener){
		NewsQuery query = findMonitor("App_country_news_preffix_" + filter.getKey());
		if(query == null){
			query = new NewsQuery("App_country_news_preffix_" + filter.getKey());
			monitors.add(query);
		}else{
			query.news.clear();
		}
		
		query.sortOrder = newsListener;
		String[] split = filter.getKey().split("\\|");
		int newsHistory = ServerFactory.getInstance().recordValue(split[0] + "^ALL_CTR|" + split[1]
				, "" , 1000, new GregorianCalendar(2013, 1, 1, 1, 1, 1).getTimeInMillis(), new GregorianCalendar().getTimeInMillis(), (byte) 1);
		query.newsIds.add(newsHistory);
		logger.log(Level.WARNING, split[0] + "^ALL_CTR|" + split[1] + " req: " + newsHistory);
	}

	/**
	 * Used internally when needed to retrieve existing NewsQuery object, no life cycle management in cache
	 * @param key
	 * @return the matching query or null
	 */
	private synchronized static NewsQuery findMonitor(String key){
		for (NewsQuery query : monitors) {
			if(query.key.equals(key)){
				return query;
			}
		}
		return null;
	}

	/*
	 * Finds the query by its monitor request id or by a pending snapshot id
	 */
	private static NewsQuery findMonitorByReqId(int requestId, boolean snapshotOnly){
		if(snapshotOnly == false && requestId != -1){
			for(NewsQuery query : monitors){
				if(query.getRequestId() == requestId){
					return query;
				}
			}
		}
		//check pending snapshot requests
		if(snapshotOnly){
			for(NewsQuery query : monitors){
				for (int i = query.newsIds.size() - 1; i >= 0; i--) {
					int id = query.newsIds.get(i);
					if(id == requestId){
						query.newsIds.remove(i);
						logInfo("Removed snapshot: " + id);
						return query;
					}
				}
			}
		}
		
		return null;
	}
	/**
	 * Stops the live request when the factory is not idle, but keeps the query and its news.
	 * getNews still returns them, and a later monitor call reuses the query.
	 */
	public static void unmonitor(final String key) {
		NewsQuery findMonitor = findMonitor(key);
		if(findMonitor == null) return;
		
		if(!ServerFactory.getInstance().isIdle()){
			ServerFactory.getInstance().moveTo(findMonitor.getRequestId());
			ServerFactory.getInstance().close();
			logDebug("Removed from monitor " + findMonitor.key + "|" + findMonitor.getRequestId());
		}
		findMonitor.setRequestId(-1);
	}

	/**
	 * Drops every query and the country cache. Queries are created again on the next monitor or
	 * search call.
	 */
	public static void clearState() {
		monitors.clear();
		providersCache.clear();
	}

	/**
	 * Display only error no matter what happened with existing news list
	 */
	public static boolean onUnavailable(int requestId) {
		
		NewsQuery query = findMonitorByReqId(requestId, true);
		if(query == null){
			query = findMonitorByReqId(requestId, false);
			if(query != null){
				query.setRequestId(-1);
			}
		}
		if(query == null) return false;
		
		logDebug("Unavailable reqId: " + requestId);
		final NewsListener listener = query.sortOrder;
		final String key = query.key;
		BaseApplication.mainHandler.post(new Runnable() {	
			@Override
			public void run() {
				if(listener!= null){
					listener.onSnapshotLoaded(getNews(key), key);
					listener.onError(key);
				}
			}
		});
		return true;
	}
	
	/**
	 * Off by default, so the three log helpers print nothing until this is set.
	 */
	private static boolean debugLogging = false;
	private static String tag = NewsMonitor.class.getSimpleName();
	
	private static void logInfo(String message){
		if(debugLogging){
			Log.i(tag, message);
		}
	}
	
	private static void logDebug(String message){
		if(debugLogging){
			Log.d(tag, message);
		}
	}
	
	private static void logWarning(String message){
		if(debugLogging){
			Log.w(tag, message);
		}
	}
}
