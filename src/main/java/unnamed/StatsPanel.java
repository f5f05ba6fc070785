/*
 * Inflates the pinned estimates stats panel into a given parent and provides setters for its
 * figures: a multiple with a position marker, a sum, and six values. The constructor builds all
 * views and adds the panel to the parent at once, so the setters work any time afterwards.
 * setMultiple sets its text immediately. It places the marker only after the next layout pass,
 * when the marker container has a measured width.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Estimates
 * Display Multiple Columns
 */
public class StatsPanel {
    private Context context;
    private ViewGroup parent;
    private LayoutInflater inflater;

    private View rootView;
    private TextView multipleText;
    private ImageView marker;
    private RelativeLayout markerContainer;

    private TextView sumText;
    private TextView firstValue;
    private TextView secondValue;
    private TextView thirdValue;
    private TextView fourthValue;
    private TextView fifthValue;
    private TextView sixthValue;

    /**
     * Field codes of the six panel values, in the order setValues fills them. EstimatesFragment
     * sizes and fills its values array from this list.
     */
    public static final String[] VALUE_IDS = new String[]{"6921", "6916",
            "6917", "6918", "6919", "6920"};

    public StatsPanel(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;

        setup();
    }

    /**
     * Labels get the bold typeface and figures the default typeface. The root is inflated against
     * the parent for its layout params but is only attached by the final addView, after every view
     * is styled.
     */
    private void setup() {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.statsPanel, parent,
                false);
        marker = (ImageView) rootView.findViewById(R.id.marker);
        markerContainer = (RelativeLayout) rootView
                .findViewById(R.id.markerContainer);

        TextView mulLabel = (TextView) rootView.findViewById(R.id.multipleLabel);
        TextStyles.applyBoldTypeface(mulLabel);

        TextView label1 = (TextView) rootView.findViewById(R.id.firstLabel);
        TextStyles.applyBoldTypeface(label1);

        TextView label2 = (TextView) rootView.findViewById(R.id.secondLabel);
        TextStyles.applyBoldTypeface(label2);

        sumText = (TextView) rootView.findViewById(R.id.sumText);
        TextStyles.applyDefaultTypeface(sumText);

        multipleText = (TextView) rootView.findViewById(R.id.multipleText);
        TextStyles.applyDefaultTypeface(multipleText);

        firstValue = (TextView) rootView.findViewById(R.id.firstValue);
        TextStyles.applyDefaultTypeface(firstValue);

        secondValue = (TextView) rootView.findViewById(R.id.secondValue);
        TextStyles.applyDefaultTypeface(secondValue);

        thirdValue = (TextView) rootView.findViewById(R.id.thirdValue);
        TextStyles.applyDefaultTypeface(thirdValue);

        fourthValue = (TextView) rootView.findViewById(R.id.fourthValue);
        TextStyles.applyDefaultTypeface(fourthValue);

        fifthValue = (TextView) rootView.findViewById(R.id.fifthValue);
        TextStyles.applyDefaultTypeface(fifthValue);

        sixthValue = (TextView) rootView.findViewById(R.id.sixthValue);
        TextStyles.applyDefaultTypeface(sixthValue);

        parent.addView(rootView);
    }

    public void setMultiple(final double multiple) {
        // Screen density converts the container width from pixels to dp below, and applyDimension
        // converts the offset back to pixels.
        final float scale = context.getResources().getDisplayMetrics().density;

        multipleText.setText(Double.toString(multiple));

        // we need to wait for the view layout or all height/widths come back 0
        markerContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on the first layout, so it runs once per
                        // setMultiple call. Older platforms only offer
                        // removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            markerContainer.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            markerContainer.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }

                        // width is half the container width in dp; 400 px at density 2 gives 100.
                        int width = (int) ((markerContainer.getMeasuredWidth() / scale) / 2);
                        double pointerLocation = 0;
                        // All three branches reduce to width * (multiple - 1). With width 100, a
                        // multiple of 1.5 gives 50, 2 gives 100 and 2.5 gives 150. A multiple of 1
                        // gives 0, because 1 / 0 is Infinity. A NaN multiple fails every
                        // comparison and leaves the marker at 0.
                        if (multiple < 2) {
                            double base = (double) width;
                            double exp = 1 / (multiple - 1);
                            pointerLocation = base / exp;
                        } else if (multiple > 2) {
                            double base = (double) width;
                            double exp = 1 / (multiple - 2);
                            pointerLocation = base + ((double) width / exp);
                        } else if (multiple == 2) {
                            pointerLocation = width;
                        }

                        // Converts the dp offset back to pixels and truncates it to an int, which
                        // becomes the marker's left margin.
                        int pix = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                (float) (pointerLocation),
                                context.getResources().getDisplayMetrics());

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) marker
                                .getLayoutParams();
                        params.setMargins(pix, 0, 0, 0);
                        marker.setLayoutParams(params);
                        // The marker container is made visible only after the marker has been
                        // placed.
                        markerContainer.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * The sum is shown as Double.toString gives it, so a missing figure passed as NaN appears as
     * "NaN".
     */
    public void setSum(double val) {
        sumText.setText(Double.toString(val));
    }

    /**
     * vals must hold at least six entries, and only the first six are shown, in VALUE_IDS order.
     */
    public void setValues(double[] vals) {
        firstValue.setText(Double.toString(vals[0]));
        secondValue.setText(Double.toString(vals[1]));
        thirdValue.setText(Double.toString(vals[2]));
        fourthValue.setText(Double.toString(vals[3]));
        fifthValue.setText(Double.toString(vals[4]));
        sixthValue.setText(Double.toString(vals[5]));
    }
}
