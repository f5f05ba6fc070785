/*
 * Describes one item. Id, position, name and a nullable Byte code are fixed at construction, while
 * selection, tag, order, rank, width and height can change afterwards. ItemRegistry keys these
 * descriptors by getId.
 */
package unnamed;

public class ItemDescriptor {
    private final short id;
    private final int position;
    private final String name;

    private final Byte code;
    private boolean selected;
    private String tag;
    private int order;
    private int rank;
    private int width;
    private int height;

    /**
     * Defaults: tag is an empty string and order and rank are -1, while selected is false and
     * width and height are 0.
     */
    public ItemDescriptor(short id, int position, String name, Byte code) {
        this.id = id;
        this.position = position;
        this.name = name;
        this.code = code;
        this.tag = "";
        this.order = -1;
        this.rank = -1;
    }

    /**
     * Uses the runtime simple class name and only id and name, e.g. ItemDescriptor[id=3, name=x].
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[");
        sb.append("id=").append(id);
        sb.append(", name=").append(name);
        sb.append("]");
        return sb.toString();
    }

    public final int getPosition() {
        return position;
    }

    public final short getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Byte getCode() {
        return code;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
