package unnamed;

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
        // A null alias falls back to the node id.
        this.alias = alias != null ? alias : nodeId;
        this.weight = weight;
        this.parentId = parentId;
        this.label = label;
    }

    /**
     * Level and weight stay 0; the parent and label stay null.
     */
    public TreeItem(String nodeId) {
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
     * The parent id is prefixed so that items sort first by parent. For example, parent "A" with
     * alias "b" compares as "Ab".
     */
    public int compareByName(TreeItem item) {
        String q1 = this.alias != null ? this.alias : this.nodeId;
        String q2 = item.alias != null ? item.alias : item.nodeId;

        if (this.parentId != null) {
            q1 = this.parentId + q1;
        }
        if (item.parentId != null) {
            q2 = item.parentId + q2;
        }
        return q1.compareTo(q2);
    }

    /**
     * The copy keeps null fields null and gives the others new String instances.
     */
    public TreeItem copy() {
        return new TreeItem(level,
                nodeId == null ? nodeId : new String(nodeId),
                alias == null ? null : new String(alias),
                parentId == null ? null : new String(parentId),
                weight,
                label == null ? null : new String(label));
    }
}
