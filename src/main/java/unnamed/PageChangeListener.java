/*
 * Names ViewPager.OnPageChangeListener as a project type, adding no methods.
 */
package unnamed;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {

}
