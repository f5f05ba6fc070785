/*
 * Read-only news entry; NewsItem reads getTime as seconds and getId as its URL.
 */
package unnamed;

public interface NewsData {

    boolean isRead();

    int getPriority();

    int getTime();

    String getId();

    String getTitle();

    String getRawKey();

}
