package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a private file of the application.
 */
public final class UrlDownloader {

	private UrlDownloader() {
	}

	/**
	 * Replaces the private file fileName with the body of a GET of url.
	 */
	public static void downloadToFile(String url, String fileName, Context context) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
