/*
 * Pairs a float scale, starting at -1, with an initially empty list of values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ScaleHolder {
    private float scale;
    private List<Object> values;

    @SuppressWarnings("UnusedDeclaration")
    public ScaleHolder() {
        scale = -1;
        values = new ArrayList<Object>();
    }
}
