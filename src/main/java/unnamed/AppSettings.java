package unnamed;

/**
 * Hears the state of the streaming connection: connected, connecting again, or lost.
 */
public interface AppSettings {

    void onConnected();

    void onConnecting();

    void onDisconnected();
}
