/*
 * Mutable state for one news query: key, paging, keywords, loaded items and ids, a listener and a
 * request id. Equality depends only on the key.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class NewsQuery {

    public String key = "";
    public String header = null;
    public String subtitle = null;
    public int pageNumber = 1;
    public List<String> keywords = new ArrayList<String>();
    public List<NewsItem> news = new ArrayList<NewsItem>();
    public List<NewsItem> extraNews = new ArrayList<NewsItem>();
    public List<Integer> newsIds = new ArrayList<Integer>();
    public NewsMonitor.NewsListener sortOrder = null;
    /**
     * Stays -1 until setRequestId is called.
     */
    private int requestId = -1;

    public NewsQuery(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "[" + key + ", newsSize=" + news.size() + ", reqId=" + requestId + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NewsQuery)) {
            return false;
        }
        // Queries with the same key are equal whatever their results, and a null key on this
        // object throws NullPointerException.
        return ((NewsQuery) o).key.equals(this.key);
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }
}
