/*
 * Turns search results into a flat row list and binds every row into one layout of four text
 * views, choosing which views to show for each row kind. setItems either copies a plain list or,
 * for a list of ResultGroup, lays the groups out in friendsList order. Each entry gets a leading
 * InstrumentInfo row and, when more can be fetched, a trailing one. getView inflates or reuses a
 * row with its ViewHolder, records the inflated padding and dispatches on the item's type. Each
 * binder starts with applyBaseStyle, which undoes whatever a recycled row kept from its previous
 * kind.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are either InstrumentInfo items (instruments, group headers, load-more rows) or QuoteSymbol
 * section rows. Any other type gets no binding.
 */
public class InstrumentAdapter extends BaseAdapter {

    private final Context context;
    private final List<Object> items;
    /**
     * Sets the order of groups in setItems; a group whose source equals none of these entries
     * never appears.
     */
    private final List<FilterItem> friendsList;
    private final StyleSpan boldSpan;
    /**
     * Padding of the most recently inflated row, restored on every bind so a recycled row regains
     * the layout's padding; zero until the first inflation.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    public InstrumentAdapter(Context context, List<FilterItem> friendsList) {
        paddingLeft = 0;
        paddingRight = 0;
        paddingTop = 0;
        paddingBottom = 0;
        this.context = context;
        this.friendsList = friendsList;
        items = new ArrayList<Object>();
        boldSpan = new StyleSpan(Typeface.BOLD);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        InstrumentAdapter.ViewHolder holder = null;
        if (view == null) {
            view = View.inflate(context, R.layout.search_instrument_item, null);
            holder = new InstrumentAdapter.ViewHolder(view);
            paddingLeft = view.getPaddingLeft();
            paddingRight = view.getPaddingRight();
            paddingTop = view.getPaddingTop();
            paddingBottom = view.getPaddingBottom();
            view.setTag(holder);
        } else {
            holder = (InstrumentAdapter.ViewHolder) view.getTag();
        }
        Object instrument = items.get(position);
        if (instrument instanceof InstrumentInfo) {
            bindInstrument(view, holder, (InstrumentInfo) instrument);
        } else if (instrument instanceof QuoteSymbol) {
            bindSection(view, holder, (QuoteSymbol) instrument);
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<?> instruments) {
        items.clear();
        // Only the first element is tested. A list starting with a ResultGroup is cast and treated
        // entirely as groups, and anything else is copied unchanged. An empty list simply clears
        // the rows.
        if (instruments.size() > 0 && instruments.get(0) instanceof ResultGroup) {
            // For each entry, the shown instruments of every group with that source are appended.
            // If any were added, an InstrumentInfo(true, entry) row is inserted before them. If
            // any such group is not exhausted, an InstrumentInfo(entry) row goes after them: three
            // shown items from an unexhausted group give [InstrumentInfo(true, E), i1, i2, i3,
            // InstrumentInfo(E)]. An entry that adds nothing gets neither row.
            for (FilterItem filterItem : friendsList) {
                int sizeBefore = items.size();
                boolean hasUnshown = false;
                for (ResultGroup resultGroup : (List<ResultGroup>) instruments) {
                    if (filterItem.equals(resultGroup.getSource())) {
                        items.addAll(resultGroup.shown);
                        if (resultGroup.exhausted == false) {
                            hasUnshown = true;
                        }
                    }
                }
                if (sizeBefore != items.size()) {
                    items.add(sizeBefore, new InstrumentInfo(true, filterItem));
                    if (hasUnshown) {
                        items.add(new InstrumentInfo(filterItem));
                    }
                }
            }
        } else {
            items.addAll(instruments);
        }
        notifyDataSetChanged();
    }

    /**
     * Only valueView is shown, left-aligned with the name in bold; the other views are INVISIBLE,
     * so they still keep their space.
     */
    private void bindSection(View view, InstrumentAdapter.ViewHolder holder, QuoteSymbol instrument) {
        applyBaseStyle(view, holder);
        holder.titleView.setVisibility(View.INVISIBLE);
        holder.detailView.setVisibility(View.INVISIBLE);
        holder.messageView.setVisibility(View.INVISIBLE);
        holder.valueView.setVisibility(View.VISIBLE);
        holder.valueView.setGravity(Gravity.LEFT);
        SpannableString bolded = boldText(instrument.getName());
        holder.valueView.setText(bolded);
    }

    private SpannableString boldText(String text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(boldSpan, 0, text.length(), 0);
        return spannable;
    }

    private void bindInstrument(View view, InstrumentAdapter.ViewHolder holder, InstrumentInfo instrument) {
        applyBaseStyle(view, holder);
        holder.valueView.setGravity(Gravity.RIGHT);
        // isSymbolOnly is tested first, so a row with both flags binds as the highlighted title
        // row; a row with only isInstrument gets the load_more text.
        if (instrument.isSymbolOnly || instrument.isInstrument) {
            if (instrument.isSymbolOnly) {
                applyHighlightStyle(view, holder);
                // GONE, unlike INVISIBLE elsewhere, drops these views from the layout so the row
                // collapses around the title.
                holder.valueView.setVisibility(View.GONE);
                holder.detailView.setVisibility(View.GONE);
                holder.messageView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(instrument.source.getName());
            } else {
                holder.titleView.setVisibility(View.INVISIBLE);
                holder.detailView.setVisibility(View.INVISIBLE);
                holder.valueView.setVisibility(View.INVISIBLE);
                holder.messageView.setVisibility(View.VISIBLE);
                holder.messageView.setText(context.getString(R.string.load_more));
                view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.valueView.setVisibility(View.VISIBLE);
            holder.detailView.setVisibility(View.VISIBLE);
            holder.messageView.setVisibility(View.INVISIBLE);
            String marketDescription = instrument.marketName;
            String name = instrument.name;
            // Real-time instruments show no value; others show the ticker in bold.
            if (instrument.realTime) {
                holder.valueView.setText("");
            } else {
                SpannableString bold = boldText(instrument.ticker);
                holder.valueView.setText(bold);
            }
            // A delay of -1 adds nothing, and 0 appends the real_time text in parentheses. Any
            // other value appends a space and delay_format filled with the delay.
            if (instrument.delay != 0 && instrument.delay != -1) {
                name = name + " " + context.getString(R.string.delay_format, Integer.valueOf(instrument.delay));
            } else if (instrument.delay == 0) {
                name = name + " (" + context.getString(R.string.real_time) + ")";
            }
            holder.titleView.setText(name);
            // A single-space marketCity counts as none. Otherwise the city is prefixed unless the
            // market name already contains it: city Lyon with market Main gives Lyon - Main, while
            // market Lyon Main stays as is.
            if (!instrument.marketCity.equals(" ") && !marketDescription.contains(instrument.marketCity)) {
                marketDescription = instrument.marketCity + " - " + marketDescription;
            }
            SpannableString bolded = boldText(marketDescription);
            holder.detailView.setText(bolded);
        }

    }

    /**
     * Resets the background, clickability, padding and all four text colours, which a recycled row
     * may still carry from applyHighlightStyle or an earlier bind.
     */
    private void applyBaseStyle(View view, InstrumentAdapter.ViewHolder holder) {
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setClickable(false);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        int textColor = AppNavigator.getQuoteCache().padding();
        holder.titleView.setTextColor(textColor);
        holder.valueView.setTextColor(textColor);
        holder.detailView.setTextColor(textColor);
        holder.messageView.setTextColor(textColor);
    }

    /**
     * Only titleView's colour changes here, since it is the one view this row shows.
     */
    private void applyHighlightStyle(View view, InstrumentAdapter.ViewHolder holder) {
        view.setBackgroundColor(Color.parseColor("#555555"));
        view.setClickable(true);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        holder.titleView.setTextColor(Color.WHITE);
    }

    /**
     * Holds the four views found once per inflated row, so rebinding a recycled row needs no
     * findViewById.
     */
    static class ViewHolder {

        public final TextView titleView;
        public final TextView valueView;
        public final TextView detailView;
        public final TextView messageView;

        public ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.title_text);
            valueView = (TextView) view.findViewById(R.id.value_text);
            detailView = (TextView) view.findViewById(R.id.detail_text);
            messageView = (TextView) view.findViewById(R.id.message_text);
        }
    }

}
