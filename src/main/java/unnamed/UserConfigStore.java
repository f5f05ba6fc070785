package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of storage for a single user.
 */
public class UserConfigStore extends FileStorage {

	/**
	 * Storage (base) directory for the application.
	 */
	private final File appFolder;

	/**
	 * Storage directory for the current user.
	 */
	private final File userFolder;

	/**
	 * Folders are created top-down because mkdir makes one level: storage, application, user,
	 * workspaces. A blank username uses the folder "null".
	 */
	public UserConfigStore(Context c, String username) {
		super(c, getPreferences(c));

		this.appFolder = new File(this.storageDirectory, "application");
		if (!appFolder.exists())
			appFolder.mkdir();

		//Create folder for the current user if it does not exist.
		if (StringUtils.isBlank(username))
			username = "null";
		this.userFolder = new File(appFolder, username);
		if (!userFolder.exists())
			userFolder.mkdir();

		//Add an extra folder in the default directory for group files.
		setDirectory(new File(this.userFolder, "workspaces"));
	}

	public InputStream getBackupConfig() {
		return readPreference("CONFIG_BACKUP");
	}

	/**
	 * Always deep, so workspace files are written together with the config.
	 */
	public void saveUserConfig(FeedManager tree, CodeMap quoteContext) throws IllegalArgumentException, IllegalStateException, IOException {
		writeConfig(userFolder, "userConfigFile.xml", tree, true, quoteContext);
	}

	public InputStream openUserConfig() throws FileNotFoundException {
		return openFile(this.userFolder, "userConfigFile.xml");
	}

	/**
	 * All five values go in one commit; ApplicationConfig reads them under the same keys.
	 */
	public void saveCredentials(String username, String password_md5, String group, String countryName, String countryCode) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("USERNAME", username);
		editor.putString("PASSWORD_MD5", password_md5);
		editor.putString("GROUP", group);
		editor.putString("USER_COUNTRY", countryName);
		editor.putString("USER_COUNTRY_CODE", countryCode);
		editor.commit();
	}

	public void putPreference(String k, String v) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(k, v);
		editor.commit();
	}

	public String getPreference(String k) {
		return preferences.getString(k, null);
	}

	/**
	 * Mode 0 is private mode; ApplicationConfig reads the same preferences file.
	 */
	public static SharedPreferences getPreferences(Context c) {
		return c.getSharedPreferences("netdaniafx", Context.MODE_PRIVATE);
	}
}
