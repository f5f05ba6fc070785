/*
 * Holds one tree entry's level, id, alias, parent id, weight, label and note, and orders entries
 * by parent and then alias; copy duplicates every field.
 */
package unnamed;

/**
 * compareTo casts its argument to TreeItem, so comparing with any other type throws
 * ClassCastException.
 */
public class TreeItem implements Comparable {

    public int level;
    public String nodeId;
    public String alias;
    public String parentId;
    public long weight;
    public String label;
    public String note;

    @Override
    public int compareTo(Object object) {
        return compareByName((TreeItem) object);
    }


    public TreeItem(int level, String nodeId, String alias, String parentId, long weight, String label) {
        this.level = level;
        this.nodeId = nodeId;
        // A null alias falls back to nodeId, so ordering and display always have a value when
        // nodeId is set.
        this.alias = alias != null ? alias : nodeId;
        this.weight = weight;
        this.parentId = parentId;
        this.label = label;
    }

    public TreeItem(String nodeId) {
        // The remaining fields keep their defaults: level and weight are 0, and parentId, label
        // and note are null.
        this.nodeId = nodeId;
        this.alias = nodeId;
    }

    public TreeItem(String alias, String nodeId) {
        this.nodeId = nodeId;
        this.alias = alias != null ? alias : nodeId;
    }

    @Override
    public String toString() {
        return "id: " + nodeId + "; alias: " + alias + "; parent: " + parentId;
    }

    /**
     * The parent id is compared first so that items sort first by parent, then by alias. A null
     * parent compares as an empty parent id.
     */
    public int compareByName(TreeItem item) {
        // Falls back to nodeId because the public alias field can be set to null after
        // construction. For example, with the same parent "x", the alias "apple" sorts before
        // "berry".
        String q1 = this.alias != null ? this.alias : this.nodeId;
        String q2 = item.alias != null ? item.alias : item.nodeId;

        String p1 = this.parentId != null ? this.parentId : "";
        String p2 = item.parentId != null ? item.parentId : "";
        int byParent = p1.compareTo(p2);
        return byParent != 0 ? byParent : q1.compareTo(q2);
    }

    public TreeItem copy() {
        // The copy goes through the constructor, which reapplies the alias fallback: an original
        // whose alias is null gets nodeId as its alias in the copy.
        TreeItem item = new TreeItem(level,
                nodeId == null ? nodeId : new String(nodeId),
                alias == null ? null : new String(alias),
                parentId == null ? null : new String(parentId),
                weight,
                label == null ? null : new String(label));
        item.note = note == null ? null : new String(note);
        return item;
    }
}
