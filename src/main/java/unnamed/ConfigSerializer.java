/*
 * Writes an AppConfig back out as UTF-8 XML text in the element layout ConfigParser reads: a
 * config root with the three versions as attributes, then app, skins, groups and files children.
 * serialize creates the XmlSerializer and StringWriter, calls each write helper in turn, all of
 * which append to the shared serializer field, and returns the collected text once the document is
 * ended.
 */
package unnamed;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class ConfigSerializer {
  private final AppConfig config;

  /**
   * Assigned only in serialize, so the write helpers must be reached through it; each serialize
   * call replaces it with a new serializer.
   */
  private XmlSerializer serializer;

  public ConfigSerializer(AppConfig config) {
    this.config = config;
  }

  public String serialize() throws IllegalArgumentException, IllegalStateException, IOException {
    serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();


    serializer.setOutput(writer);
    // The true argument marks the XML declaration as standalone.
    serializer.startDocument("UTF-8", true);
    serializer.startTag("", "config");
    // Floats are written with String.valueOf, so 2.0f becomes "2.0" and an unset -1 becomes
    // "-1.0", which ConfigParser rejects on reading it back because it equals the default.
    serializer.attribute("", "version", String.valueOf(config.getVersion()));
    serializer.attribute("", "versionUser", String.valueOf(config.getVersionUser()));
    serializer.attribute("", "versionDemo", String.valueOf(config.getVersionDemo()));

    writeApp();

    writeSkins();
    writeGroups();
    writeFiles();

    serializer.endTag("", "config");
    serializer.endDocument();

    return writer.toString();
  }

  /**
   * Absent file attributes are skipped rather than written, and an empty list still produces a
   * files element with no children.
   */
  private void writeFiles() throws IllegalArgumentException, IllegalStateException, IOException {
    FileList fileList = config.getFiles();
    serializer.startTag("", "files");
    for (CcfFile file : fileList.getEntries()) {
      serializer.startTag("", "file");
      if (file.getVersion() != null) {
        serializer.attribute("", "version", file.getVersion());
      }
      if (file.getPath() != null) {
        serializer.attribute("", "path", file.getPath());
      }
      if (file.getKey() != null) {
        serializer.attribute("", "key", file.getKey());
      }
      serializer.endTag("", "file");
    }
    serializer.endTag("", "files");
  }

  private void writeApp() throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.startTag("", "app");
    // A null code, left when no versioncode was parsed, omits the attribute instead of writing
    // "null".
    if (config.getVersionCode() != null) {
      serializer.attribute("", "versioncode", config.getVersionCode().toString());
    }
    serializer.endTag("", "app");
  }

  private void writeSkins() throws IllegalArgumentException, IllegalStateException, IOException {
    StyleSet styleSet = config.getSkins();
    List<ColorStyle> styles = styleSet.getStyles();

    serializer.startTag("", "skins");
    // Every skin and its lines, alerts, headerskin, chart and actionBar children are written with
    // all attributes, each taken from a ColorStyle *Hex method; the children's order differs from
    // ConfigParser's registration order, which does not matter because the listeners match by
    // path.
    serializer.attribute("", "default", styleSet.getName());
    for (ColorStyle style : styles) {
      serializer.startTag("", "skin");
      serializer.attribute("", "name", style.getName());
      serializer.attribute("", "backgroundcolor", style.startColorHex());
      serializer.attribute("", "foregroundcolor", style.endColorHex());
      serializer.attribute("", "up", style.strokeHex());
      serializer.attribute("", "down", style.textHex());

      serializer.startTag("", "lines");
      serializer.attribute("", "oddBackColor", style.borderHex());
      serializer.attribute("", "evenBackColor", style.gridHex());
      serializer.attribute("", "normalFontColor", style.paddingHex());
      serializer.attribute("", "timeFontColor", style.marginHex());
      serializer.attribute("", "separator", style.innerHex());
      serializer.attribute("", "newsSeparator", style.outerHex());
      serializer.attribute("", "quoteColor", style.radiusHex());
      serializer.endTag("", "lines");

      serializer.startTag("", "alerts");
      serializer.attribute("", "unreadcolor", style.fillHex());
      serializer.endTag("", "alerts");

      serializer.startTag("", "headerskin");
      serializer.attribute("", "foreColor", style.shadowBlurHex());
      serializer.attribute("", "backColor", style.shadowSpreadHex());
      serializer.attribute("", "fontColor", style.shadowAlphaHex());
      serializer.endTag("", "headerskin");

      serializer.startTag("", "chart");
      serializer.attribute("", "alertColor", style.shadowXHex());
      serializer.attribute("", "defaultLineColor", style.shadowYHex());
      serializer.endTag("", "chart");

      serializer.startTag("", "actionBar");
      serializer.attribute("", "actionBarColor", style.paletteEHex());
      serializer.attribute("", "actionBarFontColor", style.paletteDHex());
      serializer.attribute("", "iconColor", style.paletteAHex());
      serializer.attribute("", "stateColor", style.paletteCHex());
      serializer.attribute("", "iconSecondaryColor", style.paletteBHex());
      serializer.attribute("", "abSeparatorColor", style.paletteFHex());
      serializer.endTag("", "actionBar");

      serializer.endTag("", "skin");
    }
    serializer.endTag("", "skins");
  }

  private void writeGroups() throws IllegalArgumentException, IllegalStateException, IOException {
    GroupSettings settings = config.getGroupSettings();

    serializer.startTag("", "groups");


    // qup and stats are always written, so a config parsed without qup comes back with qup="0".
    serializer.attribute("", "qup", String.valueOf(settings.getQuota()));
    serializer.attribute("", "stats", String.valueOf(settings.isStats()));
    if (settings.getDemoUrl() != null) {
      serializer.attribute("", "config_demo_url", settings.getDemoUrl());
    }
    serializer.attribute("", "config_url", settings.getConfigUrl());
    serializer.attribute("", "server_url", settings.getServerUrl());
    serializer.attribute("", "name", settings.getName());
    serializer.attribute("", "use_group", String.valueOf(settings.isUseGroup()));
    if (settings.getRegistrationGroup() != null) {
      serializer.attribute("", "registration_group", settings.getRegistrationGroup());
    }
    serializer.attribute("", "login_url", settings.getLoginUrl());

    for (GroupConfig group : settings.getGroups()) {
      serializer.startTag("", "group");
      // A group's config_url is omitted when it equals the groups-level one, undoing the parser's
      // fallback: with groups config_url="A", a group holding "A" writes none and reads back as
      // "A".
      if (group.getConfigUrl() != null && !group.getConfigUrl().equals(settings.getConfigUrl())) {
        serializer.attribute("", "config_url", group.getConfigUrl());
      }
      if (group.getServerUrl() != null) {
        serializer.attribute("", "server_url", group.getServerUrl());
      }
      serializer.attribute("", "name", group.getName());
      serializer.attribute("", "use_group", String.valueOf(group.isUseGroup()));
      serializer.endTag("", "group");
    }

    // Failovers come from a HashSet, so their element order follows set iteration, not the order
    // in which they were parsed.
    for (String fo : settings.getFailovers()) {
      serializer.startTag("", "failover");
      serializer.attribute("", "server", fo);
      serializer.endTag("", "failover");

    }
    serializer.endTag("", "groups");
  }

}
