/*
 * Carries a request id and the ids of the alerts it affected, and renders both as one line of
 * text.
 */
package unnamed;

public class AffectedAlertsResponse extends Message {
	
	private int requestID;
	private int[] affectedAlerts;
	
	public AffectedAlertsResponse(int requestId, int[] affectedAlertIds) {
		
		super((byte) 32);
		
		this.requestID = requestId;
		this.affectedAlerts = affectedAlertIds;
	}
 
	public String toString() {
		StringBuffer buf = new StringBuffer("AffectedAlertsResponse [affectedAlerts=[");
		// Brackets and commas are placed inline: ids {3, 7} with request 5 give
		// "AffectedAlertsResponse [affectedAlerts=[3,7], requestID=5]" followed by a newline.
		for(int i = 0; i < affectedAlerts.length; i++) {
			buf.append(affectedAlerts[i]);
			if(i != affectedAlerts.length - 1) {
				buf.append(",");
			} else {
				buf.append("]");
			}
		}
		// An empty array never enters the loop, so the closing bracket is added here.
		if(affectedAlerts.length == 0) {
			buf.append("]");
		}
		buf.append(", requestID=" + requestID + "]\n");
		return buf.toString();
	}
}
