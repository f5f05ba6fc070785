package unnamed;

/**
 * Version and timestamp of a group; TabRef maps them to revision and expiry time.
 */
public interface WorkspaceMetrics {
	long getTimestamp();
	void setVersion(int version);
	void setTimestamp(long timestamp);
	int getVersion();
}
