/*
 * Holds one chart study's code, period, text and color. parse fills these from a ';'-separated
 * string, and getStudyId turns the code into a study type for ChartConfig.toBundle.
 */
package unnamed;

import android.graphics.Color;

import java.net.URLDecoder;

public class StudyConfig
{
    public String code;
    public String text;
    public int color;
    public int lineWidth;
    public int lineStyle;
    public int period;
    
    public StudyConfig(String code)
    {
        this.code = code;
       this.text = "";
        this.color = AppNavigator.getQuoteCache().shadowY();
        this.lineWidth = 1;
       this.lineStyle = 999;
       this.period = 20;
    }

    public int getStudyId() throws NumberFormatException {
        // Codes 1 to 7 give 4, 1, 3, 2, 8, 55 and 10, and any other number gives 1. A non-numeric
        // code throws NumberFormatException.
        switch (Integer.parseInt(this.code)) {
            case 1:
                return 4;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 2;
            case 5:
                return 8;
            case 6:
                return 55;
            case 7:
                return 10;
            default:
                return 1;
        }
    }

    public void parse(String values) {
        if (values == null) {
            return;
        }
        // Fields are set by position, so "5;14" changes only the code and the period. The third
        // part is URL-decoded, and the fourth gets a '#' prefix for Color.parseColor.
        String[] studyValues = values.split(";");
        int studyLen = studyValues.length;
        if (studyLen >= 1) {
            code = studyValues[0];
        }
        if (studyLen >= 2) {
            period = Integer.valueOf(studyValues[1]);
        }
        if (studyLen >= 3) {
            text = URLDecoder.decode(studyValues[2]);
        }
        if (studyLen >= 4) {
            color = Color.parseColor("#" + studyValues[3]);
        }
    }
}
