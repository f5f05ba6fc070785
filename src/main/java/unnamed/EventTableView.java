/*
 * Lays out a table of calendar events under a header row, sorting each batch by timestamp and
 * adding one row and one thin separator per event. Header and data cells use the same weights
 * inside a weight sum of 4.4: 1 and 1 for the first two columns, 0.7 for the third and 0.85 for
 * each one after. With five data cells that gives 1 + 1 + 0.7 + 0.85 + 0.85 = 4.4, so the cells
 * fill the row and line up with the header.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.veldefen.calendar.Event;
import com.veldefen.ui.BaseApplication;

import java.util.Collections;
import java.util.List;

public class EventTableView extends BaseView {

    TableLayout table = null;
    TableRow headerRow = null;    
    /**
     * Padding in pixels read from the dimension resource when the view is constructed.
     */
    int cellPadding = BaseApplication.resources.getDimensionPixelSize(R.dimen.event_table_cell_padding);

    public EventTableView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; callers attach the view field themselves.
        view = inflater.inflate(R.layout.event_table, null, false);
        
        view.setBackgroundColor(AppNavigator.getQuoteCache().grid());

        table = (TableLayout) view.findViewById(R.id.event_table);
        headerRow = (TableRow) view.findViewById(R.id.event_table_header);
        
        // The header is filled once at construction; showEvents replaces only the table body.
        populateHeader();       
    }

    public void showEvents(EventBatch events) {

        // Sorts the batch's own list in place, so the caller sees the new order as well.
        Collections.sort(events.events, Event.timestampComparator());
        renderRows(events.events);
    }

    private void populateHeader() {

        headerRow.removeAllViews();

        // One header cell per entry in the column array, with weights chosen by position as in the
        // data rows.
        final String[] header = BaseApplication.resources.getStringArray(R.array.event_table_columns);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);

        headerRow.setWeightSum(4.4f);

        for (int i = 0; i < header.length; i++) {

            TextView cell = new TextView(context);
            cell.setSingleLine();
            cell.setText(header[i]);
            cell.setTextColor(AppNavigator.getQuoteCache().margin());

            // The first two cells share the initial params object; from the third on, each cell
            // gets its own.
            if (i == 0 || i == 1) {
                layoutParams.weight = 1.0f;
            } else if (i == 2) {
                layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 0.7f;
            } else {
                layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 0.85f;
            }

            cell.setLayoutParams(layoutParams);
            headerRow.addView(cell);
        }
    }

    private void renderRows(List<Event> events) {
        // Clears the table first, so each batch replaces the previous one; an empty batch leaves
        // an empty table.
        table.removeAllViews();

        for (Event event : events) {
            table.addView(createRow(event));
            table.addView(createSeparator());
        }
    }

    private TableRow createRow(Event event) {
        TableRow row = new TableRow(context);
        // Rows are at least 25 dp tall.
        row.setMinimumHeight((int) (25 * BaseApplication.density));
        row.setWeightSum(4.4f);
        
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;

        // Weekly recurrence, in any letter case, shows day, full month name and year for the real
        // time; other events show only the short month and year.
        String realTimeFormat = "week".equalsIgnoreCase(event.recurrenceType) ? "dd MMMM yyyy" : "MMM yyyy";
        
        // -1 marks a missing time and NaN a missing number; either gives an empty cell, so every
        // row still has five cells in the same order as the header.
        final String[] values = {
            event.timestamp != -1L ? DateFormat.format("MMM. dd, yyyy", event.timestamp).toString() : "",
            event.realTime != -1L ? DateFormat.format(realTimeFormat, event.realTime).toString() : "",
            (!Double.isNaN(event.actual) ? event.actual + event.symbol : ""),
            (!Double.isNaN(event.consensus) ? event.consensus + event.symbol : ""),
            (!Double.isNaN(event.previous) ? event.previous + event.symbol : ""),
        };

        for (int i = 0; i < values.length; i++) {
            
            TextView textview = new TextView(context);
            textview.setText(values[i]);
            textview.setTextColor(AppNavigator.getQuoteCache().padding());

            // Like the header, the first two cells share the initial params object with weight 1.
            if (i == 0 || i == 1) {
                layoutParams.weight = 1.0f;
            } else if (i == 2) {
                layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 0.7f;

                // Actual is red below previous and green above; if previous is NaN both
                // comparisons are false and the default color stays.
                if (!Double.isNaN(event.actual) && event.actual < event.previous) {
                    textview.setTextColor(Color.RED);
                } else if (!Double.isNaN(event.actual) && event.actual > event.previous) {
                    textview.setTextColor(Color.GREEN);
                }
            } else {
                layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 0.85f;
            }

            // One density-scaled pixel of padding on each side of a cell.
            textview.setPadding((int) (1 * BaseApplication.density), 0, (int) (1 * BaseApplication.density), 0);

            textview.setLayoutParams(layoutParams);
            row.addView(textview);
        }

        return row;
    }

    private View createSeparator() {
        TableRow wrapper = new TableRow(context);
        View separator = new View(context);

        // The line itself is 1.2 dp tall and drawn in the outer color.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.2 * BaseApplication.density));
        layoutParams.weight = 1.0f;
        separator.setLayoutParams(layoutParams);
        separator.setBackgroundColor(AppNavigator.getQuoteCache().outer());
        
        wrapper.addView(separator);

        // The wrapping row spans the table's width and is 1 dp tall.
        TableLayout.LayoutParams wrapperParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (1 * BaseApplication.density));
        wrapper.setLayoutParams(wrapperParams);

        return wrapper;
    }
}
