/*
 * Base for chart studies: it holds a study's type code, parameters, colors, optional source option
 * and computed data rows, and turns them into display names and value labels. createStudy rebuilds
 * a concrete study from a SerializableStudyBundle by its type code, and toBundle goes the other
 * way, so bundles are the stored and comparable form of a study. Subclasses supply setupSeries and
 * createSeries. applyDisplayMode and setSelected do nothing while series is null. A static recents
 * list of bundles, loaded lazily from SharedPreferences and saved on a background thread, counts
 * how often each study has been added.
 */
package org.achartengine.study;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ScrollView;

import com.veldefen.ui.prefs.StudyPreference;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.achartengine.model.HistoricalChartSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import unnamed.AdxStudy;
import unnamed.AdxrStudy;
import unnamed.AtrStudy;
import unnamed.AxisTicks;
import unnamed.BollingerBandsStudy;
import unnamed.ChartSettings;
import unnamed.ChartView;
import unnamed.AppUtils;
import unnamed.DemaStudy;
import unnamed.DmiStudy;
import unnamed.EmaStudy;
import unnamed.EnvelopeStudy;
import unnamed.EwoStudy;
import unnamed.IchimokuStudy;
import unnamed.LinearRegressionStudy;
import unnamed.MacdStudy;
import unnamed.SmiStudy;
import unnamed.MomentumStudy;
import unnamed.PkfStudy;
import unnamed.PksStudy;
import unnamed.RocStudy;
import unnamed.RsiStudy;
import unnamed.SarStudy;
import unnamed.SmaStudy;
import unnamed.StringUtils;
import unnamed.StochasticStudy;
import unnamed.StudySettingsView;
import unnamed.TmaStudy;
import unnamed.DonchianChannelStudy;
import unnamed.MedianPriceStudy;
import unnamed.WeightedMovingAverageStudy;
import unnamed.WilliamsRStudy;
import unnamed.XYChart;

public abstract class AbstractStudy {
    public int type;
    public boolean selected;
    public String prefix = "";
    public double[] params;
    /**
     * Largest value the settings view lets each parameter take. The smallest is in
     * precisionValues, whose decimals also set the parameter's precision.
     */
    public double[] maxValues;
    /**
     * Level of the study's constant line, handed to its renderer's constValue.
     */
    public double constValue;
    public int count;
    public String[] names;
    public double[] values;
    public String cachedName = "";
    public String suffix = "";
    public boolean enabled = true;
    public StudyOption option;
    public int[] colors;
    public int selectedIndex = -1;
    public double[] precisionValues;
    /**
     * Nested bundle that equals compares recursively and toBundle passes on as is.
     */
    public SerializableStudyBundle source;
    /**
     * Kept apart from the series so getDisplayMode still reports the mode set before any series
     * existed.
     */
    private int displayMode;
    public String[] seriesNames;
    public XYChart[] series;
    /**
     * One row per output line, indexed by bar; a row may be null or shorter than the others, and
     * the label methods skip such rows.
     */
    public double[][] data;

    /**
     * Type codes offered as studies; each has a case in createStudyByType, so none of them maps to
     * null there.
     */
    public static int[] studyIds = new int[] {
        4, 5, 10, 8, 55, 1, 9, 3, 2, 15, 37, 7, 27, 24, 20, 16, 19, 11, 21, 12, 54, 36, 18, 44, 52,
        38
    };

    protected int dataCount;

    /**
     * Copies the mode into every chart's selectedIndex.
     */
    protected void applyDisplayMode(int displayMode) {
        if (hasNoSeries())
            return;

        for (XYChart xyChart: series) {
            xyChart.selectedIndex = displayMode;
        }
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        applyDisplayMode(displayMode);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public ScrollView createView(Context ctx, AbstractStudy selectedStudy, StudyPreference sp, ChartView cv) {
        return new StudySettingsView(ctx, selectedStudy, sp, cv).buildView();
    }

    /**
     * Same view without a ChartView, which is passed on as null.
     */
    public ScrollView createView(Context ctx, AbstractStudy selectedStudy, StudyPreference sp) {
        return new StudySettingsView(ctx, selectedStudy, sp, null).buildView();
    }

    /**
     * Synchronized with the same lock as any other synchronized instance method, so data and
     * dataCount are cleared together.
     */
    public synchronized void clearData() {
        this.data = null;
        this.dataCount = 0;
    }

    public void reset() {
        clearData();
        // After this hasNoSeries is true until new series are assigned.
        this.series = null;
    }

    public boolean hasNoSeries() {
        return series == null;
    }

    public String formatValues(int index) {
        // One read of the field, so a clearData on another thread cannot turn it null partway
        // through the loop.
        double[][] data = this.data;

        StringBuilder sb = new StringBuilder();
        sb.append(getName());
        if (data == null)
            return sb.toString();
        sb.append("=");

        for (int i = 0; i < data.length; i++) {
            if (data[i] == null || data[i].length <= index)
                continue;
            sb.append(AxisTicks.formatValue(data[i][index]));
            sb.append(";");
        }
        // Drops the last ";" and adds a space; e.g. rows {{1,2},{3}} at index 1 give name=2 with a
        // trailing space, since the second row is too short and is skipped.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" ");

        return sb.toString();
    }

    /**
     * Returns label/value pairs: pair k sits at slots 2k and 2k+1. With one series name, data row
     * i fills pair i; otherwise pair 0 is the study name with a null value and row i fills pair
     * i+1. E.g. names {A,B} with two colors give six slots, and rows 0 and 1 go to slots 3 and 5.
     * Values stay as the NaN text where a row is missing or too short.
     */
    public String[] getValueLabels(int index) {
        String[] valueTextViews = new String[colors.length * 2];
        StringBuilder sb = new StringBuilder();
        boolean flatList = seriesNames.length == 1;
        if (!flatList) {
            valueTextViews = new String[colors.length * 2 + 2];
        }

        if (this.seriesNames.length == 1) {
            valueTextViews[0] = sb.append(" ").append(getName()).toString();
            valueTextViews[1] = AxisTicks.formatValue(Double.NaN) + " ";
        } else {
            sb.append(" ");
            sb.append(getName());
            sb.append(" ");
            
            valueTextViews[0] = sb.toString();
            valueTextViews[1] = null;

            int i = 1;
            for (String seriesName : seriesNames) {
                sb.delete(0, sb.length());
                sb.append("    ");
                sb.append(seriesName);
                valueTextViews[i++*2] = sb.toString();
                valueTextViews[i*2 -1] = AxisTicks.formatValue(Double.NaN) + " ";
            }
        }

        double[][] data = this.data;
        if (data == null)
            return valueTextViews;
        for (int i = 0; i < data.length; i++) {
            // Stops once a row's pair would fall past the array, which is sized from colors and
            // not from data.
            if (valueTextViews.length <= (flatList ? i : i + 1) * 2 + 1)
                break;

            int viewIndex = flatList ? i : i + 1;
            if (data[i] == null || data[i].length <= index)
                continue;
            valueTextViews[viewIndex * 2 + 1] = AxisTicks.formatValue(data[i][index]) + " ";
        }
        return valueTextViews;
    }

    public static enum ParamTypes {
        INTEGER,
        DOUBLE
    }

    public ParamTypes getParamType(int index) {
        return ParamTypes.INTEGER;
    }

    /**
     * Result is cached in cachedName; anything that changes params or option must reset it to ""
     * first, as createStudy and resetColors do. E.g. params {14, 2.5} give prefix + "14,2.5", then
     * "|" and the label of the selected option when its id is in the option's list.
     */
    public String getName() {
        if (!"".equals(this.cachedName))
            return cachedName;

        StringBuilder sb = new StringBuilder();
        sb.append(prefix);

        if (params != null) {
            int paramCount = params.length;
            if (paramCount > 0)
                sb.append(numberFormat.format(params[0]));

            for (int i = 1; i < paramCount; i++)  {
                if (params.length <= 0)
                    break;
                sb.append(",");
                sb.append(numberFormat.format(params[i]));
            }
        }

        if (option != null) {
            int index = option.indexOfId();
            if (index >= 0) {
                sb.append("|");
                sb.append(option.labels[index]);
            }
        }

        cachedName = sb.toString();
        return cachedName;
    }

    /**
     * Largest parameter truncated to int and never below 0; e.g. {9, 26.7} gives 26, {-3} gives 0.
     */
    public int getMaxParam() {
        int maxIndex = 0;
        if (params != null) {
            for (double p: params) {
                maxIndex = (int) Math.max(maxIndex, p);
            }
        }
        return maxIndex;
    }

    /**
     * Shared by every study and locale-dependent, so decimal separators follow the default locale;
     * configureFormat sets its fraction digits.
     */
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    /**
     * Two studies match on type, params (element by element), source and option id; colors are not
     * compared. A bundle is matched by converting this study with toBundle first.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SerializableStudyBundle)
            return ((SerializableStudyBundle) o).equals(this.toBundle());
        if (!(o instanceof AbstractStudy))
            return false;

        AbstractStudy other = (AbstractStudy) o;
        if (type != other.type)
            return false;

        if ((this.params == null && other.params != null) ||
            (this.params != null && other.params == null))
            return false;

        if (this.params != null && other.params != null) {
            if (this.params.length != other.params.length)
                return false;

            int i = 0;
            for (double p: this.params) {
                if (p != other.params[i++])
                    return false;
            }
        }

        if (this.source != null) {
            if (!source.equals(other.source))
                return false;
        } else if (other.source != null)
            return false;

        if (this.option != null) {
            if (other.option == null)
                return false;
            if (this.option.id != other.option.id)
                return false;
        } else if (other.option != null)
            return false;

        return true;
    }

    /**
     * The bundle receives this study's params and colors arrays themselves, so later changes to
     * those arrays show in it; sourceFieldId is the option id, or -1 without an option.
     */
    public SerializableStudyBundle toBundle() {
        Integer archiveIndex = -1;
        Integer sourceFieldId = option != null ? option.id : archiveIndex;

        SerializableStudyBundle ssb = new SerializableStudyBundle(type, params, colors, option != null ? option.id : -1,
            (source != null) ? source : null);
        return ssb;
    }

    /**
     * ids and labels are parallel: labels[k] names ids[k], and id is the currently chosen entry.
     */
    public class StudyOption {
        public String name;
        public int id;
        public short[] ids;
        public String[] labels;

        public StudyOption(String name, int id, short[] ids, String[] labels) {
            this.name = name;
            this.id = id;
            this.ids = ids;
            this.labels = labels;
        }

        /**
         * Accepts only ids in the list; any other id leaves the current one unchanged and returns
         * false.
         */
        public boolean selectId(int id) {
            if (this.ids == null)
                return false;
            for (short v: ids) {
                if (id == v) {
                    this.id = id;
                    return true;
                }
            }
            return false;
        }

        /**
         * Position of the current id in ids, or -1 when ids is null or lacks it.
         */
        public int indexOfId() {
            if (this.ids == null)
                return -1;

            int index = 0;
            for (short p: this.ids) {
                if (this.id == p)
                    return index;
                index++;
            }
            return -1;
        }
    }

    public abstract void setupSeries(HistoricalChartSeries series);

    public abstract XYChart[] createSeries(int studyIndex);

    /**
     * Arrays are cloned so the new study shares nothing with the bundle, and cachedName is cleared
     * so getName reflects the copied params.
     */
    public static AbstractStudy createStudy(SerializableStudyBundle ssb) {
        if (ssb == null)
            return null;

        AbstractStudy researchStudy = createStudyByType(ssb.type);

        researchStudy.params = ssb.params != null ? ssb.params.clone() : null;
        researchStudy.colors = ssb.colors != null ? ssb.colors.clone() : null;
        researchStudy.cachedName = "";
        if (researchStudy.option != null)
            researchStudy.option.selectId(ssb.sourceFieldId);
        
        return researchStudy;
    }

    /**
     * Any type without a case yields null.
     */
    public static AbstractStudy createStudyByType(int type) {
        switch (type) {
            case 54:
                return new SmaStudy(type);
            case 11:
                return new EmaStudy(type);
            case 10:
                return new WeightedMovingAverageStudy(type);
            case 55:
                return new DemaStudy(type);
            case 9:
                return new BollingerBandsStudy(type);
            case 52:
                return new EnvelopeStudy(type);
            case 12:
                return new SarStudy(type);
            case 16:
                return new DonchianChannelStudy(type);
            case 38:
                return new MedianPriceStudy(type);

            case 8:
                return new MacdStudy(type);
            case 7:
                return new PksStudy(type);
            case 19:
                return new DmiStudy(type);
            case 20:
                return new AdxStudy(type);
            case 44:
                return new AdxrStudy(type);
            case 15:
                return new AtrStudy(type);
            case 36:
                return new TmaStudy(type);
            case 21:
                return new IchimokuStudy(type);
            case 27:
                return new PkfStudy(type);
            case 1:
                return new SmiStudy(type);
            case 4:
                return new MomentumStudy(type);
            case 2:
                return new RsiStudy(type);
            case 3:
                return new RocStudy(type);
            case 37:
                return new StochasticStudy(type);
            case 18:
                return new WilliamsRStudy(type);
            case 24:
                return new EwoStudy(type);
            
            case 5:
                return new LinearRegressionStudy(type);
        }
        return null;
    }

    /**
     * Shared list guarded by the class lock; kept ordered by rank from most to least used by the
     * sort in addToRecents.
     */
    public static ArrayList<RecentStudyBundle> recents;

    /**
     * Loads once from the CHART_STD_RECENTS preference; a missing entry, or a stored value that
     * deserializes to null, ends up as an empty list.
     */
    public static synchronized ArrayList<RecentStudyBundle> getRecentStudies() {
        if (recents == null) {
            SharedPreferences prefs = ChartSettings.getInstance().getPreferences();
            String json = prefs.getString("CHART_STD_RECENTS", null);
            if (json != null) {
                recents = (ArrayList<RecentStudyBundle>)
                        AppUtils.deserializeFromBase64(json);
            }
        }

        if (recents == null) {
            recents = new ArrayList<RecentStudyBundle>();
        }
        return recents;
    }

    /**
     * Trimming and copying happen under the class lock, and serializing and committing run on the
     * copy outside it, so callers are not blocked by the write.
     */
    public static void saveRecents() {
        if (recents == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<RecentStudyBundle> copy;
                synchronized (AbstractStudy.class) {
                    ArrayList<RecentStudyBundle> recents = AbstractStudy.recents;
                    int MAX_HISTORY = 25;
                    int recentsCount = recents.size();
                    if (recentsCount > MAX_HISTORY) {
                        // Keeps the first 25 entries, which after addToRecents' sort are the
                        // highest-ranked apart from entries appended since.
                        recents.subList(MAX_HISTORY, recentsCount).clear();
                    }
                    copy = new ArrayList<RecentStudyBundle>(recents);
                }
                SharedPreferences.Editor prefs = ChartSettings.
                        getInstance().getPreferences().edit();
                String base64 = StringUtils.serializeToBase64(copy);
                prefs.putString("CHART_STD_RECENTS", base64);
                prefs.commit();
            }
        }).start();
    }

    /**
     * A study matching a stored bundle (type, params, source, option id; colors ignored) raises
     * that bundle's rank by one; otherwise it is appended with rank 0.
     */
    public static synchronized void addToRecents(AbstractStudy study) {
        ArrayList<RecentStudyBundle> list = getRecentStudies();
        Collections.sort(list);

        SerializableStudyBundle ssb2 = study.toBundle();
        for (RecentStudyBundle bundle: list) {
            if (bundle.equals(ssb2)) {
                bundle.rank++;
                return;
            }
        }

        list.add(new RecentStudyBundle(ssb2));    
    }

    /**
     * Caps formatted parameters and names at five decimal digits.
     */
    public static void configureFormat() {
        numberFormat.setMaximumFractionDigits(5);
    }

    /**
     * Flags only the first renderer of each series.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (series == null) {
            return;
        }

        for (XYChart s: series) {
            s.getRenderer().getSeriesRendererAt(0).isSelected = selected;
        }
    }

    /**
     * Spreads colors over the renderers of series[0], then series[1], and so on; e.g. with two
     * renderers then one, colors {a,b,c} go to s0r0, s0r1, s1r0. cachedName is also cleared.
     */
    public void resetColors() {
        cachedName = "";

        XYMultipleSeriesRenderer mr = null;
        int rIndex = 0;
        int sIndex = 0;
        for (int color: colors) {
            if (mr == null)
                mr = series[sIndex].getRenderer();

            mr.getSeriesRendererAt(rIndex).setColor(color);

            if (mr.getSeriesRendererCount()- 1 < rIndex + 1) {
                mr = null;
                rIndex = 0;
                sIndex++;
            } else {
                rIndex++;
            }
        }
    }

    /**
     * Integer parameters get 0. For others it is the position of the last nonzero digit after the
     * point in precisionValues[index], looking at no more than six digits; e.g. 0.25 gives 2,
     * 0.001 gives 3, and 1.0 gives 1 because the count starts at 1.
     */
    public int getPrecision(int index) {
        ParamTypes type = getParamType(index);
        if (type == ParamTypes.INTEGER) {
            return 0;
        }

        String val = String.valueOf(precisionValues[index]);
        int index2 = val.indexOf('.');

        if (index2 == -1) {
            return 0;
        }
        int hasVal = 1;
        String right = val.substring(index2 + 1);

        for (int i = 0; i < right.length() && i <= 5; i++) {
            if (right.charAt(i) != '0')
                hasVal = i + 1;
        }

        return hasVal;
    }

    /**
     * For a decimal parameter this is true whenever the value's text holds a point.
     */
    public boolean hasPrecision(int index) {
        return getPrecision(index) > 0;
    }
}
