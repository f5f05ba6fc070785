package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the simple row adapters: holds the items, and gives rows the theme's text colour and
 * striped backgrounds. Subclasses build the row views in getView.
 *
 * @param <T> the item type of a row
 */
public abstract class BaseRowAdapter<T> extends BaseAdapter {

    protected final Context context;
    private List<T> items;

    protected BaseRowAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<T>();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * The live list; changes show after notifyDataSetChanged.
     */
    public List<T> getItems() {
        return this.items;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public T getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected void applyTextStyle(TextView view) {
        view.setTextColor(AppNavigator.getQuoteCache().padding());
    }

    /**
     * Even positions use grid(), odd ones border(), as in the quote lists.
     */
    protected void applyRowBackground(int position, View view) {
        if (view == null) {
            return;
        }
        ColorStyle cs = AppNavigator.getQuoteCache();
        view.setBackgroundColor(position % 2 == 0 ? cs.grid() : cs.border());
    }
}
