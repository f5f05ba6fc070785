/*
 * Plain record of one alert: its time, id, triggering condition and message, filled in through
 * setters after construction.
 */
package unnamed;

public class AlertRecord
{
	/**
	 * Stamps the record with System.currentTimeMillis(), stored as a double of epoch milliseconds;
	 * setTimestamp can overwrite it.
	 */
	public AlertRecord()
	{
		setTimestamp(System.currentTimeMillis());
	}
	
	private double timestamp = -1;
	public double getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Starts at -1 until setId is called.
	 */
	private int id = -1;
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	
	private AbstractCopyable condition = null;
	public AbstractCopyable getCondition() {
		return condition;
	}
	public void setCondition(AbstractCopyable condition) {
		this.condition = condition;
	}
	
	private String message = "";
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
