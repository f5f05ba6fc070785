package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET of the streaming server. A chunked connection stays open for a stream that may be
 * quiet for long, so it has no read timeout; the others are short polls.
 */
public class HttpConnection {

	private final URL url;
	private final boolean chunked;
	private HttpURLConnection connection;
	private ProtocolInputStream input;

	public HttpConnection(URL url, boolean chunked) {
		this.url = url;
		this.chunked = chunked;
	}

	/**
	 * Opens the connection and returns a reader over the response body. A 404 or 410 reply throws
	 * FileNotFoundException.
	 * @param timeout the connect timeout in seconds, which grows with each attempt
	 */
	public ProtocolInputStream open(int timeout) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		connection.setConnectTimeout(timeout * 1000);
		connection.setReadTimeout(chunked ? 0 : timeout * 1000);
		input = new ProtocolInputStream(connection.getInputStream());
		return input;
	}

	public void close() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			// ignore
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
