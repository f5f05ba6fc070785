/*
 * Adapter for rows that show the text of a pipe-separated string next to a tinted remove icon.
 * Tapping the icon deletes that row from the backing list and refreshes the list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class RemovableStringAdapter extends BaseRowAdapter<String> {

    public RemovableStringAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = View.inflate(getContext(), R.layout.removable_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.remove_icon);
            holder.icon.setImageDrawable(DrawableUtils.createTintedDrawable(R.drawable.ic_remove,
                    AppNavigator.getQuoteCache().resolveColorA()));
            holder.label = (TextView) view.findViewById(R.id.item_text);
            holder.label.setTypeface(Typeface.DEFAULT);
            applyTextStyle(holder.label);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String item = getItem(position);
        if (item != null) {
            // Shows the second pipe-separated field, so "id|Name" shows "Name". A non-null item
            // with no text after a '|' throws ArrayIndexOutOfBoundsException.
            holder.label.setText(item.split("\\|")[1]);
        }
        // Rebound on every call, recycled views included, so the listener removes the position the
        // row shows now, not the one it was inflated for.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getItems().remove(position);
                notifyDataSetChanged();
            }
        });
        applyRowBackground(position, view);
        return view;
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView label;
    }
}
