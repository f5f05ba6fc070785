/*
 * Returns an id made once per installation: the first call writes a random UUID to a private file
 * unless the file already exists, then reads the file back and caches the text in id. Later calls
 * return the cached value, and the class lock keeps two threads from creating it at once.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made on first use and kept in a private file, so it lasts as long as the
 * installation.
 */
public final class InstallationId {

	private static final String FILE_NAME = "INSTALLATION";
	private static String id;

	private InstallationId() {
	}

	public static synchronized String getInstallationId(Context context) {
		if (id == null) {
			File file = new File(context.getFilesDir(), FILE_NAME);
			try {
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					} finally {
						out.close();
					}
				}
				FileInputStream in = new FileInputStream(file);
				try {
					// The buffer is sized from the file, and the loop repeats because one read may
					// return fewer bytes than asked.
					byte[] bytes = new byte[(int) file.length()];
					int read = 0;
					while (read < bytes.length) {
						int n = in.read(bytes, read, bytes.length - read);
						if (n < 0) {
							break;
						}
						read += n;
					}
					id = new String(bytes, 0, read, "UTF-8");
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// id stays null after a failure, so the next call tries again.
				throw new RuntimeException(e);
			}
		}
		return id;
	}
}
