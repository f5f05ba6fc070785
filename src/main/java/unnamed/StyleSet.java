/*
 * Named, ordered collection of ColorStyle entries, searchable by name or by position.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class StyleSet {
    private String name;
    private List<ColorStyle> styles = new ArrayList<ColorStyle>();

    public void addStyle(ColorStyle enhancedStyle) {
        styles.add(enhancedStyle);
    }

    public List<ColorStyle> getStyles() {
        return styles;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null themeName falls back to the set's own name. Matching ignores case, the first added
     * style wins, and null is returned when nothing matches.
     */
    public ColorStyle findStyle(String themeName) {
        if (themeName == null) {
            themeName = getName();
        }
        for (ColorStyle style : styles) {
            if (style.getName().equalsIgnoreCase(themeName)) {
                return style;
            }
        }
        return null;
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside 0..size-1.
     */
    public ColorStyle getStyleAt(int position) {
        return styles.get(position);
    }

    /**
     * ColorStyle does not override equals, so this finds the same instance, or -1.
     */
    public int indexOfStyle(ColorStyle colorStyle) {
        return styles.indexOf(colorStyle);
    }
}
