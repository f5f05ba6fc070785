/*
 * Builds the header row of the quote table from a workspace's item descriptors and keeps the
 * column widths and gaps that other code reads. populate drops blacklisted items, then either
 * stretches every column to an equal share of the space beside the list's header view or keeps
 * each item's own width and enters compact mode. Each header cell is tagged with its item id,
 * which QuotesListView uses to find columns. Layout and measuring are skipped while the list view
 * is scroll-locked, and the panel uses the locked flag during gestures.
 */
package com.veldefen.ui.quotelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import unnamed.ColorStyle;
import unnamed.CodeMap;
import unnamed.InstrumentTextView;
import unnamed.ItemDescriptor;
import unnamed.WorkspaceBase;

public class QuotesTableLayout extends TableLayout {

    /**
     * Natural width of each column in pixels, item width times density, filled by populate.
     */
    public int[] columnWidths;
    /**
     * Extra space per column when columns are stretched; entries stay 0 in compact mode.
     */
    public int[] columnGaps;

    private TableRow headerRow;
    private boolean locked;
    private QuotesListView listView;
    private boolean compactMode;

    public boolean ready = false;

    public QuotesTableLayout(Context context) {
        super(context);
    }

    public QuotesTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (listView != null && listView.isScrollLocked()) {
            return;
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (listView != null && listView.isScrollLocked()) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * setHeaderRow and setListView must be called first, since both are dereferenced here, and the
     * list view's header view must be set.
     */
    public void populate(WorkspaceBase ws, Set<Integer> blacklist, CodeMap fieldCodes, ColorStyle cs) {
        removeAllViews();
        headerRow.removeAllViews();

        int itemCount = ws.getItemCount();
        if (itemCount == 0) {
            // An empty workspace, or one whose items are all blacklisted, leaves the table
            // cleared, leaves widths from the last populate in place, and does not set ready.
            return;
        }

        List<ItemDescriptor> items = new ArrayList<ItemDescriptor>();
        int maxSize = 0;
        for (int i = 0; i < itemCount; i++) {
            ItemDescriptor it = ws.getItem(i);
            if (!blacklist.contains(it.getPosition())) {
                items.add(it);
                maxSize = Math.max(maxSize, it.getWidth());
            }
        }
        itemCount = items.size();
        if (itemCount == 0) {
            return;
        }

        columnGaps = new int[itemCount];
        // maxSize is an int, so this truncates: 45 dp at density 1.5 gives 67 px.
        maxSize *= BaseApplication.density;


        int tableWidth = listView.getWidth() - listView.getHeaderView().getWidth();
        // Equal share per column after the column2 padding of every cell; with tableWidth 1000,
        // column2Width 20 and 4 items it is (1000 - 80) / 4 = 230.
        int minSize = ((tableWidth - ((listView.getQuoteAdapter().getColumn2Width()) * itemCount)) / itemCount);

        columnWidths = new int[itemCount];
        // Stretching happens only if the widest item, repeated once per column, fits: a maximum of
        // 200 px times 4 is 800, below 1000, so each cell gets 230 and a 160 px item gets a gap of
        // 70.
        boolean allVisible = (tableWidth > (maxSize * itemCount));
        Context ctx = getContext();
        compactMode = !allVisible;
        
        // The shadow color is used when its hex form is non-empty; otherwise the padding color.
        int cellColor = (cs.shadowAlphaHex().length() > 0) ? cs.shadowAlpha() : cs.padding();
        
        for (int j = 0; j < items.size(); j++) {
            ItemDescriptor item = items.get(j);
            if (blacklist.contains(item.getPosition())) {
                continue;
            }
            InstrumentTextView itv = new InstrumentTextView(getContext(), item);
            
            // The right padding matches the per-column column2 width subtracted when computing
            // minSize.
            itv.setPadding(0, 0, ((listView.getQuoteAdapter().getColumn2Width())), 0);
            
            int width = (int) (item.getWidth() * BaseApplication.density);

            if (allVisible) {
                columnGaps[j] = minSize - width;
                itv.setWidth(minSize);
            } else {
                itv.setWidth(width);
            }
            columnWidths[j] = width;

            itv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            itv.setTextColor(cellColor);

            if (BaseApplication.regularTypeface != null) {
                itv.setTypeface(BaseApplication.regularTypeface);
            }

            // A string resource named "f" plus the item id takes priority over the descriptor's
            // own name.
            int nameId = ctx.getResources().getIdentifier("f" + item.getId(), "string", ctx.getPackageName());
            if (nameId != 0) {
                itv.setText(nameId);
            } else {
                itv.setText(item.getName());
            }
            // Tagged as Short so lookups in QuotesListView with a short field code match this
            // cell.
            itv.setTag(Short.valueOf(item.getId()));
            headerRow.addView(itv);
        }
        ready = true;
    }

    public InstrumentTextView getCell(int index) {
        InstrumentTextView child = (InstrumentTextView) headerRow.getChildAt(index);
        return child;
    }

    public int getCellCount() {
        return headerRow.getChildCount();
    }

    public TableRow getHeaderRow() {
        return this.headerRow;
    }

    public void setHeaderRow(TableRow r) {
        this.headerRow = r;
    }

    public void setListView(QuotesListView lv) {
        this.listView = lv;
    }

    public boolean isCompact() {
        return compactMode;
    }

}
