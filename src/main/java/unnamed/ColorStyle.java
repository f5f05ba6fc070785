/*
 * Describes one named color style. Gradient start and end, stroke, text and fill colors are held
 * directly, while most other values are read from four helper objects created with the style:
 * layout metrics, trend offsets, a border style and a palette. Each int value has a Hex method
 * that formats it with ColorUtils.toArgbHex. isDark derives a light/dark flag from the start color
 * and caches it, and the resolveColor methods substitute fixed defaults for palette colors that
 * are 0.
 */
package unnamed;

import android.graphics.Color;

public class ColorStyle {

    /**
     * Compared case-sensitively against fixed names in defaultAccent and defaultTextOnBlack, and
     * case-insensitively by StyleSet.findStyle.
     */
    private String name;

    private int startColor;
    private int endColor;
    private int strokeColor;
    private int textColor;

    /**
     * Start color that the cached dark flag was computed from. With the initial 0 and dark true, a
     * start color of 0 skips the computation and reports dark, which matches the computed result,
     * since a luma of 0 is at most 128.
     */
    private int lastLuminanceColor = 0;
    private boolean dark = true;

    /**
     * The four helper objects are exposed live by their getters, so changing them through
     * getShadow, getMetrics, getOffsets or getPalette changes what this style's derived getters
     * return.
     */
    private BorderStyle shadow = new BorderStyle();
    private LayoutMetrics metrics = new LayoutMetrics();
    private TrendColors offsets = new TrendColors();
    private ColorPalette palette = new ColorPalette();

    @SuppressWarnings("UnusedDeclaration")
    public ColorStyle() {
    }

    /**
     * border, grid, padding and margin are not kept in fields but written into the metrics
     * margins; stroke, text and fill colors stay 0 until set.
     */
    public ColorStyle(final String colorName, int startColor, int endColor, int border, int grid, int padding, int margin) {
        this.name = colorName;
        this.startColor = startColor;
        this.endColor = endColor;

        setBorder(border);
        setGrid(grid);
        setPadding(padding);
        setMargin(margin);
    }

    /**
     * Each Hex method formats the current result of its matching getter or field, so it reflects
     * later changes to the helper objects.
     */
    public String startColorHex() {
        return ColorUtils.toArgbHex(startColor);
    }

    public String endColorHex() {
        return ColorUtils.toArgbHex(endColor);
    }

    public String borderHex() {
        return ColorUtils.toArgbHex(border());
    }

    public String gridHex() {
        return ColorUtils.toArgbHex(grid());
    }

    public String paddingHex() {
        return ColorUtils.toArgbHex(padding());
    }

    public String marginHex() {
        return ColorUtils.toArgbHex(margin());
    }

    public String strokeHex() {
        return ColorUtils.toArgbHex(strokeColor);
    }

    public String textHex() {
        return ColorUtils.toArgbHex(textColor);
    }

    public String fillHex() {
        return ColorUtils.toArgbHex(fillColor());
    }

    private int fillColor;

    /**
     * border, grid, padding and margin read and write the left, top, right and bottom margins of
     * metrics respectively.
     */
    public int border() {
        return metrics.getMarginLeft();
    }

    public void setBorder(int v) {
        metrics.setMarginLeft(v);
    }

    public int grid() {
        return metrics.getMarginTop();
    }

    public void setGrid(int v) {
        metrics.setMarginTop(v);
    }

    public int padding() {
        return metrics.getMarginRight();
    }

    public void setPadding(int v) {
        metrics.setMarginRight(v);
    }

    public int margin() {
        return metrics.getMarginBottom();
    }

    public void setMargin(int v) {
        metrics.setMarginBottom(v);
    }

    public String shadowXHex() {
        return ColorUtils.toArgbHex(shadowX());
    }

    /**
     * shadowX and shadowY read the up and down colors of offsets; shadowBlur, shadowSpread and
     * shadowAlpha read the width, radius and color of shadow.
     */
    public int shadowX() {
        return offsets.getUpColor();
    }

    public String shadowYHex() {
        return ColorUtils.toArgbHex(shadowY());
    }

    public int shadowY() {
        return offsets.getDownColor();
    }

    public String shadowBlurHex() {
        return ColorUtils.toArgbHex(shadowBlur());
    }

    public int shadowBlur() {
        return shadow.getWidth();
    }

    public String shadowSpreadHex() {
        return ColorUtils.toArgbHex(shadowSpread());
    }

    public int shadowSpread() {
        return shadow.getRadius();
    }

    public String innerHex() {
        return ColorUtils.toArgbHex(inner());
    }

    /**
     * inner, outer and radius read the line height, text size and icon size of metrics.
     */
    public int inner() {
        return metrics.getLineHeight();
    }

    public String outerHex() {
        return ColorUtils.toArgbHex(outer());
    }

    public int outer() {
        return metrics.getTextSize();
    }

    public String shadowAlphaHex() {
        return ColorUtils.toArgbHex(shadowAlpha());
    }

    public int shadowAlpha() {
        return shadow.getColor();
    }

    public String radiusHex() {
        return ColorUtils.toArgbHex(radius());
    }

    public int radius() {
        return metrics.getIconSize();
    }

    /**
     * paletteA to paletteF read the palette's divider, title, shadow, time, text and background
     * colors; D and E are defined further down.
     */
    public int paletteA() {
        return palette.getDividerColor();
    }

    public int paletteB() {
        return palette.getTitleColor();
    }

    public int paletteC() {
        return palette.getShadowColor();
    }

    public int paletteF() {
        return palette.getBackgroundColor();
    }

    public String paletteEHex() {
        return ColorUtils.toArgbHex(paletteE());
    }

    public String paletteDHex() {
        return ColorUtils.toArgbHex(paletteD());
    }

    public String paletteCHex() {
        return ColorUtils.toArgbHex(paletteC());
    }

    public String paletteAHex() {
        return ColorUtils.toArgbHex(paletteA());
    }

    public String paletteBHex() {
        return ColorUtils.toArgbHex(paletteB());
    }

    public String paletteFHex() {
        return ColorUtils.toArgbHex(paletteF());
    }

    public ColorPalette getPalette() {
        return palette;
    }

    public TrendColors getOffsets() {
        return offsets;
    }

    public int fillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public BorderStyle getShadow() {
        return shadow;
    }

    public LayoutMetrics getMetrics() {
        return metrics;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int startColor() {
        return startColor;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public int endColor() {
        return endColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public int strokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int textColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public boolean isDark() {
        // Perceived brightness of the start color, cached until the color changes
        if (lastLuminanceColor != startColor) {
            lastLuminanceColor = startColor;
            // The weights sum to 1000, so luma stays in 0..255. For example, R=G=B=128 gives
            // 128*1000/1000 = 128, which counts as dark, while R=G=B=200 gives 200 and is light.
            int luma = (Color.red(lastLuminanceColor) * 299 + Color.green(lastLuminanceColor) * 587 + Color.blue(lastLuminanceColor) * 114) / 1000;
            dark = luma <= 128;
        }

        return dark;
    }

    public int paletteE() {
        return palette.getTextColor();
    }

    public int paletteD() {
        return palette.getTimeColor();
    }


    /**
     * Each resolveColor method treats a palette value of 0 as unset and returns a fixed default
     * parsed from an ARGB string, parsing it again on every such call.
     */
    public int resolveColorD() {
        return paletteD() != 0 ? paletteD() : Color.parseColor("#ffaaaaaa");
    }

    public int resolveColorA() {
        return paletteA() != 0 ? paletteA() : Color.parseColor("#99cccccc");
    }

    public int resolveColorB() {
        return paletteB() != 0 ? paletteB() : Color.parseColor("#99333333");
    }

    public int resolveColorF() {
        return paletteF() != 0 ? paletteF() : Color.parseColor("#ff000000");
    }

    public int resolveColorC() {
        return paletteC() != 0 ? paletteC() : Color.parseColor("#55666666");
    }

    /**
     * Exact, case-sensitive match: only "White" gets Color.BLUE, and every other name, including
     * null, gets the fixed parsed color.
     */
    public int defaultAccent() {
        if ("White".equals(name)) {
            return Color.BLUE;
        } else {
            return Color.parseColor("#ff00ddff");
        }
    }

    /**
     * Only the name "Black" gets the fixed parsed color; any other name returns the palette's text
     * color as is, which may be 0.
     */
    public int defaultTextOnBlack() {
        if ("Black".equals(name)) {
            return Color.parseColor("#ff1C1C1C");
        } else {
            return getPalette().getTextColor();
        }
    }
}
