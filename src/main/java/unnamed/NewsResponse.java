/*
 * Describes a news reply: the request id it answers and its records.
 */
package unnamed;

public interface NewsResponse {
	public int getRequestId();
	public NewsData[] getNewsRecords();
}
