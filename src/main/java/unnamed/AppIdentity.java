package unnamed;

/**
 * How the app names itself when it registers a device for push messages: the device type, the
 * app name the push service knows it by, and the sender id it registers with.
 */
public class AppIdentity {

    private final String deviceType;
    private final String pushAppName;
    private final String senderId;

    /**
     * The client id and the plain product name are part of the identity but not sent with the
     * push registration.
     */
    public AppIdentity(String clientId, String productName, String deviceType, String pushAppName, String senderId) {
        this.deviceType = deviceType;
        this.pushAppName = pushAppName;
        this.senderId = senderId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getAppName() {
        return pushAppName;
    }

    public String getSenderId() {
        return senderId;
    }
}
