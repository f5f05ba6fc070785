/*
 * Message carrying a request id, user id, alert id and notification type byte, all set once in the
 * constructor and read only by toString.
 */
package unnamed;

public class ServerUserActivityResponse extends Message {
  private int requestId;
  private String userId;
  private int alertId;
  private byte notificationType;

  public ServerUserActivityResponse(int requestId, String userId, int alertId, byte notificationType) {
    super((byte) 30);

    this.requestId = requestId;
    this.userId = userId;
    this.alertId = alertId;
    this.notificationType = notificationType;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ServerUserActivityResponse [");
    builder.append("userId=");
    builder.append(userId);
    builder.append(", alertId=");
    builder.append(alertId);
    builder.append(", notificationType=");
    // The byte prints as a signed decimal, so a type passed as (byte) 200 appears as -56; userId
    // is printed first although requestId is the first constructor argument.
    builder.append(notificationType);
    builder.append(", requestId=");
    builder.append(requestId);
    builder.append("]");
    return builder.toString();
  }
}
