/*
 * Downloads a zip archive from the base URL with "ad.zip" appended and turns each entry into
 * bundle content. Image entries are decoded into bitmaps and filed under portrait, landscape or
 * both lists, while ".xml" entries set the bundle settings and the ordered list of image names.
 * load() drives the whole path: it reads each entry fully into memory, sends it by its ".xml"
 * suffix, and once the archive is closed sorts both image lists by where each name sits in
 * imageNames. Because sorting waits until every entry is read, the XML may appear anywhere in the
 * archive. Each load() appends to the existing lists rather than replacing them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.Attributes;

public class AdImageBundle {

    /**
     * Names in the order the XML lists them; each name's index becomes the sort key that
     * sortImages gives the matching bitmaps.
     */
    private final List<String> imageNames;

    /**
     * "ad.zip" is appended to this by plain concatenation, so the value must already end with
     * whatever separator the URL needs.
     */
    private final String baseUrl;

    /**
     * Holds entries named with "_p." and also every entry with no orientation marker, which is
     * shared with landscapeImages.
     */
    private final List<BitmapEntry> portraitImages;

    private final List<BitmapEntry> landscapeImages;

    /**
     * Zero until an XML root element carries a "duration" attribute.
     */
    private int duration;

    public AdImageBundle(String baseUrl) {
        super();
        this.baseUrl = baseUrl;
        this.imageNames = new ArrayList<String>();
        this.portraitImages = new ArrayList<BitmapEntry>();
        this.landscapeImages = new ArrayList<BitmapEntry>();
    }

    private boolean leaveApp;

    public void setLeaveApp(boolean leaveApp) {
        this.leaveApp = leaveApp;
    }

    private String action;

    public void setAction(String action) {
        this.action = action;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    private String actionType;

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public List<String> getImageNames() {
        return imageNames;
    }

    public List<BitmapEntry> getPortraitImages() {
        return portraitImages;
    }

    public List<BitmapEntry> getLandscapeImages() {
        return landscapeImages;
    }

    /**
     * Malformed URLs and connection failures are both rethrown unchecked, so callers of load() see
     * a RuntimeException for these rather than the declared IOException.
     */
    private InputStream openArchive() {
        final URL url;
        try {
            url = new URL(this.baseUrl + "ad" + ".zip");
            URLConnection conn = url.openConnection();
            return conn.getInputStream();

        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public void load() throws IOException {
        final InputStream in;
        in = openArchive();

        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        try {
            // Ends when getNextEntry returns null, meaning no entries remain.
            while (true) {
                ZipEntry ze = zin.getNextEntry();
                if (ze == null)
                    break;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this loop collects exactly one entry's bytes.
                while ((count = zin.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
                String name = ze.getName();
                byte[] data = bos.toByteArray();
                // The two tests are exact opposites, so each named entry takes exactly one path;
                // any name not ending in ".xml" is treated as an image.
                if (name != null && !name.endsWith(".xml")) {
                    addBitmap(name, data);
                }
                if (name != null && name.endsWith(".xml")) {
                    parseEntry(name, data);
                }
            }
        } finally {
            // Running in finally means the stream is closed and whatever was loaded is still
            // sorted, even when reading throws part way through.
            zin.close();
            sortImages();
        }
    }


    /**
     * Parse failures are printed and swallowed, so a bad XML entry keeps whatever settings and
     * names it set before failing, and loading goes on with the next entry.
     */
    private void parseEntry(String name, byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            parseImagesXml(bais, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The entry is added whatever the decode result, and one BitmapEntry object may end up in both
     * lists.
     */
    private BitmapEntry addBitmap(String name, byte[] data) {
        BitmapEntry bean = new BitmapEntry();
        bean.setName(name);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        bean.setBitmap(bitmap);

        // For example "a_l.png" goes only to landscape, "a_p.png" only to portrait, and "a.png" to
        // both lists.
        if (name.contains("_l.")) {
            landscapeImages.add(bean);
            return bean;
        } else {
            if (name.contains("_p.")) {
                portraitImages.add(bean);
                return bean;
            } else {
                landscapeImages.add(bean);
                portraitImages.add(bean);
                return bean;
            }
        }
    }

    /**
     * Stripping the marker lets "a_p.png" and "a_l.png" both look up "a.png" in imageNames. A name
     * not listed gets -1 and so sorts ahead of every listed one. An entry shared by both lists is
     * keyed twice with the same value.
     */
    private void sortImages() {
        for (BitmapEntry entry : portraitImages) {
            String name = entry.getName();
            if (name == null) continue;
            name = name.replace("_p.", ".");
            entry.setSortKey(imageNames.indexOf(name));
        }
        for (BitmapEntry entry : landscapeImages) {
            String name = entry.getName();
            if (name == null) continue;
            name = name.replace("_l.", ".");
            entry.setSortKey(imageNames.indexOf(name));
        }
        Comparator<BitmapEntry> comparator = new Comparator<BitmapEntry>() {
            @Override
            public int compare(BitmapEntry lhs, BitmapEntry rhs) {
                return NumberUtils.compareInts(lhs.getSortKey(), rhs.getSortKey());
            }
        };
        // Collections.sort is stable, so entries with equal keys, such as several unlisted ones at
        // -1, keep their archive order.
        Collections.sort(landscapeImages, comparator);
        Collections.sort(portraitImages, comparator);
    }

    /**
     * The root "images" element sets bundle-wide values, and an absent attribute leaves the
     * earlier value in place. Each child "image" with a "name" appends that name, so several XML
     * entries add up their names. A non-numeric duration makes Integer.valueOf throw inside the
     * callback. Boolean.valueOf gives true only for "true", ignoring case.
     */
    private static boolean parseImagesXml(InputStream in, final AdImageBundle bundle) throws Exception {
        RootElement root = new RootElement("images");
        Element image = root.getChild("image");
        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String duration = attributes.getValue("duration");
                String action = attributes.getValue("action");
                String actionType = attributes.getValue("action_type");
                String leaveApp = attributes.getValue("leaveApp");
                if (duration != null) {
                    bundle.setDuration(Integer.valueOf(duration));
                }
                if (action != null) {
                    bundle.setAction(action);
                }
                if (actionType != null) {
                    bundle.setActionType(actionType);
                }
                if (leaveApp != null) {
                    bundle.setLeaveApp(Boolean.valueOf(leaveApp));
                }
            }
        });
        image.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String name = attributes.getValue("name");
                if (name != null) {
                    bundle.getImageNames().add(name);
                }
            }
        });
        // Any parse or callback error is rethrown unchecked, so true is returned only when the
        // whole document parsed.
        try {
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

}
