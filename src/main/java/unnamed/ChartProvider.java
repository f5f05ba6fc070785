/*
 * Exposes chart workspace settings and the current quote request.
 */
package unnamed;

public interface ChartProvider {
	WorkspaceBase getSettings();
	QuoteView getRequest();
}
