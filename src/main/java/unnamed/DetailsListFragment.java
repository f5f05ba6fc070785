/*
 * Shows one list row per field description in the catalog and pairs each with the value this
 * fragment was given for that field's code. The adapter is attached when the views are bound.
 * loadItems then replaces its items and notifies the list, so the rows follow the catalog map's
 * iteration order.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Display Details Tab
 */

public class DetailsListFragment extends BaseFragment {
    private String key;
    private HashMap<Short, String> valuesByCode;

    private ListView listView;

    public DetailsListFragment(String key,
                               HashMap<Short, String> valuesByCode) {
        this.key = key;
        this.valuesByCode = valuesByCode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.detailsList, container, false);
        bindViews(page);
        return page;
    }

    private void bindViews(View page) {
        // setup list
        listView = (ListView) page.findViewById(R.id.detailsList);
        // A new adapter is created only when the ListView has none. loadItems casts the adapter to
        // DetailListAdapter, so one must be set before it runs.
        if (listView.getAdapter() == null) {
            DetailListAdapter adapter = new DetailListAdapter(this.getContext());
            listView.setAdapter(adapter);
        }
        loadItems();
    }

    private void loadItems() {
        List<DetailItem> items = new ArrayList<DetailItem>();
        for (Map.Entry<Short, String> entry : FieldCatalog
                .getFieldDescriptions().entrySet()) {
            // Each description must contain at least one "|". The text before the first "|"
            // becomes the item's first string and the text up to any next "|" becomes its second.
            // A code absent from valuesByCode gives a null value, which the adapter shows as "-".
            String[] values = entry.getValue().split("\\|");
            items.add(new DetailItem(entry.getKey(), values[0], values[1],
                    valuesByCode.get(entry.getKey())));
        }
        DetailListAdapter adapter = (DetailListAdapter) listView.getAdapter();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getFragmentTag() {
        // Takes the text between the first "-" and the first "." of key, so "AB-CD.EF" gives "CD".
        // Without a "-", the substring starts at index 0. The key must contain a "." after its
        // "-".
        String start = key.substring(key.indexOf("-") + 1, key.indexOf("."));
        return start;
    }
}
