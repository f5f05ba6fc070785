package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.core.config.user.quotelist.FullQuotePageDTO;
import com.veldefen.core.config.user.quotelist.FullQuoteRowDTO;

/**
 * Builds the views of a full quote page from its layout: an optional title, then one line per
 * row with a label and a value cell for every column. Each value cell takes the column's field
 * code as its view id, so QuotePageFragment can find and fill it; the title takes id 200.
 */
public class QuotePageBuilder {

    private static final int TITLE_ID = 200;

    private final Context context;
    private final CodeMap codeMap;
    private final String title;
    private final QuoteView quote;

    public QuotePageBuilder(Context context, CodeMap codeMap, String title, QuoteView quote) {
        this.context = context;
        this.codeMap = codeMap;
        this.title = title;
        this.quote = quote;
    }

    /**
     * The compact form (phones) uses a smaller text size. Labels come from the row's names, or
     * from the field catalogue when a row has none. The spread needs no cells of its own: it is
     * shown in the price cells when QuotePageFragment fills them.
     */
    public ViewGroup buildPage(FullQuotePageDTO page, boolean compact, boolean showTitle, boolean showSpread,
                               ColorStyle style, FeedManager feedManager) {
        float textSize = compact ? 14f : 16f;
        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (showTitle) {
            TextView titleView = createText(this.title, textSize + 2f, style);
            titleView.setId(TITLE_ID);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(titleView);
        }

        for (FullQuoteRowDTO row : page.getRows()) {
            if (row.isSeparator()) {
                View divider = new View(this.context);
                divider.setBackgroundColor(style.border());
                layout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                continue;
            }
            LinearLayout line = new LinearLayout(this.context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            String[] columns = row.getColumns();
            if (columns == null || row.isPadOnly()) {
                line.addView(createText(row.isPadOnly() ? "" : row.getName(), textSize, style), weighted());
            } else {
                String[] names = row.getNames();
                for (int i = 0; i < columns.length; i++) {
                    int code = Integer.parseInt(columns[i]);
                    line.addView(createText(labelFor(row, names, i, (short) code, feedManager), textSize, style), weighted());
                    TextView value = createText("", textSize, style);
                    value.setId(code);
                    value.setGravity(row.getAlign() != 0 ? row.getAlign() : Gravity.RIGHT);
                    line.addView(value, weighted());
                }
            }
            layout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return layout;
    }

    private String labelFor(FullQuoteRowDTO row, String[] names, int index, short code, FeedManager feedManager) {
        if (names != null && index < names.length && names[index] != null) {
            return names[index];
        }
        ItemDescriptor field = feedManager.getItem(code);
        if (field != null) {
            return field.getName();
        }
        return row.getName() != null ? row.getName() : "";
    }

    private TextView createText(String text, float textSize, ColorStyle style) {
        TextView view = new TextView(this.context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setTextColor(style.padding());
        return view;
    }

    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }
}
