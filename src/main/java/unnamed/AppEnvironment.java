/*
 * Declares the services an app host provides: settings, quote list controllers, sessions, search,
 * navigation, field codes, event streams, activity classes and configuration fetching. It also
 * extends SignMatcher. Code that needs these services can depend on this type rather than on one
 * concrete host.
 */
package unnamed;

import android.os.Handler;

import java.util.List;

public interface AppEnvironment extends SignMatcher {

    public AppSettings getSettings ();

    /**
     * The Handler, timeout and progress flag are handed to the controller that is created here,
     * and the host is passed along with them.
     */
    public QuoteListController createQuoteListController (Handler quoteTimer, int timeout, boolean showProgress, QuoteListHost host);

    public void registerListener (CodedStringMessage request) ;

    public NamedTimestamp createSession (String loginHandlerClass, long databaseVersion, String locale, String country, String interfaceName, String protocolVersion, Boolean landing);

    public SearchManager getSearchManager ();
    public StringHolder createRequest (String[] names, String source, int count);
    public String getBaseUrl();
    public String getClientId();
    public String getAppName();
    public String getTitle();
    public String getServerUrl();
    public AppNavigator getNavigator ();
    public List<String> getSymbols();
    public QuoteContext getFieldCodes ();
    /**
     * Applies a field table sent by the server to the field codes.
     */
    public void update (FieldTableResponse fieldTable);
    @Deprecated
    public boolean isLegacyMode();

    @Deprecated
    public byte readFlag (String key);

    ItemRegistry getRepository();

    public AppIdentity getSettingsStore();

    public NamedTarget openEventStream(String code, NamedTimestamp session);

    public NamedTarget createEventStream(String code, NamedTimestamp session);

    /**
     * Declared to throw any Exception, so a failed fetch must be handled or passed on by the
     * caller.
     */
    public SessionInfo fetchConfiguration(RunState rs, AppConfig globalData, ApplicationConfig configStore,
                                          boolean isNewestVersion, boolean firstInitialization) throws Exception;

    public String getCountry ();

    String getConfigUrl();

    String getNewsSuggestionsAuthority();

    String getSuggestionAuthority();

    Class<?> getNewsSearchActivityClass();

    Class<?> getLoginActivityClass();
    Class<?> getRegistrationActivityClass();
}
