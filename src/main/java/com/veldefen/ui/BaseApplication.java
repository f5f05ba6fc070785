/*
 * Serves as the shared application base. During attachBaseContext it fills static device, display,
 * locale and font fields that other code reads, and it tracks the foreground activity so the
 * connection status can be shown in that screen's title bar. Connection callbacks are posted to a
 * main-looper handler, which records the state and refreshes the current screen. Screens register
 * and clear themselves. A deferred action waits until every acquired activity is released, and
 * services may stop shortly after the last screen leaves. Static helpers build push-message
 * dialogs, reset alert state and switch the app locale.
 */
package com.veldefen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.multidex.MultiDex;

import com.veldefen.bridge.Alert;
import com.veldefen.datastorage.notifications.AdditionalInfos;
import com.veldefen.datastorage.statistics.Statistics;
import com.veldefen.ui.login.RegistrationActivity;
import com.veldefen.ui.news.EditNewsProviderActivity;
import com.veldefen.ui.news.NewsStoryActivity;
import com.veldefen.ui.views.editableTabs.TabItem;
import com.veldefen.utils.ConnectivityReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.AppContext;
import unnamed.QuoteSource;
import unnamed.AppEnvironment;
import unnamed.AppNavigator;
import unnamed.AppSettings;
import unnamed.ActivityLauncher;
import unnamed.ActivityResultRequest;
import unnamed.AlternateServerFactory;
import unnamed.BaseNewsFragment;
import unnamed.BaseQuotePageFragment;
import unnamed.CalendarManager;
import unnamed.ChartConfig;
import unnamed.ColorStyle;
import unnamed.CustomDialog;
import unnamed.DrawableState;
import unnamed.FlagDispatcher;
import unnamed.GroupSettings;
import unnamed.LogcatHandler;
import unnamed.NamedTarget;
import unnamed.NamedTimestamp;
import unnamed.NewsItem;
import unnamed.PushPreferences;
import unnamed.PushSync;
import unnamed.QuotePageGroup;
import unnamed.QuoteRowFactory;
import unnamed.QuoteView;
import unnamed.SearchManager;
import unnamed.SequenceCounter;
import unnamed.ServerFactory;
import unnamed.ServiceManager;
import unnamed.SessionInfo;
import unnamed.StringHolder;
import unnamed.UserAccount;
import unnamed.UserConfigStore;
import unnamed.ArrayUtils;
import unnamed.InstallationId;
import unnamed.AppUtils;
import unnamed.R;

public abstract class BaseApplication extends Application implements AppEnvironment, QuoteRowFactory {

	/**
	 * Both handlers bind to the looper of the thread that first loads this class, so that thread
	 * must have a Looper.
	 */
	public static final Handler mainHandler = new Handler();
	public static final Handler backgroundHandler = new Handler();
	public static AsyncTask<Object, Void, Void> backgroundTask;

	public static float density;

	public static float scaledDensity;

	public static boolean largeScreen = false;

	/**
	 * Selects the short labels of the calendar rows; never set, so the full labels show.
	 */
	public static boolean useAlternateLabels;

	/**
	 * Shared singleton; the constructor registers this application with it as its settings.
	 */
	protected final AppContext appManager;

	/**
	 * Bound to the main looper, so connection messages sent from any thread are handled on the UI
	 * thread, where screens are updated.
	 */
	protected final Handler messageHandler;

	private final SearchManager searchManager;

	public static Resources resources;

	public static String androidId;
	public static String deviceModel;
	public static String osVersion;
	public static String appVersion;

	public static Context appContext;

	public static Typeface regularTypeface;
	public static Typeface boldTypeface;
	public final Typeface getRegularTypeface() { return regularTypeface; }
	public final Typeface getBoldTypeface() { return boldTypeface; }

	public static Statistics statistics = null;

	/**
	 * Ids of the alerts that resetAlerts removes; each is -1 after a reset.
	 */
	public static int pendingAlertId;
	public static int pendingPriceAlertId;

	public static void setPendingAlertId(int pendingAlertId) {
		BaseApplication.pendingAlertId = pendingAlertId;
	}

	public static void setPendingPriceAlertId(int pendingPriceAlertId) {
		BaseApplication.pendingPriceAlertId = pendingPriceAlertId;
	}

	public static boolean debugEnabled = false;

	public static final void logDebug(String mess) {
		if (BaseApplication.debugEnabled) {
			System.out.println(mess);
		}
	}

	private ServiceManager connectionChecker;

	private Activity currentActivity;

	private Runnable pendingRunnable;

	/**
	 * Count of activities handed out by acquireActivity and not yet released; a pending action
	 * runs only when it drops to zero or below.
	 */
	private int activeRequests = 0;

	/**
	 * True from a connected message until the title has accepted the Connected text, so that text
	 * shows once per reconnection.
	 */
	private boolean awaitingConnected = false;

	/**
	 * Last connection message code: 2 connected, 3 connecting, 4 disconnected. It is -1 until the
	 * first message arrives, which leaves the title untouched.
	 */
	private byte connectionState;

	private final SequenceCounter uiConfig = new SequenceCounter();

	public static Object lock = new Object();

	private final AppSettings connectionListener;

	public QuoteSource getUiConfig() {
		return uiConfig;
	}

	/**
	 * Runs before attachBaseContext, so none of the static resource fields are filled yet here.
	 */
	protected BaseApplication() {
		appManager = AppContext.getInstance();
		appManager.setSettings(this);
		messageHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				if (!handleConnectionMessage(msg)) {
					super.handleMessage(msg);
				}
			}
		};
		// Called from the constructor, so a subclass's override runs before that subclass's own
		// field initializers and constructor body.
		searchManager = createSearchManager();
		connectionState = -1;
		// Connection events are forwarded to the main thread as messages 4, 3 and 2
		connectionListener = new AppSettings() {

			@Override
			public void onDisconnected() {
				messageHandler.obtainMessage(4).sendToTarget();
			}

			@Override
			public void onConnecting() {
				messageHandler.obtainMessage(3).sendToTarget();
			}

			@Override
			public void onConnected() {
				messageHandler.obtainMessage(2).sendToTarget();
			}
		};
	}

	public final AppContext getAppManager() {
		return AppContext.getInstance();
	}

	@Override
	public final AppSettings getSettings() {
		return connectionListener;
	}

	@Override
	public final SearchManager getSearchManager() {
		return searchManager;
	}

	@Override
	@Deprecated
	public final boolean isLegacyMode() {
		return false;
	}

	public abstract Class<?> getLoginActivityClass();

	public abstract QuotePageGroup createNavigationTarget(QuoteView symbol);

	public abstract Intent buildIntent(Activity alertsActivity, QuoteView alert);

	@Override
	public NamedTarget openEventStream(String symbol, NamedTimestamp eventName) {
		return new NamedTarget(symbol, eventName);
	}

	@Override
	public StringHolder createRequest(String[] symbol, String type, int eventName) {
		return new StringHolder(symbol, eventName);
	}

	@Override
	public NamedTimestamp createSession(String userName, long sessionType, String sessionId,
			String serverHost, String serverId, String serverUrl, Boolean testMode) {
		return new NamedTimestamp(userName, sessionType);
	}

	public Intent createEditNewsIntent(Activity activity) {
		return new Intent(activity, EditNewsProviderActivity.class);
	}

	@Override
	@Deprecated
	public Class<?> getRegistrationActivityClass() {
		return RegistrationActivity.class;
	}

	/**
	 * Non-numeric, null or out-of-range text, such as 200, yields -1, which cannot be told apart
	 * from a parsed -1.
	 */
	@Override
	public byte readFlag(String statusString) {
		try {
			return Byte.parseByte(statusString);
		} catch (NumberFormatException ex) {

		}
		return -1;
	}

	public Set<String> getIgnoredPackages() {
		return null;
	}

	@Override
	public List<String> getSymbols() {
		// A new list is built on each call, so callers can change it without affecting others.
		List<String> packages = new ArrayList<String>();
		packages.add("com.twitter.android");
		packages.add("com.facebook.katana");
		packages.add("mail");
		return packages;
	}

	@Override
	protected final void attachBaseContext(Context base) {
        // Attaching first gives MultiDex and the resource reads below a working context.
        super.attachBaseContext(base);
        MultiDex.install(this);
		// Every handler on the root logger is replaced by one that writes to logcat, at INFO and
		// above.
		final Logger logger = Logger.getLogger("");
		java.util.logging.Handler[] handlers = logger.getHandlers();
		for (int i = 0; i < handlers.length; i++) {
			logger.removeHandler(handlers[i]);
		}
		logger.setLevel(Level.INFO);
		logger.addHandler(new LogcatHandler());
		// These static fields are filled before onCreate, so any code running later in the process
		// can read them.
		density = base.getResources().getDisplayMetrics().density;
		scaledDensity = base.getResources().getDisplayMetrics().scaledDensity;
		resources = base.getResources();
		appContext = base;
		AppNavigator.appContext = appContext;
		androidId = Settings.Secure.getString(base.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// ANDROID_ID can be null; the id kept by InstallationId is used instead.
		if (androidId == null) {
			androidId = InstallationId.getInstallationId(base);
		}

		deviceModel = android.os.Build.MODEL;
		osVersion = android.os.Build.VERSION.RELEASE;
		statistics = Statistics.loadInstance();
		ChartConfig.loadLists(base.getResources());

		try {
			appVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			// A fixed version string is used if the package cannot be found.
			appVersion = "2.1.1";
		}

		// The shorter side in pixels makes the test independent of orientation. Example: 1200 px
		// at density 2.0 gives 600 dp, a large screen; 1080 px at 2.0 gives 540 dp, not large.
		int sw = Math.min(BaseApplication.resources.getDisplayMetrics().widthPixels,
				BaseApplication.resources.getDisplayMetrics().heightPixels);

		// A smallest side of at least 552dp counts as a large screen
		largeScreen = sw / density >= 552;

		// Uses the saved language preference, or the resource default; setLanguage needs the
		// resources field assigned above.
		AppNavigator.currentKey = UserConfigStore.getPreferences(this).getString(
				"language",
				resources.getString(R.string.defaultLanguage));
		setLanguage(AppNavigator.currentKey);

		String customFont = resources.getString(R.string.customFontName);
		// With an empty font name both typefaces stay null, and the getters return null.
		if (!"".equals(customFont)) {
			regularTypeface = Typeface.createFromAsset(base.getAssets(), customFont + "-Regular.ttf");
			boldTypeface = Typeface.createFromAsset(base.getAssets(), customFont + "-Bold.ttf");
		}

		// Network changes are followed for the whole life of the application.
		registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public abstract Drawable getDefaultIcon();

	public final String getAppName() {
		return "VeldeFen";
	}

	public String getTitle() {
		return null;
	}

	/**
	 * Passing true schedules nothing. Otherwise, after 1.5 seconds the services stop, but only if
	 * no screen has registered meanwhile and a service manager has been set.
	 */
	public void scheduleConnectionCheck(boolean serviceDown) {
		if (!serviceDown) {
			final Runnable checkRunnable = new Runnable() {

				@Override
				public void run() {
					if (!hasActivity() && connectionChecker != null) {
						connectionChecker.stopServices(getBaseContext(), false);
					}
				}
			};
			messageHandler.postDelayed(checkRunnable, 1500l);
		}
	}

	public QuoteSource getSharedUiConfig() {
		return AppContext.getInstance().getLocale();
	}

	/**
	 * Replaces any service manager set earlier through setConnectionChecker and hands the session
	 * to the shared context.
	 */
	public final void applyLaunchConfig(SessionInfo launchConfig) {

		connectionChecker = launchConfig.getServiceController();
		appManager.setConfig(launchConfig.getSession());
	}

	public final void setConnectionChecker(
			ServiceManager connectionChecker) {
		this.connectionChecker = connectionChecker;
	}

	public ServiceManager getConnectionChecker() {
		return connectionChecker;
	}

	@Override
	public final AppNavigator getNavigator() {
		return AppNavigator.getInstance();
	}

	@Override
	public String getBaseUrl() {
		return appManager.getServerConfig().getServerUrl();
	}

	public final FlagDispatcher getFlagDispatcher() {
		return FlagDispatcher.getInstance();
	}

	public final ColorStyle getColorStyle() {
		return AppNavigator.getQuoteCache();
	}

	public final Executor getExecutor() {
		return appManager.getExecutor();
	}

	public final Handler getHandler() {
		return messageHandler;
	}

	/**
	 * Only codes 2, 3 and 4 are consumed; anything else returns false so the handler's default
	 * handling runs.
	 */
	private boolean handleConnectionMessage(Message msg) {
		if (msg.what != 4
				&& msg.what != 3
				&& msg.what != 2) {
			return false;
		}
		// Any non-connected message cancels a Connected title still waiting to be shown.
		awaitingConnected = msg.what == 2;
		connectionState = (byte) msg.what;
		updateConnectionUi();
		return true;
	}

	public static void doNothing() {
		// Intentionally so
	}

	/**
	 * Each non-null result must be matched by a releaseActivity call, or a pending action keeps
	 * waiting. A null result leaves the count unchanged.
	 */
	protected final Activity acquireActivity() {
		if (currentActivity != null) {
			activeRequests += 1;
		}
		return currentActivity;
	}

	public final void releaseActivity() {
		// After the decrement, the pending action, if any, is tried again.
		activeRequests -= 1;
		runPendingAction();
	}

	/**
	 * A window regaining focus, for example after a dialog closed, retries a status the title could
	 * not show before.
	 */
	public final void setWindowFocused(boolean hasFocus) {
		if (hasFocus) {
			updateConnectionUi();
		}
	}

	/**
	 * Registering a screen shows the current connection status on it right away, then calls the
	 * subclass hook.
	 */
	public final void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
		updateConnectionUi();
		onResumeCallback();
	}

	protected void onResumeCallback() {

	}

	public final boolean hasActivity() {
		return currentActivity != null;
	}

	/**
	 * Clears only when the given activity is still the current one, so a late callback from the
	 * previous screen cannot clear its successor. The services then stop unless a screen registers
	 * again within the connection check's delay.
	 */
	public final void clearCurrentActivity(Activity activity) {
		if (currentActivity != null && currentActivity.equals(activity)) {
			currentActivity = null;
			// Passing connectionState == 4 means no stop is scheduled while disconnected.
			scheduleConnectionCheck(connectionState == 4);
		}
	}

	/**
	 * When the network is available, queues a launch of the default activity and returns false;
	 * otherwise does nothing and returns true.
	 */
	public final boolean ensureLoggedIn(Activity activity) {
		if (appManager.isNetworkAvailable()) {
			final Intent intent = new Intent(this, getDefaultActivityClass());
			setPendingAction(new ActivityLauncher(activity, intent, 0, 0, true));
			return false;
		}
		return true;
	}

	/**
	 * The current activity is cleared first so status updates no longer touch the screen being
	 * left. The launcher runs now, or after the last outstanding releaseActivity.
	 */
	public final void setPendingAction(ActivityLauncher launcher) {
		currentActivity = null;
		pendingRunnable = launcher;
		runPendingAction();
	}

	public final void setPendingAction(ActivityResultRequest activityResultRequest) {
		currentActivity = null;
		pendingRunnable = activityResultRequest;
		runPendingAction();
	}

	public final void showErrorDialog(Activity activity, String message) {
		CustomDialog build = new CustomDialog(activity);
		build.setTitle(getString(R.string.errorTitle));
		build.setMessage(message);
		build.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.ok, null);
		build.show();
	}

	/**
	 * Finds the BaseActivity to update: either the current activity itself or the child shown by
	 * an ActivityGroup. Any other activity gets no status.
	 */
	private void updateConnectionUi() {
		if (currentActivity != null) {
			BaseActivity actionBar = null;
			if (currentActivity instanceof BaseActivity) {
				actionBar = (BaseActivity) currentActivity;
			} else if (currentActivity instanceof ActivityGroup) {
				ActivityGroup groupParent = (ActivityGroup) currentActivity;
				if (groupParent.getCurrentActivity() instanceof BaseActivity) {
					actionBar = (BaseActivity) groupParent.getCurrentActivity();
				}
			}
			if (actionBar != null) {
				if (connectionState == 2) {
					// The flag is cleared only when setContentTitle reports success, so a failed
					// attempt is retried by a later refresh.
					if (awaitingConnected && actionBar.setContentTitle("Connected")) {
						awaitingConnected = false;
					}
				} else if (connectionState == 3) {
					actionBar.setContentStatus("Connecting");
				} else if (connectionState == 4) {
					actionBar.setContentStatus("Disconnected");
				}
			}
		}
	}

	private void runPendingAction() {
		// Runs only when no acquired activity is outstanding; otherwise the action waits for the
		// last releaseActivity. A negative count is reset to zero here.
		if (activeRequests <= 0 && pendingRunnable != null) {
			activeRequests = 0;
			pendingRunnable.run();
			pendingRunnable = null;
		}
	}

	protected abstract SearchManager createSearchManager();

	/**
	 * Removes both stored alerts and sets their ids to -1, then stops both server factories and
	 * updates the calendar manager.
	 */
	public static void resetAlerts() {
		Alert.removeAlert(pendingAlertId);
		Alert.removeAlert(pendingPriceAlertId);
		pendingAlertId = -1;
		pendingPriceAlertId = -1;
		ServerFactory.getInstance().stop();
		AlternateServerFactory.getInstance().stop();
		CalendarManager.getInstance().stampUnfetchedBlocks();
	}

	public static boolean isAlertStateClear() {
		// True when either factory is still unfinished; false only when both report finished.
		return !AlternateServerFactory.getInstance().isFinished() ? true : !ServerFactory.getInstance().isFinished() ? true : false;
	}

	@Deprecated
	public static String getAccountName() {
		AppContext ds = AppContext.getInstance();
        UserAccount accountName = AppContext.getInstance().getDataSource();
        if (ds.getServerConfig().isUseGroup()) {
            return accountName.getGroupName();
		} else {
            return ds.getServerConfig().getName();
        }
	}

    /**
     * Makes the same choice as getAccountName but against the given settings: the data source's
     * group name when groups are used, otherwise the settings' own name.
     */
    public static String resolveAccountName(GroupSettings config) {
        UserAccount newsSources = AppContext.getInstance().getDataSource();
        if (config.isUseGroup()) {
            return newsSources.getGroupName();
        } else {
            return config.getName();
        }
    }

	// Builds the dialog for a received push message; null when none is pending
	public static Dialog createPushDialog(Bundle extras, final Activity activity) {
        // Notifications are cleared even when no dialog is returned.
        AppUtils.cancelAllNotifications(AppNavigator.appContext);

        if (AppNavigator.savedState == null) {
            return null;
        }
		// When the shared context is enabled, the saved state is dropped now; otherwise it stays
		// until a button is pressed.
		AppNavigator.lastIndex = 0;
        if (AppContext.getInstance().isEnabled()) {
            AppNavigator.savedState = null;
        }
		PushSync.syncAlerts(PushPreferences.getStoredDeviceId(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue()), AppContext.getInstance().getDataSource().getEmailValue());
		// Message types and extras keys are the decimal ordinals of AdditionalInfos enums, so the
		// bundle must be keyed the same way.
		final String newsNotification = String.valueOf(AdditionalInfos.MessageTypes.NEWS.ordinal());
		final String priceAlert = String.valueOf(AdditionalInfos.MessageTypes.PRICE_ALERT
				.ordinal());
		final String trendAlert = String.valueOf(AdditionalInfos.MessageTypes.TREND_ALERT
				.ordinal());
		final String tradeAlert = String.valueOf(AdditionalInfos.MessageTypes.TRADE_ALERT
				.ordinal());
		String type = extras.getString(String.valueOf(AdditionalInfos.MESSAGE_TYPE
				.ordinal()));
		final String payload = extras.getString("payload");
		String positiveTitle = resources.getString(R.string.ok);
		CustomDialog builder = new CustomDialog(
				activity);
		builder.setMessage(payload);
		builder.setCancelable(false);
		final Intent newsIntent = new Intent(activity, NewsStoryActivity.class);
		// Types are distinct, so at most one of the two branches below adds a view button. An
		// unknown or missing type leaves only the message and an OK button.
		if (newsNotification.equals(type)) {
			final String storyId = extras.getString(String
					.valueOf(AdditionalInfos.STORY_ID.ordinal()));
			final String sourceDescr = extras.getString(String
					.valueOf(AdditionalInfos.DATA_SETTINGS.ordinal()));
			// Key built from the source description and story id, passed to the story screen along
			// with the raw payload.
			final String source = NewsItem.buildKey(sourceDescr, storyId);
			builder.setTitle(R.string.newsAlertTitle);
			String readNewsButtonText = resources.getString(R.string.readNews);
			DialogInterface.OnClickListener newsListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
                    AppNavigator.savedState = null;
					newsIntent.putExtra("source", source);
					newsIntent.putExtra("sourceDescr", sourceDescr);
					newsIntent.putExtra("alertId", storyId + sourceDescr);
					newsIntent.putExtra("isNewAlert", true);
					newsIntent.putExtra("story", payload);
					newsIntent.putExtra("com.veldefen.alert.extra_from_push", true);
                    AppNavigator.savedState = null;
					// Each button removes the activity's managed dialog 4 before starting the
					// story screen.
					activity.removeDialog(4);
					activity.startActivity(newsIntent);
				}
			};
			builder.setButton(DialogInterface.BUTTON_NEUTRAL, readNewsButtonText, newsListener);
			positiveTitle = resources.getString(R.string.close);
		}
		if (priceAlert.equals(type) || trendAlert.equals(type)
				|| tradeAlert.equals(type)) {
			// Trade alerts read their id from the TRADEALERT_ID key, price and trend alerts from
			// ALERT_ID. All three open the same story activity with the payload as the price
			// extra.
			final boolean isTradeAlert = tradeAlert.equals(type);
			final String alertId = isTradeAlert ? extras.getString(String
					.valueOf(AdditionalInfos.TRADEALERT_ID.ordinal())) : extras
					.getString(String.valueOf(AdditionalInfos.ALERT_ID.ordinal()));
			final String deviceId = extras.getString(String
					.valueOf(AdditionalInfos.DEVICE_ID.ordinal()));
			builder.setTitle(isTradeAlert ? R.string.tradeAlertTitle : R.string.priceAlertTitle);
			String alertButtonText = resources.getString(R.string.viewAlert);
			builder.setButton(DialogInterface.BUTTON_NEUTRAL, alertButtonText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
                    AppNavigator.savedState = null;
					newsIntent.putExtra("price", payload);
					newsIntent.putExtra("alertId", alertId);
					newsIntent.putExtra("deviceId", deviceId);
					newsIntent.putExtra("isNewAlert", true);
					newsIntent.putExtra("com.veldefen.alert.extra_from_push", true);
					newsIntent.putExtra("com.veldefen.is_trade_alert", isTradeAlert);
					activity.removeDialog(4);
					activity.startActivity(newsIntent);
				}
			});
			positiveTitle = resources.getString(R.string.close);
		}

		// The dismiss button reads OK when there is no view button and Close when one was added;
		// it also clears the saved state.
		builder.setButton(DialogInterface.BUTTON_NEGATIVE, positiveTitle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                AppNavigator.savedState = null;
				activity.removeDialog(4);
			}
		});
		return builder;
	}

	/**
	 * Requires the resources field set in attachBaseContext; a null language fails at split.
	 */
	@SuppressLint("NewApi")
	public static void setLanguage(final String newLanguage) {
		Configuration config = resources.getConfiguration();
		Locale currentLocal = null;
		Locale[] locales = Locale.getAvailableLocales();
		// Example: de_AT splits into de and AT and matches the first available locale with that
		// language and country, ignoring case. Four or more parts never match and go to the
		// fallback.
		String[] langs = newLanguage.split("_");
		for (Locale locale : locales) {
			boolean found = false;
			if (langs.length == 1) {
				found = locale.getLanguage().equalsIgnoreCase(newLanguage);
			} else if (langs.length == 2) {
				found = locale.getLanguage().equalsIgnoreCase(langs[0])
						&& locale.getCountry().equalsIgnoreCase(langs[1]);
			} else if (langs.length == 3) {
				found = locale.getLanguage().equalsIgnoreCase(langs[0])
						&& locale.getCountry().equalsIgnoreCase(langs[1])
						&& locale.getVariant().equalsIgnoreCase(langs[2]);
			}
			if (found) {
				currentLocal = locale;
				break;
			}
		}
		// No available locale matched, so a new one is built from up to three parts, with a null
		// part given as an empty string.
		if (currentLocal == null) {
			langs = ArrayUtils.copyOfRange(langs, 0, 3);
			currentLocal = new Locale(langs[0], langs[1] == null ? "" : langs[1],
					langs[2] == null ? "" : langs[2]);
		}
		// setLocale exists from API 18; older versions assign the public field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			config.setLocale(currentLocal);
		} else {

			config.locale = currentLocal;
		}
		// Stored so applyLocale can restore it after the configuration changes.
		AppNavigator.defaultLocale = currentLocal;
		resources.updateConfiguration(config, null);
	}

	public static void applyLocale() {
		Configuration config = resources.getConfiguration();
		// Compares by reference, so even an equal but distinct Locale object is replaced and the
		// resources updated.
		if (config.locale != AppNavigator.defaultLocale) {
		config.locale = AppNavigator.defaultLocale;
			resources.updateConfiguration(config, null);
		}
	}

	public void onAppStart() {

	}

	public Boolean isTrackingEnabled() {
		return true;
	}

    public abstract Class<?> getEditQuotesActivityClass();

    public abstract Class<?> getGlobalSearchActivityClass();

    public abstract BaseNewsFragment getPreferences();

    public abstract String getServerUrl();

    public abstract String getServerHost();

    public abstract String getAppId();

    public abstract String getVersionSuffix();

    public abstract boolean isTestMode();

    public abstract boolean hasFeature();

    public abstract String lookupString(String resString);

    public abstract DrawableState getNavigationItems();

    public abstract TabItem createTabItem(String accountName, String comment, String digest, int accountType, int[] type, boolean verified, boolean visibility);

    public abstract DrawableState getMenuItems();

    public abstract Class<?> getDefaultActivityClass();

    public abstract String resolveString(String value);

    public abstract Class<?> getCalendarSearchActivityClass();

    public abstract Class<?> getSearchActivityClass();

    public abstract BaseQuotePageFragment createQuoteFragment();

    public abstract byte getInstrumentCategory(String code);

    public abstract DrawableState getDrawableState();


}
