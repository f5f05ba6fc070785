/*
 * Keeps a fixed, ordered table of financial statement fields keyed by short id, and builds the
 * request key used to ask for a company profile. The table is filled once in the static
 * initialiser and handed out as the same map on every call. The key is a JSON request followed by
 * a pipe and the current settings title, so the same isin yields different keys under different
 * titles.
 */
package unnamed;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldCatalog {
    /**
     * Each value holds a label and its section separated by '|', e.g. "Taxes|Income Statement"
     * splits into "Taxes" and "Income Statement".
     */
    private static LinkedHashMap<Short, String> fieldDescriptions;

    static {
        // LinkedHashMap keeps insertion order, so iteration follows the statements below, grouped
        // by section rather than by numeric id: 16529 is followed by 16544, and 16530 comes fifth.
        fieldDescriptions = new LinkedHashMap<Short, String>();
        fieldDescriptions.put(((short)16529), "Sales/Turnover|Income Statement");
        fieldDescriptions.put(((short)16544), "Depreciation & Amortisation|Income Statement");
        fieldDescriptions.put(((short)16545), "Operating Income|Income Statement");
        fieldDescriptions.put(((short)16546), "Int Expense|Income Statement");
        fieldDescriptions.put(((short)16530), "Pretax Income|Income Statement");
        fieldDescriptions.put(((short)16547), "Taxes|Income Statement");
        fieldDescriptions.put(((short)16531), "Net Income|Income Statement");
        fieldDescriptions.put(((short)16548), "Minority Int|Income Statement");
        fieldDescriptions.put(((short)16549), "Extraordinary Items|Income Statement");
        fieldDescriptions.put(((short)16532), "E.P.S.|Income Statement");
        fieldDescriptions.put(((short)16550), "Eps (including Ex\'s ords)|Income Statement");
        fieldDescriptions.put(((short)16533), "Fixed Assets|Balance Sheet Non-Current Assets");
        fieldDescriptions.put(((short)16534), "Intangibles|Balance Sheet Non-Current Assets");
        fieldDescriptions.put(((short)16552), "Investments (assoc. Cos)|Balance Sheet Non-Current Assets");
        fieldDescriptions.put(((short)16553), "Other Lt Investments|Balance Sheet Non-Current Assets");
        fieldDescriptions.put(((short)16536), "Other Lt Assets|Balance Sheet Non-Current Assets");
        fieldDescriptions.put(((short)16554), "Receivables|Current Assets");
        fieldDescriptions.put(((short)16555), "Inventory|Current Assets");
        fieldDescriptions.put(((short)16537), "Cash & Equiv.|Current Assets");
        fieldDescriptions.put(((short)16538), "Current Assets|Current Assets");
        fieldDescriptions.put(((short)16557), "Short Term Debt|Current Liabilities");
        fieldDescriptions.put(((short)16558), "Trade Payables|Current Liabilities");
        fieldDescriptions.put(((short)16559), "Other Current Liabilities|Current Liabilities");
        fieldDescriptions.put(((short)16539), "Current Liabilities|Current Liabilities");
        fieldDescriptions.put(((short)16560), "Deferred Tax|Long Term Liabilities");
        fieldDescriptions.put(((short)16540), "Lt Debt|Long Term Liabilities");
        fieldDescriptions.put(((short)16562), "Other Lt Liabsv|Long Term Liabilities");
        fieldDescriptions.put(((short)16561), "Minority Int (b/s)|Long Term Liabilities");
        fieldDescriptions.put(((short)16563), "Preferred Capital|Shareholder Equity");
        fieldDescriptions.put(((short)16564), "Ordinary Capital|Shareholder Equity");
        fieldDescriptions.put(((short)16565), "Other Capital Stock|Shareholder Equity");
        fieldDescriptions.put(((short)16566), "Reserves|Shareholder Equity");
        fieldDescriptions.put(((short)16542), "Stockholders\' Equity|Shareholder Equity");
        fieldDescriptions.put(((short)16543), "Net Operating Cash Flow|Net Operating Cash Flow");
        fieldDescriptions.put(((short)16567), "Net Operating Margin(%)|Ratios(%)");
        fieldDescriptions.put(((short)16568), "Pretax Profit Pargin(%)|Ratios(%)");
        fieldDescriptions.put(((short)16569), "Return On Assets(%)|Ratios(%)");
        fieldDescriptions.put(((short)16570), "Return On Ord Equity(%)|Ratios(%)");
        fieldDescriptions.put(((short)16571), "Return On Invested Cap.(%)|Ratios(%)");
        fieldDescriptions.put(((short)16572), "Pretax Int Coverage|Ratios(%)");
        fieldDescriptions.put(((short)16573), "Current Ratio|Ratios(%)");
        fieldDescriptions.put(((short)16574), "Quick Ratio|Ratios(%)");
        fieldDescriptions.put(((short)16575), "Debt/Shareholders\' Equity(%)|Ratios(%)");
        fieldDescriptions.put(((short)16576), "Debt/Invested Capital(%)|Ratios(%)");
        fieldDescriptions.put(((short)16577), "Debt/Total Assets(%)|Ratios(%)");
        fieldDescriptions.put(((short)16578), "Lt Financing Ratio|Ratios(%)");
        fieldDescriptions.put(((short)16579), "Capitalisation Ratio|Ratios(%)");
        fieldDescriptions.put(((short)16580), "Lt Debt/Total Liabilities(%)|Ratios(%)");
    }

    /**
     * Returns the shared map itself, so a change made by one caller is seen by every later caller.
     */
    public static LinkedHashMap<Short, String> getFieldDescriptions() {
        return FieldCatalog.fieldDescriptions;
    }

    public static String buildRequestKey(String isin, boolean includeSymbols, boolean includeStatistics) {
        JSONObject jo = new JSONObject();
        try {
            // req_type is always 12, and both flags are written as JSON booleans.
            jo.put("req_type", 12);
            // org.json removes the mapping when the value is null, so a null isin would leave isin
            // out of the JSON; CompanyProfileFragment checks for null before calling.
            jo.put("isin", isin);
            jo.put("includeSymbols", includeSymbols);
            jo.put("includeStatistics", includeStatistics);
        }
        catch(JSONException e) {
            // A failure is only logged; the key is still built from whatever fields were added
            // before it.
            e.printStackTrace();
        }

        // Example: isin "X1" under title "Main" gives the JSON text followed by "|Main"; a null
        // title gives the suffix "|null" through string concatenation.
        return jo.toString() + "|" + AppContext.getInstance().getSettings().getTitle();
    }
}
