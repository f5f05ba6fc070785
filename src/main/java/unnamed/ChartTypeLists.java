/*
 * Static name and label vectors that stay null until ChartConfig.loadLists runs.
 */
package unnamed;

import java.util.Vector;

public final class ChartTypeLists
{
    public static Vector<String> names;
    public static Vector<String> labels;
}
