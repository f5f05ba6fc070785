/*
 * Runs the start-up sequence for a signed-in account: clears alerts, the current server and
 * session state, then builds the file store and preference store for that account. It then wipes
 * preferences and cache while keeping the stored device id, requests a sync, loads the user config
 * into the shared session, starts the background alert sync and applies the saved language. The
 * static resetState can also be called on its own, and passing 0 additionally resets the data
 * source.
 */
package unnamed;

import android.content.SharedPreferences;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertManagerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * app initializer
 *
 */
public class AppInitializer extends ConfigLoader {
	
	/**
	 * Source of the connection settings, pending items, server config, client id, settings and
	 * executor used during initialize.
	 */
	private final BaseApplication app;

	/**
	 * @param app app
	 */
	public AppInitializer(BaseApplication app) {
		// The base constructor gets null because appContext can only be built once initialize
		// knows the account's group name; that constructor also marks the shared config as not
		// loaded.
		super(null);
		this.app = app;
	}
	
	/**
	 * @param reason reason
	 */
	public final void initialize(RunState reason) throws MalformedURLException, JSONException, IOException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, SAXException, InterruptedException{
		BaseApplication.resetAlerts();
		ServerFactory.getInstance().clearCurrent();
		// -1 is not 0, so the session is reset but the data source itself is not.
		resetState(-1);
		ServiceManager serviceManager = app.getConnectionChecker();
		// appContext must be assigned before loadUserConfig, which opens the stored and backup
		// configs through it.
		appContext = new UserConfigStore(app.getBaseContext(), serviceManager.getConnectionSettings().getGroupName());
		UserAccount userAccount = serviceManager.getConnectionSettings();
		ArrayList<QuoteAlert> pendingList = serviceManager.getPendingItems(app.getTitle());
		// The preference store is keyed by the account's email, so each account gets its own
		// settings.
		settings = new QuoteListSaver(appContext.getContext(), userAccount.getEmailValue());
		
		//Reading the preferences before the config file is being loaded
		SharedPreferences pref = settings.getPreferences();
		pref.getInt("LOOK_THEME", -1);
		
		//Register Device
		int deviceId = PushPreferences.getStoredDeviceId(settings.getContext(), userAccount.getEmailValue());
		// The device id is read before preferences and cache are cleared and written back
		// afterwards, so it survives the wipe.
		settings.clearPreferences();
		settings.clearCache();
		PushPreferences.storeDeviceId(settings.getContext(), deviceId, userAccount.getEmailValue());
		
		// Select the required network config
		applyConfigIndex(-1);
		GroupSettings res = app.getAppManager().getServerConfig();
		String lang = app.getClientId();
		AppSettings settings = app.getSettings();
		// this.settings is the QuoteListSaver field, because the local settings variable shadows it.
		new CommunicationRequester(this.settings.getPreferences(), app.getExecutor(),res, lang).requestSync(null, settings);
		// User config file management
		loadUserConfig(userAccount, pendingList);
		// Sync Alerts
		startBackgroundSync(userAccount);
		// UI settings
		String l = pref.getString("language", getResources().getString(R.string.defaultLanguage));
		// The language falls back to the default string resource when no "language" preference
		// exists, and the same value becomes the navigator's current key.
		BaseApplication.setLanguage(l);
		AppNavigator.currentKey = l;
	}
	/** Resets the AppContext singleton and all the currently running data managers.
	 * @param logout_or_connection passed on to the session reset; 0 also resets the data source.
	 */
	public static void resetState(int logout_or_connection) {
		AppContext.getInstance().resetSession(logout_or_connection);
		if (logout_or_connection == 0) {
			AppContext.getInstance().getDataSource().reset();
		}
		InstanceHolder.reset();
		ChartSettings.reset();
		DevicePushManager.reset();
		CalendarManager.getInstance().reset();
		// Empties all three alert lists, the quotes and the items of the data source and clears
		// its counts, so nothing from the earlier session remains visible.
		AppContext.getInstance().getDataSource().getPrimaryAlerts().clear();
		AppContext.getInstance().getDataSource().getSecondaryAlerts().clear();
		AppContext.getInstance().getDataSource().getTertiaryAlerts().clear();
		AppContext.getInstance().getDataSource().getQuotes().clear();
		AppContext.getInstance().getDataSource().getItems().clear();
		AppContext.getInstance().getDataSource().clearCounts();
		AlertManagerActivity.savedActiveIndex = -1;
		AlertManagerActivity.savedTriggeredIndex = -1;
		AlertManagerActivity.savedDeletedIndex = -1;
		NewsMonitor.clearState();
	}
	/* Load the user config*/
	private void loadUserConfig(UserAccount userAccount, ArrayList<QuoteAlert> pendingList) throws IOException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, SAXException, InterruptedException{
		
		Report report;
		InputStream in = null;
		// The stored user config is tried first and the backup second; the config is downloaded
		// only when both return null.
		try {
			in = appContext.openUserConfig();
			if (in == null) {
				in = appContext.getBackupConfig();
			}
			// Field codes are needed later to save the workspaces of the rebuilt session.
			CodeMap fieldFile = appSession.getSettings().getFieldCodes();
			boolean changedMarkets = settings.hasUserChangedNews();
			if( in != null) {
				report = parseConfigStream(in);
				// After parsing a locally stored config, the config store's directory is copied
				// into the settings directory.
				FileUtils.copyDirectory(appContext.getDirectory(), settings.getDirectory());
				report.getLayout().applyCurrencyRules(userAccount.getIsoCountryCode());
				appSession.reloadSession(report, true, changedMarkets, pendingList);
				settings.saveWorkspaces(appSession.getSession(), false, fieldFile);
			} else {
				//Download user config file and create internal memory copy from it

				UrlDownloader.downloadToFile(userAccount.getUserGroup().getConfigUrl(), "user_cfg",appContext.getContext());

				//Extract xml files from archive into directory with the specified name
				List<String> unzippedFiles = FileUtils.unzipXmlFiles("user_cfg", appContext.getContext());
				// The first extracted file is parsed, and the finally block deletes every
				// extracted file and the archive even when parsing throws.
				try {
					report = loadConfigFile(unzippedFiles.get(0));	
				} finally {
					deleteTempFiles(unzippedFiles, "user_cfg");
				}
				report.getLayout().applyCurrencyRules(userAccount.getIsoCountryCode());
				appSession.reloadSession(report, true, changedMarkets, pendingList);
				settings.saveWorkspaces(appSession.getSession(), true, fieldFile);
				// The downloaded config is saved through appContext, so the next start can read it
				// from the stored user config.
				appContext.saveUserConfig(appSession.getSession(), fieldFile);
			}
			// News is marked refreshed before the per-country news alerts are created from the
			// loaded categories.
			settings.markNewsRefreshed();
			fetchLanguageFiles(userAccount);
		} finally {
			// On the download path in stays null, so only a stream that was actually opened is
			// closed.
			if (in != null) {
				in.close();
			}
		}
	}
}
