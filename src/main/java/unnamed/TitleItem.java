/*
 * List entry that shows a fixed title and inherits every other display setting.
 */
package unnamed;

public class TitleItem extends ListItemConfig {
    private final String title;

    public TitleItem(String title) {
        super(true);
        this.title = title;
    }

    @Override
    public String getTitle() {
        return this.title;
    }
}
