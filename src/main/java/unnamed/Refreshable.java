/*
 * Declares one callback that asks the implementer to reload its data.
 */
package unnamed;

public interface Refreshable {
    void refreshData();
}
