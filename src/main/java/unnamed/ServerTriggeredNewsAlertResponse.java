/*
 * Message carrying an alert id, a news text and an optional user id, which toString prints in one
 * bracketed line.
 */
package unnamed;

public class ServerTriggeredNewsAlertResponse extends Message {
  private int alertId = -1;
  private String news = null;
  private String userId;

  public ServerTriggeredNewsAlertResponse(String userId, int alertId, String text) {
    // Passes a fixed type byte to Message; the two-argument constructor reaches here with userId
    // null, so toString then shows userId=null.
    super((byte)27);

    this.alertId = alertId;
    this.news = text;
    this.userId = userId;
  }

  public ServerTriggeredNewsAlertResponse(int alertId, String text) {
    this(null, alertId, text);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append("ServerTriggeredNewsAlertResponse [");
    builder.append("alertID=");
    builder.append(alertId);
    builder.append(", news=");
    builder.append(news);
    builder.append(", userId=");
    builder.append(userId);
    builder.append("]");

    return builder.toString();
  }
}
