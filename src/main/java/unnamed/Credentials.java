/*
 * Exposes a key and secret pair through two accessor methods.
 */
package unnamed;

public interface Credentials {
  public abstract String getKey();

  public abstract String getSecret();
}
