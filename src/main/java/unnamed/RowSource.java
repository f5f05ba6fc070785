/*
 * Row count plus indexed access to WorkspaceGroup rows.
 */
package unnamed;

public interface RowSource {
    int getCount();

    WorkspaceGroup getRow(int index);
}
