/*
 * Reuses StochasticStudy's calculation and changes only the defaults: the PKS prefix, its texts
 * and params[2] = 3, which joins the first two params in the cached name.
 */
package unnamed;

import com.veldefen.ui.BaseApplication;

public class PksStudy extends StochasticStudy {

    public PksStudy(int type) {
        super(type);
    }

    @Override
    public void resetDefaults() {
        super.resetDefaults();
        prefix = "PKS";
        suffix = BaseApplication.resources.getString(R.string.pksTitle);
        names = BaseApplication.resources.getStringArray(R.array.pksSeriesNames);

        params[2] = 3.0;
        this.cachedName = prefix + (int) params[0] + ";" + (int) params[1] + ";" + (int) params[2];
    }

}
