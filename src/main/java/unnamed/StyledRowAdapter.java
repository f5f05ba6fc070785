/*
 * Binds ListItem rows to a title plus a variable number of value columns, with no group header.
 * Each bind rebuilds the value columns from the item. Every row gets the quote cache's grid colour
 * as its background, whatever its position.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Row Adapter for value rows without headers
 */

public class StyledRowAdapter extends BaseRowAdapter<ListItem> {
    public StyledRowAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int poz, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(this.getContext(), R.layout.styledRow, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.rowTitle);
            holder.titleView.setTypeface(Typeface.DEFAULT);

            holder.valuesLayout = (LinearLayout) convertView
                    .findViewById(R.id.rowValues);
            applyTextStyle(holder.titleView);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        ListItem item = getItem(poz);
        if (item != null) {
            holder.titleView.setText(item.getTitle());

            // Old columns are removed first because a recycled row keeps those of its previous
            // item. Each value then gets an equal share of the width, and null values show as "-".
            holder.valuesLayout.removeAllViews();
            LinkedList<String> values = item.getValues();
            for (int i = 0; i < values.size(); i++) {

                TextView value = new TextView(context);

                value.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                if (values.get(i) != null) {
                    value.setText(values.get(i));
                } else {
                    value.setText("-");
                }

                value.setGravity(Gravity.RIGHT);

                applyTextStyle(value);
                holder.valuesLayout.addView(value);
            }
        }

        applyRowBackground(poz, convertView);
        return convertView;
    }

    public static class ViewHolder {
        public TextView titleView;

        public LinearLayout valuesLayout;
    }

    /**
     * Replaces the inherited position-based background with the same grid colour for every row. A
     * null view is ignored.
     */
    @Override
    protected void applyRowBackground(int poz, View convertView) {
        if (convertView == null) return;
        convertView.setBackgroundColor(AppNavigator.getQuoteCache().grid());
    }
}
