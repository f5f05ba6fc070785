package unnamed;

/**
 * Told once the feed has started, with the key (server URL) it started on.
 */
public interface FeedListener {

	void notifyKey(String key);
}
