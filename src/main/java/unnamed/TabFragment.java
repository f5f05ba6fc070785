/*
 * Fills one estimates tab with four period views, chosen by the tab type. For the ANNUAL and Q1 to
 * Q4 tab types, the periods are the four years from last year to two years ahead. For every other
 * type, the periods are Q1 to Q4. Each period gets an EstimatesTabView built on the tab's
 * container. Its data is looked up in periodData under the tab type's string followed by the
 * period.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.veldefen.sungard.ui.estimates.ViewPagerTabType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Estimated Tab Pager Fragment
 */
@SuppressLint("ValidFragment")
public class TabFragment extends BaseFragment {
    private String isin;
    private ViewPagerTabType tabType;
    private String estimateName;
    private String estimateSymbol;

    private List<String> periods;
    /**
     * Each value maps strings to string lists and goes unchanged to EstimatesTabView. A key with
     * no entry passes null.
     */
    private HashMap<String, HashMap<String, LinkedList<String>>> periodData = new HashMap<String, HashMap<String, LinkedList<String>>>();

    private ViewGroup container;

    @SuppressLint("ValidFragment")
    public TabFragment(String isin, ViewPagerTabType tabType,
                       List<String> periods,
                       HashMap<String, HashMap<String, LinkedList<String>>> periodData, String estimateName, String estimateSymbol) {
        this.isin = isin;
        this.periods = periods;
        this.tabType = tabType;
        this.periodData = periodData;
        this.estimateName = estimateName;
        this.estimateSymbol = estimateSymbol;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.estimatesTab,
                container, false);

        // The inflated layout is either a ScrollView wrapping the tab container or the container
        // itself, and the period views go into this.container in both cases.
        if (page instanceof ScrollView) {
            this.container = (ViewGroup) page.findViewById(R.id.tabContainer);
        } else {
            this.container = (ViewGroup) page;
        }

        loadPeriods();

        return page;
    }

    private void loadPeriods() {
        LinkedList<String> uiPeriods = new LinkedList<String>();
        // If the current year is Y, these tabs list Y-1, Y, Y+1 and Y+2 as their periods.
        if (tabType == ViewPagerTabType.ANNUAL || tabType == ViewPagerTabType.Q1
                || tabType == ViewPagerTabType.Q2 || tabType == ViewPagerTabType.Q3
                || tabType == ViewPagerTabType.Q4) {
            uiPeriods.add(Integer.toString(currentYear() - 1));
            uiPeriods.add(Integer.toString(currentYear()));
            uiPeriods.add(Integer.toString(currentYear() + 1));
            uiPeriods.add(Integer.toString(currentYear() + 2));
            ListIterator iterator = uiPeriods.listIterator();
            // Only the first EstimatesTabView receives true for first; every later one receives
            // false.
            boolean first = true;
            while (iterator.hasNext()) {
                String period = (String) iterator.next();
                new EstimatesTabView(getActivity(), container, isin, tabType,
                        period, periodData.get(tabType.toString() + period), first, estimateName, estimateSymbol);
                first = false;
            }

        } else {
            // Only types not listed above reach this branch, such as Y1 to Y4, and each of them
            // shows the four quarters as its periods.
            uiPeriods.add("Q1");
            uiPeriods.add("Q2");
            uiPeriods.add("Q3");
            uiPeriods.add("Q4");
            ListIterator iterator = uiPeriods.listIterator();
            boolean first = true;
            while (iterator.hasNext()) {
                String period = (String) iterator.next();
                new EstimatesTabView(getActivity(), container, isin, tabType,
                        period, periodData.get(tabType.toString() + period), first, estimateName, estimateSymbol);
                first = false;
            }
        }
    }

    @Override
    public String getFragmentTag() {
        // Y1 to Y4 map to the same four years that the annual-type tabs list as periods, computed
        // from the current year at call time. Any other type not named here gives an empty tag.
        switch (tabType) {
            case ANNUAL:
                return "Annual";
            case Q1:
                return "Q1";
            case Q2:
                return "Q2";
            case Q3:
                return "Q3";
            case Q4:
                return "Q4";
            case Y1:
                return Integer.toString(currentYear() - 1);
            case Y2:
                return Integer.toString(currentYear());
            case Y3:
                return Integer.toString(currentYear() + 1);
            case Y4:
                return Integer.toString(currentYear() + 2);
            default:
                return "";
        }
    }


    private int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
