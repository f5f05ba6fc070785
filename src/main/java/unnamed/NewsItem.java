/*
 * Wraps one news entry, or null as a placeholder, for display, keys and newest-first sorting.
 * Placeholders sort after real items and equal only themselves.
 */
package unnamed;

import android.text.format.DateFormat;

public class NewsItem implements Comparable {

    @Override
    public int compareTo(Object another) {
        // Raw Comparable: any argument that is not a NewsItem throws ClassCastException.
        return compareByTime((NewsItem) another);
    }

    public boolean placeholder;
    private NewsData data;

    public NewsItem(NewsData item) {
        if (item == null) {
            placeholder = true;
        }
        this.data = item;
    }

    public String getTitle() {
        if (data == null) {
            return "";
        }
        return data.getTitle();
    }

    public String formatDate(String format) {
        if (data == null || format == null) {
            return "";
        }
        // Seconds become milliseconds; the cast to long happens before multiplying so large times
        // don't overflow int.
        return (String) DateFormat.format(format, ((long) data.getTime()) * 1000L);
    }

    public long getTime() {
        // Placeholders report -1.
        return data != null ? data.getTime() * 1000L : -1;
    }

    public boolean isRead() {
        // isRead, getUrl, getKey and getRawKey read data directly, so they need a non-placeholder
        // item.
        return data.isRead();
    }

    public String getUrl() {
        return data.getId();
    }

    public String getKey() {
        String key = getRawKey();
        // The substring keeps the '|' itself; raw key "x|y" gives "|y", so the result is the URL
        // plus "|y". A key without '|' makes indexOf return -1 and substring throw.
        key = key.substring(key.indexOf('|'));
        return getUrl() + key;
    }

    public static String buildKey(String key, String tickerSource) {
        if (key == null || tickerSource == null) {
            return null;
        }
        // Swaps the part before '|' for tickerSource, so ("AAPL|n", "src") gives "src|n".
        key = key.substring(key.indexOf('|'));
        return tickerSource + key;
    }

    public String getRawKey() {
        return data.getRawKey();
    }

    public int compareByTime(NewsItem other) {
        if (placeholder) {
            return 1;
        }
        if (other.placeholder) {
            return -1;
        }
        // Newer first: other time 200 and this time 100 return 100, placing this after other.
        return other.data.getTime() - this.data.getTime();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NewsItem)) {
            return false;
        }
        NewsItem other = (NewsItem) o;
        // Two placeholders are equal only when they are the same object.
        if ((other.placeholder && placeholder)) {
            return super.equals(o);
        } else if ((other.placeholder && !placeholder) || (!other.placeholder && placeholder)) {
            return false;
        }
        return other.getTime() == getTime() && other.getUrl().equals(getUrl());
    }

    @Override
    public String toString() {
        // Keeps the first 15 characters; "..." is appended even to shorter titles.
        if (getTitle().length() > 15) {
            return "[" + getTitle().substring(0, 15) + "...]";
        }
        return "[" + getTitle() + "...]";
    }
}
