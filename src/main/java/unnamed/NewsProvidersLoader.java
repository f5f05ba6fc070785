package unnamed;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

// Loads the news providers file, queuing a download when the file list reports a new version.
public class NewsProvidersLoader {

    // The request queue used to download the file.
    private final ServerFactory queue;

    // The asset manager used to read the bundled file when no downloaded copy is stored.
    private final AssetManager assets;

    // The permanent storage of the downloaded files.
    private final ApplicationFileStore localCache;

    // Stores the version of each downloaded file.
    private UserConfigStore versionStore;

    // The file list entry of the news file, or null if the file is not listed.
    private CcfFile fileInfo;

    // The session ID appended to the request.
    private final String sessionId;

    // Constructs a new object.
    //
    // context      the context of the local storage
    // assets       the asset manager used to read the bundled file
    // queue        the request queue used to download the file
    // sessionId    the session ID appended to the request
    // fileList     the file list which has been loaded
    // versionStore stores the version of each downloaded file
    public NewsProvidersLoader(Context context, AssetManager assets, ServerFactory queue, String sessionId, FileList fileList,
                               UserConfigStore versionStore) {
        this.queue = queue;
        this.assets = assets;
        this.sessionId = sessionId;
        this.localCache = new ApplicationFileStore(context);
        this.versionStore = versionStore;
        // The file is listed as "News.txt" and its version is stored under that name, while the
        // content is written and read as "NewsProviders.txt".
        this.fileInfo = fileList.findEntryByKey("News.txt");
    }

    // Queues a download of the file if needed and loads the currently available content.
    // @return the news provider list
    public NewsProviderList load() throws JSONException, IOException {
        final String versionPref = versionStore.getPreference("News.txt");

        boolean needRefresh = false;
        if (fileInfo != null) {
            final String newVersion = fileInfo.getVersion();
            // A missing stored version or any difference triggers a download; an unlisted file is
            // never downloaded.
            if (versionPref == null || !versionPref.equals(newVersion)) {
                // Not downloaded yet or outdated.
                needRefresh = true;
            }
        }

        if (needRefresh) {
            final JSONObject obj = new JSONObject();
            obj.put("androidNewsProvidersTextFile", Long.toString(System.currentTimeMillis()));
            obj.put("req_type", 13);
            obj.put("file_name", fileInfo.getPath() + ".FILE");

            final KeyValueHandler callback = new KeyValueHandler() {
                @Override
                public void handle(KeyValueResponse response) {
                    try {
                        saveNewsProviders(response);
                        // Stored only after the write succeeds, so a failed download is requested
                        // again on the next load.
                        versionStore.putPreference("News.txt", fileInfo.getVersion());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void handleEvent(int statusId, byte eventType) {
                }
            };

            // Each doubled backslash in the JSON text becomes a single one before the session ID
            // is appended.
            final String key = obj.toString().replace("\\\\", "\\") + "|" + sessionId;
            queue.indexOfKeyWith(key, callback);
            queue.close();
        }
        // Returns the stored or bundled copy at once; the queued download is seen only by a later
        // load.
        return readNewsProviders();
    }

    // Saves the file contents on the local storage.
    // @param response the response that contains the contents of the file
    private synchronized void saveNewsProviders(KeyValueResponse response) throws IOException {
        // Synchronized with readNewsProviders so that a write and a read do not interleave.
        final String content = response.getKey();
        localCache.writeFile("NewsProviders.txt", content);
    }

    // Reads the news providers from the local storage or from the bundled assets.
    // @return the news provider list
    private synchronized NewsProviderList readNewsProviders() throws IOException {
        InputStream source = localCache.openFile("NewsProviders.txt"); // Locate the store if available.
        if (source == null) {
            source = assets.open("NewsProviders.txt"); // Fall back to the bundled asset.
        }

        try {
            return parseNewsProviders(source);
        } finally {
            source.close();
        }
    }

    // Parses the news providers file. Lines before the first "!LANGUAGE" line are skipped, the "!LANGUAGE" lines hold
    // the translations, and each following line holds one provider as semicolon separated values.
    // @param source the stream that contains the news provider file
    // @return the news provider list
    private static NewsProviderList parseNewsProviders(InputStream source) throws IOException {
        final InputStreamReader reader = new InputStreamReader(source);
        final BufferedReader bufferedReader = new BufferedReader(reader);

        String line = null;
        final NewsProviderList providers = new NewsProviderList();
        boolean translationFound = false;
        // Skips lines up to the first "!LANGUAGE" line, in any letter case. A file without one
        // ends here with line null, so no provider is read either.
        do {
            line = bufferedReader.readLine();
            if (line == null) {
                // No translation item found at all.
                break;
            }

            if (StringUtils.startsWithIgnoreCase(line, "!LANGUAGE")) {
                // Translation map.
                do {
                    // The translations start after the first space, or after the first tab if
                    // there is no space; a line with neither adds nothing.
                    int valPos1 = line.indexOf(' ');
                    if (valPos1 < 0) {
                        valPos1 = line.indexOf('\t');
                    }
                    if (valPos1 >= 0) {
                        final String translationData = line.substring(valPos1).trim();
                        // Comma separated key:value pairs, e.g. "!LANGUAGE en:English,de:Deutsch"
                        // maps en to English and de to Deutsch. Every pair must contain ':',
                        // otherwise substring throws.
                        StringTokenizer tokMainLoop = new StringTokenizer(translationData, ",");
                        while (tokMainLoop.hasMoreTokens()) {
                            final String translationItem = tokMainLoop.nextToken();
                            int pos = translationItem.indexOf(":");
                            // Split at the first ':', so the value may contain further colons.
                            String key = translationItem.substring(0, pos);
                            String val = translationItem.substring(pos + 1);
                            providers.putTranslation(key, val);
                        }
                    }

                    line = bufferedReader.readLine();
                    // The first line that is not a "!LANGUAGE" line stays in line and is parsed as
                    // the first provider below.
                    translationFound = (line == null ? false : StringUtils.startsWithIgnoreCase(line, "!LANGUAGE"));
                } while (translationFound);
                break;
            }
         } while (true);

        while (true) {
            // Read the lines which must contain the providers.
            if (line == null) {
                break;
            }
            // StringTokenizer skips empty fields, so a line needs five non-empty fields; a shorter
            // or blank line throws NoSuchElementException. For "K1;x;Name;SYM;en" the key is K1,
            // the name Name and the symbol SYM.
            final StringTokenizer tokenizer = new StringTokenizer(line, ";");
            String key = tokenizer.nextToken(); // Key.
            tokenizer.nextElement(); // Skipped.
            String name = tokenizer.nextToken();
            String symbol = tokenizer.nextToken();
            String price = tokenizer.nextToken();
            // The fifth field is kept only if it is a language code; otherwise it becomes
            // "Miscellaneous".
            if (!LocaleCodes.isLanguageCode(price)) {
                price = "Miscellaneous";
            }
            providers.addItem(new NewsProvider(key, name, symbol, price));
            line = bufferedReader.readLine();
        }
        return providers;
    }
}
