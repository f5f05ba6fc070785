package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Base abstract implementation of storage which refers to an Android context.
 * The context is used to find the private storage directory, whose files
 * are opened using streams.
 */
public abstract class ContextStorage {

    protected final Context context;

    protected final File storageDirectory;

    /**
     * storageDirectory is set here, so subclass constructors can build folders on it right after
     * super.
     */
    protected ContextStorage(Context context) {
        this.context = context;
        this.storageDirectory = getStorageDirectory(context);
    }

    /**
     * getDir creates the private directory when it is missing.
     */
    public static File getStorageDirectory(Context context) {
        return context.getDir("storage", Context.MODE_PRIVATE);
    }

    protected static InputStream openFile(File directory, String filename) throws FileNotFoundException {
        File file = new File(directory, filename);
        return openExisting(file);
    }

    /**
     * Returns null instead of throwing when the file is absent; an existing file that cannot be
     * opened still throws.
     */
    protected static InputStream openExisting(File file) throws FileNotFoundException {
        if (file.exists())
            return new FileInputStream(file);
        else
            return null;
    }
}
