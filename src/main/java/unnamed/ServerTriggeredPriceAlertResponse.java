/*
 * Message carrying an alert id, a double value and an optional user id, printed together by
 * toString.
 */
package unnamed;

public class ServerTriggeredPriceAlertResponse extends Message {
  private int alertId = -1;
  private double value = -1;


  private String userId;

  public ServerTriggeredPriceAlertResponse(String userId, int alertId, double value) {
    super((byte)26);

    this.alertId = alertId;
    this.value = value;
    this.userId = userId;
  }

  public ServerTriggeredPriceAlertResponse(int alertId, double value) {
    // Leaves userId null, so new ServerTriggeredPriceAlertResponse(5, 12.5).toString() gives
    // "ServerTriggeredPriceAlertResponse [alertID=5, value=12.5, userId=null]".
    this(null, alertId, value);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ServerTriggeredPriceAlertResponse [");
    builder.append("alertID=");
    builder.append(alertId);
    builder.append(", value=");
    builder.append(value);
    builder.append(", userId=");
    builder.append(userId);
    builder.append("]");
    return builder.toString();
  }
}
