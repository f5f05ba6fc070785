/*
 * A line chart whose x values are milliseconds since the epoch. getTickValues picks tick positions
 * in one of two ways: on a grid of a day times a power of two, aligned to a local midnight, or
 * from the series' own x values. drawXTicks then draws tick marks, date labels formatted to suit
 * the visible span, and grid lines, and finally passes xLabels to drawXLabels.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.model.XYSeries;

public class TimeChart extends LineChart {

    /**
     * Alignment origin, computed on the first rounded-label call and kept afterwards, so ticks
     * stay on the same grid while the view scrolls.
     */
    private Double timeBase;
    /**
     * When non-null, overrides the format chosen from the time span.
     */
    private String dateFormatPattern;

    TimeChart() {
    }

    @Override
    protected void drawXTicks(List<Double> xTicks, Double[] xLabels,
            Canvas canvas, Paint paint, float left, int top, int bottom, double startX,
            double endX, double minX) {
        int length = xTicks.size();
        if (length > 0) {
            boolean showLabels = renderer.isShowLabels();
            boolean showGrid = renderer.isShowGridX();
            
            // The format is chosen from the span between the first and last tick.
            DateFormat format = createDateFormat(xTicks.get(0), xTicks.get(length-1));
            for (int i = 0; i < length; i++) {
                long label = Math.round(xTicks.get(i));
                // startX works as pixels per millisecond and endX as the x value at left: with
                // left 10, endX 1000 and startX 0.5, a tick at 1200 lands at 110.
                float xLabel = (float) (left + (label - endX) * startX);
                if (showLabels) {
                    paint.setColor(renderer.getXLabelsColor());
                    canvas.drawLine(xLabel, bottom, xLabel, bottom
                            + renderer.getLabelsTextSize() / 3, paint);
                    drawSpacedMultilineText(canvas,
                    		format.format(new Date(label)), 
                    		xLabel, bottom
                            + renderer.getLabelsTextSize() * 4 / 3, paint,
                            renderer.getXLabelsLineSpacing());
                }
                if (showGrid) {
                    paint.setColor(renderer.getGridColor());
                    canvas.drawLine(xLabel, bottom, xLabel, top, paint);
                }
            }
        }
        drawXLabels(xLabels, canvas, paint, true, left, top, bottom, startX,
                endX, minX);
    }

	private DateFormat createDateFormat(double start, double end) {
        DateFormat futureDate;
        if (dateFormatPattern!=null) {
        	// An invalid pattern makes the SimpleDateFormat constructor throw, and the code falls
        	// back to the choice based on the span.
        	try {
				futureDate = new SimpleDateFormat(dateFormatPattern);
				return futureDate;
			} catch (Exception e) {
			}
        }
        futureDate = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        double diff = end-start;
        // A span over one day and under five gets short date and time, and a span under one day
        // gets time only. Any other span, including exactly one day, keeps the medium date. For
        // example, two days gives date and time.
        if (diff>AppUtils.millisPerDay && diff<5*AppUtils.millisPerDay) {
        	futureDate = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        } else {
        	if (diff<AppUtils.millisPerDay) {
        		futureDate = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
        	}
        }
        
		return futureDate;
	}

	@Override
    protected List<Double> getTickValues(double start, double end, int approxNumber) {
        List<Double> result = new ArrayList<Double>();
        if (renderer.isXRoundedLabels()) {
	        if (timeBase ==null) {
	        	// getTimezoneOffset is in minutes, positive west of UTC, so 60*1000 turns it into
	        	// milliseconds. timeBase is the UTC midnight at or before start, plus one day,
	        	// shifted by that offset to a local midnight.
	        	double offs = 60*1000*new Date(Math.round(start)).getTimezoneOffset();
	        	timeBase = start-start%(24*3600*1000.)+24*3600*1000+offs;
	        }
	        double range = end-start;
	        // At most 25 ticks are used.
	        if (approxNumber>25) approxNumber=25;
	        double minStep=range/(approxNumber*1.);
	        if (minStep<=0) return result;
	        // The step starts at one day. It is halved while minStep is under half of it, or
	        // doubled until it reaches minStep. Example: a 6-hour range with 10 ticks gives
	        // minStep 2,160,000 ms; halving stops at 2,700,000 ms (45 minutes).
	        double length = 24*3600*1000.;
	        if (minStep<=length) {
	        	while (minStep<length/2) length/=2;
	        } else {
	        	while (minStep>length) length*=2;
	        }
	        // Moves timeBase by whole steps to the first grid point at or after start.
	        double minor = timeBase 
	        		- Math.floor((timeBase-start)/length) *length;
	        for (int i = 0; minor < end; minor += length, i++) {
	            // This break limits the result to approxNumber+1 ticks.
	            if (i > approxNumber) {
	                break;
	            }
                result.add(minor);
	        }
        } else {
        	// Without rounding, ticks come from the x values of series 0 that lie inside
        	// start..end.
        	if (dataset.size()>0) {
            XYSeries series = dataset.getSeries(0);
	        	int c=series.getSize();
	        	int ind=-1, count=0;
	        	for (int i=0; i<c; i++) {
	        		double d = series.getX(i);
	        		if (start<=d && d<=end) {
	        			count++;
	        			if (ind<0) ind=i;
	        		}
	        	}
	        	if (count<approxNumber) {
	        		// Takes count consecutive values from the first visible one; these are exactly
	        		// the visible points when the x values ascend.
	        		for (int i=ind; i<ind+count; i++) {
	        			result.add(series.getX(i));
	        		}
	        	} else {
	        		// Samples index round(i*step) from index 0 and keeps values inside the range
	        		// until approxNumber are found. For example, 100 visible points and 10 ticks
	        		// read indices 0, 10, 20 and so on.
	        		float step=count/(approxNumber*1f);
	        		int i=0, rc=0;
	        		while (i<c && rc<approxNumber) {
		        		double d = series.getX(Math.round(i*step));
		        		if (start<=d && d<=end) {
		        			rc++;
		        			result.add(d);
		        		}
	        			i++;
		            }
	        	}
        	} else return super.getTickValues(start, end, approxNumber);
        }
        return result;
    }

    @Override
    public String getChartType() {
        return "Time";
    }

}
