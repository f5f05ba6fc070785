/*
 * One decoded archive image with its entry name. AdImageBundle sets sortKey to the name's index in
 * its XML list, or -1 when the name is unlisted; the key starts at 0 until then.
 */
package unnamed;

import android.graphics.Bitmap;

public class BitmapEntry {

    private String name;

    private Bitmap bitmap;

    private int sortKey;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }
}
