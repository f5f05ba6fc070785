/*
 * Collection of news entries exposed as an array with a separate count.
 */
package unnamed;

public interface NewsList {

    NewsData[] getItems();

    int getCount();
}
