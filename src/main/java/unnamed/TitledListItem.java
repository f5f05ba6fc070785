/*
 * List row configuration that holds a fixed title and passes its boolean straight to
 * ListItemConfig's constructor.
 */
package unnamed;

public class TitledListItem extends ListItemConfig {

    private final String title;

    public TitledListItem(boolean breadCrumb, String title) {
        super(breadCrumb);
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

}
