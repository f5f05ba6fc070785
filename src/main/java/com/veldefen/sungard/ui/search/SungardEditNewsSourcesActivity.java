package com.veldefen.sungard.ui.search;

import com.veldefen.sungard.ui.AbstractCommonApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.FeedManager;
import unnamed.ListConfig;
import unnamed.NewsMonitor;
import unnamed.QuoteAlert;
import unnamed.SaveProvidersTask;

/**
 * The news sources editor that AbstractCommonApplication.createEditNewsIntent opens: the
 * providers grouped by category, with the sources of the recurring news alerts checked. Leaving it
 * makes the checked sources the account's news providers and saves them, as the provider editor
 * (SungardEditNewsProviderActivity) does with its left list.
 */
public class SungardEditNewsSourcesActivity extends AdvancedSearchComponentActivity {

	@Override
	public void onBackPressed() {
		final AbstractCommonApplication app = (AbstractCommonApplication) getAppInstance();
		final FeedManager m = app.getConnectionChecker().getAccountSettings();
		final ListConfig options = m.getSettings().getOptions();
		for (QuoteAlert alert : options.getItems()) {
			alert.setRecurring(false);
		}
		// Each key is "code|name||category"; the first untriggered alert of the code is reused.
		final List<String> selected = new ArrayList<String>();
		for (String key : getCheckedKeys()) {
			final String code = key.split("\\|")[0];
			QuoteAlert found = null;
			for (QuoteAlert alert : options.getItems()) {
				if (found == null && alert.getBaseKey().equals(code) && !alert.isTriggered()) {
					found = alert;
				}
			}
			if (found == null) {
				found = app.getNewsSource().createEntry(code, true, app.getTitle());
				options.addItem(found);
			}
			found.setRecurring(true);
			selected.add(found.getKey());
		}
		m.setSelected(selected.toArray(new String[selected.size()]));
		NewsMonitor.clearAll();
		new SaveProvidersTask(this, 1024, new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}).execute(app.getExecutor());
	}
}
