/*
 * Click handler that opens AlertManagerActivity from the given activity. When the shared
 * AppContext reports isEnabled(), it only shows the alerts-unavailable toast instead.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.veldefen.ui.alert.AlertManagerActivity;


public class AlertManagerClick implements View.OnClickListener {

  private final Activity activity;

  public AlertManagerClick(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    if (AppContext.getInstance().isEnabled()) {
      Toast.makeText(activity, activity.getResources().getString(R.string.alertsUnavailable), Toast.LENGTH_LONG).show();

    } else {
      Intent intent = new Intent();
      intent.setClass(activity, AlertManagerActivity.class);
      activity.startActivity(intent);
      // Plays openEnter on the incoming screen; passing 0 means the outgoing screen gets no
      // animation.
      activity.overridePendingTransition(R.anim.openEnter, 0);
    }
  }
}
