/*
 * Declares two flags a list entry reports: selectable and deletable.
 */
package unnamed;

public interface ItemStateProvider {
    boolean isSelectable();

    boolean isDeletable();
}
