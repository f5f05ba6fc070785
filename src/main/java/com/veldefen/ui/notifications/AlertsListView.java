/*
 * A list of alerts whose item clicks open NewsStoryActivity with extras built from the tapped
 * alert's field map. The owning activity assigns the public adapter and emptyView after inflation.
 * The click listener reads adapter at click time, so it must be set before any click. The extras
 * depend on the alert's map id, which uses the same numbers the activity's filter stores.
 */
package com.veldefen.ui.notifications;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldefen.core.alerts.map.Fields;
import com.veldefen.datastorage.notifications.Alert;
import com.veldefen.ui.news.NewsStoryActivity;

import unnamed.AlertsAdapter;
import unnamed.NewsItem;

public class AlertsListView extends ListView
{
    public AlertsAdapter adapter;
    public View emptyView;

    public AlertsListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                // pos indexes the adapter's current rows, so the listener follows whatever filter
                // the last refresh applied.
                final Alert alert = adapter.getAlert(pos);
                Intent contentIntent = new Intent(getContext(), NewsStoryActivity.class);

                // Every alert sends its id as a string, whatever its map id.
                contentIntent.putExtra("alertId", String.valueOf(alert.getAlertId()));

                // Ids 9 and 44 carry only the email content as "price", and 44 is also flagged as
                // a trade alert. Id 16 carries the extras that NewsStoryActivity reads, and any
                // other id sends just the alert id.
                switch (alert.getMapId()) {
                    case 9:
                        contentIntent.putExtra("price", alert.map.getString(Fields.EMAIL_CONTENT.ordinal()));
                        contentIntent.putExtra("com.veldefen.alert.extra_from_push", true);
                        break;
                    case 16:
                        // The key is built from the provider and the story id; NewsStoryActivity
                        // passes it on as "source" when sharing.
                        contentIntent.putExtra("source", NewsItem.buildKey(
                                alert.map.getString(Fields.SOURCE_PROVIDER.ordinal()),
                                alert.map.getString(Fields.STORY_ID.ordinal())
                        ));
                        // A missing timestamp becomes "0". The decimal string form is what
                        // NewsStoryActivity parses with Long.valueOf.
                        contentIntent.putExtra("timestamp", String.valueOf(alert.map.getLong(Fields.TIMESTAMP.ordinal(), 0)));
                        contentIntent.putExtra("sourceDescr", alert.map.getString(Fields.SOURCE_PROVIDER.ordinal()));
                        contentIntent.putExtra("story", alert.map.getString(Fields.HEADLINE.ordinal()));
                        contentIntent.putExtra("com.veldefen.alert.extra_from_push", true);
                        break;
                    case 44:
                        contentIntent.putExtra("price", alert.map.getString(Fields.EMAIL_CONTENT.ordinal()));
                        contentIntent.putExtra("com.veldefen.alert.extra_from_push", true);
                        contentIntent.putExtra("com.veldefen.is_trade_alert", true);
                        break;
                }

                getContext().startActivity(contentIntent);
            }
        });
    }
}
