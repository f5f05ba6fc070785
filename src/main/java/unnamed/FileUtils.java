package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for the app's private storage.
 */
public final class FileUtils {

    /** Characters that a file name cannot hold on the device's file systems. */
    private static final String INVALID_NAME_CHARS = "/\\:*?\"<>|";

    private FileUtils() {
    }

    /**
     * True for a name that can be used as a file name: not empty and none of / \ : * ? " < > |.
     */
    public static boolean isValidName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (INVALID_NAME_CHARS.indexOf(name.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes a file of the app's private files directory, as openFileOutput named it.
     */
    public static boolean deleteInternalFile(String fileName, Context context) {
        return context.deleteFile(fileName);
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself.
     */
    public static void deleteChildren(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /**
     * Deletes the file, or the directory with everything inside it.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            deleteChildren(file);
        }
        return file.delete();
    }

    /**
     * Copies the files and folders inside source into target, creating target as needed and
     * replacing files of the same name.
     */
    public static void copyDirectory(File source, File target) throws IOException {
        if (!target.exists()) {
            target.mkdirs();
        }
        File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File copy = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, copy);
            } else {
                InputStream in = new FileInputStream(child);
                try {
                    copy(in, new FileOutputStream(copy));
                } finally {
                    in.close();
                }
            }
        }
    }

    /**
     * Extracts the .xml entries of a zip archive kept in the app's private files directory into
     * that same directory, under their names without folders, and returns those names in archive
     * order.
     */
    public static List<String> unzipXmlFiles(String archiveName, Context context) throws IOException {
        List<String> names = new ArrayList<String>();
        ZipInputStream zip = new ZipInputStream(context.openFileInput(archiveName));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = new File(entry.getName()).getName();
                if (!entry.isDirectory() && name.toLowerCase().endsWith(".xml")) {
                    copy(zip, context.openFileOutput(name, Context.MODE_PRIVATE));
                    names.add(name);
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
        return names;
    }

    /**
     * Copies the input to the output and closes the output only.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
