package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A storage API for files kept in the application folder of the internal storage.
 */
public class ApplicationFileStore extends ContextStorage {

	/**
	 * Application folder in the storage directory.
	 */
	private final File folder;

	/**
	 * Same "application" folder that ApplicationConfig and UserConfigStore use, created when
	 * missing.
	 */
	public ApplicationFileStore(Context c) {
		super(c);

		this.folder = new File(storageDirectory, "application");
		if (!folder.exists())
			folder.mkdir();
	}

	/**
	 * Returns null when the file does not exist.
	 */
	public InputStream openFile(String filename) throws FileNotFoundException {
		return openFile(folder, filename);
	}

	/**
	 * Overwrites any existing file, closing the stream even on failure.
	 */
	public void writeFile(String filename, String file) throws IOException {
		File configFile = new File(folder, filename);
		FileOutputStream configOut = new FileOutputStream(configFile);
		try {
			configOut.write(file.getBytes());
		} finally {
			configOut.close();
		}
	}
}
