/*
 * Holds one parsed configuration: three float versions, an optional app version code, and the
 * skin, group and file collections. The collections are created here and exposed only through
 * getters, so the parser adds to them in place.
 */
package unnamed;

public class AppConfig {
  /**
   * -1 means unset; isVersionUnset checks only this field.
   */
  private float version = -1;
  private float versionUser = -1;
  private float versionDemo = -1;
  // Storage for the final parsed data
  private final StyleSet skins = new StyleSet();
  private final GroupSettings groupSettings = new GroupSettings();
  private final FileList files = new FileList();
  /**
   * Null until versioncode is parsed; the serializer then omits the attribute.
   */
  private Integer versionCode;


  public AppConfig() {
  }

  public StyleSet getSkins() {
    return skins;
  }

  public GroupSettings getGroupSettings() {
    return groupSettings;
  }

  public FileList getFiles() {
    return files;
  }

  public float getVersion() {
    return version;
  }

  public void setVersion(float version) {
    this.version = version;
  }

  public float getVersionUser() {
    return versionUser;
  }

  public void setVersionUser(float versionUser) {
    this.versionUser = versionUser;
  }

  public float getVersionDemo() {
    return versionDemo;
  }

  public void setVersionDemo(float versionDemo) {
    this.versionDemo = versionDemo;
  }

  public Integer getVersionCode() {
    return versionCode;
  }

  public void setVersionCode(int versionCode) {
    this.versionCode = versionCode;
  }

  public boolean isVersionUnset() {
    return version == -1;
  }


}
