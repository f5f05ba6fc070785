package unnamed;

/**
 * The activity that hosts the home tabs and the global news strip. Child activities ask it to
 * apply pending tab changes when they resume, and to show its news strip (when the setting is on)
 * only while a tab's own screen is in front.
 */
public interface TabContainer {

    /**
     * Applies pending status changes to the tabs.
     * @return True if the workspace was modified
     */
    boolean refreshIfChanged();

    void updateNewsVisibility();

    void hideNewsList();
}
