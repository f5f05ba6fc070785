/*
 * A ServiceManager that owns a StoryClient and carries state set by callers: page info, news
 * source, sorter, market collection and several string lists. runServices starts the parent
 * services, then requests stories for the app id and starts the sorter if one was set.
 * stopAllServices logs the client out before stopping the parent. Account settings live in the
 * global AppContext session rather than in this object.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class NewsFeedRequest extends ServiceManager {

  private final StoryClient store;

  private QuoteTreeNode pageInfo;

  private NewsProviderList newsSource;

  private QuoteListsController sorter;

  private MarketCollection marketCollection;

  private List<String> marketLines;
  private List<String> delayLines;
  private List<String> exchangeLines;
  private List<String> marketCountryLines;

  private ConstituentListCollection settings;

  /**
   * The StoryClient is created once here and kept for the object's lifetime; getStore and
   * getItemFilter both read from it.
   */
  public NewsFeedRequest(Executor processingExecutor, AppSettings settings, InstrumentSearchLoader dataRequest, String country, Refreshable receiver) {
    super(processingExecutor, settings);
    store = new StoryClient(dataRequest, country, receiver);
  }

  @Override
  public ItemFilter getItemFilter() {
    return store.getStoryLists();
  }

  public StoryClient getStore() {
    return store;
  }

  /**
   * Stores the style in the global AppNavigator quote cache, not in this object.
   */
  public void onNotice(ColorStyle qte) {
    AppNavigator.setQuoteCache(qte);
  }

  public QuoteTreeNode getPageInfo() {
    return pageInfo;
  }

  public void setPageInfo(QuoteTreeNode pageInfo) {
    this.pageInfo = pageInfo;
  }

  public NewsProviderList getNewsSource() {
    return newsSource;
  }

  /**
   * setNewsSource must have been called first, since this delegates to newsSource with the
   * client's story lists and the view name.
   */
  @Override
  public ArrayList<QuoteAlert> getPendingItems(String view) {
    return newsSource.buildEntries(getStore().getStoryLists(), view);
  }

  public void setNewsSource(NewsProviderList newsProvider) {
    newsSource = newsProvider;
  }

  public MarketCollection getMarketCollection() {
    return marketCollection;
  }

  public void setMarketCollection(MarketCollection markets) {
    marketCollection = markets;
  }

  public QuoteListsController getSorter() {
    return sorter;
  }

  public void setSorter(QuoteListsController sorter) {
    this.sorter = sorter;
  }

  public List<String> getMarketLines() {
    return marketLines;
  }

  public void setMarketLines(List<String> marketLines) {
    this.marketLines = marketLines;
  }

  public List<String> getDelayLines() {
    return delayLines;
  }

  public void setDelayLines(List<String> delayLines) {
    this.delayLines = delayLines;
  }

  public List<String> getExchangeLines() {
    return exchangeLines;
  }

  public void setExchangeLines(List<String> exchangeLines) {
    this.exchangeLines = exchangeLines;
  }

  public List<String> getMarketCountryLines() {
    return marketCountryLines;
  }

  public void setMarketCountryLines(List<String> marketCountryLines) {
    this.marketCountryLines = marketCountryLines;
  }

  @Override
  public FeedManager getAccountSettings() {
    return AppContext.getInstance().getSession();
  }

  /**
   * Writes the session into the AppContext singleton, so getAccountSettings on any instance
   * returns it.
   */
  public void setUserProfile(FeedManager credentials) {
    AppContext.getInstance().setSession(credentials);
  }

  public void setSettings(ConstituentListCollection settings) {
    this.settings = settings;
  }

  public ConstituentListCollection getSettings() {
    return settings;
  }

  @Override
  public void stopAllServices(RunState credentialsToStore, boolean fWait) {
    try {
      // Waiting uses logout; otherwise only the logout request is sent. A JSONException from
      // either is ignored, and the parent services stop in the finally block in every case.
      if (fWait) {
        store.logout();
      }
      else {
        store.sendLogoutRequest();
      }
    }
    catch (JSONException e) {
    }
    finally {
      super.stopAllServices(credentialsToStore, fWait);
    }
  }

  @Override
  public String getServiceName() {
    return store.getProductId();
  }

  @Override
  protected void runServices(RunState credentialsToStore, Context context, GroupSettings customization) throws Exception {
    // Parent services start first, so stories are requested only after them; the sorter is
    // optional and skipped when null.
    super.runServices(credentialsToStore, context, customization);
    String appName = customization.getAppId();

    store.requestStories(appName);
    if (sorter != null) {
      sorter.start();
    }
  }
}
