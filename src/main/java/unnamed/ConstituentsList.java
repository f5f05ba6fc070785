/*
 * Wraps a QuoteGroup as a workspace whose list code is its workspace name.
 */
package unnamed;

public class ConstituentsList extends WorkspaceBase {

    public ConstituentsList (QuoteGroup data) {
        super(data,false);
    }

    public String getListCode () {
        return getWorkspaceName();
    }
}
