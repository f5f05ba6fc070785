/*
 * Gives access to a message handler, the field code map and a title.
 */
package unnamed;

import android.os.Handler;

public interface HasHandler {
    Handler getHandler();
    CodeMap getFieldCodes();
    String getTitle();
}
