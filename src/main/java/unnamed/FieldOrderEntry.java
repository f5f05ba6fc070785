/*
 * Adds a fixed sort order to an item descriptor, starts every entry at width 100, and returns the
 * inherited code re-boxed as a Byte.
 */
package unnamed;

public class FieldOrderEntry extends ItemDescriptor {
    private final int sortOrder;

    public FieldOrderEntry(short id, int position, String name, int order, byte code) {
        super(id, position, name, code);
        this.sortOrder = order;
        this.setWidth(100);
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public Byte getCode() {
        return super.getCode().byteValue();
    }
}
