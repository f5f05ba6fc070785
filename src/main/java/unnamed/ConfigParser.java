/*
 * Reads the XML config into a new AppConfig, either from a URL or from a caller's stream, using
 * android.sax listeners registered per element path. buildRootElement wires one listener per
 * element under config, and SAX calls them in document order while Xml.parse runs. The config
 * start listener creates parsedConfig and every other listener writes into it; skin child
 * listeners write into currentSkin, the skin most recently started, so they depend on the config
 * and skin start tags arriving first. toXmlString turns an AppConfig back into XML through
 * ConfigSerializer.
 */
package unnamed;

import android.graphics.Color;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class parses the xml configuration file of the app
 */
public class ConfigParser {
  // Storage for the final parsed data
  private AppConfig parsedConfig;
  /**
   * Polled by fetchConfig; when isRunning reports false the connection is still opened but the
   * stream is not parsed.
   */
  private final RunState settings;

  /**
   * Set by each skin start tag; the headerskin, lines, alerts, chart and actionBar listeners
   * modify this object, so they apply only to the skin that encloses them.
   */
  private ColorStyle currentSkin;

  public ConfigParser(RunState settings) {
    this.settings = settings;
  }

  /**
   * Downloads and parses the config and returns parsedConfig; if stopped before parsing, a fresh
   * parser returns null and a reused parser returns its previous result.
   */
  public AppConfig fetchConfig(String url) throws MalformedURLException, IOException, SAXException {
    URL url_ = new URL(url);
    URLConnection urlConnection = url_.openConnection();
    // Both connecting and each read give up after 3000 ms and raise an IOException subtype instead
    // of blocking indefinitely.
    urlConnection.setConnectTimeout(3000);
    urlConnection.setReadTimeout(3000);

    InputStream is = urlConnection.getInputStream();
    try {
      // Checked twice, so a stop requested while the listener tree is being built still skips the
      // parse.
      if (settings.isRunning()) {
        RootElement root = buildRootElement();
        if (settings.isRunning()) {
          Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
        }
      }
      return parsedConfig;
    } finally {
      // Closed in finally so the stream is released even when parsing throws.
      is.close();
    }
  }

  /**
   * Parses a caller-supplied stream with no running checks and leaves closing the stream to the
   * caller.
   */
  public AppConfig parseConfig(InputStream is) throws IOException, SAXException {
    RootElement root = buildRootElement();
    Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
    return parsedConfig;
  }

  /**
   * Only registers listeners; nothing is read until the content handler is passed to Xml.parse.
   * Each call builds a fresh tree, but all its listeners write to this instance's parsedConfig and
   * currentSkin fields.
   */
  private RootElement buildRootElement() {
    RootElement root = new RootElement("config");

    root.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        // A new AppConfig per config start tag, so each parse starts from defaults; its version is
        // still -1 when read on the next line.
        parsedConfig = new AppConfig();
        float oldVersion = parsedConfig.getVersion();
        String version = attributes.getValue("version");
        String versionUser = attributes.getValue("versionUser");
        String versionDemo = attributes.getValue("versionDemo");
        // All three attributes are required: Float.parseFloat throws NullPointerException on a
        // missing one and NumberFormatException on non-numeric text, either of which ends the
        // parse.
        float version_f = Float.parseFloat(version);
        float versionUser_f = Float.parseFloat(versionUser);
        float versionDemo_f = Float.parseFloat(versionDemo);
        // A version equal to the default -1 is rejected, so version="-1" throws while "-1.5" or
        // "2" pass; a config returned by this parser therefore never reports isVersionUnset() as
        // true.
        if (version_f == oldVersion) {
          throw new IllegalArgumentException("The version " + version_f + " from the configuration file matches the default version.");
        }
        parsedConfig.setVersion(version_f);
        parsedConfig.setVersionUser(versionUser_f);
        parsedConfig.setVersionDemo(versionDemo_f);
      }
    });

    // Init the configuration parser
    parseAppElement(root);
    // Skin children are registered on the skin element returned here, so they match only
    // config/skins/skin/<name>; groups and files follow the same nesting.
    Element skins = parseSkinsElement(root);
    Element skin = parseSkinElement(skins);
    parseHeaderSkinElement(skin);
    parseLinesElement(skin);
    parseAlertsElement(skin);
    parseChartElement(skin);
    parseActionBarElement(skin);

    Element groups = parseGroupsElement(root);
    parseFailoverElement(groups);
    parseGroupElement(groups);

    Element files = findFilesElement(root);
    parseFileElement(files);

    return root;
  }


  private Element findFilesElement(RootElement root) {
    return root.getChild("files");
  }

  /**
   * Appends one CcfFile per file element in document order; any attribute that is absent is simply
   * not set on it.
   */
  private Element parseFileElement(Element parent) {

    Element file = parent.getChild("file");
    file.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        CcfFile f = new CcfFile();
        parsedConfig.getFiles().addEntry(f);
        String version = attributes.getValue("version");
        if (version != null) {
          f.setVersion(version);
        }
        String path = attributes.getValue("path");
        if (path != null) {
          f.setPath(path);
        }
        String key = attributes.getValue("key");
        if (key != null) {
          f.setKey(key);
        }
      }
    });
    return file;
  }


  /**
   * Parses the app element that specifies the version code of the app.
   *
   * @param root the root XML element
   */
  private Element parseAppElement(RootElement root) {
    Element app = root.getChild("app");
    app.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        String versionCode = attributes.getValue("versioncode");
        if (versionCode != null) {
          // Integer.parseInt throws NumberFormatException for text such as "1.0", which ends the
          // parse.
          parsedConfig.setVersionCode(Integer.parseInt(versionCode));
        }
      }
    });
    return app;
  }


  /**
   * Parses a skins element that includes the skin elements as children.  The purpose of this
   * method is to set the default skin for the application.
   *
   * @param root the root XML element
   */
  private Element parseSkinsElement(RootElement root) {
    Element skins = root.getChild("skins");
    skins.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        String defaultSkin = attributes.getValue("default");
        if (defaultSkin != null) {
          // Only the name of the default skin is stored; it is not checked against the skin
          // elements that follow.
          parsedConfig.getSkins().setName(defaultSkin);
        }
      }
    });
    return skins;
  }

  /**
   * Parses the individual skin elements and stores them in a {@link StyleSet} object.
   *
   * @param parent the parent XML element containing the skin elements
   * @return the parsed skin element
   */
  private Element parseSkinElement(Element parent) {
    Element skin = parent.getChild("skin");
    skin.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        // Each skin element adds a new ColorStyle to the set before its attributes are read, so a
        // skin with no attributes still appears in the list.
        currentSkin = new ColorStyle();
        parsedConfig.getSkins().addStyle(currentSkin);
        String name = attributes.getValue("name");
        if (name != null) {
          currentSkin.setName(name);
        }

        String background = attributes.getValue("backgroundcolor");
        if (background != null) {
          // These values go unchanged to ColorUtils.parseColor, whereas headerskin and actionBar
          // attributes get a "#" prepended and go to Color.parseColor, so those must be written
          // without a leading "#": fontColor="ff112233" becomes "#ff112233".
          currentSkin.setStartColor(ColorUtils.parseColor(background));
        }
        String foreground = attributes.getValue("foregroundcolor");
        if (foreground != null) {
          currentSkin.setEndColor(ColorUtils.parseColor(foreground));
        }
        String up = attributes.getValue("up");
        if (up != null) {
          currentSkin.setStrokeColor(ColorUtils.parseColor(up));
        }
        String down = attributes.getValue("down");
        if (down != null) {
          currentSkin.setTextColor(ColorUtils.parseColor(down));
        }
      }
    });
    return skin;
  }

  private Element parseHeaderSkinElement(Element parent) {
    Element headerSkin = parent.getChild("headerskin");
    headerSkin.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        String fore = attributes.getValue("foreColor");
        if (fore != null) {
          // Color.parseColor throws IllegalArgumentException on text it cannot read, such as a
          // value that already starts with "#" and so becomes "##...", which ends the parse.
          currentSkin.getShadow().setWidth(Color.parseColor("#" + fore));
        }

        String back = attributes.getValue("backColor");
        if (back != null) {
          currentSkin.getShadow().setRadius(Color.parseColor("#" + back));
        }
        String font = attributes.getValue("fontColor");
        if (font != null) {
          currentSkin.getShadow().setColor(Color.parseColor("#" + font));
        }
      }
    });
    return headerSkin;
  }

  private Element parseLinesElement(Element parent) {
    Element lines = parent.getChild("lines");
    lines.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        String oddBackColor = attributes.getValue("oddBackColor");
        if (oddBackColor != null) {
          // Each lines attribute is parsed with ColorUtils and stored through its own ColorStyle
          // setter, three of them on getMetrics(); an absent attribute leaves that value
          // untouched.
          currentSkin.setBorder(ColorUtils.parseColor(oddBackColor));
        }
        String evenBackColor = attributes.getValue("evenBackColor");
        if (evenBackColor != null) {
          currentSkin.setGrid(ColorUtils.parseColor(evenBackColor));
        }
        String normalFontColor = attributes.getValue("normalFontColor");
        if (normalFontColor != null) {
          currentSkin.setPadding(ColorUtils.parseColor(normalFontColor));
        }
        String timeFontColor = attributes.getValue("timeFontColor");
        if (timeFontColor != null) {
          currentSkin.setMargin(ColorUtils.parseColor(timeFontColor));
        }
        String separator = attributes.getValue("separator");
        if (separator != null) {
          currentSkin.getMetrics().setLineHeight(ColorUtils.parseColor(separator));
        }
        String newsSeparator = attributes.getValue("newsSeparator");
        if (newsSeparator != null) {
          currentSkin.getMetrics().setTextSize(ColorUtils.parseColor(newsSeparator));
        }
        String quoteColor = attributes.getValue("quoteColor");
        if (quoteColor != null) {
          currentSkin.getMetrics().setIconSize(ColorUtils.parseColor(quoteColor));
        }
      }
    });
    return lines;
  }

  private Element parseAlertsElement(Element parent) {
    Element alerts = parent.getChild("alerts");
    alerts.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        String unreadColor = attributes.getValue("unreadcolor");
        // The unreadcolor value is passed on as returned by getValue, with no presence test, so an
        // alerts element without it hands null to ColorUtils.parseColor.
        currentSkin.setFillColor(ColorUtils.parseColor(unreadColor));
      }
    });
    return alerts;
  }

  private Element parseChartElement(Element parent) {
    Element alerts = parent.getChild("chart");
    alerts.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        String alertColor = attributes.getValue("alertColor");
        if (alertColor != null) {
          currentSkin.getOffsets().setUpColor(ColorUtils.parseColor(alertColor));
        }

        String defaultLineColor = attributes.getValue("defaultLineColor");
        if (defaultLineColor != null) {
          currentSkin.getOffsets().setDownColor(ColorUtils.parseColor(defaultLineColor));
        }
      }
    });
    return alerts;
  }

  private Element parseActionBarElement(Element parent) {
    Element actionBar = parent.getChild("actionBar");
    actionBar.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        String actionBarColor = attributes.getValue("actionBarColor");
        if (actionBarColor != null) {
          // Six optional attributes, each prepended with "#" and stored in one getPalette() color;
          // a missing attribute keeps that color's existing value.
          currentSkin.getPalette().setTextColor(Color.parseColor("#" + actionBarColor));
        }

        String actionBarFontColor = attributes.getValue("actionBarFontColor");
        if (actionBarFontColor != null) {
          currentSkin.getPalette().setTimeColor(Color.parseColor("#" + actionBarFontColor));
        }

        String iconColor = attributes.getValue("iconColor");
        if (iconColor != null) {
          currentSkin.getPalette().setDividerColor(Color.parseColor("#" + iconColor));
        }

        String stateColor = attributes.getValue("stateColor");
        if (stateColor != null) {
          currentSkin.getPalette().setShadowColor(Color.parseColor("#" + stateColor));
        }

        String iconSecondaryColor = attributes.getValue("iconSecondaryColor");
        if (iconSecondaryColor != null) {
          currentSkin.getPalette().setTitleColor(Color.parseColor("#" + iconSecondaryColor));
        }
        String abSeparatorColor = attributes.getValue("abSeparatorColor");
        if (abSeparatorColor != null) {
          currentSkin.getPalette().setBackgroundColor(Color.parseColor("#" + abSeparatorColor));
        }
      }
    });
    return actionBar;
  }


  /**
   * Parses the groups element which holds the group settings for the entire application, like
   * the configuration and server URLs.
   */
  private Element parseGroupsElement(RootElement root) {
    // Every string attribute is stored even when absent, so missing ones are set to null;
    // use_group and stats become false when absent or not "true" (case ignored), while qup is
    // parsed only when present and otherwise leaves the quota at 0.
    Element groups = root.getChild("groups");
    groups.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        parsedConfig.getGroupSettings().setDemoUrl(attributes.getValue("config_demo_url"));
        parsedConfig.getGroupSettings().setConfigUrl(attributes.getValue("config_url"));
        parsedConfig.getGroupSettings().setServerUrl(attributes.getValue("server_url"));
        parsedConfig.getGroupSettings().setUseGroup(Boolean.valueOf(attributes.getValue("use_group")));
        parsedConfig.getGroupSettings().setName(attributes.getValue("name"));
        parsedConfig.getGroupSettings().setRegistrationGroup(attributes.getValue("registration_group"));
        parsedConfig.getGroupSettings().setLoginUrl(attributes.getValue("login_url"));
        parsedConfig.getGroupSettings().setStats(Boolean.parseBoolean(attributes.getValue("stats")));
        parsedConfig.getGroupSettings().setVersionEvents(attributes.getValue("version_events"));
        parsedConfig.getGroupSettings().setConfigEventsUrl(attributes.getValue("config_events_url"));
        parsedConfig.getGroupSettings().setAppId(attributes.getValue("appID"));
        String qup = attributes.getValue("qup");
        if (qup != null) {
          parsedConfig.getGroupSettings().setQuota(Integer.parseInt(qup));
        }
      }
    });
    return groups;
  }

  private Element parseGroupElement(Element parent) {
    // Relies on the enclosing groups start tag having run first, which document order ensures,
    // because a missing config_url, version_events or config_events_url is copied from the
    // groups-level value. Example: groups config_url="A" with a group lacking config_url gives
    // that group configUrl "A".
    Element groups = parent.getChild("group");
    groups.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        GroupConfig group = new GroupConfig();
        parsedConfig.getGroupSettings().addGroup(group);
        String name = attributes.getValue("name");
        if (name != null) {
          group.setName(name);
        }
        String configUrl = attributes.getValue("config_url");
        if (configUrl != null) {
          group.setConfigUrl(configUrl);
        } else {
          group.setConfigUrl(parsedConfig.getGroupSettings().getConfigUrl());
        }
        String serverUrl = attributes.getValue("server_url");
        if (serverUrl != null) {
          group.setServerUrl(serverUrl);
        }
        String useGroup = attributes.getValue("use_group");
        if (useGroup != null) {
          group.setUseGroup(Boolean.parseBoolean(useGroup));
        }
        String versionEvents = attributes.getValue("version_events");
        if (versionEvents == null) {
          group.setVersionEvents(parsedConfig.getGroupSettings().getVersionEvents());
        } else if (versionEvents != parsedConfig.getGroupSettings().getVersionEvents()) {
          group.setVersionEvents(versionEvents);
        }
        String configEventsUrl = attributes.getValue("config_events_url");
        if (configEventsUrl == null) {
          group.setConfigEventsUrl(parsedConfig.getGroupSettings().getConfigEventsUrl());
        } else if (configEventsUrl != parsedConfig.getGroupSettings().getConfigEventsUrl()) {
          group.setConfigEventsUrl(configEventsUrl);
        }
      }
    });
    return groups;
  }

  private Element parseFailoverElement(Element parent) {
    Element failovers = parent.getChild("failover");
    failovers.setStartElementListener(new StartElementListener() {

      @Override
      public void start(Attributes attributes) {
        // Failover servers go into a HashSet, so a repeated server value is kept once and document
        // order is not preserved.
        String failover = attributes.getValue("server");
        if (failover != null) {
          parsedConfig.getGroupSettings().addFailover(failover);
        }
      }
    });
    return failovers;
  }

  /**
   * Serializes the {@link AppConfig} object back into an XML string representation.
   *
   * @param config the object to serialize into a string
   * @return the string representation of the {@link AppConfig} object
   */
  public static String toXmlString(AppConfig config) throws IllegalArgumentException, IllegalStateException, IOException {
    ConfigSerializer serializer = new ConfigSerializer(config);
    return serializer.serialize();
  }
}
