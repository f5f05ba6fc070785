/*
 * Click handler that shows a long alerts-unavailable toast when the shared AppContext reports
 * isEnabled(). Otherwise it opens the alert editor for the held quote view, with both trailing
 * arguments null.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;


public class AlertLaunchClick implements View.OnClickListener {

	private final Activity activity;
	private final QuoteView quoteView;

	public AlertLaunchClick(Activity activity, QuoteView quoteView) {
		this.activity = activity;
		this.quoteView = quoteView;
	}

	@Override
	public void onClick(View v) {
		if (AppContext.getInstance().isEnabled()) {
			Toast.makeText(activity, activity.getResources().getString(R.string.alertsUnavailable), Toast.LENGTH_LONG).show();
		} else {
			AppNavigator.openAlertEditor(quoteView, activity, null, null);
		}
	}
}
