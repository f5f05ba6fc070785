/*
 * Base type holding a single public, mutable name set at construction.
 */
package unnamed;

public class NamedEntry {

    public String name;

    protected NamedEntry (String name) {
        this.name = name;
    }
}
