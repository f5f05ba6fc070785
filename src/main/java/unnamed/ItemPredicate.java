package unnamed;

/**
 * Implemented by the full quote screen: quote pages register here while they are shown and leave
 * when they are paused, and get the screen's quote updates in between.
 */
public interface ItemPredicate {

    boolean matchesPrimary(ChartChangeListener listener);

    boolean matchesSecondary(ChartChangeListener listener);
}
