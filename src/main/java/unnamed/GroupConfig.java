/*
 * Settings for one group element: name, use flag, server and config URLs, plus an events version
 * and an events URL, held in public fields that the accessors also reach.
 */
package unnamed;

public class GroupConfig {
  public String name;
  public boolean useGroup = false;
  public String serverUrl;
  /**
   * ConfigParser falls back to the groups element's config_url when a group omits its own, and
   * ConfigSerializer leaves it out again when it equals that value.
   */
  public String configUrl;
  public String versionEvents;
  public String configEventsUrl;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getConfigUrl() {
    return configUrl;
  }

  public void setConfigUrl(String configUrl) {
    this.configUrl = configUrl;
  }

  public boolean isUseGroup() {
    return useGroup;
  }

  public void setUseGroup(boolean useGroup) {
    this.useGroup = useGroup;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public void setVersionEvents(String versionEvents) {
    this.versionEvents = versionEvents;
  }

  public void setConfigEventsUrl(String configEventsUrl) {
    this.configEventsUrl = configEventsUrl;
  }
}
