package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldefen.ui.views.editableTabs.TabItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper over one SharedPreferences file named by storeName. Every setter uses commit, which
 * writes synchronously, so a setter blocks the calling thread until the value is stored.
 */
public class PreferencesStore {

    private final SharedPreferences preferences;

    public PreferencesStore(Context context, String storeName) {
        this.preferences = QuoteListSaver.getPreferencesFor(context, storeName);
    }

    /**
     * Returns tab items saved in {@code SharedPreferences}.
     *
     * @return a list containing the saved tabs.
     */
    public List<TabItem> getTabItems() {
        // Returns null both when nothing is saved and when decoding fails. The failure is only
        // printed, so callers must handle null.
        @SuppressWarnings("unchecked")
        List<TabItem> tabItems = null;
        String data = preferences.getString("TAB_ITEMS", null);
        if (data != null) {
            try {
                tabItems = (List<TabItem>) AppUtils.deserializeFromBase64(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tabItems;
    }

    /**
     * Stores the given tab items.
     *
     * @param tabItems the tab items.
     */
    public void setTabItems(List<TabItem> tabItems) {
        String data = StringUtils.serializeToBase64(tabItems);
        SharedPreferences.Editor editor = preferences.edit();
        // getTabItems reads this same key back and decodes it from Base64.
        editor.putString("TAB_ITEMS", data);
        editor.commit();
    }

    /**
     * Returns the theme id.
     * @param defaultTheme the default theme id to be returned if there is no
     * saved theme in user preferences.
     * @return the theme id.
     */
    public int getLookTheme(int defaultTheme) {
        return preferences.getInt("LOOK_THEME", defaultTheme);
    }

    /**
     * Stores the theme id in user preferences.
     * @param theme the theme id.
     */
    public void setLookTheme(int theme) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LOOK_THEME", theme);
        editor.commit();
    }

    /**
     * Returns the device id.
     * @param defaultDeviceId the default device id to be returned if there is no
     * saved devide id in user preferences.
     * @return the device id.
     */
    public int getPushDeviceId(int defaultDeviceId) {
        return preferences.getInt("PUSH_DEVICE_ID", defaultDeviceId);
    }

    /**
     * Returns the push notifcations status.
     */
    public String getPushNotifs() {
        // Null until setPushNotifs stores a value.
        return preferences.getString("PUSH_NOTIFS", null);
    }

    /**
     * Stores the push notifications status.
     *
     */
    public void setPushNotifs(String value) {
        preferences.edit().putString("PUSH_NOTIFS", value).commit();
    }

    /**
     * Returns the default contacts for sending alerts.
     */
    public String getDefaultAlertContacts() {
        // Null when nothing is stored under DEFAULT_ALERT_CONTACTS.
        return preferences.getString("DEFAULT_ALERT_CONTACTS", null);
    }

    /**
     * Returns the communication polling interval.
     * @param defaultInterval the default polling interval.
     * @return the polling interval.
     */
    public int getPollingInterval(int defaultInterval) {
        // Shares its key with setPollingInterval and setCommunicationSettings; either one changes
        // this value.
        return preferences.getInt("COMMUNICATION_POLLING_INTERVAL", defaultInterval);
    }

    /**
     * Returns whether push is enabled or not.
     * @param defaultValue the default value if no saved value is found.
     * @return <code>true</code> if push is enabled,
     * <code>false</code> otherwise.
     */
    public boolean isPushEnabled(boolean defaultValue) {
        return preferences.getBoolean("PUSH_ENABLED", defaultValue);
    }

    /**
     * Returns whether polling mode is enabled or not.
     * @return <code>true</code> if polling mode is enabled,
     * <code>false</code> otherwise.
     */
    public boolean isPollingEnabled(boolean defaultValue) {
        // The communication flags are written together by setCommunicationModes and
        // setCommunicationSettings.
        return preferences.getBoolean("COMMUNICATION_POLLING", defaultValue);
    }

    /**
     * Returns whether streaming mode is enabled or not.
     * @return <code>true</code> if streaming mode is enabled,
     * <code>false</code> otherwise.
     */
    public boolean isStreamingEnabled(boolean defaultValue) {
        return preferences.getBoolean("COMMUNICATION_STREAMING", defaultValue);
    }

    /**
     * Returns whether auto mode is enabled or not.
     * @return <code>true</code> if auto mode is enabled,
     * <code>false</code> otherwise.
     */
    public boolean isAutoEnabled(boolean defaultValue) {
        return preferences.getBoolean("COMMUNICATION_AUTO", defaultValue);
    }

    /**
     * Returns if user needs to be prompted for adding a shortcut
     * on the desktop.
     * @return true if user needs to be prompted, <code>false</code> otherwise.
     */
    public boolean isShortcutPrompted() {
        // Defaults to true, so the prompt is asked for until false is stored.
        return preferences.getBoolean("askToAddShortcut", true);
    }

    /**
     * Stores if user needs to be prompted for adding a shortcut
     * on the desktop.
     * @param askToAdd true if user needs to be prompted,
     * <code>false</code> otherwise.
     */
    public void setShortcutPrompted(boolean askToAdd) {
        preferences.edit().putBoolean("askToAddShortcut", askToAdd).commit();
    }

    /**
     * Returns whether superuser quote lists are displayed.
     */
    public boolean isSuperUserQuoteListShown() {
        return preferences.getBoolean("displaySuperUserQuoteLists", true);
    }

    /**
     * Sets whether superuser quote lists are displayed.
     */
    public void setSuperUserQuoteListShown(boolean shown) {
        preferences.edit().putBoolean("displaySuperUserQuoteLists", shown).commit();
    }

    /**
     * Returns whether dialog asking if the user would like to add an 
     * alert upon acknowledging a signal.  
     * @return <code>true</code> if dialog asking if the user would like to
     * add alert upon acknowledging a signal,
     * <code>false</code> otherwise.
     */
    public boolean isAskAddAlert(boolean askAddAlert) {
        // The parameter is only the fallback returned when nothing is stored.
        return preferences.getBoolean("ask_add_alert", askAddAlert);
    }

    /**
     * Stores whether the user is asked to add an alert
     * upon acknowledging a signal.
     */
    public void setAskAddAlert(boolean askAddAlert) {
        preferences.edit().putBoolean("ask_add_alert", askAddAlert).commit();
    }

    /**
     * Returns whether news are shown in Wk.
     */
    public boolean isNewsInWk(Boolean value) {
        // The Boolean is unboxed for getBoolean, so passing null throws NullPointerException.
        return preferences.getBoolean("showNewsInWk", value);
    }

    /**
     * Sets whether news are shown in Wk.
     */
    public void setNewsInWk(boolean checked) {
    	preferences.edit().putBoolean("showNewsInWk", checked).commit();
    }

    public void setPollingInterval(int pollingInterval) {
    	preferences.edit().putInt("COMMUNICATION_POLLING_INTERVAL", pollingInterval).commit();
    }

    public String getLanguage(String lang) {
        return preferences.getString("language", lang);
    }
    
    public void setLanguage(String lang) {
    	preferences.edit().putString("language", lang).commit();
    }

    /**
     * @return the list of preferred Country News Searches */
    public ArrayList<String> getCountryNewsSearch() {
    	// Never null; an empty list means nothing was saved.
    	return readStringList("countryNewsSearch");
    }

    /**
     * Setting the preferred Country News Searches list
     * @param country arrayList of countries
     */
    public void setCountryNewsSearch(ArrayList<String> country) {
    	writeStringList("countryNewsSearch", country);
    }

    /**
     * @return the list of preferred Currency News Searches */
    public ArrayList<String> getCurrencyNewsSearch() {
    	return readStringList("currencyNewsSearch");
    }

    /**
     * Setting the preferred Currency News Searches list
     * @param currency arrayList of currencies
     */
    public void setCurrencyNewsSearch(ArrayList<String> currency) {
    	writeStringList("currencyNewsSearch", currency);
    }

    /**
     * @return the list of preferred Subject News Searches */
    public ArrayList<String> getSubjectNewsSearch() {
    	return readStringList("subjectNewsSearch");
    }

    /**
     * Setting the preferred Subject News Searches list
     * @param subject arrayList of subjects
     */
    public void setSubjectNewsSearch(ArrayList<String> subject) {
    	writeStringList("subjectNewsSearch", subject);
    }

    /**
     * @return the list of preferred Symbol News Searches */
    public ArrayList<String> getSymbolNewsSearch() {
    	return readStringList("symbolNewsSearch");
    }

    /**
     * Setting the preferred Symbol News Searches list
     * @param symbol arrayList of symbols
     */
    public void setSymbolNewsSearch(ArrayList<String> symbol) {
    	writeStringList("symbolNewsSearch", symbol);
    }
    
    /**
     * @return the preferred keyword news search */
    public String getKeywordNewsSearch() {
    	return preferences.getString("keywordNewsSearch", null);
    }

    /**
     * Setting the preferred keyword news search
     * @param keyword the keyword
     */
    public void setKeywordNewsSearch(String keyword) {
    	SharedPreferences.Editor editor = preferences.edit();
        editor.putString("keywordNewsSearch", keyword);
        editor.commit();
    }
    
    /**
     * @return true if checkbox is checked
     */
    public boolean isNewsSearchChecked() {
    	// Defaults to false, unlike the news search request flag, which defaults to true.
    	return preferences.getBoolean("isCheckedNewsSearch", false);
    }
    
    /**
     * Setting checkbox's value
     */
    public void setNewsSearchChecked(boolean isChecked) {
    	SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isCheckedNewsSearch", isChecked);
        editor.commit();
    }
    
    /**
     * Stores whether the news search request is shown.
     */
    public void setNewsSearchRequestShown(boolean isShown) {
    	SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("showNewsSearchRequest", isShown);
        editor.commit();
    }
    
    /**
     * Returns whether the news search request is shown.
     * @return display dialog status
     */
    public boolean isNewsSearchRequestShown() {
    	return preferences.getBoolean("showNewsSearchRequest", true);
    }

	/**
	 * A list is stored as name_size plus one string per index, e.g. countryNewsSearch_size=2,
	 * countryNewsSearch_0 and countryNewsSearch_1. A missing size gives an empty list, and missing
	 * entries are skipped, so the result can be shorter than the stored size.
	 */
	private ArrayList<String> readStringList(String name) {
		String stringSize = name + "_size";
		int size = preferences.getInt(stringSize, 0);
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0; i < size; i++) {
			String key = name + "_" + Integer.toString(i);
			String string = preferences.getString(key, null);
			if(string != null) {
				list.add(string);
			}
		}
		return list;
	}

	/**
	 * Rewrites the whole list in one commit and returns whether the commit succeeded; the public
	 * setters ignore that result.
	 */
	private boolean writeStringList(String name, ArrayList<String> list) {
		SharedPreferences.Editor editor = preferences.edit();
		String stringSize = name + "_size";
		int oldSize = preferences.getInt(stringSize, 0);
		// Old indexes are removed first so a shorter list leaves no stale entries: old size 5, new
		// size 3 removes indexes 0 to 4 and writes 0 to 2. On commit the editor applies removals
		// before puts, so rewritten indexes keep their new values.
		for(int i = 0; i < oldSize; i++) {
			String key = name + "_" + Integer.toString(i);
			editor.remove(key);
		}
		if(list != null && list.size() > 0) {
			editor.putInt(stringSize, list.size());
			for(int i = 0; i < list.size(); i++) {
				// A null element is stored as a removal, so readStringList drops it: ["a", null,
				// "b"] reads back as ["a", "b"].
				String string = list.get(i);
				String key = name + "_" + Integer.toString(i);
				editor.putString(key, string);
			}
		} else {
			// A null or empty list removes the size key, so it reads back as an empty list.
			editor.remove(stringSize);
		}
		return editor.commit();
	}
		
    /**
     * One commit, so the three mode flags are saved together.
     */
    public void setCommunicationModes(boolean auto, boolean streaming, boolean polling) {
    	SharedPreferences.Editor edit = this.preferences.edit();
    	edit.putBoolean("COMMUNICATION_AUTO", auto);
    	edit.putBoolean("COMMUNICATION_STREAMING", streaming);
    	edit.putBoolean("COMMUNICATION_POLLING", polling);
        edit.commit();
    }
    
	/**
	 * Like setCommunicationModes, plus the push flag and polling interval, all in one commit.
	 */
	public void setCommunicationSettings(boolean auto, boolean streaming, boolean polling,
			boolean push, int pollingInterval) {
    	SharedPreferences.Editor edit = this.preferences.edit();
    	edit.putBoolean("COMMUNICATION_AUTO", auto);
    	edit.putBoolean("COMMUNICATION_STREAMING", streaming);
    	edit.putBoolean("COMMUNICATION_POLLING", polling);
    	edit.putBoolean("PUSH_ENABLED", push);
    	edit.putInt("COMMUNICATION_POLLING_INTERVAL", pollingInterval);
        edit.commit();
	}

}
