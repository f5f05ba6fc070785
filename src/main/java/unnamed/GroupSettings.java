/*
 * Collects the groups-level settings of a config together with its group entries and failover
 * servers. ConfigParser sets the scalar fields from the groups element's attributes, appends a
 * GroupConfig per group element and adds each failover server; findGroup and filterExistingGroups
 * then look groups up by name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents the group settings of the app.
 */
public class GroupSettings {
  private String registrationGroup;
  private boolean useGroup;
  private String name;
  private String serverUrl;
  private String demoUrl;
  private String loginUrl;
  private String configUrl;
  private String versionEvents;
  private String configEventsUrl;
  private int quota = 0;
  private boolean stats = false;
  private String appId;

  /**
   * Kept in the order groups were added; duplicate names are allowed, and findGroup returns the
   * first match.
   */
  private List<GroupConfig> groups = new ArrayList<GroupConfig>();
  /**
   * A set, so adding the same server twice keeps one entry, and iteration order is not insertion
   * order.
   */
  private Set<String> failovers = new HashSet<String>();

  public void addFailover(String failover) {
    failovers.add(failover);
  }

  public Set<String> getFailovers() {
    return failovers;
  }

  public void addGroup(GroupConfig group) {
    groups.add(group);
  }

  public List<GroupConfig> getGroups() {
    return groups;
  }

  public boolean isStats() {
    return stats;
  }

  public void setStats(boolean value) {
    stats = value;
  }

  public String getLoginUrl() {
    return loginUrl;
  }

  public void setLoginUrl(String loginUrl) {
    this.loginUrl = loginUrl;
  }

  public int getQuota() {
    return quota;
  }

  public void setQuota(int quota) {
    this.quota = quota;
  }

  public String getRegistrationGroup() {
    return registrationGroup;
  }

  public void setRegistrationGroup(String registrationGroup) {
    this.registrationGroup = registrationGroup;
  }

  public boolean isUseGroup() {
    return useGroup;
  }

  public void setUseGroup(boolean useGroup) {
    this.useGroup = useGroup;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public String getDemoUrl() {
    return demoUrl;
  }

  public void setDemoUrl(String demoUrl) {
    this.demoUrl = demoUrl;
  }

  public String getConfigUrl() {
    return configUrl;
  }

  public void setConfigUrl(String configUrl) {
    this.configUrl = configUrl;
  }

  public String getVersionEvents() {
    return versionEvents;
  }

  public void setVersionEvents(String versionEvents) {
    this.versionEvents = versionEvents;
  }



  public String getConfigEventsUrl() {
    return configEventsUrl;
  }

  public void setConfigEventsUrl(String configEventsUrl) {
    this.configEventsUrl = configEventsUrl;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  /**
   * Returns the input entries that name a known group, in input order and as given. Each entry is
   * cast to String, so a non-String CharSequence throws ClassCastException. Example: with groups
   * named "Alpha" and "Beta", ["alpha", "Gamma"] yields ["alpha"].
   */
  public CharSequence[] filterExistingGroups(CharSequence[] sequences) {
    List<CharSequence> res = new ArrayList<CharSequence>();
    for (int i = 0; i < sequences.length; i++) {
      GroupConfig  existent = findGroup((String) sequences[i]);
      if (existent != null) {
        res.add(sequences[i]);
      }
    }
    return res.toArray(new CharSequence[0]);
  }

  /**
   * @return the {@link GroupConfig} from the list that matches the given name, otherwise null.
   */
  public GroupConfig findGroup(String name) {
    for (GroupConfig g : groups) {
      if (g == null) {
        continue;
      }
      if (g.getName() == null) {
        continue;
      }
      if (g.getName().equalsIgnoreCase(name)) {
        return g;
      }
    }
    return null;
  }
}
