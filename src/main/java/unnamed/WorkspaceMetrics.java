package unnamed;

/**
 * Version and timestamp of a group; WorkspaceGroup maps them to revision and expiry time.
 */
public interface WorkspaceMetrics {
	long getTimestamp();
	void setVersion(int version);
	void setTimestamp(long timestamp);
	int getVersion();
}
