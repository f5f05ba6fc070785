package unnamed;

import com.veldefen.ui.BaseApplication;

public class PksStudy extends StochasticStudy {

    public PksStudy(int type) {
        super(type);
    }

    @Override
    public void resetDefaults() {
        super.resetDefaults();
        h = "PKS";
        j = BaseApplication.resources.getString(R.string.pksTitle);
        n = BaseApplication.resources.getStringArray(R.array.pksSeriesNames);

        // Set after the base defaults. The label lists all three periods.
        m[2] = 3.0;
        this.i = h + (int) m[0] + ";" + (int) m[1] + ";" + (int) m[2];
    }

}
