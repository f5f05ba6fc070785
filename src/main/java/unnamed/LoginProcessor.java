/*
 * Logs a user in and assembles the session object used afterwards. login starts a sync request and
 * waits for its listener to open a gate, then logs in through the session's StoryClient. On
 * success with first initialization it loads the provider, market, quote-list, country, delay and
 * exchange files into the session. Every successful login then saves credentials, starts
 * background sync, applies the saved tabs and skin, builds market and constituent lists and fills
 * the client's lookup maps. Every path that ends without success stops the ServerFactory instance.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import com.veldefen.ui.LoginStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LoginProcessor extends ConfigLoader {
    private static final Logger LOG = Logger.getLogger(LoginProcessor.class.getName());
    private final AppFieldHost application;
    private final String appName;
    private final String userName;
    private final String appDir;
    private final LoginCredentials credentials;
    /**
     * Replaced on each login call. The listener reads this field when it fires, so it opens
     * whichever gate is current at that moment.
     */
    private Gate startupLatch;
    private final AppConfig configProvider;

    protected LoginProcessor(UserConfigStore store, AppConfig configProvider, AppFieldHost application, String appName, String userName, String appDir, LoginCredentials credentials) {
        super(store);
        this.application = application;
        this.appName = appName;
        this.userName = userName;
        this.appDir = appDir;
        this.credentials = credentials;
        this.configProvider = configProvider;
    }

    protected final CodeMap loadLanguageNames() {
        return application.getFieldCodes();
    }

    /**
     * Returns FAILED_TO_START_SERVICE with a null session on sync timeout, otherwise the client's
     * status with oldUserSession. oldUserSession is replaced when parseNewsFeed is true and is
     * dereferenced without a check when it is false.
     */
    public final Pair<LoginStatus, NewsFeedRequest> login(RunState runState, boolean parseNewsFeed, NewsFeedRequest oldUserSession) throws Exception {
        Context context = appContext.getContext();
        settings = new QuoteListSaver(context, appName + "/" + appDir);
        // The gate must exist before requestSync runs, because the listener opens it through this
        // field.
        startupLatch = new Gate(false);
        Executor executor = application.getExecutor();
        AppSettings appSettings = application.getSettings();
        String lang = application.getClientId();
        FeedListener listener = new FeedListener() {
            @Override
            public void notifyKey(String info) {
                startupLatch.open();
            }
        };

        GroupSettings groupSettings = configProvider.getGroupSettings();
        new CommunicationRequester(settings.getPreferences(), executor, groupSettings, lang).requestSync(listener, appSettings);
        ServerFactory server = ServerFactory.getInstance();
        // Waits up to 10000 ms, ten seconds, for notifyKey; if the gate stays closed, the server
        // is stopped and no login is attempted.
        if (!startupLatch.awaitTimeout(10000L)) {
            server.stop();
            return new Pair<LoginStatus, NewsFeedRequest>(LoginStatus.FAILED_TO_START_SERVICE, null);
        }
        // From here on, any exception stops the server before being rethrown, like the non-success
        // branch below.
        try {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, "isFirstInitialization=" + parseNewsFeed + " oldUserSession=" + oldUserSession);
        }
        if (parseNewsFeed) {
            oldUserSession = new NewsFeedRequest(executor, appSettings,
                    (InstrumentSearchLoader) application.getSearchManager(), lang, application);
        }
        StoryClient client = oldUserSession.getStore();
        LoginStatus status = client.login(appName, userName, appDir, groupSettings, credentials);
        if (LoginStatus.SUCCESSFULL == status) {
            UserAccount account = client.getSession();
            CodeMap codes = loadLanguageNames();
            if (parseNewsFeed) {
                Handler handler = application.getHandler();
                String userName = application.getTitle();
                AssetManager assets = application.getAssets();
                AppFieldHost host = application;
                FileList files = configProvider.getFiles();
                oldUserSession.setNewsSource(new NewsProvidersLoader(context, assets, server, userName, files, appContext).load());
                // MARKETS.txt lines are tab-separated and need at least three fields: "a\tb\tc"
                // becomes MarketEntry("a", "b", "c"), and a shorter line throws, which the catch
                // turns into a server stop.
                List<String> items = new TextFileLoader(context, assets, server, userName, files, "MARKETS.txt", appContext).load();
                oldUserSession.setMarketLines(items);
                ArrayList<MarketEntry> entries = new ArrayList<MarketEntry>();
                for (int i = 0; i < items.size(); i++) {
                    String[] parts = items.get(i).split("\\t");
                    entries.add(new MarketEntry(parts[0], parts[1], parts[2]));
                }
                client.getStoryLists().load(entries);
                // Runs after the market entries are loaded into the story lists it receives.
                oldUserSession.setPageInfo(new QuoteListLoader(context, assets, host, handler, oldUserSession, server, files, appContext, client.getStoryLists()).loadQuoteList());
                oldUserSession.setMarketCountryLines(new TextFileLoader(context, assets, server, userName, files, "MarketsCountries.txt", appContext).load());
                oldUserSession.setDelayLines(new TextFileLoader(context, assets, server, userName, files, "MKTDELAY.txt", appContext).load());
                oldUserSession.setExchangeLines(new TextFileLoader(context, assets, server, userName, files, "Exchanges.txt", appContext).load());
                CurrencyConverter cc = new CurrencyConverter();
                new CcfIdsLoader(codes, server, userName, files, appContext, cc).requestCcfIds();
                oldUserSession.setLoginRecord(cc);
                // The profile is built from the account and the entries the news providers produce
                // for the client's story lists and the application title held in userName.
                oldUserSession.setUserProfile(loadConfig(account, oldUserSession.getNewsSource().buildEntries(client.getStoryLists(), userName)));
                oldUserSession.setServiceSource(client.getStoryLists());
            }
            appContext.saveCredentials(account.getEmailValue(), account.getPassword(), account.getUserGroup().getName(), account.getCountry(), account.getIsoCountryCode());
            startBackgroundSync(account);
            QuoteMonitor.onPushEvent(groupSettings);
            // An alert whose base key matches a news provider takes that provider's market, name
            // and category, as the entries built from the provider list do. Alerts with no key or
            // no match keep their values.
            NewsProviderList sources = oldUserSession.getNewsSource();
            if (sources != null) {
                List<QuoteAlert> alertList = oldUserSession.getAccountSettings().getSettings().getOptions().getItems();
                for (int i = 0; i < alertList.size(); i++) {
                    QuoteAlert alert = alertList.get(i);
                    String news = alert.getBaseKey();
                    if (news != null) {
                        NewsProvider provider = sources.findItem(news);
                        if (provider != null) {
                            alert.setMarket(provider.getMarket());
                            alert.setValue(provider.getName());
                            alert.setNote(provider.getCategory());
                        }
                    }
                }
            }
            PreferencesStore prefs = new PreferencesStore(context, account.getEmailValue());
            AppNavigator.setTabItems(prefs.getTabItems());
            StyleSet ss = configProvider.getSkins();
            // -1 is passed in and compared against as the no-choice value. Any other index picks
            // that style from the skin set, while -1 falls back to findStyle(null).
            int skinIndex = prefs.getLookTheme(-1);
            if (skinIndex != -1) {
                oldUserSession.onNotice(ss.getStyleAt(skinIndex));
            } else {
                oldUserSession.onNotice(ss.findStyle(null));
            }
            FeedManager fm = oldUserSession.getAccountSettings();
            String localeCode = oldUserSession.getAccountSettings().getSettings().getDateFormat();
            String countryIsoTwo = account.getIsoCountryCode();
            QuoteSource qs = application.getSharedUiConfig();
            QuoteListsController.Listener changeListener = application.getChangeListener();
            // The controller is created, started and stored only when the application enables
            // quote lists; otherwise setSorter is not called.
            if (application.isQuoteListEnabled()) {
                QuoteListsController list = new QuoteListsController(application, server, client, localeCode, countryIsoTwo, executor, qs, fm, changeListener);
                list.start();
                oldUserSession.setSorter(list);
            }
            oldUserSession.setMarketCollection(new MarketListStore(context, account.getEmailValue()).buildMarkets(localeCode, countryIsoTwo, fm, codes));
            oldUserSession.setSettings(new UserConstituentStore(context, account.getEmailValue()).loadConstituents(localeCode, countryIsoTwo, fm, codes));
            // These three run on every successful login and use lines held on the session, so a
            // passed-in session must already carry market, delay and exchange lines.
            setMarketList(oldUserSession.getMarketLines(), client);
            setSymbolMap(oldUserSession.getDelayLines(), client);
            setInstrumentMap(oldUserSession.getExchangeLines(), client);
        } else {
            server.stop();
        }
        return new Pair<LoginStatus, NewsFeedRequest>(status, oldUserSession);
        } catch (Exception e) {
            server.stop();
            throw e;
        }
    }

    /**
     * Loads one MarketEntry per tab-separated line from its first three fields; a line with fewer
     * than three throws ArrayIndexOutOfBoundsException.
     */
    private void setMarketList(List<String> filterIds, StoryClient client) {
        ArrayList<MarketEntry> entries = new ArrayList<MarketEntry>();
        for (int i = 0; i < filterIds.size(); i++) {
            String[] parts = filterIds.get(i).split("\\t");
            entries.add(new MarketEntry(parts[0], parts[1], parts[2]));
        }
        client.getStoryLists().load(entries);
    }

    /**
     * Skips lines starting with ';' and maps the rest by their first comma field. For example,
     * "K1,v1,v2" maps K1 to SymbolEntry("K1", "v1", "v2"). A repeated key keeps the later line,
     * and a line with fewer than three fields throws.
     */
    private void setSymbolMap(List<String> sourceIds, StoryClient client) {
        HashMap<String, SymbolEntry> map = new HashMap<String, SymbolEntry>();
        for (int i = 0; i < sourceIds.size(); i++) {
            String id = sourceIds.get(i);
            if (!id.startsWith(";")) {
                String[] sp = id.split(",");
                String key = sp[0];
                map.put(key, new SymbolEntry(key, sp[1], sp[2]));
            }
        }
        client.getStoryLists().setSourceInfos(map);
    }

    /**
     * Always skips the first line and any line starting with ';'. Only lines that split into
     * exactly 25 tab fields are kept: field 0 is the key and fields 1 to 24 go to text1 to text24.
     * String.split drops trailing empty strings, so a line ending in empty fields yields fewer
     * than 25 and is left out. A repeated key keeps the later line.
     */
    private void setInstrumentMap(List<String> filterNames, StoryClient client) {
        HashMap<String, FieldTextHolder> map = new HashMap<String, FieldTextHolder>();
        for (int i = 1; i < filterNames.size(); i++) {
            String id = filterNames.get(i);
            if (!id.startsWith(";")) {
                String[] sp = id.split("\\t");
                if (sp.length == 25) {
                    String key = sp[0];
                    FieldTextHolder inst = new FieldTextHolder(key);
                    inst.setText1(sp[1]);
                    inst.setText2(sp[2]);
                    inst.setText3(sp[3]);
                    inst.setText4(sp[4]);
                    inst.setText5(sp[5]);
                    inst.setText6(sp[6]);
                    inst.setText7(sp[7]);
                    inst.setText8(sp[8]);
                    inst.setText9(sp[9]);
                    inst.setText10(sp[10]);
                    inst.setText11(sp[11]);
                    inst.setText12(sp[12]);
                    inst.setText13(sp[13]);
                    inst.setText14(sp[14]);
                    inst.setText15(sp[15]);
                    inst.setText16(sp[16]);
                    inst.setText17(sp[17]);
                    inst.setText18(sp[18]);
                    inst.setText19(sp[19]);
                    inst.setText20(sp[20]);
                    inst.setText21(sp[21]);
                    inst.setText22(sp[22]);
                    inst.setText23(sp[23]);
                    inst.setText24(sp[24]);
                    map.put(key, inst);
                }
            }
        }
        client.getStoryLists().setSymbolInfos(map);
    }
}
