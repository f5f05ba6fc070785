package unnamed;

/**
 * An interface to represent a bar.
 */
public interface Bar {
    /**
     * Returns the bar Open value.
     *
     * @return the bar Open value.
     */
    int getOpen();

    /**
     * Returns the bar High value.
     *
     * @return the bar High value.
     */
    int getHigh();

    /**
     * Returns whether it is a bullish bar.
     *
     * @return {@code true} if it is a bullish bar,
     * {@code false} otherwise.
     */
    boolean isBullish();

    /**
     * Returns the bar Close value.
     *
     * @return the bar Close value.
     */
    double getClose();

    /**
     * Returns the bar Volume value.
     *
     * @return the bar Volume value.
     */
    int getVolume();

    /**
     * Returns the bar Average value.
     *
     * @return the bar Average value.
     */
    double getAverage();

    /**
     * Returns the bar Change value.
     *
     * @return the bar Change value.
     */
    double getChange();

    /**
     * Returns the bar change in percent.
     *
     * @return the bar change in percent.
     */
    double getChangePercent();

    /**
     * Returns the bar Range value.
     *
     * @return the bar Range value.
     */
    double getRange();

    /**
     * Returns the bar body value.
     *
     * @return the bar body value.
     */
    double getBody();

    /**
     * Returns the previous bar.
     *
     * @return the previous bar.
     */
    Bar getPrevious();
}
