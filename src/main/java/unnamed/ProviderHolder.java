/*
 * Holds one process-wide CodeMap, reached through a lazily created single instance. The provider
 * is null until setProvider runs.
 */
package unnamed;

public class ProviderHolder {

    private static ProviderHolder instance = null;
    private CodeMap provider;

    private ProviderHolder() {
    }

    public static ProviderHolder getInstance() {
        if (instance == null) {
            instance = new ProviderHolder();
        }
        return instance;
    }

    public CodeMap getProvider() {
        return this.provider;
    }

    public void setProvider(CodeMap provider) {
        this.provider = provider;
    }
}
