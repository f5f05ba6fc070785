package unnamed;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Loads a text file. If the file list reports a version other than the stored one, a download of the file is queued.
// The file is read from the local storage, or from the bundled assets if no copy is stored.
public class TextFileLoader {

    // The request queue used to download the file.
    private final ServerFactory queue;

    // The asset manager used to read the bundled file when no downloaded copy is stored.
    private final AssetManager assets;

    // The permanent storage of the downloaded files.
    private final ApplicationFileStore localCache;

    // The file list entry of the file, or null if the file is not listed.
    private CcfFile fileInfo;

    // The name of the file for which the loader has been initialized.
    private String fileName;

    // The session ID appended to the request.
    private final String sessionId;

    // Stores the version of each downloaded file.
    private UserConfigStore versionStore;

    // Constructs a new object.
    //
    // context           the context of the local storage
    // assets            the asset manager used to read the bundled file
    // queue             the request queue used to download the file
    // sessionId         the session ID appended to the request
    // fileList          the file list which has been loaded
    // loaderFileName    the name of the file for which the loader is initialized
    // versionStore      stores the version of each downloaded file
    public TextFileLoader(Context context, AssetManager assets, ServerFactory queue, String sessionId, FileList fileList,
                          String loaderFileName, UserConfigStore versionStore) {

        this.queue = queue;
        this.assets = assets;
        this.sessionId = sessionId;

        // Null when the file list has no entry for the name; load then never downloads and only
        // reads what is stored.
        this.fileInfo = fileList.findEntryByKey(loaderFileName);
        this.fileName = loaderFileName;

        this.localCache = new ApplicationFileStore(context);
        this.versionStore = versionStore;
    }

    // Queues a download of the file if needed and loads the currently available content.
    //
    // returns the file contents as a list of strings
    public List<String> load() throws JSONException, IOException {

        // Versions are stored per file name.
        final String versionPref = versionStore.getPreference(fileName);

        boolean needRefresh = false;
        if (fileInfo != null) {
            final String newVersion = fileInfo.getVersion();
            // A missing stored version, or any difference from the listed version, triggers a
            // download.
            if (versionPref == null || !versionPref.equals(newVersion)) {
                // Not downloaded yet or outdated.
                needRefresh = true;
            }
        }

        // Only in case if the file is listed and the stored version is not equal to the listed version.
        if (needRefresh) {
            // Create and enqueue the request which downloads the file. The content is stored when the response
            // arrives; this call does not wait for it.
            final JSONObject obj = new JSONObject();

            // The extra key with the current time is added only for these names.
            if ("MARKETS.txt".equals(fileName)){
                obj.put("androidMarketsTextFile", Long.toString(System.currentTimeMillis()));
            } else if ("MarketsCountries.txt".equals(fileName)){
                obj.put("androidMarketsCountriesTextFile", Long.toString(System.currentTimeMillis()));
            } else if ("MKTDELAY.txt".equals(fileName)){
                obj.put("androidMktDelayTextFile", Long.toString(System.currentTimeMillis()));
            } else if ("Exchanges.txt".contains(fileName)){
                obj.put("androidExchangesTextFile", Long.toString(System.currentTimeMillis()));
            }

            obj.put("req_type", 13);
            // The server file name comes from the list entry with ".FILE" appended.
            obj.put("file_name", fileInfo.getPath() + ".FILE");

            final KeyValueHandler callback = new KeyValueHandler() {
                @Override
                public void handle(KeyValueResponse response) {
                    try {
                        saveDownloadedFile(response);
                        // The version is stored only after the write succeeds, so a failed
                        // download leaves the old version and the next load requests the file
                        // again.
                        versionStore.putPreference(fileName, fileInfo.getVersion());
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
        // Returns what is stored now; a download queued above is seen only by a later load.
        return readFromStorage();
    }

    // Saves the file contents on the local storage.
    // @param response the response that contains the contents of the file
    private synchronized void saveDownloadedFile(KeyValueResponse response) throws IOException {
        // Synchronized with readFromStorage so that a write and a read on the same loader do not
        // interleave.
        final String content = response.getKey();
        localCache.writeFile(fileInfo.getPath(), content);
    }

    // Reads the file from the local storage or from the bundled assets.
    // @return the lines of the file
    private synchronized List<String> readFromStorage() throws IOException {
        // openFile returns null when no copy is stored; a missing asset then makes assets.open
        // throw an IOException.
        InputStream source = localCache.openFile(fileName); // Locate the store if available.
        if (source == null) {
            source = assets.open(fileName); // Fall back to the bundled asset.
        }

        try {
            return readLines(source);
        } finally {
            // The stream is closed even when reading fails.
            source.close();
        }
    }

    // Reads the content of the stream into a list of lines.
    // @param source the stream to read
    // @return the lines of the source
    private ArrayList<String> readLines(InputStream source) throws IOException {
        // No charset is given, so the bytes are decoded with the platform default.
        final InputStreamReader reader = new InputStreamReader(source);
        final BufferedReader bufferedReader = new BufferedReader(reader);
        final ArrayList<String> list = new ArrayList<String>();
        // Line terminators are dropped; an empty file gives an empty list.
        for (String line; (line = bufferedReader.readLine()) != null; ) {
            list.add(line);
        }
        return list;
    }
}
