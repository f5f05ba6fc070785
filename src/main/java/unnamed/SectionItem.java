/*
 * A list row whose title is the fixed label given at construction, centered both horizontally and
 * vertically.
 */
package unnamed;

import android.view.Gravity;

public class SectionItem extends ListItemConfig {
    private final String label;

    public SectionItem(String label) {
    	super(true);
        this.label = label;
    }

	@Override
	public String getTitle() {
		return label;
	}

	@Override
	public int getGravity() {
		return Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
	}
}
