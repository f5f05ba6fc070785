/*
 * Binds DetailItem rows to a recycled row layout that holds a group header, a title and a value.
 * When a row is first inflated, its views are looked up and styled once and kept in a ViewHolder
 * stored as the view's tag, so recycled rows skip the lookups. Each bind fills the title and
 * value. It then shows the header only when it differs from the previous item's header, so
 * consecutive items that share a header form one titled group.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List Adapter for Details Fragment
 * Display Values
 */

public class DetailListAdapter extends BaseRowAdapter<DetailItem> {
    protected DetailListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int poz, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(this.getContext(), R.layout.detailRow, null);

            holder = new ViewHolder();

            holder.titleView = (TextView) convertView
                    .findViewById(R.id.detailTitle);

            holder.titleView.setTypeface(Typeface.DEFAULT);
            holder.valueView = (TextView) convertView
                    .findViewById(R.id.detailValue);
            holder.valueView.setTypeface(Typeface.DEFAULT);
            // Header colours come from the quote cache only in this inflate branch. A recycled row
            // therefore keeps the colours it was created with.
            holder.headerView = (TextView) convertView
                    .findViewById(R.id.detailHeader);

            // check if we have a background color for the header row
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
            applyTextStyle(holder.titleView);
            applyTextStyle(holder.valueView);
            convertView.setTag(holder);

        } else {
            // Recycled rows carry the holder set in the inflate branch, so this cast relies on
            // every view passed back having been created by this method.
            holder = (ViewHolder) convertView.getTag();
        }

        DetailItem item = getItem(poz);
        if (item != null) {
            holder.titleView.setText(item.getTitle());

            // A missing value shows as "-" rather than an empty cell. DetailsListFragment passes
            // null for any catalog code that has no entry in its value map.
            if (item.getValue() == null) {
                holder.valueView.setText("-");
            } else {
                holder.valueView.setText(item.getValue());
            }
        }

        String header = item.getHeader();
        holder.headerView.setText(header);

        String prevItemHeader = null;
        // The first row has no predecessor, so prevItemHeader stays null and the equals check
        // below fails, which makes row 0 show its header.
        if (poz > 0) {
            DetailItem prevItem = getItems().get(poz - 1);
            prevItemHeader = prevItem.getHeader();
        }

        // Only the row directly above is compared. Headers A, A, B give visible, gone, visible. A
        // header that comes back later, as in A, B, A, is shown again.
        if (!header.equals(prevItemHeader)) {
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }
        applyRowBackground(poz, convertView);
        return convertView;

    }


    /**
     * Caches the row's three text views so that binding a recycled row needs no findViewById
     * calls.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView valueView;
        public TextView headerView;
    }
}
