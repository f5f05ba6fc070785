/*
 * Turns an '&'-separated chart setting string into a SerializableChartBundle. toBundle builds a
 * default ChartConfig, runs parse over it, converts each StudyConfig into an AbstractStudy, and
 * hands timescale, frame index, chart type, point count, the studies and whether a label is set to
 * the bundle. loadLists separately fills the static name and label vectors of IndicatorLists,
 * TimescaleLists and ChartTypeLists from string-array resources and shares no state with the parse
 * path.
 */
package unnamed;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.achartengine.finchart.SerializableChartBundle;
import org.achartengine.study.AbstractStudy;

public class ChartConfig
{
    private String symbol;
    private String frame;
    private String label;
    private String period;
    int chartType;
    private int height;
    private int width;
    private int pointCount;
    private boolean volumeVisible;
    private boolean legendVisible;
    private float zoom;
    private float scale;
    /**
     * Holds studies in the order addStudy receives them, and toBundle keeps that order.
     */
    private Vector<StudyConfig> studies;
    private int timeScale;
    private int frameIndex;

    public int getChartType() {
        return chartType;
    }

    public void setChartType(int value) {
        this.chartType = value;
    }

    /**
     * The default timescale is 1440.
     */
    public int getTimescale() {
        return timeScale;
    }

    public void setTimescale(int value) {
        this.timeScale = value;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getPointCount() {
        return pointCount;
    }

    public void setPointCount(int pointLimit) {
        this.pointCount = pointLimit;
    }

    public Vector<StudyConfig> getStudies() {
        return studies;
    }

    /**
     * The no-arg constructor leaves it null, a "vol" entry makes it
     * empty, and toBundle passes only whether it is non-null.
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLegendVisible(boolean value) {
        this.legendVisible = value;
    }

    public ChartConfig()
    {
        // Symbol, period and frame start null, and the remaining fields take the defaults set in
        // the three-argument constructor.
        this(null, null, null);
    }

    public ChartConfig(String symbol, String period, String frame)
    {
        this.symbol = symbol;
        this.period = period;
        this.frame = frame;
        // Chart type 3, a 200 by 200 size, 100 points, volume shown, zoom 1 and scale -1 hold
        // until parse overrides some of them.
        this.chartType = 3;
        this.height = 200;
        this.width = 200;
        this.timeScale = 1440;
        this.frameIndex = 0;
        this.pointCount = 100;
        this.volumeVisible = true;
        this.zoom = 1;
        this.scale = -1;
        this.studies = new Vector<StudyConfig>();
    }

    /**
     * Names and labels at the same index pair up only while each pair of resource arrays keeps the
     * same order; until this runs, the six static vectors stay null.
     */
    public static void loadLists(Resources res) {
        String[] indiNames = res.getStringArray(R.array.indicatorNames);
        String[] indiLabels = res.getStringArray(R.array.indicatorLabels);
        IndicatorLists.names = new Vector<String>(Arrays.asList(indiNames));
        IndicatorLists.labels = new Vector<String>(Arrays.asList(indiLabels));

        String[] timeNames = res.getStringArray(R.array.timescaleNames);
        String[] timeLabels = res.getStringArray(R.array.timescaleLabels);
        TimescaleLists.names = new Vector<String>(Arrays.asList(timeNames));
        TimescaleLists.labels = new Vector<String>(Arrays.asList(timeLabels));

        String[] chartTypeNames = res.getStringArray(R.array.chartTypeNames);
        String[] chartTypeLabels = res.getStringArray(R.array.chartTypeLabels);
        ChartTypeLists.names = new Vector<String>(Arrays.asList(chartTypeNames));
        ChartTypeLists.labels = new Vector<String>(Arrays.asList(chartTypeLabels));
    }

    /**
     * A null string returns config unchanged. Each entry is tested against the prefixes in a fixed
     * order, the first match wins, and unknown entries are skipped. Example:
     * "type=2&points=50&vol&study=3;14" sets chart type 2, 50 points, an empty label and one study
     * with code 3 and period 14. The same object is changed and returned.
     */
    public static ChartConfig parse(ChartConfig config, String values) {
        if (values == null) {
            return config;
        }
        String[] entries = values.split("&");
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            if (entry.startsWith("type=")) {
                String[] type = entry.split("=");
                if (type[1] != null) {
                 // A non-numeric value makes Integer.parseInt throw NumberFormatException, which
                 // parse does not catch.
                 config.setChartType(Integer.parseInt(type[1]));
                }
            }
            else if (entry.startsWith("tscale=")) {
                String[] timescale = entry.split("=");
                if (timescale[1] != null) {
                    config.setTimescale(Integer.parseInt(timescale[1]));
                }
            }
            else if (entry.startsWith("tframeidx=")) {
                String[] frameIndex = entry.split("=");
                if (frameIndex[1] != null) {
                    config.setFrameIndex(Integer.parseInt(frameIndex[1]));
                }
            }
            else if (entry.startsWith("points=")) {
                String[] pointCount = entry.split("=");
                if (pointCount[1] != null) {
                    config.setPointCount(Integer.parseInt(pointCount[1]));
                }
            }
            else if ("vol".equals(entry)) {
                config.setLabel("");
            }
            else if (entry.startsWith("legend")) {
                config.setLegendVisible(true);
            }
            else if (entry.startsWith("study")) {
                // Each study starts from code "1" and the StudyConfig defaults, and
                // StudyConfig.parse then overrides code, period, text and color in that order.
                StudyConfig studyConfig = new StudyConfig("1");
                String[] code = entry.split("=");
                if (code[1] != null) {
                    studyConfig.parse(code[1]);
                }   
                config.addStudy(studyConfig);
            }
        }
        return config;
    }



    public void addStudy(StudyConfig study) {
        studies.add(study);
    }

    public static SerializableChartBundle toBundle(String config) {
        if (config == null) {
            return null;
        }
        
        ChartConfig chartConfig = new ChartConfig();
        chartConfig = parse(chartConfig, config);
        ArrayList<AbstractStudy> studies = new ArrayList<AbstractStudy>();
        for (StudyConfig stud : chartConfig.getStudies()) {
            int studyId = stud.getStudyId();
            // The type from getStudyId both selects the AbstractStudy subclass and is stored on
            // it, with the period as the only param and the color as the only color; code "1" with
            // period 20 gives type 4 and params {20}.
            AbstractStudy study = AbstractStudy.createStudyByType(studyId);
            study.type = studyId;
            study.params = new double[] { stud.period };
            study.colors = new int[] { stud.color };
            studies.add(study);
        }

        SerializableChartBundle bundle;
        // Symbol, size, zoom, scale and the volume and legend flags are not passed, and the last
        // two arguments are null.
        bundle = new SerializableChartBundle(
                chartConfig.getTimescale(), chartConfig.getFrameIndex(), chartConfig.getChartType(),
                chartConfig.getPointCount(), studies, studies.size(),
                (chartConfig.getLabel() != null), null, null);
        return bundle;
    }
}
