/*
 * Builds the detail panel for one calendar event: headline, HTML body, country flag, trend arrow
 * and rows of labeled values. bindEvent decides which values exist and what color each gets,
 * collecting labels, values and colors in three parallel lists that renderValues turns into one
 * two-column row each. Colors come from the ColorStyle passed in, except that the actual value
 * turns green or red when it moved against the previous one.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.calendar.Event;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventDetailView extends BaseView {

    /**
     * Supplies every color used here: grid for the background, padding for text and values, margin
     * for row labels.
     */
    private final ColorStyle colors;
    
    private ImageView flagImage, trendImage;
    private TextView headlineView, bodyView;
    private LinearLayout valuesLayout;

    public EventDetailView(Context context, ColorStyle colors) {
        super(context);
        this.colors = colors;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller attaches the view field wherever it is shown.
        view = inflater.inflate(R.layout.event_detail, null, false);
        view.setBackgroundColor(colors.grid());

        flagImage = (ImageView) view.findViewById(R.id.event_flag);
        trendImage = (ImageView) view.findViewById(R.id.event_trend);
        headlineView = (TextView) view.findViewById(R.id.event_headline);
        bodyView = (TextView) view.findViewById(R.id.event_body);
        valuesLayout = (LinearLayout) view.findViewById(R.id.event_values);

        headlineView.setTextColor(colors.padding());
        bodyView.setTextColor(colors.padding());

        // Fonts are replaced only when the application loaded them; otherwise the layout's
        // defaults stay.
        if (BaseApplication.regularTypeface != null) {
        	bodyView.setTypeface(BaseApplication.regularTypeface);
        }
        
        if (BaseApplication.boldTypeface != null) {
        	headlineView.setTypeface(BaseApplication.boldTypeface);
        }
    }

    public void setHeadline(String title) {
        headlineView.setText(title);
    }

    private void loadFlag(String country) {
        // getIdentifier returns 0 when no drawable has that lowercased name in the application's
        // package, so an unknown code or an empty string gives resource id 0.
        int drawable = BaseApplication.resources.getIdentifier(country.toLowerCase(Locale.getDefault()), "drawable", AppNavigator.appContext.getPackageName());
        flagImage.setImageResource(drawable);
    }

    public void setBody(String body) {
        // The body is parsed as HTML, so tags in it are rendered as formatting rather than shown
        // as text.
        bodyView.setText(Html.fromHtml(body));
    }

    public void bindEvent(Event event) {
        // Each call rebuilds the value rows, so binding a second event replaces the first one's
        // rows.
        setHeadline(event.headline);
        // The first two characters of currency pick the flag, for example "USD" gives "us". A
        // shorter currency gives no flag.
        loadFlag(event.currency.length() >= 2 ? event.currency.substring(0, 2) : "");
        
        // Parallel lists: index i in each one describes the same row.
        final List<String> labels = new ArrayList<String>();
        final List<String> values = new ArrayList<String>();
        // This local list hides the field of the same name, so the style is read through
        // this.colors below.
        final List<Integer> colors = new ArrayList<Integer>();
        int actualColor = this.colors.padding();
        int previousColor = this.colors.padding();
        int consensusColor = this.colors.padding();

        // The trend changes only when both numbers exist: previous 1.2 and actual 1.5 give green
        // and an up arrow, and equal values hide the arrow. If either is NaN the trend image keeps
        // whatever the last bound event set.
        if (!Double.isNaN(event.previous) && !Double.isNaN(event.actual)) {
            if (event.previous < event.actual) {
                actualColor = Color.GREEN;
                setTrend(R.drawable.trend_up, View.VISIBLE);
            } else if (event.previous > event.actual) {
                actualColor = Color.RED;
                setTrend(R.drawable.trend_down, View.VISIBLE);
            } else {
                setTrend(0, View.INVISIBLE);
            }
        }

        // Each value is shown only when it is not NaN, in the order actual, previous, consensus;
        // the text joins the double and the symbol, so 1.5 with "%" gives "1.5%".
        if (!Double.isNaN(event.actual)) {
            labels.add(getString(R.string.label_actual) + " ");
            values.add(event.actual + event.symbol);
            colors.add(actualColor);
        }

        if (!Double.isNaN(event.previous)) {
            labels.add(getString(R.string.label_previous) + " ");
            values.add(event.previous + event.symbol);
            colors.add(previousColor);
        }

        if (!Double.isNaN(event.consensus)) {
            labels.add(getString(R.string.label_consensus) + " ");
            values.add(event.consensus + event.symbol);
            colors.add(consensusColor);
        }

        // With all three values NaN the lists are empty and the panel shows no rows.
        renderValues(labels, values, colors);
    }

    private void setTrend(final int drawableRes, final int visibility) {
        trendImage.setImageResource(drawableRes);
        trendImage.setVisibility(visibility);
    }

    private void renderValues(List<String> labels, List<String> values, List<Integer> colors) {
        // Clears the rows of any earlier event before new ones are added.
        valuesLayout.removeAllViews();
        
        LinearLayout.LayoutParams layoutParams;
        
        for (int i = 0; i < labels.size(); i++) {
            TextView leftLabel = new TextView(context);
            
            if (BaseApplication.regularTypeface != null) {
            	leftLabel.setTypeface(BaseApplication.regularTypeface);
            }
            
            // Labels use the margin color; values take the color chosen for them in bindEvent.
            leftLabel.setTextColor(this.colors.margin());
            leftLabel.setText(labels.get(i));
            leftLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            
            TextView rightLabel = new TextView(context);
            // Height is 20 dp converted with the screen density; width 0 with weight 1 splits the
            // row evenly between label and value under a weight sum of 2.
            layoutParams = new LinearLayout.LayoutParams(0, (int) (20 * BaseApplication.density), 1.0f);
            layoutParams.weight = 1.0f;
            layoutParams.width = 0;
            rightLabel.setLayoutParams(layoutParams);
            rightLabel.setTextColor(colors.get(i));
            if (BaseApplication.boldTypeface != null) {
            	rightLabel.setTypeface(BaseApplication.boldTypeface);
            } else {
            	rightLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            
            rightLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            rightLabel.setText(values.get(i));
            // The label gets the same params object as the value, so both have identical size and
            // weight.
            leftLabel.setLayoutParams(layoutParams);
            
            LinearLayout row = new LinearLayout(context);
            row.setWeightSum(2.0f);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (20 * BaseApplication.density));
            layoutParams.weight = 1.0f;
            row.setLayoutParams(layoutParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            
            // The 5 pixels of side padding are not scaled by density.
            int pad = 5;
            row.setPadding(pad, 0, pad, 0);
            row.addView(leftLabel);
            row.addView(rightLabel);

            valuesLayout.addView(row);
        }
    }
}
