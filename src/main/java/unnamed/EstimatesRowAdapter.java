/*
 * Binds EstimateRow items to one recycled layout that contains a header row and a
 * primary/secondary pair of rows. Views are looked up and styled once per inflate and kept in a
 * ViewHolder tag. Each bind shows either the header row or the pair, depending on whether the item
 * has a header. It then fills only the text views of the part that is shown.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Estimate Row Adapter
 */

public class EstimatesRowAdapter extends BaseRowAdapter<EstimateRow> {
    public EstimatesRowAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int poz, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The three value texts get a bold typeface plus applyTextStyle. The title, subtitle and
        // header keep the plain default typeface.
        if (convertView == null) {
            convertView = View.inflate(this.getContext(), R.layout.estimatesRow, null);
            holder = new ViewHolder();

            holder.primaryRow = (RelativeLayout) convertView
                    .findViewById(R.id.primaryRow);
            holder.secondaryRow = (RelativeLayout) convertView
                    .findViewById(R.id.secondaryRow);
            holder.headerRow = (RelativeLayout) convertView
                    .findViewById(R.id.headerRow);

            holder.titleView = (TextView) convertView
                    .findViewById(R.id.estimateTitle);
            holder.titleView.setTypeface(Typeface.DEFAULT);

            holder.firstValueView = (TextView) convertView
                    .findViewById(R.id.estimateFirstValue);
            holder.firstValueView.setTypeface(Typeface.DEFAULT_BOLD);
            applyTextStyle(holder.firstValueView);

            holder.subtitleView = (TextView) convertView
                    .findViewById(R.id.estimateSubtitle);
            holder.subtitleView.setTypeface(Typeface.DEFAULT);

            holder.secondValueView = (TextView) convertView
                    .findViewById(R.id.estimateSecondValue);
            holder.secondValueView.setTypeface(Typeface.DEFAULT_BOLD);
            applyTextStyle(holder.secondValueView);

            holder.headerView = (TextView) convertView
                    .findViewById(R.id.estimateHeader);
            holder.headerView.setTypeface(Typeface.DEFAULT);

            holder.headerValueView = (TextView) convertView
                    .findViewById(R.id.estimateHeaderValue);
            holder.headerValueView.setTypeface(Typeface.DEFAULT_BOLD);
            applyTextStyle(holder.headerValueView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EstimateRow item = getItem(poz);
        // Visibility is reset on every bind because a recycled view may last have shown the other
        // kind of row.
        if (item.getHeader() != null) {
            holder.primaryRow.setVisibility(View.GONE);
            holder.secondaryRow.setVisibility(View.GONE);
            holder.headerRow.setVisibility(View.VISIBLE);

        } else {
            holder.primaryRow.setVisibility(View.VISIBLE);
            holder.secondaryRow.setVisibility(View.VISIBLE);
            holder.headerRow.setVisibility(View.GONE);
        }

        // Text views of the hidden kind keep whatever an earlier item put there. They are not
        // cleared because they stay hidden.
        if (item.getHeader() != null) {
            holder.headerView.setText(item.getHeader());
            holder.headerValueView.setText(item.getHeaderValue());
        } else {
            holder.titleView.setText(item.getTitle());
            holder.firstValueView.setText(item.getFirstValue());
            holder.subtitleView.setText(item.getSubtitle());
            holder.secondValueView.setText(item.getSecondValue());
        }

        applyRowBackground(poz, convertView);

        return convertView;

    }

    /**
     * Caches the three row containers and six text views so that binding a recycled row needs no
     * findViewById calls.
     */
    public static class ViewHolder {
        public RelativeLayout primaryRow;
        public RelativeLayout secondaryRow;
        public RelativeLayout headerRow;

        public TextView titleView;
        public TextView firstValueView;
        public TextView subtitleView;
        public TextView secondValueView;

        public TextView headerView;
        public TextView headerValueView;
    }
}
