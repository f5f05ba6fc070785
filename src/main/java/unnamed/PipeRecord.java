/*
 * Named record whose text is split on '|' into parts at construction.
 */
package unnamed;

public class PipeRecord {
    private final String name;
    private final String[] parts;

    public PipeRecord(String name, String text) {
        this.name = name;
        // split drops trailing empty strings, so "a||b||" gives [a, "", b].
        this.parts = text.split("\\|");
    }

    public String getName() {
        return name;
    }

    public String[] getParts() {
        return parts;
    }
}
