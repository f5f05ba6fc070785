/*
 * Runs the app's settings screen from an XML preference tree: communication mode, language, theme,
 * account entries, chart settings with studies, alert contacts, push devices and push notification
 * choices. onCreate shows either the whole tree or, when the intent names a sub-screen, only that
 * sub-screen, filling just its parts. Sub-screens reached by tapping are filled in
 * onPreferenceTreeClick the first time they open. Chart edits collect in chartBundle and are
 * written through ChartSettings on back press, on a time-scale change or from the save entries.
 * List choices use managed dialogs whose item clicks call the preference's own change listener, so
 * both paths share one update routine.
 */
package com.veldefen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.veldefen.alerts.component.AlertContact;
import com.veldefen.alerts.component.ContactFields;
import com.veldefen.alerts.component.Device;
import com.veldefen.core.login.LoginTypes;
import com.veldefen.ui.alert.ContactView;
import com.veldefen.ui.chart.study.StudyActivity;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.prefs.ContactPreference;
import com.veldefen.ui.prefs.SeekBarPreference;
import com.veldefen.ui.prefs.StudyPreference;
import com.veldefen.ui.quotelist.EditWorkspacesActivity;
import com.veldefen.ui.views.SwitchPreference;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.prefs.PushDevicePreference;
import com.veldefen.ui.views.prefs.PushNotificationPreference;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.achartengine.finchart.SerializableChartBundle;
import org.achartengine.study.AbstractStudy;
import org.achartengine.study.SerializableStudyBundle;

import unnamed.AlertConfig;
import unnamed.UserAlert;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.ActivityLauncher;
import unnamed.ChartSettings;
import unnamed.C2DMRegistrar;
import unnamed.ColoredArrayAdapter;
import unnamed.CodeMap;
import unnamed.ConfigLoader;
import unnamed.ConfirmDialog;
import unnamed.CustomDialog;
import unnamed.DevicePushManager;
import unnamed.FeedManager;
import unnamed.FlagDispatcher;
import unnamed.InputDialog;
import unnamed.ColorStyle;
import unnamed.MarketItem;
import unnamed.MessageProgressDialog;
import unnamed.NewsMonitor;
import unnamed.PreferencesStore;
import unnamed.PushPreferences;
import unnamed.PushSync;
import unnamed.QuoteGroup;
import unnamed.QuoteSymbol;
import unnamed.QuoteView;
import unnamed.RestoreDefaultsTask;
import unnamed.ServerFactory;
import unnamed.ServiceManager;
import unnamed.SwsConnectTask;
import unnamed.TabContainer;
import unnamed.ResolveInfoAdapter;
import unnamed.UserAccount;
import unnamed.UserConfigStore;
import unnamed.QuoteListSaver;
import unnamed.ViewSettings;
import unnamed.Workspace;
import unnamed.WorkspaceBase;
import unnamed.StringUtils;
import unnamed.AppUtils;
import unnamed.R;

/**
 * Uses the platform's managed-dialog calls (showDialog, onCreateDialog, onPrepareDialog,
 * removeDialog). Each dialog id is built once and reused until it is removed. For that reason
 * onPrepareDialog marks the current value again before every showing, and the tab dialogs are
 * removed after use so they get rebuilt.
 */
public final class AppPreferences extends PreferenceActivity {
	private static final Logger logger = Logger.getLogger(AppPreferences.class.getName());
	/**
	 * Keys of sub-screens in the preference XML. onCreate compares them with the SCREEN_KEY extra,
	 * and onPreferenceTreeClick compares them with the tapped entry's key, to decide which lazy
	 * setup to run.
	 */
	public static String chartScreenKey = "chartSettingsScreen";
	public static String alertSettingsKey = "PrefsAlertSettings";
	public static String pushDevicesKey = "PrefsPushDevicesSettings";
	public static String pushNotificationsKey = "PrefsPushNotificationsSettings";
	/**
	 * Key of the screen that shows this device; refreshPushCurrentDevice attaches the notification
	 * category under it.
	 */
	public static String pushCurrentDeviceKey = "PrefsPushCurrentDeviceSettings";
	/**
	 * Key given to the master push switch, so that dialog 8's buttons can find it again inside the
	 * notifications category.
	 */
	public static String pushEnableKey = "PrefsPushEnable";
	
	/**
	 * Worker started by startContactSync; each call replaces this reference with a new thread.
	 */
	Thread syncThread;
	/**
	 * Checked by the contact-sync worker before and after each validation; when set, the worker
	 * clears it and stops without saving. It is volatile so the worker sees a value written by
	 * another thread.
	 */
	volatile boolean syncCancelled;
	/**
	 * Picker labels rebuilt by showContactPicker and refreshContactLabels; refreshContactLabels
	 * pushes them into the open picker dialog.
	 */
	CharSequence[] contactLabels;
	private Preference signOutPref;
	private Preference changePasswordPref;
	private Preference changeAccountInfoPref;
	/**
	 * Connect/disconnect task of the PrefsDisconnect entry; a new one starts only when this is
	 * null or has finished.
	 */
	private SwsConnectTask disconnectTask;
	/**
	 * Per-account store created in onCreate from the connection's e-mail. The settings listeners
	 * read and write through it, so it must exist before any of them run.
	 */
	private PreferencesStore settingsStore;
	/**
	 * Position tapped in the remove-tab dialog (id 22). onCreateDialog resets it to 0, so saving
	 * without tapping removes the first listed tab.
	 */
	private int selectedAccountIndex;
	/**
	 * Shared preferences from UserConfigStore; the language listener writes the chosen code here
	 * under "language".
	 */
	private SharedPreferences appPrefs;
	/**
	 * Quote view whose chart is being edited, taken from the itemId extra. Null means the default
	 * chart is edited, which changes how time-scale changes and back press save.
	 */
	private QuoteView chartStudyRef;
	/**
	 * Restore-defaults task started from dialog 12; kept so that onStop can cancel it.
	 */
	private RestoreDefaultsTask restoreTask;
	/**
	 * From the fromPrefs extra; when true, back press reopens the full settings screen instead of
	 * saving chart edits.
	 */
	private boolean fromPrefs;
	/**
	 * Stays null until initAlertPreferences runs; onPreferenceTreeClick uses that to set up the
	 * alert screen only once.
	 */
	private Preference addAlertContactPref;
	private PreferenceCategory alertContactsCategory;
	/**
	 * Last contact picker built by showContactPicker. It is dismissed when a new one replaces it,
	 * and refreshContactLabels updates it in place.
	 */
	private CustomDialog contactPickerDialog;
	/**
	 * Null until populatePushDevices runs; refreshDevicePrefs does nothing while it is null.
	 */
	private PreferenceCategory pushDevicesCategory;
	/**
	 * Created in onCreate only when AppContext.isEnabled() is false. Its first child is the master
	 * switch and the rest are per-item notification entries; the toggle listener and
	 * refreshDevicePrefs depend on that order.
	 */
	private PreferenceCategory pushNotificationsCategory;
	/**
	 * Working copy of the chart being edited. It is null until loadChartSettings runs, and
	 * onPreferenceTreeClick also uses null as the sign that the chart screen is not set up yet.
	 */
	private SerializableChartBundle chartBundle = null;

	protected final AppContext appCore = AppContext.getInstance();
	protected final UserAccount session = AppContext.getInstance().getDataSource();

	public  Preference   disconnectPref;
	Preference restoreDefaultsPref;
	/**
	 * Key of the sub-screen shown as root, from the SCREEN_KEY extra; null shows the whole tree.
	 * getPreferenceScreen reads it on every call.
	 */
	public   String      screenKey;

	/**
	 * Contact views checked by startContactSync; devices they already select are left out when the
	 * picker lists devices.
	 */
	public Vector<ContactView> contactViews = new Vector<ContactView>();

	/**
	 * Candidate contacts rebuilt by collectAlertContacts; picker clicks index into this list and
	 * remove the chosen entry.
	 */
	Vector<AlertContact> alertContacts = new Vector<AlertContact>();

	/**
	 * Cleared by populatePushDevices before the device list is rebuilt.
	 */
	public List<Device> devices = new ArrayList<Device>();
	/**
	 * Communication-mode boxes and the polling interval list. After any change made through their
	 * listeners, exactly one of the three boxes is checked.
	 */
	CheckBoxPreference autoCommCheckbox;
	CheckBoxPreference streamingCheckbox;
	CheckBoxPreference pollingCheckbox;
    ListPreference     pollingListPref;
	/**
	 * Chart-screen entries found by initChartPreferences. They stay null until the chart screen is
	 * set up, so onPreferenceTreeClick checks them before use.
	 */
	ListPreference chartTypePref;
	ListPreference timeScalePref;
	SeekBarPreference periodPref;
	CheckBoxPreference volumePref;
	PreferenceCategory studyCategory;
	PreferenceCategory saveLoadCategory;
	PreferenceCategory loginCategory;
	Preference saveAsDefaultPref;
	Preference loadFromDefaultPref;
	
	/**
	 * Returns the quote behind chartStudyRef, or null when the default chart is being edited;
	 * loadChartSettings receives this value.
	 */
	public QuoteSymbol currentChartSettings() {
		return chartStudyRef == null ? null : chartStudyRef.getQuote();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of StudyActivity, started from the add-study entry with the same request code
		// 1003. The serialized study comes back under the STUDY_SERIALIZED extra; when createStudy
		// returns null, nothing is added. The new entry reaches chartBundle only when
		// saveStudyPreferences later collects the study category.
		if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
			final SerializableStudyBundle bundle = (SerializableStudyBundle)data.getSerializableExtra("com.veldefen.chart.STUDY_SERIALIZED");
			AbstractStudy study = AbstractStudy.createStudy(bundle);
			if (study != null) {
				StudyPreference studyPreference = new StudyPreference(this, study);
				studyCategory.addPreference(studyPreference);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns what settingsStore.getPushDeviceId gives for i; the rest of this class calls that
	 * getter with -1 and treats -1 as no device.
	 */
	public int lookupPeriod(int i) {
		return settingsStore.getPushDeviceId(i);
	}

	/**
	 * Finds the chart entries and installs listeners that write into chartBundle. Callers run
	 * loadChartSettings right after this, because the listeners dereference chartBundle and it is
	 * null until then.
	 */
	private void initChartPreferences() {
		if (chartStudyRef != null) {
			// When a quote's chart is edited, the quote's name prefixes the category title.
			findPreference("prefsCategoryChart").setTitle(chartStudyRef.getQuote().getName() + " " + BaseApplication.resources.getString(R.string.chartSettingsTitle));
		}
		chartTypePref = (ListPreference)findPreference("prefsListChartType");
		timeScalePref = (ListPreference)findPreference("prefsListTimeScale");
		periodPref = (SeekBarPreference)findPreference("prefsPeriod");
		volumePref = (CheckBoxPreference)findPreference("prefsCheckboxVolume");
		saveLoadCategory = (PreferenceCategory)findPreference("prefsCategorySaveLoad");
		saveAsDefaultPref = findPreference("prefsSaveAsDefault");
		loadFromDefaultPref = findPreference("prefsLoadFromDefault");

		studyCategory = (PreferenceCategory)findPreference("prefsCategoryStudy");
		Preference addStudyPref = findPreference("prefsAddStudy");
		// Order 100 keeps the add entry below study entries added to the same category afterwards,
		// which get lower automatic orders.
		addStudyPref.setOrder(100);
		// Opens StudyActivity flagged as coming from preferences; the result arrives in
		// onActivityResult under request code 1003.
		addStudyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				intent.setClass(AppPreferences.this, StudyActivity.class);
				intent.putExtra("com.veldefen.from_prefs", true);
				startActivityForResult(intent, 1003);
				return true;
			}
		});

		// Sets the value and summary by hand and stores the parsed integer in chartBundle.type;
		// returning true also lets the framework keep the value.
		chartTypePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				chartTypePref.setValue((String)newValue);
				chartTypePref.setSummary(chartTypePref.getEntry());
				chartBundle.type = Integer.valueOf(newValue.toString());
				return true;
			}
		});
		
		// With a quote chart, the current studies and bundle are saved for that quote and the view
		// gets the new interval. The activity then restarts so everything reloads from the saved
		// chart. For the default chart, the bundle is updated in place instead.
		timeScalePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				saveStudyPreferences();
				if (chartStudyRef != null) {
					ChartSettings.getInstance().saveChart(chartStudyRef, chartBundle);
					chartStudyRef.setInterval(Integer.valueOf(newValue.toString()).intValue());
					restartActivity();
					return true;
				}
				else {
					timeScalePref.setValue(newValue.toString());
					timeScalePref.setSummary(timeScalePref.getEntry());
					chartBundle.timeScale = Integer.valueOf(newValue.toString());
					// Time scale "0" forces chart type "1" and locks the type list, and any other
					// scale unlocks it. applyChartBundle applies the same rule when loading.
					if (newValue.toString().equals("0")) {
						chartTypePref.setValue("1");
						chartTypePref.setSummary(chartTypePref.getEntry());
						chartBundle.type = 1;
						chartTypePref.setEnabled(false);
					} else {
						chartTypePref.setEnabled(true);
					}
					return true;
				}
			}
		});
		
		// The seek bar value arrives as an Object; its string form is parsed into
		// chartBundle.points.
		periodPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int value = Integer.valueOf(newValue.toString());
				chartBundle.points = value;
				return true;
			}
		});

		volumePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean value = Boolean.parseBoolean(newValue.toString());
				chartBundle.showVolume = value;
				return true;
			}
		});
		
		// Collects the study entries into chartBundle first, so the stored default includes them.
		saveAsDefaultPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				saveStudyPreferences();
				if (chartBundle != null) {
					ChartSettings.getInstance().saveDefaultChart(chartBundle);
				}
				return true;
			}
		});
		// Only a quote's chart can be reset from the default. For the default chart, the entry is
		// removed and its listener is never installed.
		if (chartStudyRef == null) {
			saveLoadCategory.removePreference(loadFromDefaultPref);
			return;
		}
		// Overwrites the quote's chart with the default one (getChart with a null view) and
		// restarts, so the screen reloads showing the default values.
		loadFromDefaultPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (chartStudyRef != null) {
					ChartSettings charts = ChartSettings.getInstance();
					charts.saveChart(chartStudyRef, charts.getChart((QuoteView) null));
				}
				restartActivity();
				return true;
			}
		});
	}
	
	/**
	 * Fetches or creates the view for the quote, reads its stored chart into chartBundle, adds one
	 * StudyPreference per study and then shows the bundle's values. It returns at the first study
	 * createStudy can't build, before applyChartBundle runs, so in that case the list controls are
	 * not set from the bundle.
	 */
	private void loadChartSettings(QuoteSymbol quote) {
		QuoteView quoteSnapshot = getBaseApp().getConnectionChecker().getServiceWrapper().getOrCreateView(quote);
		SerializableChartBundle bundle = ChartSettings.getInstance().getChart(quoteSnapshot);
		chartBundle = bundle;
		SerializableStudyBundle[] studies = bundle.studies;
		for (SerializableStudyBundle studyBundle : studies) {
			AbstractStudy study = AbstractStudy.createStudy(studyBundle);
			if (study == null) {
				return;
			}
			StudyPreference studyPreference = new StudyPreference(this, study);
			studyCategory.addPreference(studyPreference);
		}
		applyChartBundle(bundle);
	}

	/**
	 * Copies bundle values into the chart controls and repeats the time-scale rule from the
	 * listener, where a scale of "0" also rewrites bundle.type to 1. Example: type 3 with scale 0
	 * leaves type "1" selected, the list disabled and bundle.type at 1.
	 */
	private void applyChartBundle(SerializableChartBundle bundle) {
		chartTypePref.setValue(String.valueOf(bundle.type));
		chartTypePref.setSummary(chartTypePref.getEntry());
		timeScalePref.setValue(String.valueOf(bundle.timeScale));
		timeScalePref.setSummary(timeScalePref.getEntry());
		if (timeScalePref.getValue().equals("0")) {
			chartTypePref.setValue("1");
			chartTypePref.setSummary(chartTypePref.getEntry());
			bundle.type = 1;
			chartTypePref.setEnabled(false);
		} else {
			chartTypePref.setEnabled(true);
		}
		periodPref.setValue(bundle.points);
		volumePref.setChecked(bundle.showVolume);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		// Entries without a key match none of the branches below and are reported as not handled.
		if (preference.getKey() == null) {
			return false;
		}
		// The chart screen is set up on its first opening only; chartBundle stays non-null
		// afterwards.
		if (preference.getKey().equals(chartScreenKey)) {
			if (chartBundle == null) {
				initChartPreferences();
				loadChartSettings(currentChartSettings());
			}
			return super.onPreferenceTreeClick(screen, preference);
		}
		else
		if (preference.getKey().equals("PrefsAlertSettings")) {
			// The alert screen is only tracked here and then falls through to the checks below;
			// its setup happens in the later PrefsAlertSettings branch.
			BaseApplication.statistics.trackActivity(preference);
		}
		// These list entries open this activity's own managed dialogs (ids 14, 25, 15, 16, 17)
		// instead of the platform list dialog; returning true marks the click as handled.
		if (preference.getKey().equals("listTheme")) {
			showDialog(14);
			return true;
		}
		else
		if (preference.getKey().equals("listLanguage")) {
			showDialog(25);
			return true;
		}
		else
		if (preference.getKey().equals("prefsListPolling")) {
			showDialog(15);
			return true;
		}
		else
		if (chartTypePref != null && preference.getKey().equals(chartTypePref.getKey())) {
			showDialog(16);
			return true;
		}
		else
		if (timeScalePref != null && preference.getKey().equals(timeScalePref.getKey())) {
			showDialog(17);
			return true;
		}
		if (preference.getKey().equals("PrefsAlertSettings")) {
			// Sets up the alert screen once; addAlertContactPref stays non-null afterwards.
			if (addAlertContactPref == null) {
				initAlertPreferences();
			}
			return super.onPreferenceTreeClick(screen, preference);
		}
		else
		if (preference.getKey().equals(pushDevicesKey)) {
			// Opening the devices screen fills the device list once and fills the notification
			// category when it is empty. It then attaches that category under the current-device
			// screen if it is not there yet.
			if (pushDevicesCategory == null) {
				populatePushDevices();
			}
			if (pushNotificationsCategory.getPreferenceCount() == 0) {
				initPushNotifications(null);
			}
			PreferenceScreen devicePreference = (PreferenceScreen)findPreference(pushCurrentDeviceKey);
			PreferenceCategory notificationsCategory = pushNotificationsCategory;
			// The category's key, set in initPushNotifications, tells whether it is already a
			// child of the current-device screen. refreshPushCurrentDevice adds the device entry
			// and attaches the category, so it runs only once.
			if (devicePreference.findPreference(notificationsCategory.getKey()) == null) {
				refreshPushCurrentDevice();
			}
			return super.onPreferenceTreeClick(screen, preference);
		}
		else
		if (preference.getKey().equals(pushNotificationsKey)) {
			if (pushNotificationsCategory.getPreferenceCount() == 0) {
				initPushNotifications(null);
			}
			return super.onPreferenceTreeClick(screen, preference);
		}
		else
		if (preference.getKey().equals(pushCurrentDeviceKey)) {
			PreferenceScreen devicePreference = (PreferenceScreen)findPreference(pushCurrentDeviceKey);
			PreferenceCategory notificationsCategory = pushNotificationsCategory;
			if (devicePreference.findPreference(notificationsCategory.getKey()) == null) {
				refreshPushCurrentDevice();
			}
			return super.onPreferenceTreeClick(screen, preference);
		}
		return super.onPreferenceTreeClick(screen, preference);
	}

	/**
	 * When screenKey is set, returns the sub-screen with that key instead of the root. An unknown
	 * key throws RuntimeException, and a missing root gives null. Without a key, the root is
	 * returned unchanged.
	 */
	@Override
	public PreferenceScreen getPreferenceScreen() {
		PreferenceScreen ps = super.getPreferenceScreen();

		if (screenKey == null) {
			return ps;
		}

		if (ps != null) {
			ps = (PreferenceScreen)findPreference(screenKey);

			if (ps == null) {
				throw new RuntimeException("key " + screenKey + " not found");
			} else {
				return ps;
			}
		} else {
			return null;
		}
	}

	/**
	 * When AppContext.isEnabled() is false, lists the stored alert contacts and lets the add entry
	 * open the contact picker. Otherwise the add entry is disabled with the featureUnavailable
	 * summary.
	 */
	void initAlertPreferences() {
		addAlertContactPref = findPreference("prefsAddAlertContact");
		alertContactsCategory = (PreferenceCategory)findPreference("prefsCategoryAlertContacts");
		if(!AppContext.getInstance().isEnabled()){
			collectAlertContacts();
			loadContacts();
			// Order 100 keeps the add entry after the contact entries placed in the category.
			addAlertContactPref.setOrder(100);
			addAlertContactPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					showContactPicker(false, null);
					return true;
				}
			});
		} else {
			addAlertContactPref.setEnabled(false);
			addAlertContactPref.setSummary(BaseApplication.resources.getString(R.string.featureUnavailable));
		}
	}

	/**
	 * Adds the entry for this device, or a disabled placeholder, to pushCurrDeviceCategory. It
	 * then makes sure the notification category is filled and attached under the current-device
	 * screen. It adds without clearing, which is why refreshDevicePrefs empties the category
	 * before calling it.
	 */
	private void refreshPushCurrentDevice() {
		PreferenceScreen devicePreference = (PreferenceScreen)findPreference(pushCurrentDeviceKey);
		PreferenceCategory currentDeviceCategory = (PreferenceCategory)devicePreference.findPreference("pushCurrDeviceCategory");
		// Order -1 puts the device category ahead of the notification category on the same screen.
		currentDeviceCategory.setOrder(-1);
		Device currentDevice = DevicePushManager.getInstance().getActiveDevice();
		if (currentDevice != null) {
			// The third argument is true when the device is inactive, matching
			// populatePushDevices, which passes true for its inactive list.
			PushDevicePreference dp = new PushDevicePreference(this, currentDevice, !currentDevice.isActive, true);
			dp.setOrder(-1);
			currentDeviceCategory.addPreference(dp);
		}
		else {
			// No active device: the placeholder reads noPushDevice while a request is still
			// pending, and pushDevicesUnavailable otherwise.
			if (DevicePushManager.getInstance().isRequestPending()) {
				Preference placeholder = new Preference(this);
				placeholder.setEnabled(false);
				placeholder.setTitle(R.string.noPushDevice);
				currentDeviceCategory.addPreference(placeholder);
			}
			else {
				Preference placeholder = new Preference(this);
				placeholder.setEnabled(false);
				placeholder.setTitle(R.string.pushDevicesUnavailable);
				currentDeviceCategory.addPreference(placeholder);
			}
		}
		if (pushNotificationsCategory.getPreferenceCount() == 0) {
			initPushNotifications(null);
		}
		// Attaches the notification category only if it isn't already under this screen.
		if (devicePreference.findPreference(pushNotificationsCategory.getKey()) == null) {
			devicePreference.addPreference(pushNotificationsCategory);
		}
	}

	/**
	 * Lists the account's other devices: active ones first, then inactive ones, each group sorted
	 * by Device's natural order. The device whose id is stored locally for this e-mail is skipped,
	 * since refreshPushCurrentDevice shows it on its own screen.
	 */
	private void populatePushDevices() {
		devices.clear();
		pushDevicesCategory = (PreferenceCategory)findPreference("prefsCategoryPushDevices");
		List<Device> activeDevices = DevicePushManager.getInstance().getActiveDevices();
		int localDeviceId = PushPreferences.getStoredDeviceId(this, AppContext.getInstance().getDataSource().getEmailValue());
		Collections.sort(activeDevices);
		for (Device device : activeDevices) {
			if (localDeviceId == device.deviceId) {
				continue;
			}
			// False here for active devices and true in the inactive loop below. The fourth
			// argument is false because these loops skip the locally stored device.
			PushDevicePreference dp = new PushDevicePreference(this, device, false, false);
			pushDevicesCategory.addPreference(dp);
		}
		List<Device> disabledDevices = DevicePushManager.getInstance().getInactiveDevices();
		Collections.sort(disabledDevices);
		for (Device device : disabledDevices) {
			if (localDeviceId == device.deviceId) {
				continue;
			}
			PushDevicePreference dp = new PushDevicePreference(this, device, true, false);
			pushDevicesCategory.addPreference(dp);
		}
	}

	/**
	 * Fills pushNotificationsCategory with the master switch first, then one entry per visible
	 * item. On/off states come from the stored selection or from each item's default. The
	 * category's key is "pushNotifsCategory" unless a device string is passed.
	 */
	private void initPushNotifications(String currentDevice) {
		String key = "pushNotifsCategory";
		if (currentDevice != null) {
			key = currentDevice;
		}
		pushNotificationsCategory.setKey(key);
		Device active = DevicePushManager.getInstance().getActiveDevice();
		SwitchPreference toggle = new SwitchPreference(this);
		toggle.setTitle(R.string.pushEnableTitle);
		toggle.setKey(pushEnableKey);
		// The switch shows on only for an active device flagged active, and it can be used only
		// when an active device exists.
		toggle.setSwitchOn(active != null && active.isActive);
		toggle.setEnabled(active != null);
		// An empty registration id from C2DMRegistrar adds the pushEmailMissing summary; the
		// switch keeps its state and enabled flag.
		if ("".equals(C2DMRegistrar.getRegistrationId(this))) {
			toggle.setSummary(BaseApplication.resources.getString(R.string.pushEmailMissing));
		}
		toggle.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean newState = Boolean.parseBoolean(newValue.toString());
				// Index 0 is this switch itself, so the loop starts at 1 and casts the rest to
				// notification entries. Turning off also gives them the statusOff summary.
				int count = pushNotificationsCategory.getPreferenceCount();
				for (int index = 1; index < count; index++) {
					PushNotificationPreference p = (PushNotificationPreference)pushNotificationsCategory.getPreference(index);
					p.setEnabled(newState);
					if (!newState) {
						p.setSummary(R.string.statusOff);
					} else {
						p.setSummary("");
					}
				}
				// sync to server
				Device activeDevice = DevicePushManager.getInstance().getActiveDevice();

				final ServiceManager drm= getBaseApp().getConnectionChecker();
				final UserAccount dm = drm.getConnectionSettings();
				final ServerFactory dr= drm.getLoginState();
				// Turning on refreshes the stored device id for the account's e-mail.
				if (newState) {
					PushPreferences.refreshDeviceId(AppPreferences.this, dm.getEmailValue());
				}
				else {
					// Turning off is refused while any primary alert names the active device among
					// its recipients: dialog 8 asks the user and the listener returns before
					// deactivating. Example: recipients "" and "42" with active device 42 show the
					// dialog, since empty ids are skipped before parsing. Otherwise the device is
					// marked inactive and the push settings are applied.
					if (activeDevice != null) {
						if (AppContext.getInstance().getDataSource().getPrimaryAlerts().size() > 0) {
							for (UserAlert alert : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
								for (String id : alert.getRecipients()) {
									if (!"".equals(id) && Integer.parseInt(id) == activeDevice.deviceId) {
										showDialog(8);
										return true;
									}
								}
							}
							activeDevice.isActive = false;
							PushPreferences.applyPushSettings(getApplicationContext(), dm.getEmailValue(), dr);
						}
						else
						{
							activeDevice.isActive = false;
							PushPreferences.applyPushSettings(getApplicationContext(), dm.getEmailValue(), dr);
						}
					}
				}
				return true;
			}
		});
		pushNotificationsCategory.addPreference(toggle);

		// The stored selection is a Base64-serialized List<String> of "id|flag" rows. A failed
		// decode leaves it null, which is handled like nothing stored.
		List<String> selection = null;
		String pushNotifs = settingsStore.getPushNotifs();
		try {
			if (pushNotifs != null) {
				selection = (List<String>)AppUtils.deserializeFromBase64(pushNotifs);
			}
		}
		catch (Exception ignored) {
			;
		}
		
		// Entries start with the statusOff summary when the master switch is off, and are then
		// disabled as well.
		String summary = "";
		if (!toggle.isSwitchOn()) {
			summary = getString(R.string.statusOff);
		}
		if (selection == null) {
			// No stored selection: one entry per visible item, with its default state. Every entry
			// gets the same key, pushNotificationsKey.
			for (MarketItem quote : AppContext.getInstance().getSnapshots()) {
				if (!quote.isVisible()) {
					continue;
				}
				PushNotificationPreference p = new PushNotificationPreference(this, quote, quote.isDefaultEnabled());
				p.setSummary(summary);

				p.setKey(pushNotificationsKey);
				OnPreferenceChangeListener listener = createPushToggleListener(p);

				p.setOnPreferenceChangeListener(listener);
				if (!toggle.isSwitchOn()) {
					p.setEnabled(false);
					p.setSummary(R.string.statusOff);
				}
				pushNotificationsCategory.addPreference(p);
			}
		} else {
			// Merge step: visible items missing from the stored rows are appended with their
			// default flag. Example: stored ["3|1"] with visible items 3 and 5, where 5 is off by
			// default, gives ["3|1", "5|0"]. Rows without a '|' are ignored.
			for (MarketItem quote : AppContext.getInstance().getSnapshots()) {
				boolean contains = false;
				for (String row : selection) {
					String[] keyValue = row.split("\\|");
					if (keyValue.length > 1) {
						if (Integer.parseInt(keyValue[0]) == quote.getId()) {
							contains = true;
						}
					}
				}
				if (!contains && quote.isVisible()) {
					selection.add(quote.getId() + "|" + (quote.isDefaultEnabled() ? 1 : 0));
				}
			}
			// Entries follow the row order, so stored items keep their order and new items come
			// last. Rows whose item is missing or hidden add nothing.
			for (String row : selection) {
				String[] keyValue = row.split("\\|");
				if (keyValue.length > 1) {
					MarketItem quote = AppContext.getInstance().getSnapshot(Integer.parseInt(keyValue[0]));
					if (quote != null && quote.isVisible()) {
						// A row flag of 1 turns the entry on; any other number leaves it off.
						PushNotificationPreference p = new PushNotificationPreference(this, quote, Integer.parseInt(keyValue[1]) == 1);
						// In this branch only id 1 receives a key and the other entries keep none.
						// In the no-selection branch, every entry shares pushNotificationsKey.
						if (quote.getId() == 1) {
							p.setKey("1");
						}
						OnPreferenceChangeListener listener = null;
						listener = createPushToggleListener(p);

						p.setOnPreferenceChangeListener(listener);
						p.setSummary(summary);
						if (!toggle.isSwitchOn()) {
							p.setEnabled(false);
							p.setSummary(R.string.statusOff);
						}
						pushNotificationsCategory.addPreference(p);
					}
				}
			}
		}
	}

	/**
	 * Builds the change listener for one notification entry. Every change stores the full
	 * selection through saveNotificationSettings with an "id|flag" mode; for example, turning item
	 * 7 on sends "7|1" for the stored device id. Item 1 differs: turning it on also refreshes the
	 * device id, and turning it off is refused with dialog 8 while a primary alert lists the
	 * stored device among its recipients.
	 */
	private OnPreferenceChangeListener createPushToggleListener(PushNotificationPreference p) {
		OnPreferenceChangeListener listener = null;
		if (p.notification.getId() == 1) {
   			listener = new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean newState = Boolean.valueOf(newValue.toString());
					PushNotificationPreference p = (PushNotificationPreference)preference;
					// When the store returns -1, saveNotificationSettings still saves locally but
					// skips PushSync.
					int deviceId = AppPreferences.this.settingsStore.getPushDeviceId(-1);
					if (newState) {
						saveNotificationSettings(p.notification.getId() + "|1", deviceId);
						PushPreferences.refreshDeviceId(getApplicationContext(), AppContext.getInstance().getDataSource().getEmailValue());
					}
					else {
						// Same recipient check as the master switch, but against the stored device
						// id; when it matches, nothing is saved.
						if (AppContext.getInstance().getDataSource().getPrimaryAlerts().size() > 0) {
							for (UserAlert alert : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
								for (String id : alert.getRecipients()) {
									if (!"".equals(id) && Integer.parseInt(id) == deviceId) {
										showDialog(8);
										return true;
									}
								}
							}
							saveNotificationSettings(p.notification.getId() + "|0", deviceId);
						}
						else {					
							saveNotificationSettings(p.notification.getId() + "|0", deviceId);
						}
					}
					return true;
				}
			};
		} 
		else {
	    	listener = new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean newState = Boolean.valueOf(newValue.toString());
					int deviceId = AppPreferences.this.settingsStore.getPushDeviceId(-1);
					PushNotificationPreference p = (PushNotificationPreference)preference;
					saveNotificationSettings(p.notification.getId() + "|" + (newState ? "1" : "0"), deviceId);
					return true;
				}
			};
		}
		return listener;
	}
	
	/**
	 * Paints the list's parent, or the list itself when it has no parent, with the start color of
	 * the current style. The theme listener calls this again after switching styles.
	 */
	private void applyListBackground() {
		View rootView = (View)getListView().getParent();
		if (rootView == null) {
			rootView = getListView();
		}
		ColorStyle uitheme = AppNavigator.getQuoteCache();
		rootView.setBackgroundColor(uitheme.startColor());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BaseApplication.applyLocale();
		super.onCreate(savedInstanceState);
		BaseApplication bapp = getBaseApp();
		final AppContext appStore = bapp.getAppManager();

		// When isNetworkAvailable() returns true, the activity only forwards to the app's default
		// activity and finishes; nothing below runs.
		if (appStore.isNetworkAvailable()) {
			Intent intent = new Intent();
			intent.setClass(this, bapp.getDefaultActivityClass());
			startActivity(intent);
			finish();
			return;
		}
		addPreferencesFromResource(R.xml.preferencesXml);

		applyListBackground();
		
		UserAccount account = bapp.getConnectionChecker().getConnectionSettings();
		// Settings are stored per account, keyed by the connection's e-mail.
		settingsStore = new PreferencesStore(this, account.getEmailValue());
		appPrefs = UserConfigStore.getPreferences(this);
		
		Bundle bundle = getIntent().getExtras();

		screenKey = null;

		if (bundle != null) {
			screenKey = bundle.getString("SCREEN_KEY");
			fromPrefs = bundle.getBoolean("fromPrefs");
		}
		// Bundle.getInt returns 0 for a missing key, so -1 survives only when the intent has no
		// extras at all. Otherwise the id, possibly 0, is looked up in the service wrapper.
		int itemId = -1;
		if (bundle != null) {
			itemId = bundle.getInt("itemId");
		}
		if (itemId != -1) {
			chartStudyRef = getBaseApp().getConnectionChecker().getServiceWrapper().get(itemId);
		}

		// Found here because both branches below use it.
		CheckBoxPreference checkboxPreference = (CheckBoxPreference)findPreference("askAddAlert");
		
		//Create categories
		final boolean isTrial = AppContext.getInstance().isEnabled();
		// When isEnabled() is false, the notification category is created and attached to its
		// screen. Otherwise both push screens are disabled and pushNotificationsCategory stays
		// null.
		if(!isTrial){
			pushNotificationsCategory = new PreferenceCategory(this);
			pushNotificationsCategory.setTitle(R.string.pushNotificationsTitle);
			PreferenceScreen pushNotificationsPref = (PreferenceScreen) findPreference(pushNotificationsKey);
			pushNotificationsPref.addPreference(pushNotificationsCategory);
		}else{
			PreferenceScreen pushNotificationsPref = (PreferenceScreen) findPreference(pushNotificationsKey);
			pushNotificationsPref.setEnabled(false);
			pushNotificationsPref.setSummary(R.string.notAvailable);
			
			PreferenceScreen pushDevicesPref = (PreferenceScreen) findPreference(pushDevicesKey);
			pushDevicesPref.setEnabled(false);
			pushDevicesPref.setSummary(R.string.notAvailable);
		}
		
		// Sub-screen mode: that screen becomes the root, only its parts are filled, and the method
		// returns before the general setup below. Fields such as signOutPref, pollingListPref and
		// the mode boxes therefore stay null in this mode.
		if (screenKey != null) {								// if some category is to be displayed
			setPreferenceScreen((PreferenceScreen)findPreference(screenKey));
			if (screenKey.equals(chartScreenKey)) {
				initChartPreferences();
				loadChartSettings(currentChartSettings());
			}
			if (screenKey.equals(alertSettingsKey)) {
				initAlertPreferences();
			}
			// The devices screen shows the device list, the notification category and the
			// current-device entry, so all three are filled here.
			if (screenKey.equals(pushDevicesKey)) {
				populatePushDevices();
				initPushNotifications(null);
				refreshPushCurrentDevice();
			}
			if (screenKey.equals(pushNotificationsKey)) {
				initPushNotifications(null);
			}
			if (screenKey.equals(pushCurrentDeviceKey)) {
				refreshPushCurrentDevice();
			}
			// The sync prompt appears on a fresh start only, not when the activity is recreated
			// from saved state.
			if (savedInstanceState == null) {
				promptSync();
			}
			return;
		}

		Preference marketsEntry = findPreference("Markets");
		marketsEntry.setTitle(getString(R.string.marketsTitle));

		CheckBoxPreference askToAddShortcut = (CheckBoxPreference)findPreference("askToAddShortcut");
		CheckBoxPreference superUserQuoteList = (CheckBoxPreference)findPreference("displaySuperUserQuoteLists");

		// Without the feature, the online-storage category is removed and the super-user quote
		// list option gets no listener.
		boolean trigger = bapp.hasFeature();

		if (!trigger) {
			PreferenceCategory manageCategory = (PreferenceCategory) findPreference("onlineStorage");
			getPreferenceScreen().removePreference(manageCategory);
		}
		
		CheckBoxPreference showNewsPref = (CheckBoxPreference) findPreference("showNewsInWk");
		// The stored news flag defaults to the app's tracking setting.
		showNewsPref.setChecked(settingsStore.isNewsInWk(getBaseApp().isTrackingEnabled()));
		// When isEnabled() is true, these entries are disabled with a notAvailable or
		// featureUnavailable summary. Otherwise each one gets its stored value and a listener that
		// writes back to settingsStore.
		if (appStore.isEnabled()) {
			PreferenceScreen alertPref = (PreferenceScreen)findPreference("PrefsAlertSettings");
			alertPref.setEnabled(false);
			alertPref.setSummary(R.string.featureUnavailable);
			marketsEntry.setEnabled(false);
			marketsEntry.setSummary(R.string.notAvailable);
			PreferenceScreen pushDevicesPref = (PreferenceScreen) findPreference("PrefsPushDevicesSettings");
			pushDevicesPref.setEnabled(false);
			pushDevicesPref.setSummary(R.string.notAvailable);
			
			showNewsPref.setChecked(false);
			showNewsPref.setEnabled(false);
			showNewsPref.setSummary(R.string.notAvailable);
			checkboxPreference.setEnabled(false);
			checkboxPreference.setSummary(R.string.notAvailable);
			
			askToAddShortcut.setEnabled(false);
			askToAddShortcut.setSummary(R.string.notAvailable);
			superUserQuoteList.setEnabled(false);
			superUserQuoteList.setSummary(R.string.notAvailable);
		} else {
			askToAddShortcut.setChecked(settingsStore.isShortcutPrompted());
			askToAddShortcut.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settingsStore.setShortcutPrompted(Boolean.valueOf(newValue.toString()).booleanValue());
					return true;
				}
			});
			if (trigger) {
				superUserQuoteList.setChecked(settingsStore.isSuperUserQuoteListShown());
				superUserQuoteList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						settingsStore.setSuperUserQuoteListShown(Boolean.valueOf(newValue.toString()).booleanValue());
						getBaseApp().getFlagDispatcher().notifyFlags(512);
						return true;
					}
				});
			}
			checkboxPreference.setChecked(settingsStore.isAskAddAlert(true));
			checkboxPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settingsStore.setAskAddAlert(Boolean.valueOf(newValue.toString()).booleanValue());
					return true;
				}
			});

			// The markets entry opens the workspace editor through the app's pending-action
			// mechanism.
			marketsEntry.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					openWorkspaceEditor();
					return true;
				}
			});
		}
		// Reads the new value by casting it to Boolean, unlike the other listeners, which parse
		// its string form.
		showNewsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean newValueAsBoolean = ((Boolean) newValue).booleanValue();
				settingsStore.setNewsInWk(newValueAsBoolean);
				return true;
			}
		});
				
		// take care of the Login category

		loginCategory = (PreferenceCategory) findPreference("categoryLogin");
		disconnectPref = findPreference("PrefsDisconnect");
		// The title follows the login state. Idle shows logInTitle; otherwise it shows
		// disconnectTitle while a background task exists and connectTitle when none does.
		if (getBaseApp().getConnectionChecker().getLoginState().isIdle()) {
			disconnectPref.setTitle(R.string.logInTitle);
		}
		else {
			if (BaseApplication.backgroundTask != null) {
				disconnectPref.setTitle(R.string.disconnectTitle);
			}
			else {
				disconnectPref.setTitle(R.string.connectTitle);
			}
		}
		disconnectPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// A new connect task starts only when none exists or the last one finished, so
				// repeated taps don't run two at once. Returning false leaves the click
				// unconsumed.
				if (disconnectTask == null || disconnectTask.getStatus() == AbstractAsyncTask.TaskStatus.FINISHED) {
					disconnectTask = new SwsConnectTask(disconnectPref, (BaseApplication)getApplication());
					disconnectTask.execute(appStore.getExecutor());
				}
				return false;
			}
		});

		ColorStyle colorfill = bapp.getColorStyle();
		final String server= bapp.getServerHost();
		String version= bapp.getVersionSuffix();

		Preference ver = findPreference("PrefsContact");
		// The summary is the server host followed by the version suffix, rendered through
		// Html.fromHtml in the style's fill color.
		ver.setSummary(Html.fromHtml(server + ":  " + "<font color=\"#" + colorfill.fillHex() + "\">" + version + "</font>"));
		ver.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Shows dialog 19, a list of apps that can handle a send intent.
				showDialog(19);
				return false;
			}
		});

		restoreDefaultsPref = findPreference("PrefsRestoreDefaults");
		restoreDefaultsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showDialog(12);
				return false;
			}
		});

		// Sized by the style count and filled by the loop further down in style order, so index i
		// of both arrays is style i.
		CharSequence[] entries = new CharSequence[AppContext.getInstance().getNetworkConfig().getStyles().size()];
		CharSequence[] entryValues = new CharSequence[AppContext.getInstance().getNetworkConfig().getStyles().size()];

		ListPreference languagePref = (ListPreference)findPreference("listLanguage");
		final ListPreference themePref = (ListPreference)findPreference("listTheme");
		autoCommCheckbox = (CheckBoxPreference)findPreference("prefsCheckboxAutoComm");
		streamingCheckbox = (CheckBoxPreference)findPreference("PrefsCheckboxStreaming");
		pollingCheckbox = (CheckBoxPreference)findPreference("PrefsCheckboxPolling");
        pollingListPref = (ListPreference)findPreference("prefsListPolling");
		signOutPref = findPreference("PrefsSignOut");
		changeAccountInfoPref = findPreference("ChangeAccountInfo");
		changePasswordPref = findPreference("ChangePassword");

		// Must follow the lookups above, since it writes into the mode boxes, the polling list and
		// the sign-out entry.
		syncLoginPrefs();

		String storedLanguage = settingsStore.getLanguage(getString(R.string.defaultLanguage));
		if (languagePref != null) {
			languagePref.setEntries(R.array.languageCodes);
			languagePref.setEntryValues(R.array.languageCodes);
			languagePref.setValue(storedLanguage);
			// The summary is the language named in itself plus its US-English display name;
			// "de_AT" gives "Deutsch (German (Austria))".
			Locale locale = parseLocale(storedLanguage);
			languagePref.setSummary(locale.getDisplayLanguage(locale) + " (" + locale.getDisplayName(Locale.US) + ")");
		}
		int counter = 0;
		for (ColorStyle uitheme: AppContext.getInstance().getNetworkConfig().getStyles()) {
			entries[counter] = getLanguageLabel(uitheme);
			entryValues[counter] = uitheme.getName();
			counter++;
		}
		// Index of the current style in the config, used both as the list's selected index and for
		// its summary.
		int idx = AppContext.getInstance().getNetworkConfig().indexOfStyle(AppNavigator.getQuoteCache());
		if (themePref != null) {
			themePref.setEntries(entries);
			themePref.setEntryValues(entryValues);
			themePref.setDefaultValue(idx);
			themePref.setValueIndex(idx);
			themePref.setSummary(entries[idx]);
		}

		// Polling box: tapping a box that is already checked returns false, so a checked box can't
		// be cleared by tapping it. Past that guard the box was unchecked, so the new value is
		// true. Polling is checked, streaming and auto are cleared, the interval list is enabled,
		// and the modes are stored as (auto false, streaming false, polling true). The login state
		// then gets mode 2, and a sync prompt may follow.
		pollingCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean n = Boolean.valueOf(newValue.toString()); //get polling mode
				boolean n2 = !n;
				boolean b = false;//turn off auto mode
				if (!n) {
					b = false;
				} else {
					b = false;
				}
				// Compares with the current state rather than the new value: a checked box means
				// the tap would clear it, which is refused.
				if(AppPreferences.this.pollingCheckbox.isChecked() == true){
					return false;
				}
				
				AppPreferences.this.streamingCheckbox.setChecked(n2);
				AppPreferences.this.autoCommCheckbox.setChecked(b);
				AppPreferences.this.pollingCheckbox.setChecked(n);
				AppPreferences.this.pollingListPref.setEnabled(n);
				settingsStore.setCommunicationModes(b, n2, n);

				getBaseApp().getConnectionChecker().getLoginState().setMode(2);

				promptSync();

				return true;
			}
		});

		// Auto box, same pattern. Once accepted, auto is checked, streaming and polling are
		// cleared and the interval list is disabled. The modes are stored as (true, false, false)
		// and the login state is set to mode 3.
		autoCommCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean n = Boolean.valueOf(newValue.toString());   //get auto mode
				boolean n2 = !n;
				boolean b = false;//turn off streaming
				if (!n) {
					b = false;
				} else {
					b = false;
				}
				if(AppPreferences.this.autoCommCheckbox.isChecked() == true){
					return false;
				}
				AppPreferences.this.autoCommCheckbox.setChecked(n);
				AppPreferences.this.streamingCheckbox.setChecked(b);
				AppPreferences.this.pollingCheckbox.setChecked(n2);
				AppPreferences.this.pollingListPref.setEnabled(n2);
				settingsStore.setCommunicationModes(n, b, n2);

				getBaseApp().getConnectionChecker().getLoginState().setMode(3);

				promptSync();

				return true;
			}
		});

		// Streaming box, same pattern. Streaming is checked, auto and polling are cleared and the
		// interval list is disabled. The modes are stored as (false, true, false) and the login
		// state is set to mode 1.
		streamingCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean n = Boolean.valueOf(newValue.toString()); //get streaming mode
				boolean n2 = !n; 
				boolean b = false;//turn off auto mode
				if (!n) {
					b = false;
				} else {
					b = false;
				}
				if(AppPreferences.this.streamingCheckbox.isChecked() == true){
					return false;
				}
				AppPreferences.this.streamingCheckbox.setChecked(n);
				AppPreferences.this.autoCommCheckbox.setChecked(b);
				AppPreferences.this.pollingCheckbox.setChecked(n2);
				AppPreferences.this.pollingListPref.setEnabled(n2);
				settingsStore.setCommunicationModes(b, n, n2);

				getBaseApp().getConnectionChecker().getLoginState().setMode(1);

				promptSync();

				return true;

			}
		});
   
        // Interval in minutes: the summary shows it with minutesSuffix, and the value is stored
        // and applied as the login state's refresh interval. For example, "5" gives the summary
        // "5" plus the suffix and a refresh interval of 5.
        pollingListPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		preference.setSummary(newValue.toString()+ getString(R.string.minutesSuffix));
        		int poll = Integer.valueOf(newValue.toString());
        		pollingListPref.setValue(newValue.toString());
        		settingsStore.setPollingInterval(poll);
        		getBaseApp().getConnectionChecker().getLoginState().setRefreshInterval(poll);

        		promptSync();

        		return true;
        	}
        });

		if (languagePref != null) {
			languagePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Clears the news monitor's state first. The language then goes to the app,
					// the per-account store, the shared preferences and AppNavigator, in that
					// order.
					NewsMonitor.clearState();
					String lang= newValue.toString();
					BaseApplication.setLanguage(lang);
					settingsStore.setLanguage(lang);
					appPrefs.edit().putString("language", lang).commit();
					AppNavigator.currentKey = lang;
					FlagDispatcher.getInstance().notifyFlags(18);
					return true;
				}
			});
		}

		if (themePref != null) {
			themePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Position of the chosen style name among the list values; the same index
					// selects the style and is stored as the theme.
					int selected = themePref.findIndexOfValue(newValue.toString());
					AppNavigator.setQuoteCache(AppContext.getInstance().getNetworkConfig().getStyleAt(selected));
					applyListBackground();
			        // The store write runs on a separate thread so the UI doesn't wait for it;
			        // selected is captured as the stored index.
			        new Thread(new Runnable() {
			        	public void run() {
			        		settingsStore.setLookTheme(selected);
			        	}
			        }).start();
	
					// When isEnabled() is true this prompts for sync; otherwise the flag
					// dispatcher is notified with 6.
					if(appStore.isEnabled()){
						promptSync();
					}
					else {
						FlagDispatcher.getInstance().notifyFlags(6);
					}
					themePref.setSummary(getLanguageLabel(AppNavigator.getQuoteCache()));
					applyListBackground();
					return true;
				}
			});
		}

		signOutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				confirmSignOut();
				return true;
			}
		});

		// With a known e-mail, both account entries open the registration activity with a type
		// extra. Without one, they are removed from the login category. changePasswordPref may be
		// absent from the tree, hence its null checks.
		if (AppContext.getInstance().getDataSource().getEmailValue() != null) {

			changeAccountInfoPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(AppPreferences.this, AppContext.getInstance().getSettings().getRegistrationActivityClass());
					intent.putExtra("etRegType", LoginTypes.CHANGE_ACCOUNT_INFO);
					startActivity(intent);
					overridePendingTransition(R.anim.enterAnim, 0);
					return true;
				}
			});

			if (changePasswordPref != null) {
				changePasswordPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(AppPreferences.this, AppContext.getInstance().getSettings().getRegistrationActivityClass());
						intent.putExtra("etRegType", LoginTypes.CHANGE_PASSWORD);
						startActivity(intent);
						overridePendingTransition(R.anim.enterAnim, 0);
						return true;
					}
				});
			}
		} else {
			loginCategory.removePreference(changeAccountInfoPref);
			if (changePasswordPref != null) {
				loginCategory.removePreference(changePasswordPref);
			}
		}
	}

	/**
	 * Doesn't start the editor here; an ActivityLauncher is handed to the app as its pending
	 * action.
	 */
	private void openWorkspaceEditor() {
		Intent intent = new Intent(this, EditWorkspacesActivity.class);
		ActivityLauncher pa = new ActivityLauncher(this, intent, 0, 0, false);
		getBaseApp().setPendingAction(pa);
	}

	/**
	 * When signed in, asks for confirmation with signOutTitle; otherwise goes straight to the main
	 * activity for the stored e-mail.
	 */
	private void confirmSignOut() {
		if(session.isLoggedIn()){
			new ConfirmDialog(this, appCore, session).showMessage(getString(R.string.signOutTitle), R.string.confirmButton, R.string.cancelButton);
		}else {
			ConfigLoader.launchMainActivity(AppPreferences.this, session.getEmailValue());	
		}
	}
	
	/**
	 * Looks up a string resource named after the lowercased style name, so style "Dark" looks for
	 * "dark". getIdentifier returns 0 when no such resource exists, and then the raw name is used.
	 */
	private static String getLanguageLabel(ColorStyle uitheme) {
		int themeNameId = BaseApplication.resources.getIdentifier(uitheme.getName().toLowerCase(), "string", AppNavigator.appContext.getPackageName());
		if (themeNameId != 0) {
			return BaseApplication.resources.getString(themeNameId);
		}
		else {
			return uitheme.getName();
		}
	}

	/**
	 * Shows the sync confirmation only when appCore.isEnabled() is true; otherwise does nothing.
	 */
	private void promptSync() {
		if (!appCore.isEnabled()) {
			return;
		}

		new ConfirmDialog(this, appCore, session).showMessage(getString(R.string.syncTitle), R.string.loginRequired, R.string.laterButton);
	}

	/**
	 * Reads the stored communication settings with these defaults: auto off, streaming off,
	 * polling on, push on and a 1-minute interval. It shows them and writes the combined values
	 * back, so the defaults become stored values on first use. Without an e-mail, push is forced
	 * off and the sign-out entry reads loginRequired.
	 */
	private void syncLoginPrefs() {
		boolean auto = settingsStore.isAutoEnabled(false);
		boolean streaming = settingsStore.isStreamingEnabled(false);
		boolean polling = settingsStore.isPollingEnabled(true);
		boolean push = settingsStore.isPushEnabled(true);
		final UserAccount session = getBaseApp().getConnectionChecker().getConnectionSettings();
		if (session.getEmailValue() == null) {
			signOutPref.setTitle(getString(R.string.loginRequired));
			push = false;
		}
		else {
			signOutPref.setSummary(session.getEmailValue());
			signOutPref.setTitle(getString(R.string.signOutLabel));
		}
		int pollMins = settingsStore.getPollingInterval(1);
	    // Selects the list entry whose value equals the stored minutes; for example, 1 selects the
	    // value "1".
	    pollingListPref.setValueIndex(pollingListPref.findIndexOfValue(String.valueOf(pollMins)));
		autoCommCheckbox.setChecked(auto);
		streamingCheckbox.setChecked(streaming);
		pollingCheckbox.setChecked(polling);
		pollingListPref.setEnabled(polling);
		pollingListPref.setSummary(pollMins + getString(R.string.minutesSuffix));

		settingsStore.setCommunicationSettings(auto, streaming, polling, push, pollMins);
	}

	/**
	 * Restarts with the same intent, so SCREEN_KEY, itemId and fromPrefs carry over. finish comes
	 * first, and the no-animation flag hides the swap.
	 */
	public void restartActivity() {
		Intent intent = getIntent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		finish();
		startActivity(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getBaseApp().setWindowFocused(hasFocus);
	}

	@Override
	protected void onResume() {
		Activity activity = getParent();

		// A hosting TabContainer refreshes itself, if needed, each time this screen resumes.
		if (activity instanceof TabContainer) {
			TabContainer    tc = (TabContainer)activity;
			
			tc.refreshIfChanged();
		}
		BaseApplication.statistics.trackActivity(this);
		// Dialog 4 comes from BaseApplication.createPushDialog with AppNavigator's saved state; as
		// a managed dialog, it is created once and shown again on later resumes.
		showDialog(4);

		// The screen registers with AppNavigator before super.onResume and with the app after it.
		// onPause and onStop clear the top entry only while it still points here.
		AppNavigator.setTopActivity(this);
		AppNavigator.currentActivity = this;

		super.onResume();
		getBaseApp().setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		if (AppNavigator.getTopActivity() == this) {
			AppNavigator.setTopActivity((Activity)null);
		}
		getBaseApp().clearCurrentActivity(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		getBaseApp().clearCurrentActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// A running restore-defaults task is cancelled when the screen stops.
		if (restoreTask != null) {
			restoreTask.cancel();
		}
		if (AppNavigator.getTopActivity() == this) {
			AppNavigator.setTopActivity((Activity)null);
		}
		super.onStop();
	}

	private BaseApplication getBaseApp() {
		return (BaseApplication)getApplication();
	}

	/**
	 * Rebuilds chartBundle.studies from the study entries and copies the time scale from the list;
	 * does nothing until the chart screen is set up. The array is sized by all study entries, and
	 * entries without a study are skipped, leaving nulls at the end. For example, three entries
	 * with the middle one empty give [first, third, null].
	 */
	private void saveStudyPreferences() {
		if (chartBundle != null && studyCategory != null) {
			int count = studyCategory.getPreferenceCount();
			List<StudyPreference> preferences = new ArrayList<StudyPreference>();
			for (int i = 0; i < count; ++i) {
				Preference preference = studyCategory.getPreference(i);
				if (preference instanceof StudyPreference) {
					preferences.add((StudyPreference)preference);
				}
			}
			chartBundle.studies = new SerializableStudyBundle[preferences.size()];
			int i = 0;
			for (StudyPreference preference : preferences) {
				if (preference.study == null) {
					continue;
				}
				// save editboxes if any
				if (preference.scrollView != null) {
					// Before serializing, each EditText's focus listener is fired with its current
					// focus, so typed values are pushed into the study.
					ViewGroup vg = (ViewGroup)preference.scrollView.getChildAt(0);
					for (int j = 0; j < vg.getChildCount(); ++j) {
						View c = vg.getChildAt(j);
						if (c instanceof EditText) {
							c.getOnFocusChangeListener().onFocusChange(c, c.hasFocus());
						}
					}
				}
				chartBundle.studies[i] = preference.study.toBundle();
				++i;
			}
			chartBundle.timeScale = Integer.parseInt(timeScalePref.getValue());
		}
	}
	
	@Override
	public void onBackPressed() {
		// Coming from the full settings screen, back reopens it without extras, so the whole tree
		// shows, and returns before any chart edits are saved.
		if (fromPrefs) {
			Intent intent = new Intent();
			intent.setClass(this, AppPreferences.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			return;
		}
		// Chart edits are saved only if the chart screen was set up. They go to the quote's chart,
		// with FullQuoteActivity flagged to reload, or are saved as the default chart.
		if (chartBundle != null && studyCategory != null) {
			saveStudyPreferences();
			if (chartStudyRef != null) {
				ChartSettings.getInstance().saveChart(chartStudyRef, chartBundle);
				FullQuoteActivity.needsReload = true;
			}
			else {
				ChartSettings.getInstance().saveDefaultChart(chartBundle);
			}
		}
		super.onBackPressed();
		overridePendingTransition(0, R.anim.exitAnim);
	}

	/**
	 * Fills the contact category from the stored Base64 vector. With nothing stored, it adds one
	 * device contact for the active device, if there is one.
	 */
	public void loadContacts() {
		Vector<AlertContact> savedVector = null;
		String str = settingsStore.getDefaultAlertContacts();

		if (str != null) {
			savedVector = (Vector<AlertContact>)AppUtils.deserializeFromBase64(str);
		}

		if (savedVector == null) {
			Device activeDevice = DevicePushManager.getInstance().getActiveDevice();
			if (activeDevice != null) {
				alertContactsCategory.addPreference(new ContactPreference(this, new AlertContact(ContactFields.DEVICE, activeDevice)));
			}
			return;
		}
		for (AlertContact contact : savedVector) {
			ContactPreference preference = new ContactPreference(this, contact);
			alertContactsCategory.addPreference(preference);
		}
	}

	/**
	 * Work runs on a new thread. Each view's validate call is posted to the main handler, since
	 * views are used on that thread, while the worker waits for the answer.
	 */
	public synchronized void startContactSync(boolean restart) {
		// validates every contact view and stores the contacts when all are valid and distinct
		syncThread = new Thread(new Runnable() {
			// Written by the posted validation and read by the worker after wait returns; reset to
			// true before each view.
			boolean valid;

			public void run() {
				SharedPreferences prefs = QuoteListSaver.getPreferencesFor(BaseApplication.appContext, AppContext.getInstance().getDataSource().getEmailValue());
				// A pending cancel is consumed before any work starts.
				if (syncCancelled) {
					syncCancelled = false;
					return;
				}
				Vector<AlertContact> savedContacts = new Vector<AlertContact>();

				int ln = contactViews.size();

				for (int i = 0; i < ln; i++) {
					final ContactView view = contactViews.get(i);
					final Object creationLock = new Object();
					valid = true;
					// The worker posts while holding the lock, and the posted code must take the
					// same lock, which wait releases. So notify can't run before the worker is
					// waiting.
					synchronized (creationLock) {
						BaseApplication.mainHandler.post(new Runnable() {
							public void run() {
								synchronized (creationLock) {
									if (!view.validate(true, true)) {
										valid = false;
										creationLock.notify();
										return;
									}
									creationLock.notify();
								}
							}
						});
						try {
							creationLock.wait();
						}
						catch (InterruptedException ex) {
							ex.printStackTrace();
							return;
						}
					}
					if (syncCancelled) {
						syncCancelled = false;
						return;
					}
					if (!valid) {
						return;
					}
					// Vector.contains compares with equals. A contact already taken by an earlier
					// view stops the save and shows a toast with its e-mail.
					if (savedContacts.contains(view.getSelectedContact())) {
						BaseApplication.mainHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(AppPreferences.this, BaseApplication.resources.getString(R.string.contactNotFoundMessage, view.getSelectedContact().getEmail()), Toast.LENGTH_LONG).show();
							}
						});
						return;
					}
					savedContacts.add(view.getSelectedContact());
				}
				// Reached only when every view validated and no contact repeats; the vector is
				// stored Base64-encoded under DEFAULT_ALERT_CONTACTS in the account's preferences.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("DEFAULT_ALERT_CONTACTS", StringUtils.serializeToBase64(savedContacts));
				editor.commit();
			}
		});
		syncThread.start();
   };

   	/**
   	 * Creates the managed dialogs shown by this screen.
   	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		// One CustomDialog is made on every call but returned only by the cases that use it.
		// selectedAccountIndex is reset so the remove-tab dialog starts at the first tab.
		CustomDialog dialog = new CustomDialog(this);
		int counter = 0;
		CharSequence[] entries;
		CharSequence[] entryValues;
		selectedAccountIndex = 0;

		switch (dialogId) {
			case 4: {
				return BaseApplication.createPushDialog(AppNavigator.savedState, this);
			}
			case 8: {
				// Shown when a push device still receives alerts. It is not cancelable, so one of
				// the two buttons decides the switch state.
				dialog.setCancelable(false);
				dialog.setMessage(BaseApplication.resources.getString(R.string.pushDeviceInUseMessage));
				dialog.setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.confirmButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ServiceManager drm = getBaseApp().getConnectionChecker();
						UserAccount dm = drm.getConnectionSettings();
						ServerFactory dr = drm.getLoginState();
						// Confirm: turns the master switch off and runs its listener with false,
						// then applies the push settings.
						SwitchPreference toggle = (SwitchPreference)pushNotificationsCategory.findPreference(pushEnableKey);
						toggle.setSwitchOn(false);
						toggle.getOnPreferenceChangeListener().onPreferenceChange(toggle, false);
						PushPreferences.applyPushSettings(getApplicationContext(), dm.getEmailValue(), dr);
					}
				});
				dialog.setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.cancelButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						((SwitchPreference)pushNotificationsCategory.findPreference(pushEnableKey)).setSwitchOn(true);
						// Cancel: turns the master switch back on and runs its listener with true,
						// then refreshes the device id.
						SwitchPreference toggle = (SwitchPreference)pushNotificationsCategory.findPreference(pushEnableKey);
						toggle.setSwitchOn(true);
						toggle.getOnPreferenceChangeListener().onPreferenceChange(toggle, true);
						PushPreferences.refreshDeviceId(getApplicationContext(), AppContext.getInstance().getDataSource().getEmailValue());
					}
				});
				return dialog;
			}
			case 10: {
				// Untitled, non-cancelable progress dialog showing progressMessage.
				MessageProgressDialog progressDialog = new MessageProgressDialog(this);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setMessage(BaseApplication.resources.getString(R.string.progressMessage));
				progressDialog.setCancelable(false);
				return progressDialog;
			}
			case 12: {
				dialog.setTitle(R.string.restoreDefaultsTitle);
				dialog.setMessage(getResources().getString(R.string.restoreDefaultsMessage));

				dialog.setButtonFromResource(DialogInterface.BUTTON_POSITIVE,
											 R.string.confirmButton,
											 new DialogInterface.OnClickListener() {
					/**
					 * <code>OnClickListener</code> - on OK button clicked
					 *
					 * @param dialogInterface <code>DialogInterface</code>
					 * @param i The identifier of the button that was clicked
					 */
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The task is kept in restoreTask so onStop can cancel it; it runs on the
						// app's executor.
						restoreTask = new RestoreDefaultsTask(AppPreferences.this);
						restoreTask.execute(appCore.getExecutor());
					}
				});

				dialog.setButtonFromResource(DialogInterface.BUTTON_NEGATIVE, R.string.cancelButton, new DialogInterface.OnClickListener() {
					/**
					 * <code>OnClickListener</code> - on Cancel button clicked
					 *
					 * @param dialogInterface <code>DialogInterface</code>
					 * @param i The identifier of the button that was clicked
					 */
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});

				dialog.show();
				return dialog;
			}

			case 14: {
				// Labels and values follow the style list order, so the tapped position passed to
				// getStyleAt matches the label shown.
				entries = new CharSequence[AppContext.getInstance().getNetworkConfig().getStyles().size()];
				entryValues = new CharSequence[AppContext.getInstance().getNetworkConfig().getStyles().size()];
				for (ColorStyle uitheme: AppContext.getInstance().getNetworkConfig().getStyles()) {
					entries[counter] = getLanguageLabel(uitheme);
					entryValues[counter] = uitheme.getName();
					counter++;
				}
				int idx = AppContext.getInstance().getNetworkConfig().indexOfStyle(AppNavigator.getQuoteCache());
				final ListPreference listPreference = (ListPreference)findPreference("listTheme");
				// The theme entry's platform list dialog is closed if open, so only this one is
				// visible.
				if (listPreference.getDialog() != null) {
					listPreference.getDialog().dismiss();
				}
				final ColoredArrayAdapter ap = new ColoredArrayAdapter(this, android.R.layout.simple_list_item_single_choice, entries);
				dialog.setTitle(BaseApplication.resources.getString(R.string.themeTitle));
				dialog.setAdapter(ap, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ListPreference listPreference = (ListPreference)findPreference("listTheme");
						if (listPreference.getOnPreferenceChangeListener() != null) {
							// Passes the chosen style's name to the theme entry's own listener,
							// the same path as a normal list change.
							listPreference.getOnPreferenceChangeListener().onPreferenceChange(
									listPreference,
									AppContext.getInstance().getNetworkConfig().getStyleAt(which).getName()
							);
						}
						dialog.dismiss();
					}
				});
				// Marks the current style; onPrepareDialog marks it again on each later showing.
				dialog.setCheckedItem(idx);
				return dialog;
			}

			case 15: {
				// Polling interval labels and values from the list entry; the tapped value goes to
				// its listener, so value "5" sets a 5-minute interval.
				final CharSequence[] entries2 = pollingListPref.getEntries();
				final CharSequence[] pollingValues = pollingListPref.getEntryValues();
				if (pollingListPref.getDialog() != null) {
					pollingListPref.getDialog().dismiss();
				}
				final ColoredArrayAdapter ap2 = new ColoredArrayAdapter(this, android.R.layout.simple_list_item_single_choice, entries2);
				dialog.setTitle(BaseApplication.resources.getString(R.string.pollingTitle));
				dialog.setAdapter(ap2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (pollingListPref.getOnPreferenceChangeListener() != null) {
							pollingListPref.getOnPreferenceChangeListener().onPreferenceChange(
									pollingListPref,
									pollingValues[which]
							);
						}
						dialog.dismiss();
					}
				});
				dialog.setCheckedItem(pollingListPref.findIndexOfValue(pollingListPref.getValue()));
				return dialog;
			}

			case 19: {
				// Send intent with type "plain/text". Apps are queried before the extras are
				// added; extras play no part in matching.
				final Intent contactIntent = new Intent(Intent.ACTION_SEND);
				contactIntent.setType("plain/text");


				final List<ResolveInfo> sendApps = getPackageManager().queryIntentActivities(contactIntent, 0);

				contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getBaseApp().getVersionSuffix()});
				contactIntent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.resources.getString(R.string.contactSubject));

				// Keeps only apps whose label contains "mail", case-sensitive. Walking from the
				// end keeps lower indexes valid while entries are removed.
				for (int i = (sendApps.size() - 1); i >= 0; i--) {
					String label = sendApps.get(i).loadLabel(getPackageManager()).toString();
					if (!label.contains("mail")) {
						sendApps.remove(i);
					}
				}

				dialog.setTitle(getBaseApp().getServerHost());

				dialog.setAdapter(new ResolveInfoAdapter(this, R.layout.resolveItemLayout, sendApps), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The tapped app's activity is set as the explicit component, so the
						// intent goes straight to it.
						String selectedClass = sendApps.get(which).activityInfo.name;
						String selectedPackage = sendApps.get(which).activityInfo.packageName;
						contactIntent.setComponent(new ComponentName(selectedPackage, selectedClass));

						startActivity(contactIntent);
						dialog.dismiss();
					}
				});
                return dialog;
        	}

			case 16: {
				// Chart type names and values from resources; the tapped position maps to the same
				// index in both arrays.
				CharSequence[] entries3 = BaseApplication.resources.getStringArray(R.array.chartTypeNames);
				final CharSequence[] entryValues2 = BaseApplication.resources.getStringArray(R.array.chartTypeValues);
				if (chartTypePref.getDialog() != null) {
					chartTypePref.getDialog().dismiss();
				}
				final ColoredArrayAdapter ap3 = new ColoredArrayAdapter(this, android.R.layout.simple_list_item_single_choice, entries3);
				dialog.setTitle(chartTypePref.getTitle());
				dialog.setAdapter(ap3, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (chartTypePref.getOnPreferenceChangeListener() != null) {
							chartTypePref.getOnPreferenceChangeListener().onPreferenceChange(
									chartTypePref,
									entryValues2[which]
							);
						}
						dialog.dismiss();
					}
				});
				dialog.setCheckedItem(chartTypePref.findIndexOfValue(chartTypePref.getValue()));
				return dialog;
			}

			case 17: {
				CharSequence[] timeFrames = BaseApplication.resources.getStringArray(R.array.timeScaleNames);
				CharSequence[] timeScales = BaseApplication.resources.getStringArray(R.array.timeScaleValues);
				// When the profile has a grid, only time scales listed in its comma-separated
				// string are offered. Wrapping both sides in commas matches whole tokens: with
				// "1,15,60", the search for "5" looks for ",5," in ",1,15,60," and fails, although
				// "15" contains "5". Names and values are filtered together so they stay aligned.
				if (AppContext.getInstance().getProfile().getGrid() != null) {
					String feedsFilter = AppContext.getInstance().getProfile().getGrid().getAll();
					feedsFilter = "," + feedsFilter + ",";
					ArrayList<CharSequence> l = new ArrayList<CharSequence>();
					ArrayList<CharSequence> t = new ArrayList<CharSequence>();
					int i = 0;
					for (CharSequence l2 : timeScales) {
						if (feedsFilter.contains("," + timeScales[i] + ",")) {
							l.add(timeScales[i]);
							t.add(timeFrames[i]);
						}
						i++;
					}
					timeScales = new CharSequence[l.size()];
					timeFrames = new CharSequence[l.size()];
					i = 0;
					for (CharSequence l2 : l) {
						timeScales[i] = l2;
						timeFrames[i] = t.get(i);
						i++;
					}
				}
				if (timeScalePref.getDialog() != null) {
					timeScalePref.getDialog().dismiss();
				}
				final ColoredArrayAdapter ap3 = new ColoredArrayAdapter(this, android.R.layout.simple_list_item_single_choice, timeFrames);
				dialog.setTitle(timeScalePref.getTitle());
				// Final copy of the possibly filtered values for the click handler.
				final CharSequence[] timeScales2 = timeScales;
				dialog.setAdapter(ap3, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (timeScalePref.getOnPreferenceChangeListener() != null) {
							timeScalePref.getOnPreferenceChangeListener().onPreferenceChange(
									timeScalePref,
									timeScales2[which]
							);
						}
						dialog.dismiss();
					}
				});
				dialog.setCheckedItem(timeScalePref.findIndexOfValue(timeScalePref.getValue()));
				return dialog;
			}

			case 21: {
				// New-tab dialog. A blank name shows a toast, and a name already used by an
				// instrument returns silently. Otherwise a workspace with the profile's format
				// fields is added to the session and the tabs are rebuilt. With a known e-mail,
				// the workspaces and group are then saved, and save errors are only logged.
				final InputDialog inputDialog = new InputDialog(this);
				inputDialog.setHint(BaseApplication.resources.getString(R.string.newTabTitle));
				inputDialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.resources.getString(R.string.saveButton), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = inputDialog.getText();
						if (name.trim().length() == 0) {
							Toast.makeText(AppPreferences.this, R.string.enterNameMessage, Toast.LENGTH_LONG).show();
							return; 
						}
						AppContext context = AppContext.getInstance();
						if (context.getInstrument(name) != null) {
							return;
						}
						QuoteGroup group = new QuoteGroup(name, true, false);
						Workspace workspace = new Workspace(group);
						ViewSettings properties = context.getProfile().getFormatSettings();
						workspace.addItemsByType(properties.getIds(), properties, context.getSettings().getFieldCodes());
						group.setAlias(context.getLanguageCode());
						workspace.resetChanges();
						context.getSession().addWorkspace(workspace);

						EditableTabActivity.populateTabs(AppNavigator.getTabItems(), true, AppPreferences.this);
						FlagDispatcher.getInstance().notifyFlags(8);

						if (AppContext.getInstance().getDataSource().getEmailValue() != null && AppNavigator.appContext != null) {
							QuoteListSaver storage = new QuoteListSaver(getApplicationContext(), AppContext.getInstance().getDataSource().getEmailValue());
							try {
								CodeMap ref = context.getSettings().getFieldCodes();
									storage.saveWorkspacesWithRefs(context.getSession(), false, ref);
									storage.saveGroup(workspace.getWorkspaceGroup(), AppContext.getInstance().isEnabled());
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Exception while saving the workspace.", e);
							}
						}
					}
				});
				inputDialog.setButton(DialogInterface.BUTTON_NEUTRAL, BaseApplication.resources.getString(R.string.dismissButton), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				return inputDialog;
			}

			case 22: {
				// Remove-tab dialog: lists pinned groups by caption, or by id when there is no
				// caption, and maps each title to its position in the session. When a title
				// repeats, the last position wins.
				List<String> l = new ArrayList<String>();
				final Hashtable<String, Integer> positionByTitle = new Hashtable<String, Integer>();
				FeedManager feeds = AppContext.getInstance().getSession();
				for (int i = 0; i < feeds.getCount();i++) {
					WorkspaceBase ws = feeds.getFeedRefAt(i);
					QuoteGroup qg = ws.getBasicWorkspace();
					if (qg.isPinned()) {
						l.add(qg.getCaption() != null ? qg.getCaption() : qg.getId());
						positionByTitle.put(qg.getCaption() != null ? qg.getCaption() : qg.getId(), i);
					}
				}
				// No pinned tabs: a toast is shown and null is returned, so no dialog appears.
				if (l.size() == 0) {
					Toast.makeText(this, R.string.noTabsAvailable, Toast.LENGTH_LONG).show();
					return null;
				}

				final List<String> titles = l;
				final ColoredArrayAdapter adapter = new ColoredArrayAdapter(this, android.R.layout.simple_list_item_single_choice, new ArrayList<CharSequence>(l));
				dialog.setTitle(BaseApplication.resources.getString(R.string.selectTabTitle));
				dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A tap only records the position; the save button performs the removal.
						selectedAccountIndex = which;
					}
				});
				dialog.setButtonFromResource(DialogInterface.BUTTON_POSITIVE, R.string.saveButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							FeedManager feeds = AppContext.getInstance().getSession();
							// The dialog is reused between showings, so titles and positions are
							// listed again from the session before removing.
							listPinnedTabs(feeds, titles, positionByTitle);
							WorkspaceBase ws = feeds.removeAt(positionByTitle.get(titles.get(selectedAccountIndex)).intValue());
							QuoteGroup qg= ws.getBasicWorkspace();
							EditableTabActivity.populateTabs(AppNavigator.getTabItems(), true, AppPreferences.this);
							FlagDispatcher.getInstance().notifyFlags(8);
							if (AppContext.getInstance().getDataSource().getEmailValue() != null && AppNavigator.appContext != null) {
								QuoteListSaver storage = new QuoteListSaver(getApplicationContext(), AppContext.getInstance().getDataSource().getEmailValue());
								try {
									storage.saveWorkspacesWithRefs(appCore.getSession(), false, appCore.getSettings().getFieldCodes());
									storage.removeWorkspace(qg.getId(), AppContext.getInstance().isEnabled());
								} catch (Exception e) {
									logger.log(Level.SEVERE, "", e);
								}
							}
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "Exception while removing the tab.", e);
						}
						// Removed so the next showing builds a fresh list.
						removeDialog(dialogId);
					}
				});
				dialog.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.dismissButton, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				return dialog;
			}

			case 25: {
				ListPreference listPreference = (ListPreference)findPreference("listLanguage");
				String[] languageCodes = BaseApplication.resources.getStringArray(R.array.languageCodes);
				// counter is still 0 from the top of the method, so counter and index step through
				// the codes together.
				String[] labels = new String[languageCodes.length];
				int index = 0;
				while (counter < languageCodes.length) {
					Locale locale = parseLocale(languageCodes[counter]);
					// Same label form as the language summary built in onCreate.
					labels[index] = locale.getDisplayLanguage(locale) + " (" + locale.getDisplayName(Locale.US) + ")";
					counter++;
					index++;
				}
				final ColoredArrayAdapter adapter = new ColoredArrayAdapter(this, android.R.layout.simple_list_item_single_choice, labels);
				dialog.setTitle(BaseApplication.resources.getString(R.string.languageTitle));
				dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ListPreference listPreference = (ListPreference)findPreference("listLanguage");
						if (listPreference.getOnPreferenceChangeListener() != null) {
							listPreference.getOnPreferenceChangeListener().onPreferenceChange(
									listPreference,
									BaseApplication.resources.getStringArray(R.array.languageCodes)[which]
							);
						}
						dialog.dismiss();
					}
				});
				// indexOfLanguage falls back to 0 for an unknown code.
				dialog.setCheckedItem(indexOfLanguage(listPreference.getValue()));
				return dialog;
			}

			case 26: {
				// Rename-tab dialog with the same pinned-tab listing as dialog 22; a tap opens an
				// input dialog prefilled with the current caption or id.
				List<String> l = new ArrayList<String>();
				final Hashtable<String, Integer> positionByTitle = new Hashtable<String, Integer>();
				FeedManager feeds = AppContext.getInstance().getSession();
				for (int i = 0; i < feeds.getCount();i++) {
					WorkspaceBase ws = feeds.getFeedRefAt(i);
					QuoteGroup qg = ws.getBasicWorkspace();
					if (qg.isPinned()) {
						l.add(qg.getCaption() != null ? qg.getCaption() : qg.getId());
						positionByTitle.put(qg.getCaption() != null ? qg.getCaption() : qg.getId(), i);
					}
				}
				if (l.size() == 0) {
					Toast.makeText(this, R.string.noTabsToRename, Toast.LENGTH_LONG).show();
					return null;
				}
				final ColoredArrayAdapter adapter = new ColoredArrayAdapter(this, android.R.layout.simple_list_item_1, new ArrayList<CharSequence>(l));
				final List<String> titles = l;
				dialog.setTitle(BaseApplication.resources.getString(R.string.renameTabTitle));
				dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface adialog, int which) {
						listPinnedTabs(appCore.getSession(), titles, positionByTitle);
						WorkspaceBase ws = appCore.getSession().getFeedRefAt(positionByTitle.get(titles.get(which)).intValue());
						final QuoteGroup qg= ws.getBasicWorkspace();
						InputDialog dialog = new InputDialog(AppPreferences.this);
						dialog.setHint(BaseApplication.resources.getString(R.string.renameHint));
						dialog.setTitle(R.string.renameDialogTitle);
						final InputDialog renameDialog = dialog;
						renameDialog.setText(qg.getCaption() != null ? qg.getCaption() : qg.getId());
						renameDialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.resources.getString(R.string.saveButton), new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String name = renameDialog.getText();
								// Unlike the new-tab dialog, only an empty name is refused; a name
								// made of spaces is accepted.
								if (name.length() == 0) {
									Toast.makeText(AppPreferences.this, R.string.enterNameMessage, Toast.LENGTH_LONG).show();
									return; 
								}
								// The caption changes on the group itself. The tabs are then
								// rebuilt and, with a known e-mail, the workspaces are saved.
								qg.setCaption(name); 
								EditableTabActivity.populateTabs(AppNavigator.getTabItems(), true, AppPreferences.this);
								FlagDispatcher.getInstance().notifyFlags(8);

								if (AppContext.getInstance().getDataSource().getEmailValue() != null && AppNavigator.appContext != null) {
									QuoteListSaver storage = new QuoteListSaver(getApplicationContext(), AppContext.getInstance().getDataSource().getEmailValue());
									try {
											storage.saveWorkspacesWithRefs(appCore.getSession(), false, appCore.getSettings().getFieldCodes());
									} catch (Exception e) {
										logger.log(Level.SEVERE, "", e);
									}
								}
							}
						});
						renameDialog.show();
						// Removed so that the list is rebuilt with the new caption next time.
						removeDialog(dialogId);
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(dialogId);
	}

	/**
	 * Lists the pinned tabs' titles again, with their positions in feeds, as the session holds them
	 * now: the dialog that shows them is kept between openings.
	 */
	private static void listPinnedTabs(FeedManager feeds, List<String> titles, Hashtable<String, Integer> positionByTitle) {
		titles.clear();
		positionByTitle.clear();
		for (int i = 0; i < feeds.getCount(); i++) {
			QuoteGroup pg = feeds.getFeedRefAt(i).getBasicWorkspace();
			if (pg.isPinned()) {
				String title = pg.getCaption() != null ? pg.getCaption() : pg.getId();
				titles.add(title);
				positionByTitle.put(title, i);
			}
		}
	}

	/**
	 * Case-insensitive search of the language codes; an unknown code gives 0, the first entry.
	 */
	private int indexOfLanguage(String lang) {
		String[] array = BaseApplication.resources.getStringArray(R.array.languageCodes);
		for (int c = 0; c < array.length; c++) {
			if (array[c].equalsIgnoreCase(lang)) {
				return c;
			}
		}
		return 0;
	}
	
	/**
	 * This method will be invoked before the dialog is shown.
	 *
	 * @param dialogId The <code>Id</code> of the Dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Managed dialogs are reused, so each list dialog dismisses the platform list of the same
		// entry and marks the current value again before it shows.
		switch (dialogId) {
			case 14: {
				final ListPreference listPreference = (ListPreference)findPreference("listTheme");
				if (listPreference.getDialog() != null) {
					listPreference.getDialog().dismiss();					
				}
				int idx = AppContext.getInstance().getNetworkConfig().indexOfStyle(AppNavigator.getQuoteCache());
				((CustomDialog)dialog).setCheckedItem(idx);
				break;				
			}
			case 15: {
				if (pollingListPref.getDialog() != null) {
					pollingListPref.getDialog().dismiss();					
				}
				((CustomDialog)dialog).setCheckedItem(pollingListPref.findIndexOfValue(pollingListPref.getValue()));
				break;
			}
			case 16: {
				if (chartTypePref.getDialog() != null) {
					chartTypePref.getDialog().dismiss();					
				}
				((CustomDialog)dialog).setCheckedItem(chartTypePref.findIndexOfValue(chartTypePref.getValue()));
				break;
			}
			case 17: {
				if (timeScalePref.getDialog() != null) {
					timeScalePref.getDialog().dismiss();					
				}
				((CustomDialog)dialog).setCheckedItem(timeScalePref.findIndexOfValue(timeScalePref.getValue()));
				break;
			}
			case 25: {
				final ListPreference listPreference = (ListPreference)findPreference("listLanguage");
				if (listPreference.getDialog() != null) {
					listPreference.getDialog().dismiss();					
				}
				((CustomDialog)dialog).setCheckedItem(indexOfLanguage(listPreference.getValue()));
				break;				
			}
			case 22: {
				// The tab dialogs rebuild their item list from the session. With no pinned tabs
				// left, a toast shows and the dialog is removed.
				if (dialog == null) {
					break;
				}
				List<String> l = new ArrayList<String>();
				final Hashtable<String, Integer> indexByTitle = new Hashtable<String, Integer>();
				FeedManager feeds = AppContext.getInstance().getSession();
				for (int i = 0; i < feeds.getCount();i++) {
					WorkspaceBase ws = feeds.getFeedRefAt(i);
					QuoteGroup qg = ws.getBasicWorkspace();
					if (qg.isPinned()) {
						l.add(qg.getCaption() != null ? qg.getCaption() : qg.getId());
						indexByTitle.put(qg.getCaption() != null ? qg.getCaption() : qg.getId(), i);
					}
				}
				if (l.size() == 0) {
					Toast.makeText(this, R.string.noTabsAvailable, Toast.LENGTH_LONG).show();
					removeDialog(dialogId);
					return;
				}
				((CustomDialog)dialog).updateItems(l.toArray(new CharSequence[l.size()]));
				break;
			}
			case 26: {
				if (dialog == null) {
					break;
				}
				List<String> l = new ArrayList<String>();
				final Hashtable<String, Integer> indexByTitle = new Hashtable<String, Integer>();
				FeedManager feeds = AppContext.getInstance().getSession();
				for (int i = 0; i < feeds.getCount();i++) {
					WorkspaceBase ws = feeds.getFeedRefAt(i);
					QuoteGroup qg = ws.getBasicWorkspace();
					if (qg.isPinned()) {
						l.add(qg.getCaption() != null ? qg.getCaption() : qg.getId());
						indexByTitle.put(qg.getCaption() != null ? qg.getCaption() : qg.getId(), ws.getPosition());
					}
				}
				if (l.size() == 0) {
					Toast.makeText(this, R.string.noTabsAvailable, Toast.LENGTH_LONG).show();
					removeDialog(dialogId);
					return;
				}
				((CustomDialog)dialog).updateItems(l.toArray(new CharSequence[l.size()]));
				break;
			}
			default: {
				break;							
			}
		}
		super.onPrepareDialog(dialogId, dialog);
	}

	/**
	 * Builds the picker labels from collectAlertContacts: one label per e-mail contact, plus the
	 * name of each device not already selected in a contact view. With remove true, a tap gives
	 * the chosen contact to contactView, drops it from the candidates and starts a contact sync.
	 * Otherwise a tap adds a contact entry for the chosen candidate, and a single label adds the
	 * first candidate at once without showing a dialog.
	 */
	public void showContactPicker(boolean remove, final ContactView contactView) {
		CustomDialog builder = new CustomDialog(this);
		Vector<CharSequence> labels = new Vector<CharSequence>();

		boolean assigned;
		collectAlertContacts();
		for (AlertContact contact : alertContacts) {
			switch (contact.getContactField()) {
				case EMAIL_ADDRESS: {
					labels.add(ContactFields.EMAIL_ADDRESS.toString());
				} break;
				case DEVICE: {
					assigned = false;

					for (ContactView v : contactViews) {
						// A device counts as taken when some view already selects a device contact
						// with the same id.
						if (v.getSelectedContact().getContactField() == ContactFields.DEVICE && v.getSelectedContact().getDevice() != null && contact.getDevice() != null) {
							if (v.getSelectedContact().getDevice().deviceId == contact.getDevice().deviceId) {
								assigned = true;
							}
						}
					}
					if (contact.getDevice() != null) {
						if (!assigned) {
							labels.add(contact.getDevice().deviceName);
						}
					}
				}
				default: {

				}
			}
		}
	
		contactLabels = new CharSequence[labels.size()];
		int i = 0;
		for (CharSequence l : labels) {
			contactLabels[i] = l;
			i++;
		}
		if (remove) {
			builder.setItems(contactLabels, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					contactView.selectContact(alertContacts.elementAt(which));
					alertContacts.remove(which);
					startContactSync(false);
				}
			});
			builder.show();
		}
		else {
			// With one label, the first candidate is added directly; the builder is not shown but
			// still becomes contactPickerDialog below.
			if (contactLabels.length == 1) {
				ContactPreference contactPreference = new ContactPreference(this, alertContacts.get(0));
				alertContactsCategory.addPreference(contactPreference);
			}
			else {
				builder.setItems(contactLabels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ContactPreference contactPreference = new ContactPreference(AppPreferences.this, alertContacts.get(which));
						alertContactsCategory.addPreference(contactPreference);
						alertContacts.remove(which);
					}
				});
				builder.show();
			}
		}
		// An older picker that is still showing is dismissed; the new builder is kept for
		// refreshContactLabels.
		if (contactPickerDialog != null) {
			if (contactPickerDialog.isShowing()) {
				contactPickerDialog.dismiss();
			}
		}
		contactPickerDialog = builder;
	}

	/**
	 * Candidates come out with e-mail contacts first, then devices, and the picker labels follow
	 * the same order.
	 */
	public void collectAlertContacts() {
		//first clear the array
		alertContacts.clear();
		// one e-mail contact per configured entry
		for (String email : AlertConfig.labels) {
			alertContacts.add(new AlertContact(ContactFields.EMAIL_ADDRESS));
		}
		// then one contact per active device not yet assigned to a contact view
		for (Device d : DevicePushManager.getInstance().getActiveDevices()) {
			boolean mobile = false;
			// A device with a push source row that is exactly "1|0" is left out of the candidates.
			for (String row : d.pushSources) {
				if (row.equals("1|0")) {
					mobile = true; 
				}
			}
			if (mobile) {
				continue;
			}
			boolean assigned = false;
			for (ContactView v : contactViews) {
				if (v.getSelectedContact().getDevice() != null) {
					if (v.getSelectedContact().getDevice().deviceId == d.deviceId) {
						assigned = true;
					}
				}
			}
			if (!assigned) {
				alertContacts.add(new AlertContact(ContactFields.DEVICE, d));
			}
		}
	}

	/**
	 * Stores the whole selection, not just the changed item: each notification entry as "id|flag",
	 * then every hidden item with its default flag so it survives the next load. Example: entries
	 * 3 on and 5 off, plus hidden item 9 on by default, store ["3|1", "5|0", "9|1"]. Storage
	 * errors are printed and skipped. The mode is then sent through PushSync only when there is a
	 * mode and a device id other than -1.
	 */
	private void saveNotificationSettings(String mode, int deviceId) {
		int count = pushNotificationsCategory.getPreferenceCount();
		List<String> selection = new ArrayList<String>();
		try {
			for (int i = 0; i < count; ++i) {
				// The master switch at index 0 is not a notification entry, so the type check
				// skips it.
				if (pushNotificationsCategory.getPreference(i) instanceof PushNotificationPreference) {
					PushNotificationPreference p = (PushNotificationPreference)pushNotificationsCategory.getPreference(i);
					selection.add(p.notification.getId() + "|" + (p.isSwitchOn() ? 1 : 0));
				}
			}
			for (MarketItem q : AppContext.getInstance().getSnapshots()) {
				if (!q.isVisible()) {
					selection.add(q.getId() + "|" + (q.isDefaultEnabled() ? 1 : 0));
				}
			}
			settingsStore.setPushNotifs(StringUtils.serializeToBase64(selection));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if (mode == null || deviceId == -1) {
			return;
		}
		PushSync.setPushSources(new String[]{mode}, deviceId);
	}

	/**
	 * Reconciles the device list with DevicePushManager. Existing entries get their fresh Device,
	 * entries whose id is gone are removed, and new devices other than the locally stored one are
	 * appended. After that, the master switch is synced and the current-device section is rebuilt.
	 */
	public void refreshDevicePrefs() {
		if (pushDevicesCategory == null) {
			return;
		}
		int preferenceCount;
		int deviceId = settingsStore.getPushDeviceId(-1);
		preferenceCount = pushDevicesCategory.getPreferenceCount();
		// Entries are keyed by device id, so each fresh device finds its entry in one lookup.
		HashMap<Integer, PushDevicePreference> map = new HashMap<Integer, PushDevicePreference>();
		for (int i = 0; i < preferenceCount; i++) {
			Preference preference = pushDevicesCategory.getPreference(i);
			if (preference instanceof PushDevicePreference) {
				PushDevicePreference pushDevice = (PushDevicePreference)preference;
				map.put(pushDevice.device.deviceId, pushDevice);
			}
		}
		DevicePushManager pushManager = DevicePushManager.getInstance();
		List<Device> activeDevices = pushManager.getActiveDevices();
		List<Device> newlyAdded = new ArrayList<Device>();
		for (Device device : activeDevices) {
			PushDevicePreference preference = map.get(device.deviceId);
			if (preference != null) {
				preference.setDevice(device);
			}
			else {
				if (deviceId != device.deviceId) {
					newlyAdded.add(device);
				}
			}
		}
		List<Device> disabledDevices = pushManager.getInactiveDevices();
		for (Device device : disabledDevices) {
			PushDevicePreference preference = map.get(device.deviceId);
			if (preference != null) {
				preference.setDevice(device);
			}
			else {
				if (deviceId != device.deviceId) {
					newlyAdded.add(device);
				}
			}
		}
		// From here the list holds both active and inactive devices and serves as the set of ids
		// still present.
		activeDevices.addAll(disabledDevices);
		
		// Walks backwards so that removing an entry doesn't shift the ones not yet checked.
		for (int i = preferenceCount - 1; i >= 0; --i) {
			Preference preference = pushDevicesCategory.getPreference(i);
			if (preference instanceof PushDevicePreference) {
				boolean found = false;
				for (Device d : activeDevices) {
					if (d.deviceId == ((PushDevicePreference)preference).device.deviceId) {
						found = true;
					}
				}
				if (!found) {
					pushDevicesCategory.removePreference(preference);
				}
			}
		}
		if (!newlyAdded.isEmpty()) {
			for (Device d : newlyAdded) {
				PushDevicePreference dp = new PushDevicePreference(this, d, !d.isActive, deviceId == d.deviceId);
				pushDevicesCategory.addPreference(dp);
			}
		}
		Preference theTopPreference = null;
		// Position 0 of the notification category is the master switch; with an active device, it
		// is enabled and follows that device's state.
		if (pushNotificationsCategory.getPreferenceCount() != 0) {
			theTopPreference = pushNotificationsCategory.getPreference(0);
		}
		if (theTopPreference != null && theTopPreference instanceof SwitchPreference) {
	    	Device active = pushManager.getActiveDevice();
	    	if (active != null) {
				theTopPreference.setEnabled(true);
				((SwitchPreference)theTopPreference).setSwitchOn(active.isActive);
	    	}
		}
		PreferenceScreen devicePreference = (PreferenceScreen)findPreference(pushCurrentDeviceKey);
		PreferenceCategory cc = (PreferenceCategory)devicePreference.findPreference("pushCurrDeviceCategory");
		// Emptied first because refreshPushCurrentDevice only adds entries.
		cc.removeAll();
		refreshPushCurrentDevice();
		
		// Without an active device, the master switch is shown off.
		if (pushManager.getActiveDevice() == null && pushNotificationsCategory.getPreferenceCount() > 0) {
			if (pushNotificationsCategory.getPreference(0) instanceof SwitchPreference) {
				((SwitchPreference)pushNotificationsCategory.getPreference(0)).setSwitchOn(false);
			}
		}
	}

	/**
	 * Refreshes the device list, then builds the picker labels the same way as showContactPicker.
	 * The labels are pushed into the open picker, if any, without reopening it.
	 */
	public void refreshContactLabels() {
		refreshDevicePrefs();
		Vector<CharSequence> labels = new Vector<CharSequence>();
		boolean assigned;

		collectAlertContacts();
		for (AlertContact contact : alertContacts) {
			switch (contact.getContactField()) {
				case EMAIL_ADDRESS: {
					labels.add(ContactFields.EMAIL_ADDRESS.toString());
				} break;
				case DEVICE: {
					assigned = false;

					for (ContactView v : contactViews) {
						if (v.getSelectedContact().getContactField() == ContactFields.DEVICE && v.getSelectedContact().getDevice() != null && contact.getDevice() != null) {
							if (v.getSelectedContact().getDevice().deviceId == contact.getDevice().deviceId) {
								assigned = true;
							}
						}
					}
					if (contact.getDevice() != null) {
						if (!assigned) {
							labels.add(contact.getDevice().deviceName);
						}
					}
				}
				default: {
	
				}
			}
		}
	
		contactLabels = new CharSequence[labels.size()];
		int i = 0;
		for (CharSequence l : labels) {
			contactLabels[i] = l;
			i++;
		}
		if (contactPickerDialog != null) {
			contactPickerDialog.updateItems(contactLabels);
		}
	}
	
	/**
	 * Splits on "_" into language, country and variant, so "pt_BR" becomes Locale("pt", "BR").
	 * More than three parts pass the whole string as the language.
	 */
	private Locale parseLocale(String loc) {
		String[] parts = loc.split("_"); // could be language, country, variant
		if (parts.length == 1) {
			return new Locale(parts[0]);
		}
		else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		else if (parts.length == 3) {
			return new Locale(parts[0], parts[1], parts[2]);
		}
		else {
			return new Locale(loc);
		}
	}
}
