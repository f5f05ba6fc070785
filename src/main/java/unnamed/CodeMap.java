/*
 * Maps between short codes and int indexes through two tables that a subclass fills. It also
 * exposes the subclass's fixed codes and its default and extra index lists.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CodeMap {

    protected Map<Short, Integer> codeToIndex;
    protected Map<Integer, Short> indexToCode;

    /**
     * Both maps exist before the loaders run. The loaders are called from this constructor, so a
     * subclass's own field initializers have not yet run when its loadIndexMap and loadCodeMap
     * execute.
     */
    protected CodeMap() {
        this.codeToIndex = new HashMap<Short, Integer>();
        this.indexToCode = new HashMap<Integer, Short>();
        loadIndexMap();
        loadCodeMap();
    }

    @Deprecated
    public final int toIndex(short code) {
        // A code with no entry maps to itself.
        Integer value = this.codeToIndex.get(Short.valueOf(code));
        return value != null ? value.shortValue() : code;
    }

    @Deprecated
    public final short toCode(int idx) {
        // With no entry the index is cast to short, so an idx of 70000 comes back as 4464.
        Short value = this.indexToCode.get(Integer.valueOf(idx));
        return value == null ? (short) idx : value.shortValue();
    }

    public final Short findCode(int idx) {
        // Unlike toCode, this returns null when idx has no entry.
        return this.indexToCode.get(Integer.valueOf(idx));
    }

    protected abstract void loadIndexMap();

    protected abstract void loadCodeMap();

    public abstract short getBaseCode();

    public abstract short getSymbolCode();

    public abstract short getNameCode();

    public abstract short getDecimalsCode();

    public abstract short getTypeCode();

    public abstract short getVisibleCode();

    public abstract short getFieldsCode();

    public abstract short getDelayCode();

    public abstract List<Integer> getDefaultIndexes();

    public abstract List<Integer> getExtraIndexes();

}
