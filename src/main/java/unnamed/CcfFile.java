package unnamed;

/**
 * One file entry of the config's file list: its key, the path it is stored and requested under,
 * and the version the server holds.
 */
public class CcfFile {

    private String version;
    private String path;
    private String key;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
