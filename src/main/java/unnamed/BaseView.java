/*
 * Base for screen pieces that hold a context, a root view and a title, and read string resources
 * through that context.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public abstract class BaseView {

    protected final Context context;
    public View view;
    public String title = "";

    protected BaseView(Context context) {
        this.context = context;
    }

    protected final String getString(int id) {
        return context.getString(id);
    }
}
