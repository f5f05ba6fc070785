/*
 * Builds MapObject requests for push registration, source selection, and alert and news read
 * state, and sends each through sendRequest, which tries the alternate server first and falls back
 * to the main one. registerDevice also reconciles the user's saved list of push sources, stored in
 * preferences as base64, against the current market snapshots before sending it. syncAlerts loads
 * cached alerts for the bound user under BaseApplication.lock, wakes waiting threads, refreshes
 * the visible alerts or news screen on the main thread and then asks the server for news, alerts
 * and trades.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Build;

import com.veldefen.core.alerts.map.Fields;
import com.veldefen.core.alerts.map.impl.MapObject;
import com.veldefen.datastorage.notifications.Alert;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.news.NewsListActivity;
import com.veldefen.ui.notifications.AlertsListActivity;

import java.util.ArrayList;
import java.util.List;

public class PushSync {

  /**
   * Sends the device details first, then the reconciled source list. Nothing is sent when the app
   * settings store is null, and that check runs after the user fields are read.
   */
  public static void registerDevice(String notificationTags, int newId) {
    String name = Build.BRAND + " " + Build.DEVICE;
    MapObject columns = new MapObject(1);
    columns.putString(Fields.USER_GROUP.ordinal(), AppContext.getInstance().getDataSource().getGroupName());
    columns.putString(Fields.USER_ID.ordinal(), AppContext.getInstance().getDataSource().getEmailValue());
    AppIdentity settings = AppContext.getInstance().getSettings().getSettingsStore();

    if (settings == null) {
      return;
    }

    columns.putString(Fields.PUSH_DEVICES_TYPE.ordinal(), settings.getDeviceType());
    columns.putString(Fields.PUSH_DEVICES_TOKEN.ordinal(), notificationTags);
    columns.putInt(Fields.PUSH_DEVICES_ID.ordinal(), newId);
    columns.putString(Fields.PUSH_DEVICES_NAME.ordinal(), name);
    columns.putInt(Fields.TOKEN_VERSION.ordinal(), 2);
    columns.putString(Fields.PUSH_COUNTRY.ordinal(), AppContext.getInstance().getDataSource().getCountry());
    columns.putString(Fields.PUSH_APP_NAME.ordinal(), settings.getAppName());
    sendRequest(columns);
    // Preferences are scoped by the user's email value, so each user keeps a separate source list.
    SharedPreferences prefs = QuoteListSaver.getPreferencesFor(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue());
    List<String> sourceIds = null;

    if (prefs.contains("PUSH_NOTIFS")) {// use local
      sourceIds = (List<String>) AppUtils.deserializeFromBase64(prefs.getString("PUSH_NOTIFS", null));
    }

    // Source entries have the form id|flag, with flag 1 when the market is enabled by default;
    // with markets 5 (default on) and 7 and nothing saved, the list is 5|1, 7|0.
    if (sourceIds == null) {
      sourceIds = new ArrayList<>();
      for (MarketItem market : AppContext.getInstance().getSnapshots()) {
        sourceIds.add(market.getId() + "|" + (market.isDefaultEnabled() ? 1 : 0));
      }
    }

    // Appends any current market whose id is not in the list yet, so a saved list picks up newly
    // added markets with their default flag.
    for (MarketItem market : AppContext.getInstance().getSnapshots()) {
      boolean isFound = false;

      for (String string : sourceIds) {
        String[] tknz = string.split("\\|");
        if (tknz.length > 1) {
          if (Integer.parseInt(tknz[0]) == market.getId()) {
            isFound = true;
            continue;
          }
        }
      }

      if (!isFound) {
        sourceIds.add(market.getId() + "|" + (market.isDefaultEnabled() ? 1 : 0));
      }
    }

    int i = 0;
    List<Integer> topInset = new ArrayList<>();

    // Collects the indexes of entries whose market no longer has a snapshot; entries without a |
    // are kept as they are.
    for (String string : sourceIds) {
      String[] tknz = string.split("\\|");
      if (tknz.length > 1) {
        if (AppContext.getInstance().getSnapshot(Integer.parseInt(tknz[0])) == null) {
          topInset.add(Integer.valueOf(i));
        }
      }
      i++;
    }

    // remove from the highest index down so earlier removals don't shift the later indexes
    for (int k = topInset.size() - 1; k >= 0; k--) {
      sourceIds.remove(topInset.get(k).intValue());
    }

    // The list is written back only when an entry was removed.
    if (!topInset.isEmpty()) {
      prefs.edit().putString("PUSH_NOTIFS", StringUtils.serializeToBase64(sourceIds)).commit();
    }

    // An empty list sends nothing, and setPushSources itself does nothing for device id -1.
    if (!sourceIds.isEmpty()) {
      setPushSources(sourceIds.toArray(new String[sourceIds.size()]), newId);
    }
  }

  /**
   * The token is added only when fAll is true.
   */
  public static void deleteBind(int deviceId, String version, boolean fAll) {

    MapObject columns = new MapObject(2);
    columns.putInt(Fields.PUSH_DEVICES_ID.ordinal(), deviceId);
    columns.putBoolean(Fields.DELETE_BIND.ordinal(), fAll);
    if (fAll) {
      columns.putString(Fields.PUSH_DEVICES_TOKEN.ordinal(), version);
    }
    sendRequest(columns);
  }

  public static void updateDeviceName(String[] bindNames) {
    MapObject columns = new MapObject(40);
    columns.putStringArray(Fields.PUSH_DEVICE_NAME.ordinal(), bindNames);
    sendRequest(columns);
  }

  public static void deleteDevices(int[] deviceIds) {
    MapObject columns = new MapObject(41);
    columns.putIntArray(Fields.DELETE_DEVICES.ordinal(), deviceIds);
    sendRequest(columns);
  }

  public static void sendPushDeviceId(int newId) {
    MapObject columns = new MapObject(1);
    columns.putInt(Fields.PUSH_DEVICES_ID.ordinal(), newId);
    sendRequest(columns);
  }

  public static void sendPushDeviceIds(String[] oldIds) {
    MapObject columns = new MapObject(2);
    columns.putStringArray(Fields.PUSH_DEVICES_ID.ordinal(), oldIds);
    sendRequest(columns);
  }

  public static void setPushSources(String[] sourceIds, int deviceID) {
    if (deviceID == -1) {
      return;
    }

    MapObject columns = new MapObject(39);
    columns.putInt(Fields.PUSH_DEVICES_ID.ordinal(), deviceID);
    columns.putStringArray(Fields.PUSH_SOURCES.ordinal(), sourceIds);
    sendRequest(columns);
  }

  /**
   * A device id of -1 returns before the lock is taken and before any request is sent.
   */
  public static void syncAlerts(final int pushDevId, final String bindId) {
    if (pushDevId == -1) {
      return;
    }

    synchronized (BaseApplication.lock) {
      String userId = AppContext.getInstance().getDataSource().getEmailValue();
      // Returns without notifyAll when there is no user or no binding.
      if (userId == null || bindId == null) {
        return;
      }

      String alerts;
      // Stored alerts are read only when none are held in memory yet; otherwise the in-memory list
      // is kept.
      if (AppContext.getInstance().getAlerts() == null) {
        alerts = PushPreferences.getLastSeenDate(AppNavigator.appContext, bindId);
      }
      else {
        alerts = null;
      }
      // A binding for another user clears the held alerts and wakes waiters without sending
      // anything.
      if (!bindId.equals(userId)) {
        AppContext.getInstance().setAlerts(null);
        BaseApplication.lock.notifyAll();
        return;
      }

      if (alerts != null) {
        AppContext.getInstance().setAlerts((List<Alert>) AppUtils.deserializeFromBase64(alerts));
      }

      if (!bindId.equals(userId)) {
        AppContext.getInstance().setAlerts(null);
        BaseApplication.lock.notifyAll();
        return;
      }

      // Waiters woken here always find a non-null list.
      if (AppContext.getInstance().getAlerts() == null) {
        AppContext.getInstance().setAlerts(new ArrayList<Alert>());
      }
      BaseApplication.lock.notifyAll();
    }
    // Trimming and the UI refresh happen outside the lock; the refresh is posted to the main
    // handler because it touches activity views.
    AppContext.getInstance().setAlerts(Alert.keepRecent(AppContext.getInstance().getAlerts()));
    BaseApplication.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if ((AppNavigator.getTopActivity() != null) && (AppNavigator.getTopActivity() instanceof AlertsListActivity)
            && (((AlertsListActivity) AppNavigator.getTopActivity()).alertsListView != null)) {
          ((AlertsListActivity) AppNavigator.getTopActivity()).alertsListView.adapter.refresh();
        }
        if (AppNavigator.getTopActivity() instanceof NewsListActivity) {
          ((NewsListActivity) AppNavigator.getTopActivity()).setUnreadCount(AppContext.getInstance().getDataSource().getState());
        }
      }
    });
    // Sent last, after the local alerts are ready, asking the server to include news, alerts and
    // trades for this device.
    final MapObject columns = new MapObject(17);
    columns.putInt(Fields.PUSH_DEVICES_ID.ordinal(), pushDevId);
    columns.putBoolean(Fields.NEWS_INCLUDED.ordinal(), true);
    columns.putBoolean(Fields.ALERTS_INCLUDED.ordinal(), true);
    columns.putBoolean(Fields.TRADE_INCLUDED.ordinal(), true);
    sendRequest(columns);
  }

  public static void sendNewsIds(int[] readIds) {
    // Null or empty id arrays return without a request; the same rule holds in sendAlertIds and
    // deleteAlertIds.
    if (readIds == null || readIds.length == 0) {
      return;
    }

    MapObject columns = new MapObject(19);
    columns.putIntArray(Fields.NEWS_ID.ordinal(), readIds);
    sendRequest(columns);
  }

  public static void sendAlertIds(int[] ids, int pushDevId) {
    if (ids == null || ids.length == 0) {
      return;
    }
    MapObject columns = new MapObject(21);
    columns.putIntArray(Fields.ALERT_ID.ordinal(), ids);
    columns.putInt(Fields.PUSH_DEVICES_ID.ordinal(), pushDevId);
    sendRequest(columns);
  }

  public static void deleteAlertIds(int[] ids, int pushDevId) {
    if (ids == null || ids.length == 0) {
      return;
    }
    MapObject columns = new MapObject(43);
    columns.putIntArray(Fields.ALERT_ID.ordinal(), ids);
    columns.putInt(Fields.PUSH_DEVICES_ID.ordinal(), pushDevId);
    sendRequest(columns);
  }

  /**
   * Unlike the id-array methods, the single-alert actions always send.
   */
  public static void sendAlertAction(int devId, int alertId) {
    MapObject columns = new MapObject(22);
    columns.putInt(Fields.ALERT_ID.ordinal(), alertId);
    columns.putInt(Fields.PUSH_DEVICES_ID.ordinal(), devId);
    sendRequest(columns);
  }

  public static void deleteAlertAction(int devId, int alertId) {
    MapObject columns = new MapObject(42);
    columns.putInt(Fields.ALERT_ID.ordinal(), alertId);
    columns.putInt(Fields.PUSH_DEVICES_ID.ordinal(), devId);
    sendRequest(columns);
  }

  /**
   * If the alternate server's findIndexBy returns -1, the packet goes to the main server, which is
   * then closed; otherwise the alternate server is closed. Only one of the two is closed per call.
   */
  public static void sendRequest(MapObject columns) {
    MapObjectPacket push = new MapObjectPacket(columns);
    if (AlternateServerFactory.getInstance().findIndexBy(push) == -1) {
      ServerFactory.getInstance().findIndexBy(push);
      ServerFactory.getInstance().close();
    }
    else {
      AlternateServerFactory.getInstance().close();
    }

  }
}
