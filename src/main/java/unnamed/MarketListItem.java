/*
 * Wraps a QuoteGroup as a workspace and reports the workspace name as its title.
 */
package unnamed;

public class MarketListItem extends WorkspaceBase {

  public MarketListItem(QuoteGroup qlg) {
    super(qlg, false);
  }

  public String getTitle() {
    return getWorkspaceName();
  }

}
