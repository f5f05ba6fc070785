/*
 * Binds FigureRow items to rows with a title, a group header and a variable number of value
 * columns. Each bind clears the row's value layout and adds one right-aligned TextView per value,
 * so items with different value counts can share recycled views. As in the detail list, a header
 * shows only where it differs from the previous row's header.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Multi Line Figures Adapter
 */
public class MultiLineAdapter extends BaseRowAdapter<FigureRow> {
    public MultiLineAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int poz, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(this.getContext(),
                    R.layout.multiLineRow, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.rowTitle);
            holder.titleView.setTypeface(Typeface.DEFAULT);
            holder.headerView = (TextView) convertView
                    .findViewById(R.id.rowHeader);

            // A non-zero shadowSpread becomes the header background. Otherwise the header is white
            // unless the theme name is "White", in which case it is black. These colours are fixed
            // at inflate time, so recycled rows keep them.
            if (AppNavigator.getQuoteCache().shadowSpread() != 0) {
                holder.headerView.setBackgroundColor(AppNavigator.getQuoteCache().shadowSpread());
            } else if (!AppNavigator.getQuoteCache().getName().equals("White")) {
                // default to white
                holder.headerView.setBackgroundColor(Color.WHITE);
            } else {
                // default to black
                holder.headerView.setBackgroundColor(Color.BLACK);
            }

            holder.headerView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.headerView.setTextColor(AppNavigator.getQuoteCache().shadowAlpha());
            holder.valuesLayout = (LinearLayout) convertView
                    .findViewById(R.id.rowValues);
            applyTextStyle(holder.titleView);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FigureRow item = getItem(poz);
        if (item != null) {
            holder.titleView.setText(item.getTitle());
            // Old value views must be removed first, because a recycled row still holds the
            // columns of the item it last showed.
            holder.valuesLayout.removeAllViews();

            LinkedList<String> values = item.getValues();

            for (int i = 0; i < values.size(); i++) {
                TextView value = new TextView(context);
                // Width 0 with weight 1 splits the layout evenly among the values, so three values
                // each get a third of the width.
                value.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // A null value shows as "-" so that its column keeps its place.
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

        String header = item.getHeader();
        holder.headerView.setText(header);

        String prevItemHeader = null;
        if (poz > 0) {
            FigureRow prevItem = getItems().get(poz - 1);
            prevItemHeader = prevItem.getHeader();
        }

        // Only the row directly above is compared. Headers A, A, B show, hide and show the header,
        // and row 0 compares against null and shows it.
        if (!header.equals(prevItemHeader)) {
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }

        applyRowBackground(poz, convertView);

        return convertView;
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView headerView;
        public LinearLayout valuesLayout;
    }
}
