/*
 * Reads estimate row definitions from the profile, requests a symbol table for the instrument's
 * ISIN and the current year, and turns the reply into list rows and a stats panel. onCreateView
 * binds the list, the panel and the details button before sending the request, so the views exist
 * when the reply handler posts its updates. onEstimatesReceived builds the rows from each
 * definition's key text and label codes through formatValues. It then queues a list refresh and,
 * after parsing the panel figures, a panel update on the UI thread.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.veldefen.sungard.ui.estimates.EstimatesDetailsActivity;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.views.HoloButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Estimates
 */
@SuppressLint("ValidFragment")
public class EstimatesFragment extends BaseFragment {
    /**
     * Field codes whose values are timestamps in seconds. formatValues renders these as dates
     * instead of raw numbers.
     */
    public static final Short[] DATE_FIELD_CODES = new Short[]{19482, 19491,
            16009};

    private String isin;
    private String instrumentName;
    private String symbol;
    private NameSource symbolSource;

    /**
     * Row definitions from the profile. Each entry's key holds the row text, and its label holds
     * the field codes whose values fill the row.
     */
    private EntryList estimatesData;
    /**
     * Rows accumulate here while the reply is processed, and refreshList hands them to the
     * adapter.
     */
    private List<EstimateRow> rows;
    private StatsPanel estimatesPanel;

    private ListView estimatesList;

    @SuppressLint("ValidFragment")
    public EstimatesFragment(String isin, String instrumentName,
                             String symbol, NameSource symbolSource) {
        this.isin = isin;
        this.instrumentName = instrumentName;
        this.symbol = symbol;
        this.symbolSource = symbolSource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.estimatesPage,
                container, false);
        container.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
        estimatesData = getBaseApplication().getAppManager().getProfile().getEstimateRows();
        rows = new ArrayList<EstimateRow>();

        bindViews(page);
        requestEstimates();

        return page;
    }

    private void bindViews(View page) {

        // setup list of estimate rows
        estimatesList = (ListView) page.findViewById(R.id.estimatesList);
        // An adapter is created only when none is set. refreshList later casts the adapter to
        // EstimatesRowAdapter.
        if (estimatesList.getAdapter() == null) {
            EstimatesRowAdapter adapter = new EstimatesRowAdapter(getActivity());
            estimatesList.setAdapter(adapter);
        }

        // setup pinned stats panel
        FrameLayout container = (FrameLayout) page
                .findViewById(R.id.statsContainer);
        estimatesPanel = new StatsPanel(getContext(), container);

        HoloButton detailButton = (HoloButton) page
                .findViewById(R.id.detailsButton);

        // The details button opens the estimates details activity and passes the instrument's
        // ISIN, name and symbol as extras.
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        EstimatesDetailsActivity.class);
                intent.putExtra("isin", isin);
                intent.putExtra("name", instrumentName);
                intent.putExtra("symbol", symbol);
                EstimatesFragment.this.getActivity().startActivity(intent);
            }
        });
    }

    private void requestEstimates() {
        ServerFactory server = ServerFactory.getInstance();
        // The request key joins the ISIN and the current year, so the data requested changes with
        // the calendar year.
        String request = isin + "-" + currentYear() + ".FEST|sungard";
        server.applyConfig(server.queryItem(request,
                new SymbolTableListener() {
                    @Override
                    public void handleEvent(int messageType, byte returnCode) {
                        // A failed request is only logged. No rows or panel values are set, so the
                        // list stays empty.
                        Log.d(EstimatesFragment.class.getName(),
                                "swsUnavailableRequest: " + returnCode);
                    }

                    @Override
                    public void handle(SymbolTable sTable) {
                        onEstimatesReceived(sTable);
                    }
                }));

        server.close();
    }

    /**
     * Splits keys on ";" into short field codes and joins their values, each with two leading
     * spaces; keys "5;7" give "  a  b", where a and b are the values of codes 5 and 7. Values come
     * from the reply table when the entry has a value, and from symbolSource otherwise. Each part
     * must parse as a short, or parseShort throws.
     */
    private String formatValues(KeyValue entry, String keys,
                                SymbolTable table) {
        String[] codes = keys.split(";");
        String estimateValue = "";

        for (int i = 0; i < codes.length; i++) {
            Short code = Short.parseShort(codes[i]);
            List<Short> dateCodes = Arrays.asList(DATE_FIELD_CODES);
            if (entry.getValue() != null) {
                String value = table.getName(code);
                // "N/A" passes through unchanged. A date value is parsed as a double and cast to
                // long before the multiply, so fractional seconds are dropped.
                if (!"N/A".equals(value) && dateCodes.contains(code)) {
                    // this is a date code, convert seconds to milliseconds
                    value = formatDate((long) Double.parseDouble(value) * 1000L);
                }
                estimateValue += "  " + value;
            } else {
                String value = symbolSource.getName(code);
                if (!"N/A".equals(value) && dateCodes.contains(code)) {
                    // this is a date code, convert seconds to milliseconds
                    value = formatDate((long) Double.parseDouble(value) * 1000L);
                }
                estimateValue += "  " + value;
            }
        }
        return estimateValue;
    }

    private void onEstimatesReceived(SymbolTable sTable) {
        ArrayList<KeyValue> entries = estimatesData.getEntries();

        // Entries are processed in order, so the list shows rows in the same order as the
        // profile's definitions.
        for (int i = 0; i < entries.size(); i++) {
            KeyValue rowEntry = entries.get(i);
            String keys = rowEntry.getKey();
            String[] keyParts = keys.split("\\|");
            EstimateRow item = new EstimateRow();
            String value;
            // A key without "|" makes a header row whose value is built from the whole label.
            // Otherwise the key's first two parts become the title and subtitle. The label must
            // then also contain a "|", and its two parts give the code lists for the first and
            // second values.
            if (keyParts.length == 1) {
                item.setHeader(keys);
                value = formatValues(rowEntry, rowEntry.getLabel(),
                        sTable);
                item.setHeaderValue(value);

            } else {
                item.setTitle(keyParts[0]);
                item.setSubtitle(keyParts[1]);
                String[] labelParts = rowEntry.getLabel().split("\\|");
                String value1 = formatValues(rowEntry, labelParts[0], sTable);
                String value2 = formatValues(rowEntry, labelParts[1], sTable);
                item.setFirstValue(value1);
                item.setSecondValue(value2);
            }
            rows.add(item);
        }

        final BaseActivity activity = (BaseActivity) getActivity();
        // If the fragment is no longer attached, getActivity returns null, and neither the list
        // nor the panel is updated.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });

        // Estimates panel
        final CodeMap codeMap = ProviderHolder.getInstance().getProvider();
        // A panel figure that is not available ("N/A") becomes NaN. Any other figure must parse as
        // a double, or it throws before any panel update is posted, while the list refresh above
        // is already queued.
        final String sum = sTable.getName(codeMap.toCode(Integer.parseInt("6932")));
        final String multiple = sTable.getName(codeMap.toCode(Integer.parseInt("6922")));

        // values is filled in VALUE_IDS order, which matches the six slots StatsPanel.setValues
        // reads.
        final double[] values = new double[StatsPanel.VALUE_IDS.length];
        for (int j = 0; j < StatsPanel.VALUE_IDS.length; j++) {
            String value = sTable.getName(codeMap.toCode(Integer.parseInt(StatsPanel.VALUE_IDS[j])));
            values[j] = "N/A".equals(value) ? Double.NaN : Double.parseDouble(value);
        }

        final double multipleValue = "N/A".equals(multiple) ? Double.NaN : Double.parseDouble(multiple);
        final double sumValue = "N/A".equals(sum) ? Double.NaN : Double.parseDouble(sum);
        // All figures are parsed before posting, so the UI runnable only sets text. A NaN figure
        // shows as "NaN" in the panel.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                estimatesPanel.setMultiple(multipleValue);
                estimatesPanel.setSum(sumValue);
                estimatesPanel.setValues(values);
            }
        });
    }

    /**
     * Gives rows to the adapter and notifies the ListView to redraw. It is only called through
     * runOnUiThread, because it touches views.
     */
    private void refreshList() {
        EstimatesRowAdapter adapter = (EstimatesRowAdapter) estimatesList
                .getAdapter();
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
    }

    /**
     * Formats milliseconds since the epoch as day, abbreviated month and two-digit year, using the
     * default locale and time zone.
     */
    private String formatDate(long date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy");
        Date update = new Date(date);

        return dateFormat.format(update);
    }

    private int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public String getFragmentTag() {
        return "Estimates";
    }
}
