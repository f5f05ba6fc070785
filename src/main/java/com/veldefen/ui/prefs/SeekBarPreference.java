/*
 * A preference that edits an integer with a seek bar and a text field. It keeps them in sync
 * through the value field, clamped to min..max. Dragging snaps to the step, asks the change
 * listener and then writes the number into the text field. Typing a number and pressing Done
 * clamps it, asks the listener and then moves the bar. The row is redrawn once when a drag ends,
 * and the default comes from the XML attribute, or 50.
 */
package com.veldefen.ui.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import unnamed.AppNavigator;
import unnamed.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private final String logTag = getClass().getName();

    /**
     * The default range is 5 to 1000 with a step of 1. The bar runs from 0 to max, and any
     * progress below min is raised to min.
     */
    private int max = 1000;
    private int min = 5;
    private int step = 1;
    /**
     * The last accepted number. It stays 0 until onSetInitialValue or setValue assigns it.
     */
    private int value;
    private SeekBar seekBar;
    private EditText valueEditor;

    public SeekBarPreference(Context context) {
        super(context);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Values outside min..max are ignored. Accepted values are stored and shown without calling
     * the change listener.
     */
    public void setValue(int value) {
        if ((min <= value) && (max >= value)) {
            this.value = value;
            if (seekBar != null) {
                seekBar.setProgress(value);
            }
        }
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        RelativeLayout layout = null;
        try {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false gives the layout params without adding the
            // layout to parent.
            layout = (RelativeLayout) mInflater.inflate(R.layout.seekBarLayout, parent, false);
            seekBar = (SeekBar) layout.findViewById(R.id.seekBarView);
            seekBar.setMax(max);
            seekBar.setProgress(value);

            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setProgressDrawable(BaseApplication.resources.getDrawable(R.drawable.seekBarProgress));
            seekBar.setThumb(BaseApplication.resources.getDrawable(R.drawable.seekBarThumb));

            valueEditor = (EditText) layout.findViewById(R.id.seekBarValueEdit);

            valueEditor.setText(String.valueOf(value));
            valueEditor.setMinimumWidth(30);
            valueEditor.setTextColor(Color.WHITE);
            valueEditor.setHintTextColor(Color.GRAY);
            valueEditor.setSelectAllOnFocus(true);
            valueEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
            valueEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    try {
                        int oldValue = value;
                        // If the text is not a number, parseInt throws before the assignment, so
                        // value keeps its old number and the catch below ignores the error.
                        value = Integer.parseInt(v.getText().toString());

                        if (value > max) {
                            value = max;
                        }

                        if (value < min) {
                            value = min;
                        }

                        // If the listener rejects the new number, the previous value is restored
                        // and the bar is left where it was.
                        if (callChangeListener(value)) {
                            seekBar.setProgress(value);
                        } else {
                            value = oldValue;
                        }
                    } catch (Exception e) {
                    }

                    // Returning false leaves the event unconsumed, so the framework's default
                    // handling of the Done action still runs.
                    return false;
                }
            });

        } catch (Exception e) {
            // Any failure while building is logged, and the method still returns the inflated
            // layout, or null if inflation itself failed.
            Log.e(logTag, "Error building seek bar preference", e);
        }

        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        // The keyboard of whichever view has focus in the top activity is hidden, so editing the
        // number does not stay open while the bar moves.
        InputMethodManager imm = (InputMethodManager) AppNavigator.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(AppNavigator.getTopActivity().getWindow().getCurrentFocus() != null){
            imm.hideSoftInputFromWindow(AppNavigator.getTopActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        }

        // Snapping applies only inside the range. With a step of 10, progress 37 gives 3.7, which
        // rounds to 4 and becomes 40. Progress 35 rounds half up to 40 as well.
        if (newValue > max) {
            newValue = max;
        } else if (newValue < min) {
            newValue = min;
        } else if (step != 1) {
            // Snap to the nearest multiple of the step
            if (newValue % step != 0){
                newValue = Math.round(((float) newValue) / step) * step;
            }

        }
        if (!callChangeListener(newValue)) {
            // Setting the progress back to the stored value calls this method again with the old
            // number, which passes through the same checks.
            seek.setProgress(value);

            return;
        }

        // The stored value and the text field change only after the listener has accepted the
        // number.
        value = newValue;
        valueEditor.setText(String.valueOf(newValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        // The row is refreshed once, when the drag ends, rather than on every progress step.
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the attribute is present but has no integer value, the default is 50.
        return (a.getInt(index, 50));
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, value is left as it is, and only a fresh start takes the default.
        if (!restore) {
            value = (Integer) defaultValue;
        }
    }
}
