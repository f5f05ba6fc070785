/*
 * Loads the user's config XML and rebuilds the shared AppContext session from it. loadConfig picks
 * a source in order: configs held by the preference store, then stored or backup files, then a
 * download, and finally the bundled asset. It parses the chosen source through parseConfigStream,
 * reloads the session and saves workspaces. fetchLanguageFiles then monitors news for wildcard
 * categories on background threads and derives per-country alerts from the titles. Once every
 * monitored item has reported, syncAlertList updates the category list on the main thread.
 * Subclasses must set appContext and settings before any loading method runs, because the
 * constructor may be given null.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.veldefen.ui.BaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * This base class carries out routines which are needed to handle
 * config xml files.
 */
public abstract class ConfigLoader {

	/** The app's singleton session */
	protected final AppContext appSession;
	/** Used for saving configs and details in files */
	protected UserConfigStore appContext;
	/** Used for saving details in preferences */
	protected QuoteListSaver settings;

	private static final Logger logger = Logger.getLogger(ConfigLoader.class.getName());

	/**
	 * The singleton is marked as not loaded here, so a new loader always starts from that state.
	 */
	protected ConfigLoader(UserConfigStore appContext) {
		this.appContext = appContext;
		appSession = AppContext.getInstance();
		appSession.setConfigLoaded(false);
	}

	/** Selects the network configuration with the given index, or the default one for -1. */
	@Deprecated
	protected final void applyConfigIndex(int index) {
		// Any index other than -1 picks a style by position; -1 asks the network config for its
		// default style.
		if (index != -1) {
			AppNavigator.setQuoteCache(appSession.getNetworkConfig().getStyleAt(index));
		} else {
			AppNavigator.setQuoteCache(appSession.getNetworkConfig().findStyle((String) null));
		}
	}
	/** Loads news from the news server
	 * and creates news alerts for news from each available country.*/
	protected final void fetchLanguageFiles(final UserAccount userAccount) {
		// Snapshot of the current categories by key, compared later against the generated alerts
		// to find additions and removals.
		final TreeMap<String, QuoteAlert> alerts = new TreeMap<String, QuoteAlert>();
		FeedManager session = appSession.getSession();
		// Items are rebuilt to hold only categories whose message is "*"; one news monitor is
		// started for each of them.
		session.getItems().clear();
		for (final QuoteAlert quoteAlert : appSession.getCategories()) {
			alerts.put(quoteAlert.getKey(), quoteAlert);
			if (quoteAlert != null && "*".equals(quoteAlert.getMessage())) {
				session.getItems().add(quoteAlert);
			}
		}
		// Both lists are filled from one thread per news callback, which is why they are Vectors
		// and why finished is also locked explicitly below.
		final List<QuoteAlert> newAlerts = new Vector<QuoteAlert>();
		final Vector<String> finished = new Vector<String>();
		final Map<String, String> languageNames = loadLanguageNames();
		// The "eu" code is added by hand so titles carrying it also produce an alert.
		languageNames.put("eu", "European Union");
		for (final QuoteAlert quoteAlert : session.getItems()) {
			NewsMonitor.monitorCountry(quoteAlert, new NewsMonitor.NewsListener() {
				@Override
				public void onSnapshotLoaded(List<NewsItem> snapshot, String country) {
				}
	
				@Override
				public void onNewsLoaded(final List<NewsItem> snapshot, String country) {
					// The per-title work runs on a fresh thread, so the monitor's callback returns
					// at once.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							List<String> list = new ArrayList<String>();
							// Split each title into two-letter country codes
							for(NewsItem item : snapshot){
								String insideTitle = item.getTitle();
								// Titles are read as consecutive two-letter codes; a title of
								// length 5 such as "USDEX" gives L=4 and yields "US" and "DE", and
								// the odd last character is dropped.
								int L = insideTitle.length();
								if(L%2 != 0)L-=1;
								int a = 0;
								int b = 2;
								while (b <= L) {
									list.add(insideTitle.substring(a,b));
									a = a+2;
									b = b+2;
								}
							}
							// The key must contain "|"; for key "A|B" and code "de" the new key
							// becomes "A^de|B".
							String[] marketKey = quoteAlert.getKey().split("\\|");
							boolean changed = settings.hasUserChangedNews();
							for (String key : list) {
								if(languageNames.containsKey(key)) {
									QuoteAlert anAlert = quoteAlert.copy();
									anAlert.setPush(true);
									anAlert.setKey(new String(marketKey[0]+"^"+key+"|"+marketKey[1]));
									anAlert.setValue(new String(anAlert.getValue()+"_"+key));
									anAlert.setMessage(new String(key));
									anAlert.setMarket(new String(anAlert.getMarket()+" "+languageNames.get(key)));
									//The one always enabled is the one with local language
									if (key.equalsIgnoreCase(userAccount.getIsoCountryCode())) {
										if (!changed) {
											anAlert.setRecurring(true);
										}
									}else {
										anAlert.setRecurring(false);
									}
									newAlerts.add(anAlert);
									// The session's summaries and links maps are indexed by the
									// new key, so later lookups resolve the suffixed value and the
									// extended market name.
									appSession.getSession().getSummaries().put(anAlert.getKey(), anAlert.getValue());
									appSession.getSession().getLinks().put(anAlert.getKey(), anAlert.getMarket());
								}
							}
							boolean last;
							// Adding to finished and comparing its size happen under one lock, so
							// exactly one thread sees the count reach the number of items. Only
							// that last thread runs the sync.
							synchronized (finished) {
								finished.add(quoteAlert.getKey());
								last = finished.size() == appSession.getSession().getItems().size();
							}
							if (last) {
								// The global news monitor is restarted and the profile is saved as
								// XML under "CONFIG" only when the category list actually changed.
								if(syncAlertList(newAlerts,alerts)){
									NewsMonitor.monitorGlobalNews(null, null);
									saveConfigToPreferences(appSession.getProfile(), settings.getPreferences(),"CONFIG", null);
								}
							}
						}
					});
					thread.start();
				}
	
				@Override
				public void onNewsUpdated(List<NewsItem> snapshot, String country) {
				}
	
				@Override
				public void onNewsAdded(NewsItem news, String country,
										int index) {
				}
	
				@Override
				public void onError(String country) {
				}
	
			});
		}
	}

	/**
	 * Parses the config file with the given name from the app's private files.
	 * @param fileName Name of the config file.
	 * @return Parsed content of the config file.
	 */
	protected final Report loadConfigFile(String fileName) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException, SAXException, InterruptedException {
		Report report;
		InputStream in = null;
		try {
			in = appContext.getContext().openFileInput(fileName);
			report = parseConfigStream(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return report;
	}
	/**
	 * Parses the config xml from the given stream and returns a report.
	 * @param in the input stream to use as the source of data.
	 * @return a report containing data from an xml.
	 * @throws IOException if a particular exception occurs during communication.
	 * @throws SAXException if any parse errors occur.
	 */
	protected final Report parseConfigStream(InputStream in) throws IOException, SAXException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InterruptedException {
		AppEnvironment config = appSession.getSettings();
		CodeMap fieldFile = config.getFieldCodes();
		ItemRegistry items = config.getRepository();
		return new UserConfigParser(appSession.getLocale(), fieldFile, items).parse(in, false);
	}

	/**
	 * Deletes each extracted file, which may be none when the list is null, and then always
	 * deletes the archive itself.
	 */
	protected final void deleteTempFiles(List<String> unzippedFiles, String fileName) {
		if (unzippedFiles != null) {
			for (String filePath : unzippedFiles) {
				FileUtils.deleteInternalFile(filePath, appContext.getContext());
			}
		}
		FileUtils.deleteInternalFile(fileName, appContext.getContext());
	}

	protected FeedManager loadConfig(UserAccount userAccount, ArrayList<QuoteAlert> pendingList) throws Exception {
		InputStream in = null;
		// Set to true when the stream comes from the preference store, through either its user
		// config or its config; those sources take the reuse-or-merge path.
		boolean usesCustomAssetBackup = false;
		try {
			in = settings.openUserConfig();
			if (in == null) {
				in = settings.openConfig();
				if (in != null) {
					usesCustomAssetBackup = true;
				} else {
					in = appContext.openUserConfig();
					if (in == null) {
						in = appContext.getBackupConfig();
					}
				}
			} else {
				usesCustomAssetBackup = true;
			}
			Report report;
			CodeMap fieldFile = appSession.getSettings().getFieldCodes();
			boolean changedMarkets = settings.hasUserChangedNews();
			FeedManager userSession;
			if (in != null) {
				if (usesCustomAssetBackup) {
					float screenIndex = appSession.getPriceScale();
					float networkIndex = appSession.getMinimumVersion();
					//If the correct configuration is already loaded
					if (screenIndex != -1 && screenIndex == networkIndex) {
						//We can just handle this config
						userSession = appSession.getSession();
					} else {
						userSession = parseAndMerge(in, userAccount, pendingList);
					}
					//Sync news
					if (settings.isNewsRefreshDue()) {
						fetchLanguageFiles(userAccount);
					}
				} else {
					// A config from the config store is parsed, reloaded, fully loaded, saved as
					// workspaces and marked refreshed before the news alerts are fetched.
					report = parseConfigStream(in);
					report.getLayout().applyCurrencyRules(userAccount.getIsoCountryCode());
					appSession.reloadSession(report, true, changedMarkets, pendingList);
					userSession = appSession.getSession();
					QuoteSource format = appSession.getLocale();
					userSession.loadAll(appSession.getExecutor(), appContext, format, fieldFile, true);
					settings.saveWorkspaces(userSession, true, fieldFile);
					settings.markNewsRefreshed();
					fetchLanguageFiles(userAccount);
				}
			} else {
				try {
					//Download user config file and create internal memory copy from it
					UrlDownloader.downloadToFile(userAccount.getUserGroup().getConfigUrl(), "user_cfg", appContext.getContext());
					//Extract xml files from archive into directory with the specified name
					List<String> unzippedFiles = FileUtils.unzipXmlFiles("user_cfg", appContext.getContext());
					try {
						report = loadConfigFile(unzippedFiles.get(0));
					} finally {
						deleteTempFiles(unzippedFiles, "user_cfg");
					}
				} catch (IOException e) {
					// Fall back to the config bundled with the app
					in = appContext.getContext().getAssets().open("config/configUser.xml");
					report = parseConfigStream(in);
				}
				report.getLayout().applyCurrencyRules(userAccount.getIsoCountryCode());
				appSession.reloadSession(report, true, changedMarkets, pendingList);
				userSession = appSession.getSession();
				settings.saveWorkspaces(userSession, true, fieldFile);
				appContext.saveUserConfig(userSession, fieldFile);
				settings.markNewsRefreshed();
				fetchLanguageFiles(userAccount);
			}
			return userSession;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Expects JSON of the form {"v":[{"c":code,"n":name},...]} and lowercases the codes so they
	 * match the title-derived keys. A JSON error returns whatever was read before it.
	 */
	private Hashtable<String, String> loadLanguageNames() {
		Hashtable<String, String> result = new Hashtable<String, String>();
		final String rawJson = BaseApplication.resources.getString(R.string.countryNames);
		try {
			JSONObject json = new JSONObject(rawJson);
			JSONArray langs = json.getJSONArray("v");
			for (int i = 0; i < langs.length(); i++) {
				JSONObject lang = langs.getJSONObject(i);
				String code = lang.getString("c");
				String name = lang.getString("n");
				result.put(code.toLowerCase(), name);
			}
		} catch (JSONException e) {
		}
		return result;
	}

	/**
	 * Returns true when any alert was added or removed. Additions are new keys missing from the
	 * old map; removals are old alerts absent from the new list, and only push alerts are removed.
	 */
	private static boolean syncAlertList (List<QuoteAlert> newList, TreeMap<String, QuoteAlert> oldList){
		final Hashtable<String, QuoteAlert> currentItems = new Hashtable<String, QuoteAlert>();
		final List<QuoteAlert> added = new ArrayList<QuoteAlert>();
		for (QuoteAlert newAlert : newList) {
			QuoteAlert oldAlert = oldList.get(newAlert.getKey());
			currentItems.put(newAlert.getKey(), newAlert);
			if (oldAlert == null) {
				added.add(newAlert);
			}
		}
		final List<QuoteAlert> removed = new ArrayList<QuoteAlert>();
		for (QuoteAlert oldAlert : oldList.values()) {
			if (currentItems.get(oldAlert.getKey()) == null) {
				if (oldAlert.isPush()) {
					removed.add(oldAlert);
				}
			}
		}
		//UI Sync Up
		if (!removed.isEmpty() || !added.isEmpty()) {
			// The calling background thread blocks until the main-thread update finishes. The done
			// flag covers the case where the runnable completes before wait is reached, and it
			// also guards against spurious wakeups.
			final Object holder = new Object();
			final boolean[] done = new boolean[1];
			BaseApplication.mainHandler.post(new Runnable() {
				public void run() {
					AppContext.getInstance().getCategories().removeAll(removed);
					AppContext.getInstance().getCategories().addAll(added);
					// Counts recurring categories, then collects the keys of recurring alerts that
					// are not triggered as the session's selection.
					int i = 0, selectedCount = 0;
					for (QuoteAlert alert : AppContext.getInstance().getCategories()) {
						if (alert.isRecurring()) {
							++selectedCount;
						}
					}
					String[] keys = new String[selectedCount];
					if (selectedCount > 0) {
						for (QuoteAlert alert : AppContext.getInstance().getCategories()) {
							if (!alert.isTriggered()) {
								if (alert.isRecurring()) {
									keys[i] = alert.getKey();
									++i;
								}
							}
						}
					}

					AppContext.getInstance().getSession().setSelected(keys);
					synchronized (holder) {
						done[0] = true;
						holder.notifyAll();
					}
				}
			});
			try {
				synchronized (holder) {
					while (!done[0]) {
						holder.wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// True is returned after any change, even if waiting was interrupted.
			return true;
		}
		return false;
	}

	/**
	 * Serialises the report with the current field codes and commits synchronously; any failure is
	 * only logged, so callers never see it.
	 */
	private void saveConfigToPreferences(Report report, SharedPreferences pref, String keyName, String formatName) {
		try {
			String source = UserConfigParser.toXml(report, appSession.getSettings().getFieldCodes());
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(keyName, source);
			edit.commit();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while saving the user config file as xml in the preferences.", e);
		}
	}

	/**
	 * Parses the stream into a new session and installs it. When the price scale differs from the
	 * latest version, the downloaded origin config is loaded and the new session is merged into
	 * it. The merged session is then installed and saved, and the new session's workspaces are
	 * removed. Otherwise the new session is returned unchanged.
	 */
	private FeedManager parseAndMerge(InputStream in, UserAccount userAccount ,ArrayList<QuoteAlert> pendingList) throws Exception{
		QuoteSource format = appSession.getLocale();
		ItemRegistry items = appSession.getSettings().getRepository();
		Report newReport = parseConfigStream(in);
		boolean changedMarkets = settings.hasUserChangedNews();
		FeedManager newSession = new FeedManager(newReport, items, false, userAccount.getIsoCountryCode(), changedMarkets, pendingList);
		appSession.setSession(newSession);
		FeedManager mergedSession;
		if(appSession.getPriceScale() != appSession.getLatestVersion()) {
			UrlDownloader.downloadToFile(userAccount.getUserGroup().getConfigUrl(), "user_cfg",appContext.getContext());

			//Extract xml files from archive into directory with the specified name
			List<String> unzippedFiles = FileUtils.unzipXmlFiles("user_cfg", appContext.getContext());
			try {
				CodeMap fieldFile = appSession.getSettings().getFieldCodes();
				Report originReport = loadConfigFile(unzippedFiles.get(0));
				FeedManager originSession = new FeedManager(originReport, items, false, userAccount.getIsoCountryCode(), changedMarkets, pendingList);
				originSession.refreshAll();
				newSession.loadAll(appSession.getExecutor(), settings, format, fieldFile, false);
				originSession.merge(newSession, settings.getPreferences(), userAccount.getIsoCountryCode());
				appSession.setSession(originSession);

				mergedSession = originSession;

				appContext.saveUserConfig(mergedSession, fieldFile);

				settings.removeWorkspaces(newSession);
				settings.saveWorkspaces(mergedSession, true, fieldFile);
			} finally {
				deleteTempFiles(unzippedFiles, "user_cfg");
			}
		} else {
			return newSession;
		}
		return mergedSession;
	}

	/**
	 * Depends on appContext, so it fails until a subclass has assigned it.
	 */
	protected final Resources getResources() {
		return appContext.getContext().getResources();
	}

	/**
	 * Starts the alert sync task on the main thread.
	 */
	protected final void startBackgroundSync(final UserAccount userAccount) {
		// Posted to the main thread; the device id is read there, and the running task is stored
		// so AlertsLoadTask can clear the reference when it finishes.
		BaseApplication.mainHandler.post(new Runnable() {
			public void run() {
				int deviceId = PushPreferences.getStoredDeviceId(appContext.getContext(), userAccount.getEmailValue());
				AppNavigator.loadTask = new AlertsLoadTask(deviceId).executeParallel(new Void[0]);
			}
		});
	}
	/**
	 * Launches the startup activity.
	 * @param username User name
	 */
	public static void launchMainActivity(Activity activity, String username) {
		// Anything after the first '/' is dropped, so "user/extra" becomes "user"; null is passed
		// through as is.
		if (username != null) {
			int slash = username.indexOf('/');
			if(slash >= 0)username = username.substring(0, slash);
		}
		AppEnvironment config = AppContext.getInstance().getSettings();
		Intent intent = new Intent();
		// The login activity class comes from the app settings; it starts in a new task without
		// animation, and the current activity is finished.
		intent.setClass(activity, config.getLoginActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("USERNAME", username);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.enterAnimation, 0);
		activity.finish();
	}

}
