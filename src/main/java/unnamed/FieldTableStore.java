package unnamed;

/**
 * Keeps the last field table the server sent, before the settings apply it.
 */
public final class FieldTableStore {

    private static FieldTableResponse latest;

    private FieldTableStore() {
    }

    public static synchronized void save(FieldTableResponse response) {
        latest = response;
    }
}
