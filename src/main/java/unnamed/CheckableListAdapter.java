/*
 * Draws CheckableItem rows with a title, a check image and a section badge, keeping a ViewHolder
 * in each row's tag so recycled rows skip the view lookups. Colors and typefaces are applied only
 * when a row is first inflated.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.CheckableImageView;
import com.veldefen.ui.views.CheckableItem;

import java.util.List;

public class CheckableListAdapter extends BaseCheckableListAdapter {

    public CheckableListAdapter(Context context, List<CheckableItem> items, ListView listView) {
        super(context, items, listView);
        // Styles the list's selector once, when the adapter is created.
        AlertListView.styleSelector(listView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated and styled once; the row's holder is stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.checkable_list_item, parent, false);
            
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.checkbox = (CheckableImageView) convertView.findViewById(R.id.item_check);
            holder.badge = (TextView) convertView.findViewById(R.id.item_badge);
            
            holder.title.setTextColor(AppNavigator.getQuoteCache().padding());
            holder.badge.setTextColor(AppNavigator.getQuoteCache().padding());
        	
            if (BaseApplication.regularTypeface != null) {
                holder.title.setTypeface(BaseApplication.regularTypeface);
                holder.badge.setTypeface(BaseApplication.regularTypeface);
            }
            
            convertView.setTag(holder);

        } else {
            // A recycled row keeps the colors and typefaces set at inflation and only gets new
            // text and badge state.
            holder = (ViewHolder) convertView.getTag();
        }

        // currentItem is the inherited field and holds the last item drawn, not a selection.
        currentItem = items.get(position);
        
        holder.title.setText(currentItem.text);
        
        // Badges depend on fixed positions: row 0 shows the first section title and row 3 the
        // second. Every other row hides its badge explicitly, because a recycled row may still
        // show one.
        if (position == 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(R.string.section_title_first);
        } else if (position == 3) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(R.string.section_title_second);
        } else {
            holder.badge.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        CheckableImageView checkbox;
        TextView badge;
    }
}
