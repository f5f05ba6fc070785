/*
 * A numeric stepper: a minus button, a number field and a plus button laid out left to right,
 * holding a double kept between minValue and maxValue. The buttons move the value by step, clamp
 * it and write it back as text in the formatStyle format. That text change reaches the field's
 * watcher, which parses the text, clamps again and notifies the listener. Typed text goes through
 * the same watcher, so every change reaches the listener only through the text.
 */
package com.veldefen.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldefen.ui.BaseApplication;

import java.text.ParseException;

import unnamed.AppNavigator;
import unnamed.NumberFormats;

public class GradusView extends RelativeLayout {
    @SuppressWarnings("unused")
    public interface ValueChangedListener {
        public void onValueChanged(double value);
    }

    private ValueChangedListener listener;

    private double value;
    /**
     * The defaults cover the whole double range, so with these bounds clampValue changes nothing.
     */
    private double minValue = -Double.MAX_VALUE;
    private double maxValue = Double.MAX_VALUE;
    private double step;
    private int editWidth = 7;
    private int formatStyle = 0;

    private HoloButton  minusButton;
    private HoloButton  plusButton;
    private HoloEditText editText;

    @SuppressWarnings("unused")
    private boolean userEdited = false;

    // Constructor
    public GradusView(Context context) {
        super(context);
        initViews();
    }

    public GradusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GradusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {

        // Middle: Value View
        editText                = new HoloEditText(getContext());
        editText.setEmphasized(true);

        // Minus Button // Left
        minusButton = new HoloButton(getContext());
        minusButton.setStyle(0);

        int buttonSideLength = (int) (BaseApplication.density * 48);

        // Minus Button // Layout Parameters
        RelativeLayout.LayoutParams minusButtonLayoutParams = new RelativeLayout.LayoutParams(
                buttonSideLength, buttonSideLength);
        minusButton.setLayoutParams(minusButtonLayoutParams);

        // Minus Button // Config
        minusButton.setText("-");
        // The literal ids 1, 2 and 3 are the ids the RIGHT_OF rules below refer to; changing one
        // means changing the matching rule.
        minusButton.setId(1);

        // Minus Button // Event Handler    // Btn will always subtract step for its value !!!
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userEdited = true;
                // Example with minValue 0, step 1 and value 0.5: subtracting gives -0.5,
                // clampValue raises it to 0, and the field then shows 0 in the chosen format.
                value -= step;
                clampValue();
                String formattedValueString = NumberFormats.getDecimalFormat(formatStyle).format(value);
                // setText fires the text watcher, so the stored value becomes whatever this
                // formatted text parses back to, and the listener is notified from there.
                editText.setText(String.valueOf(formattedValueString));
            }
        });


        // Add Minus Button To Content View
        addView(minusButton);

        // Value // Config
        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setEms(editWidth);
        String formattedValueString = NumberFormats.getDecimalFormat(formatStyle)
                .format(this.value);
        // The initial text is set before the watcher is added, so it does not notify the listener.
        editText.setText(String.valueOf(formattedValueString));

        // Value // Event Handler (content)
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // take input string and parse it using the set number style for this value/edit text
                try {
                    // Typed values are clamped, but the text is not rewritten: with maxValue 10,
                    // typing 15 stores 10 while the field still shows 15.
                    value = NumberFormats.getDecimalFormat(formatStyle)
                            .parse(editable.toString()).doubleValue();
                    clampValue();
                    if (listener != null) {
                        listener.onValueChanged(value);
                    }
                } catch (NumberFormatException e) {

                } catch (ParseException e) {

                }
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    userEdited = true;
                }
            }
        });

        // The field takes its wrapped size to the right of the minus button, and the plus button
        // is later placed to the right of the field.
        RelativeLayout.LayoutParams editTextLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1); // Add rule "Right Of" relative to the "minus btn" [1]
        editText.setLayoutParams(editTextLayoutParams);
        editText.setId(2);
        editText.setTextColor( AppNavigator.getQuoteCache().padding() );

        // Add Middle: Value View To Content View
        addView(editText);


        // Plus Button // [3]

        plusButton = new HoloButton(getContext());
        plusButton.setStyle(0);

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userEdited = true;
                // Mirrors the minus button, adding step instead of subtracting it.
                value += step;
                clampValue();
                String formattedValueString = NumberFormats.getDecimalFormat(formatStyle).format(value);
                editText.setText(String.valueOf(formattedValueString));
            }
        });
        plusButton.setText("+");

        int btnSize = (int) (BaseApplication.density * 48);
        RelativeLayout.LayoutParams plusButtonLayoutParams = new RelativeLayout.LayoutParams(
                btnSize, btnSize);
        plusButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, 2); // Add rule "Right Of" relative to the "edit value text view" [2]
        plusButton.setLayoutParams(plusButtonLayoutParams);
        plusButton.setId(3);

        // Add [3] To Content View
        addView(plusButton);
    }

    @Override
    public int getBaseline(){
        // Override to ensure correct text alignment. Default behavior only gives first children's (+/-) position.
        return editText.getBaseline();
    }

    /**
     * Values below minValue are raised to it and values above maxValue are lowered to it; values
     * in between, and the bounds themselves, pass unchanged.
     */
    private void clampValue() {
        if (value < minValue) {
            value = minValue;
        } else
        if (value > maxValue) {
            value = maxValue;
        }
    }

    /**
     * The listener is told each value that the buttons or typing set.
     */
    public void setValueChangedListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The null check covers calls made before initViews has created the children; all three
        // children are created in that one method.
        if (editText != null) {
            editText.setEnabled(enabled);
            minusButton.setEnabled(enabled);
            plusButton.setEnabled(enabled);
        }
    }

}
