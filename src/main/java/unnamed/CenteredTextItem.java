/*
 * List entry that shows a fixed label, centred, on the theme's default accent background.
 */
package unnamed;

public class CenteredTextItem extends ListItemConfig {
    private final String label;

    public CenteredTextItem(String label) {
        super(true);
        this.label = label;
    }

    @Override
    public String getTitle() {
        return this.label;
    }

    @Override
    public int getBackgroundColor() {
        ColorStyle colorStyle = AppNavigator.getQuoteCache();
        return colorStyle.defaultAccent();
    }

    @Override
    public int getGravity() {
        // 0x11 is Gravity.CENTER, vertical and horizontal centring combined.
        return 0X11;
    }
}
