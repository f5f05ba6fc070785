/*
 * Pairs a name with a NamedTimestamp; only the name has a getter.
 */
package unnamed;

public class NamedTarget {
    private String   name;
    private NamedTimestamp target;

    public NamedTarget(String name, NamedTimestamp target) {
        this.name = name;
        this.target = target;
    }

    public String getName() {
        return name;
    }
}
