/*
 * Click handler that shows the alerts-unavailable toast when the shared AppContext reports
 * isEnabled(). Otherwise it opens the alert manager for the held quote view with the FILTER_ALERT
 * action string.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;


public class FilterAlertClick implements View.OnClickListener {

  private final Activity activity;
  private final QuoteView quoteView;

  public FilterAlertClick(Activity activity, QuoteView quoteView) {
    this.activity = activity;
    this.quoteView = quoteView;
  }

  @Override
  public void onClick(View v) {
    if (AppContext.getInstance().isEnabled()) {
      Toast.makeText(activity, activity.getResources().getString(R.string.alertsUnavailable), Toast.LENGTH_LONG).show();
    } else {
      AppNavigator.openAlertManager(activity, quoteView, "com.veldefen.alert.FILTER_ALERT");
    }
  }
}
