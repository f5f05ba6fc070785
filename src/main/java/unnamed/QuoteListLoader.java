/*
 * Loads the market browser quote list into a QuoteTreeNode tree. loadQuoteList compares the stored
 * version of the list file with the server's. On a mismatch it requests the file, and the callback
 * caches it, parses it, posts the new tree to the listener and stores the version. The returned
 * tree always comes from loadCachedList, which reads the cached file or, if none exists, the
 * bundled asset of the same name. parseList turns lines of ";"-separated paths into nested nodes,
 * keeping lines whose exchange passes the filter.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object for loading the market browser quote lists(tree view/list view).
 */
public class QuoteListLoader {

	private final HasTitle config;

	private final ServerFactory serverFactory;

	private final Handler handler;

	private final NewsFeedRequest listener;

	private final AssetManager assets;

	private final ApplicationFileStore cache;

	private UserConfigStore storage;

	/**
	 * Server entry for the list file; null when the file list has no such key, in which case no
	 * download is made.
	 */
	private CcfFile fileInfo;

	private SymbolFilter filter;

	public QuoteListLoader(Context context, AssetManager assets, HasTitle config, Handler handler,
			NewsFeedRequest listener, ServerFactory serverFactory, FileList fileLoader, UserConfigStore storage,
			SymbolFilter filter) {
		this.serverFactory = serverFactory;
		this.assets = assets;
		this.listener = listener;
		this.config = config;
		this.handler = handler;
		this.cache = new ApplicationFileStore(context);
		this.storage = storage;

		fileInfo = fileLoader.findEntryByKey("QuoteList2Mob.txt");
		this.filter = filter;
	}

	public QuoteTreeNode loadQuoteList() throws JSONException, IOException {
		String savedVersion = storage.getPreference("QuoteList2Mob.txt");
		boolean fetch = false;
		if (fileInfo != null) {
			String serverVersion = fileInfo.getVersion();
			// A download is needed when no version was saved or the saved one differs from the
			// server's.
			fetch = savedVersion == null || !savedVersion.equals(serverVersion);
		}
		if (fetch) {
			JSONObject json = new JSONObject();
			json.put("androidListBrowserTextFile", Long.toString(System.currentTimeMillis()));
			json.put("req_type", 13);
			json.put("file_name", fileInfo.getPath() + ".FILE");

			KeyValueHandler fileHandler = new KeyValueHandler() {

				@Override
				public void handleEvent(int code, byte reason) {
					Log.d(QuoteListLoader.class.getName(), "swsUnavailableRequest: reasonCode = " + reason);
				}

				@Override
				public void handle(KeyValueResponse response) {
					try {
						saveAndPublish(response);
						// The version is saved only after saveAndPublish succeeds, so a failed
						// save leads to another download next time.
						storage.putPreference("QuoteList2Mob.txt", fileInfo.getVersion());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};
			// Collapses each doubled backslash that JSON escaping produced back to one, then
			// appends the title after "|".
			String packet = json.toString().replace("\\\\", "\\") + "|" + config.getTitle();
			serverFactory.indexOfKeyWith(packet, fileHandler);
			serverFactory.close();
		}
		return loadCachedList();
	}

	/**
	 * Synchronized with loadCachedList so reading the cached file cannot overlap writing it. The
	 * parsed tree reaches the listener on the handler's thread.
	 */
	private synchronized void saveAndPublish(KeyValueResponse response) throws IOException {
		cache.writeFile(config.getSubtitle(), response.getKey());
		QuoteTreeNode list = parseList(new ByteArrayInputStream(response.getKey().getBytes()));
		ArgRunnables.OneArgRunnable<QuoteTreeNode> task = new ArgRunnables.OneArgRunnable<QuoteTreeNode>(list) {

			@Override
			protected void execute(QuoteTreeNode value) {
				listener.setPageInfo(value);
			}

		};
		handler.post(task);
	}

	/**
	 * Uses the cached copy first, then the bundled asset; the stream is closed even if parsing
	 * fails.
	 */
	private synchronized QuoteTreeNode loadCachedList() throws IOException {
		InputStream in = cache.openFile(config.getSubtitle());
		if (in == null) {
			// Load the file from assets
			in = assets.open(config.getSubtitle());
		}
		try {
			return parseList(in);
		} finally {
			in.close();
		}
	}

	private QuoteTreeNode parseList(InputStream in) throws IOException {
		InputStreamReader input = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(input);

		// prepare the tree
		QuoteTreeNode root = new QuoteTreeNode();
		String nextLine = null;
		nextLine = reader.readLine();
		if (nextLine != null) {
			// Drops a leading byte-order mark (U+FEFF) so it does not become part of the first
			// path segment.
			if (nextLine.length() > 0 && nextLine.charAt(0) == (char) 65279) {
				nextLine = nextLine.substring(1);
			}

			while (nextLine != null) {
				boolean insert = true;
				int lastSemicolonIndex = nextLine.lastIndexOf(";");
				// Lines without ";", or with ";" only at position 0, are skipped.
				if (lastSemicolonIndex > 0) {
					// parsing the security line
					int atIndex = nextLine.indexOf("@");
					int sepIndex = nextLine.indexOf("|");

					// The exchange filter applies only when "@" and then "|" are present. Names
					// are split on "+", and the line is kept if any of them has a code.
					if (atIndex > 0 && sepIndex > atIndex) {
						// The exchange text runs from the first "@" to the first "|" in the line.
						// For example "G;S;Item;CODE@EX1+EX2|x" is kept if the filter has a code
						// for EX1 or EX2.
						String exchangeName = nextLine.substring(atIndex + 1, sepIndex);
						String[] names = exchangeName.split("\\+");
						boolean hasCode = false;
						for (String name : names) {
							if (filter.hasCode(name)) {
								hasCode = true;
								break;
							}
						}
						insert = hasCode;
					}

					if (insert) {
						// The value is the text after the last ";", cut at whichever of "|" or "@"
						// comes first, so "CODE@EX|x" becomes "CODE".
						String itemName = nextLine.substring(lastSemicolonIndex + 1);
						int a = itemName.indexOf("|");
						if (a < 0) {
							a = itemName.indexOf("@");
						} else {
							int b = itemName.indexOf("@");
							if ((b >= 0) && (b < a)) {
								a = b;
							}
						}
						if (a >= 0) {
							itemName = itemName.substring(0, a);
						}

						String path = nextLine.substring(0, lastSemicolonIndex);
						StringTokenizer tokenizer = new StringTokenizer(path, ";");
						QuoteTreeNode parent = root;
						// Walks or creates one node per path segment. Only a newly created last
						// segment gets the value; if that node already exists, its value is left
						// as it is.
						while (tokenizer.hasMoreTokens()) {
							String token = tokenizer.nextToken().trim();
							QuoteTreeNode child = parent.findChild(token);
							if (child == null) {
								if (tokenizer.hasMoreTokens()) {
									child = parent.addChild(token, null);
								} else {
									child = parent.addChild(token, itemName);
								}
							}
							parent = child;
						}
					}
				}

				nextLine = reader.readLine();
			}
		}
		return root;
	}

}
