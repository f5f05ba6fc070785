/*
 * On each broadcast, checks the active network and sets AppNavigator.secondaryEnabled. When
 * offline it becomes false if a top activity exists and true otherwise; when online it is always
 * false.
 */
package com.veldefen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veldefen.ui.BaseApplication;

import unnamed.AppNavigator;

public class ConnectivityReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A network that is still connecting counts as connected here, so it takes the online branch.
    if (!isConnected()) {
      if (AppNavigator.getTopActivity() != null) AppNavigator.secondaryEnabled = false;
      else AppNavigator.secondaryEnabled = true;
    } else {
      AppNavigator.secondaryEnabled = false;
      if (AppNavigator.isActive() && AppNavigator.getTopActivity() != null) {
        BaseApplication.doNothing();
      }
    }
  }

  public boolean isConnected() {
    ConnectivityManager connMgr = (ConnectivityManager) AppNavigator.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no default network, which makes this report
    // offline.
    return (activeNetwork != null &&activeNetwork.isConnectedOrConnecting());
  }
}
