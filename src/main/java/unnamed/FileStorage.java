/*
 * Maps workspace names to XML files under a per-user directory and reads or writes them. Names
 * containing '/' become nested subfolders, a demo flag prefixes the file name, and reads fall back
 * to string copies kept in the preferences. The writeConfig variants save the user config and, on
 * request, each eligible workspace through writeWorkspaceXml. The directory field stays null until
 * a subclass constructor calls setDirectory, and every path method depends on it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Abstract storage class with a context, a directory for workspace files
 * and preferences.
 * Files are read from and written to the workspace directory; some
 * content can also be read from string values kept in the preferences.
 */
public abstract class FileStorage extends ContextStorage {

    /**
	 * Directory holding the workspace files.
	 */
	protected File directory;
	
	/**
	 * The preferences used by this storage.
	 */
	protected final SharedPreferences preferences;
	
	protected FileStorage(Context c, SharedPreferences p) {
		super(c);
		this.preferences = p;
	}

    public final Context getContext() {
        return context;
    }

	/**
	 * mkdir creates only the last path element, so the parent must already exist; subclasses
	 * create it first.
	 */
	protected final void setDirectory(File directory) {
		this.directory = directory;
		if (!this.directory.exists())
			this.directory.mkdir();
	}
	
	public final File getDirectory() {
		return this.directory;
	}
	
	public final SharedPreferences getPreferences() {
		return this.preferences;
	}
	
    /**
     * Turns a string preference into a stream of its bytes in the platform default charset; a
     * missing key gives null, not an empty stream.
     */
    protected final InputStream readPreference(String k) {
    	String s = preferences.getString(k, null);
    	if (s != null)
    		return new ByteArrayInputStream(s.getBytes());
    	else
    		return null;
    }
	
	protected void writeConfig(File groupBundleFolder, String configFilename, FeedManager quotes, boolean deep, CodeMap quoteContext) throws IllegalArgumentException, IllegalStateException, IOException {
		String configXml = UserConfigParser.toXml(quotes.getSettings(), quoteContext);
		File configFile = new File(groupBundleFolder, configFilename);
		FileOutputStream configOut = new FileOutputStream(configFile);
		try {
			configOut.write(configXml.getBytes());
		} finally {
			configOut.close();
		}
		
		//Save the workspaces if selected.
		if (deep) {
			Workspace c;
			QuoteGroup w;
			for (int i = 0; i < quotes.getCount(); i++) {
				c = quotes.getRow(i).getFirst();
				w = c.getBasicWorkspace();
				// A workspace is written only when it is neither loaded nor marked for update and
				// has at least one visible or hidden quote; its path comes from the workspace id
				// as a non-demo name.
				if (!w.isLoaded() && !w.needsUpdate()) {
					List<QuoteSymbol> visible = w.getVisibleQuotes();
					List<QuoteSymbol> hidden = w.getHiddenQuotes();
					if (visible.size() > 0 || hidden.size() > 0)
						writeWorkspaceXml(c, visible, hidden, resolveWorkspaceFile(w.getId(), false));
				}
			}
		}
	}

	protected final void writeConfigWithRefs(File groupBundleFolder, String configFilename, FeedManager quotes, boolean deep, CodeMap quoteContext) throws IllegalArgumentException, IllegalStateException, IOException {
		String configXml = UserConfigParser.toXml(quotes.getSettings(), quoteContext);
		File configFile = new File(groupBundleFolder, configFilename);
		FileOutputStream configOut = new FileOutputStream(configFile);
		try {
			configOut.write(configXml.getBytes());
		} finally {
			configOut.close();
		}
		
		//Save the workspaces if selected.
		if (deep) {
			Workspace c;
			QuoteGroup w;
			for (int i = 0; i < quotes.getCount(); i++) {
				c = quotes.getRow(i).getFirst();
				w = c.getBasicWorkspace();
				// Unlike writeConfig, a workspace that needs an update is also written when its
				// version equals the size of its changes' visible map, and the lists come from the
				// changes book even when they are empty.
				if ((!w.isLoaded() && !w.needsUpdate()) || (w.needsUpdate() && w.getVersion() == c.getChanges().getVisibleMap().size())) {
					File file = resolveWorkspaceFile(w.getId(), false);
					QuoteBook changes = c.getChanges();
					writeWorkspaceXml(c, changes.getVisibleMap(), changes.getHiddenMap(), file);
				}
			}
		}
	}
    
    /**
     * Tries the workspace file first, then the preference copy; for "w1" without demo that is
     * directory/w1.xml, then key "workspaces_w1". Null means neither exists.
     */
    public final InputStream openWorkspaceStream(String filename, boolean demo) throws FileNotFoundException {
    	File file = resolveWorkspaceFile(filename, demo);
		InputStream stream = openExisting(file);
		if (stream == null) {
			String k = "workspaces" + (demo ? "_demo" : "_") + filename;
			stream = readPreference(k);
		}
		return stream;
    }
	
	public final void saveWorkspace(Workspace w, boolean demo) throws IllegalArgumentException, IllegalStateException, IOException {
		saveWorkspaceTo(w, resolveWorkspaceFile(w.getBasicWorkspace().getId(), demo));
	}
	
	/**
	 * Every token but the last names a folder, created if absent; the last becomes the file name,
	 * so "a/b/c" with demo gives directory/a/b/demo_c.xml. StringTokenizer skips empty tokens, so
	 * "a//b" resolves like "a/b".
	 */
	protected final File resolveWorkspaceFile(String name, boolean demo) {
		String fileNameNoExt = name;
		File workspaceFile = this.directory;
		StringTokenizer st = new StringTokenizer(fileNameNoExt, "/");
		String folderName;
		while (st.hasMoreTokens()) {
			folderName = st.nextToken();
			if (st.hasMoreTokens()) {
				File subFolder = new File(workspaceFile, folderName);
				if (!subFolder.exists())
					subFolder.mkdir();
				workspaceFile = subFolder;
			} else {
				fileNameNoExt = folderName;
			}
		}
		String filename = fileNameFor(fileNameNoExt, demo);
		workspaceFile = new File(workspaceFile, filename);
		return workspaceFile;
	}

	/**
	 * Keeps the folder path and makes the last part unique, trying name, name_1, name_2 and so on
	 * until no file exists and no row of wz resolves to the same absolute path, compared ignoring
	 * case. If a/b.xml exists, "a/b" yields "a/b_1".
	 */
	public final String uniqueWorkspaceName(String name, boolean demo, RowSource wz) {
		String fileNameNoExt = name;
		File workspaceFile = this.directory;
		StringTokenizer st = new StringTokenizer(fileNameNoExt, "/");
		String folderName;
		List<String> locStack = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			folderName = st.nextToken();
			if (st.hasMoreTokens()) {
				//Remember the folder path and create the folder if needed.
				locStack.add(folderName);
				File subFolder = new File(workspaceFile, folderName);
				if (!subFolder.exists())
					subFolder.mkdir();
				workspaceFile = subFolder;
			} else {
				fileNameNoExt = folderName;
			}
		}

		String currentName = fileNameNoExt;
		int ctr = 0;
		File candidate;
		do {
			if (ctr > 0)
				currentName = fileNameNoExt + "_" + String.valueOf(ctr);
			ctr++;            
			String filename = fileNameFor(currentName, demo);
			candidate = new File(workspaceFile, filename);

			//Test against the files of the existing workspaces.
			if (!candidate.exists()) {
				// Setting candidate to null both ends this scan and forces another pass of the
				// outer loop with the next counter.
				for (int i = 0; i < wz.getCount() && candidate != null; i++) {
					File w2File = resolveWorkspaceFile(wz.getRow(i).getName(), demo);
					if (w2File.getAbsolutePath().equalsIgnoreCase(candidate.getAbsolutePath()))
						candidate = null;
				}
            }
		} while (candidate == null || candidate.exists());

		// Rebuilds the folder prefix from the saved tokens so the result can be passed back to
		// resolveWorkspaceFile.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < locStack.size(); i++) {
			sb.append(locStack.get(i));
			sb.append("/");
		}
		sb.append(currentName);
		return sb.toString();
	}
	
	/**
	 * For example "c" becomes "c.xml", or "demo_c.xml" in demo mode.
	 */
	private static String fileNameFor(String filename, boolean demo) {
		return (demo ? "demo_" : "") + filename + ".xml";
	}
	
	/**
	 * Saves the visible and hidden maps of the workspace's current changes, replacing the file's
	 * contents.
	 */
	protected static void saveWorkspaceTo(Workspace w, File workspaceFile) throws IllegalArgumentException, IllegalStateException, IOException {
		QuoteBook changes = w.getChanges();
		writeWorkspaceXml(w, changes.getVisibleMap(), changes.getHiddenMap(), workspaceFile);
	}
	
	/**
	 * Serialises the workspace's group with the given quote lists through ConfigWriter and
	 * overwrites the file; the stream is closed even when the write throws.
	 */
	protected static void writeWorkspaceXml(Workspace w, Iterable<QuoteSymbol> visible, Iterable<QuoteSymbol> hidden, File workspaceFile) throws IllegalArgumentException, IllegalStateException, IOException {
		WorkspaceGroup g = w.getWorkspaceGroup();
		ConfigWriter writer = new ConfigWriter();
		String workspaceString = writer.writeConfigWithQuotes(g, visible, hidden);
		FileOutputStream workspaceOut = new FileOutputStream(workspaceFile);
		try {
			workspaceOut.write(workspaceString.getBytes());
		} finally {
			workspaceOut.close();
		}
	}
}
