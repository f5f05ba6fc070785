/*
 * A study bundle with a usage rank, ordered so that sorting puts the most-used bundles first.
 */
package org.achartengine.study;

import java.io.Serializable;

public class RecentStudyBundle extends SerializableStudyBundle implements Serializable, Comparable {
    private static final long serialVersionUID = -8837535226381743563L;

    public int rank;

    @Override
    public int compareTo(Object another) {
        return compareRank((RecentStudyBundle) another);
    }

    public RecentStudyBundle(SerializableStudyBundle ssb) {
        // Starts at rank 0.
        super(ssb.type, ssb.params, ssb.colors, ssb.sourceFieldId, ssb.source);
    }

    public int compareRank(RecentStudyBundle another) {
        return another.rank - this.rank;
    }
}
