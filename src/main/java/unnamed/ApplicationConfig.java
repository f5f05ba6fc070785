/*
 * Reads per-install settings and the application config: the string getters read shared
 * preferences written elsewhere, while loadConfig takes a config stream from a saved file, a
 * backup preference or a bundled asset and parses it with ConfigParser. Only when no stream is
 * found does it download the config and save it, so the next load reads the file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.xml.sax.SAXException;

public class ApplicationConfig {

	/**
	 * The context containing the storage for this object.
	 */
	private final Context context;

	private final SharedPreferences preferences;

	private final File appDirectory;

	private final File appFolder;

	public ApplicationConfig(Context c) {
		this.context = c;

		// Same preferences file that UserConfigStore uses, so these getters see the values its
		// saveCredentials stores.
		this.preferences = UserConfigStore.getPreferences(this.context);
		this.appDirectory = UserConfigStore.getStorageDirectory(this.context);
		// The "application" folder under the private storage directory; mkdir creates only this
		// last level, which works because getDir has already created its parent.
		this.appFolder = new File(appDirectory, "application");

		if (!appFolder.exists())
			appFolder.mkdir();
	}

	public String getCountryCode() {
		return preferences.getString("USER_COUNTRY_CODE", null);
	}

	public String getCountry() {
		return preferences.getString("USER_COUNTRY", null);
	}

	public String getGroup() {
		return preferences.getString("GROUP", null);
	}

	public String getPasswordHash() {
		return preferences.getString("PASSWORD_MD5", null);
	}

	public String getUsername() {
		String s = preferences.getString("USERNAME", null);
		if (s != null) {
			// Keeps the text before the first '/', so "trader/web" gives "trader"; a value without
			// '/' makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
			s = s.substring(0, s.indexOf('/'));
		}
		return s;
	}

	public final Context getContext() {
		return context;
	}

	public AppConfig loadConfig(RunState args, String downloadUrl) throws MalformedURLException, IOException, SAXException {
		InputStream in = openConfigStream();
		AppConfig appConfig;
		// A null stream means no source in openConfigStream produced data; the downloaded config
		// is then written to applicationConfigFile.xml, the first source tried next time.
		if (in == null) {
			appConfig = new ConfigParser(args).fetchConfig(downloadUrl);
			saveConfig(appConfig);
		} else {
			try {
				appConfig = new ConfigParser(args).parseConfig(in);
			} finally {
				in.close();
			}
		}
		return appConfig;
	}

	public void saveConfig(AppConfig appConfig) throws IOException {
		String configXml = ConfigParser.toXmlString(appConfig);
		File configFile = new File(appFolder, "applicationConfigFile.xml");
		FileOutputStream configOut = new FileOutputStream(configFile);
		try {
			configOut.write(configXml.getBytes());
		} finally {
			configOut.close();
		}
	}

	/**
	 * Sources are tried in order and the first non-null one wins; the caller owns the returned
	 * stream and must close it, as loadConfig does.
	 */
	public InputStream openConfigStream() throws FileNotFoundException, IOException {
		InputStream in = openFileStream(appFolder, "applicationConfigFile.xml");
		if (in == null) {
			in = readPreference("CONFIG_GLOBALS_BACKUP");
			if (in == null) {
				in = getContext().getAssets().open("config/configGlobal.xml");
			}
		}
		return in;
	}

	private static InputStream openFileStream(File directory, String filename) throws FileNotFoundException {
		File file = new File(directory, filename);
		return openIfExists(file);
	}

	private static InputStream openIfExists(File file) throws FileNotFoundException {
		if (file.exists())
			return new FileInputStream(file);
		else
			return null;
	}

	private final InputStream readPreference(String k) {
		String s = preferences.getString(k, null);
		if (s != null) {
			return new ByteArrayInputStream(s.getBytes());
		} else {
			return null;
		}
	}
}
