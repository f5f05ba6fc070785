/*
 * A switch row for one market item. It takes its title from a string resource named after the item
 * when one exists, otherwise the raw name; it is enabled only while the item is visible and starts
 * on or off according to the checked argument.
 */
package com.veldefen.ui.views.prefs;

import android.content.Context;

import com.veldefen.ui.views.SwitchPreference;

import unnamed.AppUtils;
import unnamed.MarketItem;

public class PushNotificationPreference extends SwitchPreference {
  
  private boolean checked;
  public MarketItem notification;
  
  public PushNotificationPreference(Context context, MarketItem notification, boolean checked) {
    super(context);
    this.notification = notification;
    this.checked = checked;
    initViews();
  }
  
  private void initViews() {
    // Prefer a localized title resource named after the notification, else its raw name
    int notificationStringId = AppUtils.getStringResourceId(notification.getName(), getContext().getPackageName());
    // An id of 0 means no such resource exists.
    if(notificationStringId != 0) {
      setTitle(notificationStringId);
    } else {
      setTitle(notification.getName());
    }
    setEnabled(notification.isVisible());
    setSwitchOn(checked);
  }
  
}
