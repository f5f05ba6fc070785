/*
 * Builds and saves the rows of a news provider editor from the session's alerts and provider
 * model, filtered by the story-list SymbolFilter. createItems turns matching alerts into rows and,
 * when withProvider is false, adds allowed providers that no alert covers. applyRightChanges adds
 * alerts for symbols that have none. applyLeftChanges resets every recurring flag, marks the
 * chosen symbols recurring and records their keys in the selected array.
 */
package com.veldefen.sungard.ui.news;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.news.EditNewsProviderActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.FeedManager;
import unnamed.ListConfig;
import unnamed.NewsProviderItem;
import unnamed.NewsFeedRequest;
import unnamed.NewsProvider;
import unnamed.NewsProviderList;
import unnamed.QuoteAlert;
import unnamed.R;
import unnamed.SymbolFilter;
import unnamed.StringUtils;

public final class SungardEditNewsProviderActivity extends EditNewsProviderActivity {

    @Override
    public List<NewsProviderItem> createItems(List<QuoteAlert> alerts, boolean withProvider, int bg) {

        AbstractCommonApplication app = (AbstractCommonApplication) getAppInstance();
        NewsFeedRequest fs = app.getSessionState();
        NewsProviderList model = fs.getNewsSource();
        SymbolFilter filter = fs.getStore().getStoryLists();

        List<NewsProviderItem> items = new ArrayList<NewsProviderItem>();
        // Holds the base keys already turned into rows, so the provider pass below skips them.
        Set<String> recurring = new HashSet<String>();

        String recurs = getString(R.string.recurring_label);

        for (int i = 0; i < alerts.size(); i++) {
            QuoteAlert alert = alerts.get(i);

            if (alert.isRecurring() == withProvider && filter.isAllowed(alert.getBaseKey())) {
                String symbol = alert.getBaseKey();
                recurring.add(symbol);

                String title = alert.getValue();
                if (alert.isRepeat()) {
                    title = title + " " + recurs;
                }

                String story = "";
                if (!StringUtils.isBlank(alert.getNote())) {
                    story = model.getTranslation(alert.getNote());
                }

                String id = alert.getNote();
                NewsProviderItem item = new NewsProviderItem(bg, title, alert.isRepeat(), symbol, id, story);
                items.add(item);
            }
        }

        if (!withProvider) {
            for (int i = 0; i < model.getItemCount(); i++) {
                NewsProvider prov = model.getItem(i);
                if (filter.isAllowed(prov.getKey()) && !recurring.contains(prov.getKey())) {
                    boolean exist = false;

                    // A provider is also skipped when any recurring alert carries its key, even
                    // though those alerts were not listed in this pass.
                    for (int j = 0; j < alerts.size() && !exist; j++) {
                        QuoteAlert alert = alerts.get(j);
                        if (alert.isRecurring() && alert.getBaseKey().equals(prov.getKey())) {
                            exist = true;
                        }
                    }

                    if (!exist) {

                        String title = prov.getName();

                        String story = prov.getCategory();

                        // Provider rows use the category both as the id and as the story.
                        NewsProviderItem item = new NewsProviderItem(bg, title, false, prov.getKey(), prov.getCategory(), story);
                        items.add(item);
                    }
                }
            }
        }

        Collections.sort(items);

        return items;
    }

    @Override
    public void applyRightChanges(Map<Object, Object> items) {
        AbstractCommonApplication app = (AbstractCommonApplication) getAppInstance();

        String source = app.getTitle();
        ListConfig c = app.getConnectionChecker().getAccountSettings().getSettings().getOptions();
        List<QuoteAlert> alerts = c.getItems();

        for (Map.Entry<Object, Object> entry : items.entrySet()) {
            String symbol = (String) entry.getKey();

            boolean exist = false;

            for (int i = 0; i < alerts.size() && !exist; i++) {
                QuoteAlert alert = alerts.get(i);
                if (alert.getBaseKey().equals(symbol)) {
                    exist = true;
                }
            }

            if (!exist) {
                c.addItem(app.getNewsSource().createEntry(symbol, false, source));
            }
        }
    }

    @Override
    public void applyLeftChanges(Map<Object, Object> items) {

        FeedManager m = getAppInstance().getConnectionChecker().getAccountSettings();
        // The array has one slot per chosen symbol. Each symbol fills exactly one slot, either
        // with a reused non-triggered alert's key or with a new alert's key, so count never
        // exceeds items.size().
        m.setSelected(new String[items.size()]);

        List<QuoteAlert> alerts = m.getSettings().getOptions().getItems();
        // Every alert is reset to non-recurring first, so only the chosen symbols end up
        // recurring.
        for (int i = 0; i < alerts.size(); i++) {
            QuoteAlert alert = alerts.get(i);
            alert.setRecurring(false);
        }

        AbstractCommonApplication app = (AbstractCommonApplication) getAppInstance();

        String source = app.getTitle();
        ListConfig c = m.getSettings().getOptions();

        int count = 0;

        for (Map.Entry<Object, Object> entry : items.entrySet()) {
            String symbol = (String) entry.getKey();

            boolean exist = false;

            for (int i = 0; i < alerts.size() && !exist; i++) {
                QuoteAlert alert = alerts.get(i);
                // Triggered alerts are not reused, so a chosen symbol whose alerts are all
                // triggered gets a new recurring entry below.
                if (alert.getBaseKey().equals(symbol) && !alert.isTriggered()) {
                    alert.setRecurring(true);
                    m.getSelected()[count] = alert.getKey();
                    count++;
                    exist = true;
                }
            }

            if (!exist) {
                QuoteAlert alert = app.getNewsSource().createEntry(symbol, true, source);
                c.addItem(alert);

                m.getSelected()[count] = alert.getKey();
                count++;
            }
        }
    }
}
