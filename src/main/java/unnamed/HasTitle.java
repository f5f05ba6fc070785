/*
 * Supplies a main title and a subtitle for display.
 */
package unnamed;

public interface HasTitle {
    String getTitle();
    String getSubtitle();
}
