/*
 * Base for expandable chart fragments: subclasses expose their ChartView, and hosts receive
 * onChartReady with fragment and view.
 */
package unnamed;

public abstract class ChartFragmentBase extends ExpandableFragment {

    public interface ChartHost extends ExpandListener {
        public void onChartReady(ChartFragment fragment, ChartView chartView);
    }

    public ChartFragmentBase() {
    }

    public ChartFragmentBase(ExpandState state) {
        super(state);
    }

    public abstract ChartView getChartView();

}
