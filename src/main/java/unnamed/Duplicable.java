package unnamed;

/**
 * An object that makes copies of itself with a public clone().
 */
public interface Duplicable {

	Object clone();
}
