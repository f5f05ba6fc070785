/*
 * Reads and writes names keyed by short code, and also gives the set of codes and a display label
 * per code.
 */
package unnamed;

public interface NameSource {

    abstract String getName(short code);

    abstract void setName(short code, String name);

    abstract short[] getCodes();

    abstract String getLabel(short code);

}
