/*
 * Per-user storage whose folder tree and preferences file both derive from the username. It saves
 * the user config and workspaces through FileStorage, deletes them, and keeps a few flags and a
 * news refresh timestamp in the preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;

/**
 * Storage for a single user, which saves the configuration, the groups and
 * their workspaces to files and reloads them.
 */
public class QuoteListSaver extends FileStorage {

	/**
	 * Storage directory for the current user.
	 */
	private final File userFolder;

	private final File tradingFolder;

	public QuoteListSaver(Context c, String username) {
		this(c, username, "netdaniafx_");
	}

	/**
	 * Builds storage/users/<user>/workspaces/trading, with '/' in the username replaced by '_'
	 * ("a/b" uses folder a_b) and a blank name using folder "null"; each folder is made after its
	 * parent because mkdir creates one level.
	 */
	public QuoteListSaver(Context c, String username, String prefix) {
		super(c, getPreferencesNamed(prefix, c, username));

		File usersFolder = new File(this.storageDirectory, "users");
		if (!usersFolder.exists())
			usersFolder.mkdir();

		//Resolve the name of the default parent folder for group files.
		if (StringUtils.isBlank(username))
			this.userFolder = new File(usersFolder, "null");
		else
			this.userFolder = new File(usersFolder, username != null? username.replaceAll("/", "_") : username);
		if (!userFolder.exists())
			userFolder.mkdir();

		//Add an extra folder in the default directory for group files.
		File baseDirectory = new File(this.userFolder, "workspaces");
		setDirectory(baseDirectory);

		this.tradingFolder = new File(baseDirectory, "trading");
		if (!tradingFolder.exists())
			tradingFolder.mkdir();
	}

	public InputStream openUserConfig() throws FileNotFoundException, IOException {
		return openFile(this.userFolder, "userConfigFile.xml");
	}

	/**
	 * Deleting the user folder's children removes the workspaces folder and the trading folder
	 * inside it, so both are recreated, parent first.
	 */
	public void clearCache() {
		FileUtils.deleteChildren(this.userFolder);
		//Make sure the home and trading folder exist.
		if (!directory.exists())
			directory.mkdir();
		if (!tradingFolder.exists())
			tradingFolder.mkdir();
	}

	/**
	 * The finally block empties the workspace folder even if the preference edit throws; the keys
	 * match the non-demo fallback key read by openWorkspaceStream.
	 */
	public void removeWorkspaces(FeedManager rowz) {
		//Remove the items from the preferences and the workspace folder's contents.
		try {
			SharedPreferences.Editor editor = preferences.edit();
			for (int i = 0; i < rowz.getCount(); i++) {
				String key = "workspaces_" + rowz.getFeedRefAt(i).getBasicWorkspace().getId();
				editor.remove(key);
			}
			editor.commit();
		} finally {
			FileUtils.deleteChildren(directory);
		}
	}

	/**
	 * Only the non-demo preference key is removed, while the file deleted is the one resolved with
	 * the demo flag.
	 */
	public void removeWorkspace(String filename, boolean demo) {
		try {
			//Remove item from preferences list.
			SharedPreferences.Editor editor = preferences.edit();
			String key = "workspaces_" + filename;
			editor.remove(key);
			editor.commit();
		} finally {
			//Remove the workspace file.
			FileUtils.deleteRecursively(resolveWorkspaceFile(filename, demo));
		}
	}

	/**
	 * Both save variants write userConfigFile.xml into the user folder, the file openUserConfig
	 * reads back.
	 */
	public void saveWorkspaces(FeedManager quotes, boolean deep, CodeMap quoteContext) throws IllegalArgumentException, IllegalStateException, IOException {
		writeConfig(userFolder, "userConfigFile.xml", quotes, deep, quoteContext);
	}

	public void saveWorkspacesWithRefs(FeedManager quotes, boolean deep, CodeMap quoteContext) throws IllegalArgumentException, IllegalStateException, IOException {
		writeConfigWithRefs(userFolder, "userConfigFile.xml", quotes, deep, quoteContext);
	}

	public InputStream openConfig() {
		return readPreference("CONFIG");
	}

	public void markNewsRefreshed() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("refresh_ctr_news_providers_ts", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * A check that finds more than 12 hours (43,200,000 ms) elapsed also stores the current time,
	 * so later calls return false until another 12 hours pass; an unset timestamp of -1 is always
	 * due.
	 */
	public boolean isNewsRefreshDue() {
		long lastTime = preferences.getLong("refresh_ctr_news_providers_ts", -1);
		long currentTime = new GregorianCalendar().getTimeInMillis();
		if (currentTime-lastTime > (12*3600*1000)) {
			preferences.edit().putLong("refresh_ctr_news_providers_ts", currentTime).commit();
			return true;
		}
		return false;
	}

	public void clearPreferences() {
		preferences.edit().clear().commit();
	}

	public void setUserChangedNews(boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("user_changed_news", value);
		editor.commit();
	}

	public boolean hasUserChangedNews() {
		return preferences.getBoolean("user_changed_news", false);
	}

	/**
	 * Writes the group through ConfigWriter.writeConfig to the path its name resolves to, without
	 * the quote lists that writeWorkspaceXml passes.
	 */
	public final void saveGroup(WorkspaceGroup g, boolean demo) throws IllegalArgumentException, IllegalStateException, IOException {
		File configFile = resolveWorkspaceFile(g.getName(), demo);
		ConfigWriter writer = new ConfigWriter();
		String configString = writer.writeConfig(g);
		FileOutputStream configOut = new FileOutputStream(configFile);
		try {
			configOut.write(configString.getBytes());
		} finally {
			configOut.close();
		}
	}

	/**
	 * The session variants append a suffix to a non-null username before the shared naming rule; a
	 * null name stays null.
	 */
	public static SharedPreferences getFacebookPreferences(Context c, String username) {
		return getPreferencesNamed("netdaniafx_", c, username != null? username+"_facebook-session" : username);
	}

	public static SharedPreferences getTwitterPreferences(Context c, String username) {
		return getPreferencesNamed("netdaniafx_", c, username != null? username+"_twitter-session" : username);
	}

	public static SharedPreferences getPreferencesFor(Context c, String username) {
		return getPreferencesNamed("netdaniafx_", c, username);
	}

	/**
	 * String concatenation turns a null username into the text "null" after the prefix, so all
	 * null users share one preferences file.
	 */
	private static SharedPreferences getPreferencesNamed(String prefix, Context c, String username) {
		return c.getSharedPreferences(prefix + (username != null? username.replaceAll("/", "_") : username), Context.MODE_PRIVATE);
	}
}
