/*
 * Serializable snapshot of a study: type code, parameters, colors, nested source bundle and the
 * chosen option id. Equality and hashing define when two studies count as the same, which is how
 * recent studies are matched.
 */
package org.achartengine.study;

import java.io.Serializable;

public class SerializableStudyBundle implements Serializable {
    private static final long serialVersionUID = 2927154817681066178L;
    public int type;
    public double[] params;
    public int[] colors;
    public SerializableStudyBundle source;
    public int sourceFieldId = -1;

    public SerializableStudyBundle(int type, double[] params, int[] colors, int sourceFieldId,
                                   SerializableStudyBundle source) {
        this.type = type;
        this.params = params;
        this.colors = colors;
        this.source = source;
        this.sourceFieldId = sourceFieldId;
    }

    /**
     * Compares type, params element by element, source recursively and sourceFieldId; colors play
     * no part, so recolored copies still match.
     */
    @Override
    public boolean equals(Object o) {
        SerializableStudyBundle ssb = (SerializableStudyBundle) o;
        if (ssb == null)
            return false;

        if (this.type != ssb.type)
            return false;

        if ((this.params == null && ssb.params != null) ||
            (this.params != null && ssb.params == null))
            return false;
        if (this.params != null && ssb.params != null &&
            this.params.length != ssb.params.length)
            return false;

        if (this.params != null && ssb.params != null) {
            int i = 0;
            for (double p: this.params) {
                if (p != ssb.params[i++])
                    return false;
            }
        }

        if (this.source != null) {
            if (!this.source.equals(ssb.source))
                return false;
        } else if (ssb.source != null)
            return false;

        if (this.sourceFieldId != ssb.sourceFieldId)
            return false;

        return true;
    }

    /**
     * Mixes the same fields as equals. Mapping 0.0 to zero bits gives -0.0 the same hash, since
     * equals compares with != and treats the two as equal.
     */
    @Override
    public int hashCode() {
        int h = type;
        if (params != null) {
            for (double p: params) {
                long bits = (p == 0.0) ? 0L : Double.doubleToLongBits(p);
                h = 31 * h + (int) (bits ^ (bits >>> 32));
            }
        }
        h = 31 * h + (source == null ? 0 : source.hashCode());
        h = 31 * h + sourceFieldId;
        return h;
    }
}
