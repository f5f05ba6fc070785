/*
 * Click handler that opens AppPreferences on the chart screen for the held symbol. It passes, as
 * itemId, the quote id of the symbol's view, which getOrCreateView creates if needed.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseApplication;

public class PreferencesClick implements View.OnClickListener {

	private final Activity activity;
	private final QuoteSymbol quoteSymbol;

	public PreferencesClick(Activity activity, QuoteSymbol quoteSymbol) {
		this.activity = activity;
		this.quoteSymbol = quoteSymbol;
	}

	@Override
	public void onClick(View arg0) {
		final Intent intent = new Intent();
		intent.setClass(activity, AppPreferences.class);
		intent.putExtra("SCREEN_KEY", AppPreferences.chartScreenKey);
		final ServiceManager sc = ((BaseApplication) activity.getApplication()).getConnectionChecker();
		final int itemId = sc.getServiceWrapper().getOrCreateView(quoteSymbol).getQuoteId();
		intent.putExtra("itemId", itemId);
		// Request code 2 identifies this return when the activity receives the result.
		activity.startActivityForResult(intent, 2);
		// Plays openEnter on the preferences screen, with no animation on the current one.
		activity.overridePendingTransition(R.anim.openEnter, 0);
	}
}
