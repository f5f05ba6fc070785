/*
 * Holds one editable alert-condition row, inflated from a layout, wraps its buttons and inputs,
 * and keeps cached copies of their text in fields that the listeners update. In normal mode the
 * row picks an alert type and a comparison sign, and checks a base price against the current quote
 * for that type, marking the base price field when the condition fails. In manual-entry mode, type
 * and sign are locked. A value is applied to the base price as an absolute or percentage offset,
 * and the result is shown and compared with a threshold to set the sign button. The sign button's
 * tag is an Integer (1 positive, 0 negative) in manual mode and a Sign otherwise, and each reader
 * casts it to the matching type. The constructor must find the widgets in loadTypes before
 * setupListeners attaches to them.
 */
package com.veldefen.ui.alert;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.bridge.Alert;
import com.veldefen.core.alerts.component.Sign;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloButton;
import com.veldefen.ui.views.HoloEditText;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import unnamed.R;
import unnamed.TrailingCondition;
import unnamed.AppNavigator;
import unnamed.AppContext;
import unnamed.ViewSettings;
import unnamed.LabeledCode;
import unnamed.AlertConfig;
import unnamed.CodeMap;
import unnamed.QuoteView;
import unnamed.PriceFormat;
import unnamed.AlertEditor;
import unnamed.AlertConverter;

public class ConditionView extends View {
	/**
	 * Text of the note input, set only by its watcher; it stays null until the note is edited,
	 * which getExtraText turns into "".
	 */
	String extraText;

	public boolean manualEntry;
	public boolean enabledFlag = true;
	public boolean focusActive = false;
	/**
	 * Compared against the recalculated result and the base price; ties count as below, so a
	 * result equal to the threshold selects side "B".
	 */
	public double threshold = -1;
	/**
	 * Last value passed to setSide; "A" maps to the positive label and any other string to the
	 * negative label.
	 */
	public String side = "A";	
	/**
	 * True when this view edits a trailing condition rather than a threshold. The editor makes its
	 * views for a trailing condition in manual entry, so it starts as manualEntry.
	 */
	public boolean isNewAlert = false;
	
	public View rootView;
	public HoloEditText valueInput;
	/**
	 * Cached text of the base price input, kept in sync by its text watcher so recalculate and
	 * checkCondition can parse it without reading the widget.
	 */
	public String basePriceText = "";
	String valueText = "";
	
	private LayoutInflater inflater;
	
	/**
	 * Names and codes are advanced together by the type button, so the position of each iterator
	 * is the next type that will be shown.
	 */
	private Iterator<Integer> typeCodeIterator;
	private Iterator<String> typeNameIterator;
	
	private Vector<String> typeNames = new Vector<String>();
	private Vector<Integer> typeCodes = new Vector<Integer>();
	private Vector<Sign> signs = new Vector<Sign>();
	/**
	 * Index in signs of the next sign the sign button will show, not of the sign currently shown.
	 */
	private int signIndex = 0;
	
	private String negativeLabel = "";
	private String positiveLabel = "";
	private String lowerLabel = "";
	private String higherLabel = "";
	
	private QuoteView dataSource; 
	
	private HoloButton typeButton;
	private HoloButton signButton;
	private HoloButton directionButton;
	private HoloButton sideButton;
	private HoloEditText basePriceInput;
	private HoloEditText noteInput;
	private ImageView iconView;
	private CheckBox enableCheckBox;
	private TextView resultView;
	
	/**
	 * Maximum fraction digits for the manual result; stays at 5 when the quote reports -1
	 * decimals.
	 */
	private int decimalDigits = 5;
	
	public ConditionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ConditionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * code is the resource passed to Alert.getAlertTypeCodes when typeRestriction is empty;
	 * counterFlag false hides the trigger icon, and manualEntry selects the offset-calculation
	 * mode.
	 */
	public ConditionView(Context context, boolean counterFlag, QuoteView data, int code, ViewGroup insertionPoint, Collection<Integer> typeRestriction, boolean manualEntry) {
		super(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.alert_condition_item, insertionPoint, false);
		this.dataSource = data;
		this.manualEntry = manualEntry;
		isNewAlert = manualEntry;

		negativeLabel = BaseApplication.appContext.getString(R.string.title_negative);
		positiveLabel = BaseApplication.appContext.getString(R.string.title_positive);	
		lowerLabel = BaseApplication.appContext.getString(R.string.title_lower);
		higherLabel = BaseApplication.appContext.getString(R.string.title_higher);	
		
		if (dataSource.getQuote().getDecimals() != -1)
			decimalDigits = dataSource.getQuote().getDecimals();
		
		if (!counterFlag)
			rootView.findViewById(R.id.alert_trigger_icon).setVisibility(View.INVISIBLE);
		
		// Must run before setupListeners, because it assigns every widget field the listeners
		// attach to.
		loadTypes(context, code, typeRestriction);
		setupListeners();
	}
	
	private void loadTypes(Context context, int typeNamesRes, Collection<Integer> typeRestriction) {
		typeButton		 = (HoloButton) rootView.findViewById(R.id.alert_type_button);
		signButton	 	 = (HoloButton) rootView.findViewById(R.id.alert_sign_button);
		basePriceInput 	 = (HoloEditText) rootView.findViewById(R.id.condition_item_base_price);
		noteInput 	 	 = (HoloEditText) rootView.findViewById(R.id.condition_item_note);
		iconView 		 = (ImageView)    rootView.findViewById(R.id.alert_trigger_icon);
		enableCheckBox   = (CheckBox)     rootView.findViewById(R.id.condition_item_check);
		directionButton  = (HoloButton)   rootView.findViewById(R.id.condition_item_direction_button);
		sideButton		 = (HoloButton)   rootView.findViewById(R.id.condition_item_side_button);
		valueInput   	 = (HoloEditText) rootView.findViewById(R.id.condition_item_input);
		resultView  	 = (TextView) 	  rootView.findViewById(R.id.condition_item_result);
		
		// Seeds the caches from the layout's initial text, since the watchers only fire on later
		// changes.
		basePriceText	 = basePriceInput.getText().toString();
		valueText		 = valueInput.getText().toString();
		
		// Row styles
		enableCheckBox.setTextColor(AppNavigator.getQuoteCache().padding());
		resultView.setTextColor(AppNavigator.getQuoteCache().padding());
		if (BaseApplication.regularTypeface != null)
			resultView.setTypeface(BaseApplication.regularTypeface);
		
		// Manual mode shows the value input row, moves the note below it, locks type and sign, and
		// starts as positive side with absolute offset (direction tag 1).
		if (manualEntry) {
			rootView.findViewById(R.id.condition_item_input_view).setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noteInput.getLayoutParams();
			layoutParams.addRule(RelativeLayout.BELOW, R.id.condition_item_input_view);
			typeButton.setEnabled(false);
			signButton.setEnabled(false);
			sideButton.setText(positiveLabel);
			sideButton.setTag(1);
			directionButton.setText(lowerLabel);
			directionButton.setTag(1);
			// Applies the checkbox's current state at once, because its listener only reacts to
			// later changes.
			setFieldsEnabled(enableCheckBox.isChecked());
			
			basePriceInput.setEnabled(false);
		} 

		noteInput.setHint(R.string.note_input_hint);
		signs.clear();
		for (Sign sign : AlertConfig.signs)
			signs.add(sign);

		typeCodes.clear();
		// Names and codes are walked by separate iterators, so each restricted code adds exactly
		// one name to keep them paired.
		if (typeRestriction.size() > 0) {
			for (int restrictedCode : typeRestriction)
				typeCodes.add(restrictedCode);
			typeCodeIterator = typeCodes.iterator();

			typeNames.clear();
			CodeMap codeMap = AppContext.getInstance().getSettings().getFieldCodes();

			for (int restrictedCode : typeCodes) {
				// The news item label is used only when the alert type label is empty; a code with
				// no matching item keeps the empty label.
				String typeLabel = AlertConverter.getAlertTypeLabel(codeMap.toCode((short) restrictedCode));
				for (LabeledCode item : AppContext.getInstance().getNewsItems())
					if (item.getCode() == restrictedCode) {
						if (typeLabel.length() == 0)
							typeLabel = item.getLabel(); 
						break;
					}
				typeNames.add(typeLabel); 
			}
		} else {
			// Without a restriction, the type list comes from the codes registered for the
			// resource; names are always taken from the alert type label here.
			Short[] codes = Alert.getAlertTypeCodes(typeNamesRes);
			for (short code : codes)
				typeCodes.add((int)code);
			typeCodeIterator = typeCodes.iterator();

			typeNames.clear();
			CodeMap codeMap = AppContext.getInstance().getSettings().getFieldCodes();
			for (int code : typeCodes)
				typeNames.add(AlertConverter.getAlertTypeLabel(codeMap.toCode((short) code)));
		}

		// next() needs at least one type; an empty list throws NoSuchElementException, so the
		// caller must supply a non-empty restriction or a resource with codes.
		typeNameIterator = typeNames.iterator();
		typeButton.setText(typeNameIterator.next());
		typeButton.setTag(typeCodeIterator.next());

		// The tag type differs by mode: an Integer in manual mode, a Sign otherwise, matching how
		// each mode later reads it.
		if (manualEntry) {
			signButton.setText(positiveLabel);
			signButton.setTag(1);
		} else {
			signButton.setText(signs.get(signIndex).toString());
			signButton.setTag(signs.get(signIndex));
		}
		
		// signs[0] is now shown, so the index moves to 1 and the first click shows signs[1].
		signIndex++;
	}

	public View setIconVisibility(boolean active) {
		if (active)
			rootView.findViewById(R.id.alert_trigger_icon).setVisibility(View.VISIBLE);
		else
			rootView.findViewById(R.id.alert_trigger_icon).setVisibility(View.INVISIBLE);
		
		return rootView;
	}
	
	/**
	 * Fills the base price with the current quote text for the selected type, formatted with the
	 * quote's decimals; refreshCondition parses the same text as the live price.
	 */
	private void updateBasePriceText() {
		ViewSettings viewSettings = AppContext.getInstance().getProfile().getFormatSettings();
		short typeCode = (short) getTypeCode();
		
		basePriceInput.setText(PriceFormat.formatPrice(typeCode, dataSource.getNameSource().getName(typeCode), dataSource.getQuote().getDecimals(), viewSettings), TextView.BufferType.EDITABLE);		
	}
	
	/**
	 * setValueText writes the base price input, whose watcher updates basePriceText and
	 * recalculates in manual mode; recalculate is then called again here.
	 */
	public void setBasePrice(String basePriceText) {
		setValueText(basePriceText);
		recalculate();
	}
	
	/**
	 * Turning fields on copies the sign button into the side button and shows the result. Turning
	 * them off hides the result and, in manual mode, sets the side from base price against threshold. An empty or
	 * unparsable base price leaves the side unchanged.
	 */
	private void setFieldsEnabled(boolean flag) {
		rootView.findViewById(R.id.condition_item_input).setEnabled(flag);
		sideButton.setEnabled(flag);
		directionButton.setEnabled(flag);
		
		if (flag) {
			sideButton.setText(signButton.getText());
			sideButton.setTag(signButton.getTag());
			resultView.setVisibility(View.VISIBLE);
			recalculate();
		} else {
			resultView.setVisibility(View.GONE);
			if (manualEntry && basePriceText.length() != 0)
				try {
					setSide(Double.parseDouble(basePriceText) <= threshold ? "B" : "A");	
				} catch (NumberFormatException e) {}
		}
	}

	public boolean isConditionChecked() {
		return enableCheckBox.isChecked();
	}

	/**
	 * Throws NumberFormatException when the value text is empty or not numeric; isValueNumeric
	 * reports this without throwing.
	 */
	public double getValue() {
		return Double.parseDouble(valueText);
	}

	/**
	 * Reads the side button, not the sign button; tag 1 gives "+", and any other tag gives "-".
	 */
	public String getDirectionSign() {
		if ((Integer) sideButton.getTag() == 1)
			return "+";
		else
			return "-";
	}

	/**
	 * Updates the sign button, not the side button; "A" gives tag 1 with the positive label, and
	 * anything else gives tag 0 with the negative label.
	 */
	public void setSide(String value) {
		String text = value.equals("A") ? positiveLabel : negativeLabel;
		int code = value.equals("A") ? 1 : 0;

		signButton.setText(text);
		signButton.setTag(code);
		
		side = value;
	}

	/**
	 * A condition type of -1 leaves the row unchecked and only sets the sign button from the
	 * label.
	 */
	public void loadFromData(TrailingCondition condition) {
		String text = condition.getLabel().equals("A") ? positiveLabel : negativeLabel;
		int code = condition.getLabel().equals("A") ? 1 : 0;
		signButton.setText(text);
		signButton.setTag(code);

		if (condition.getType() != -1) {
			enableCheckBox.setChecked(true);

			ViewSettings viewSettings = AppContext.getInstance().getProfile().getFormatSettings();
			// The value is formatted as field code 10 with the quote's decimals, and the cache is
			// refreshed from the widget so recalculate sees the same text.
			valueInput.setText(PriceFormat.formatValue((short) 10, condition.getValue(), dataSource.getQuote().getDecimals(), viewSettings));
			valueText = valueInput.getText().toString();

			// Type 0 maps to the lower label with tag 1, and getDirectionCode turns tag 1 back
			// into 0, so the type survives a load and read cycle.
			text = condition.getType() == 0 ? lowerLabel : higherLabel;
			code = condition.getType() == 0 ? 1 : 0;
			directionButton.setText(text);
			directionButton.setTag(code);

			// Called explicitly because setChecked does not notify the listener when the box was
			// already checked.
			setFieldsEnabled(true);

			// Must follow setFieldsEnabled, which copies the sign button into the side button and
			// would otherwise overwrite the stored sign.
			sideButton.setText(condition.getSign().equals("+") ? positiveLabel : negativeLabel);
			sideButton.setTag(condition.getSign().equals("+") ? 1 : 0);
		}
	}

	/**
	 * Returns -1 when unchecked; otherwise inverts the direction tag, so higher (tag 0) gives 1
	 * and lower (tag 1) gives 0.
	 */
	public int getDirectionCode() {
		if (!enableCheckBox.isChecked())
			return -1;

		if ((Integer)directionButton.getTag() == 0)
			return 1;
		else
			return 0;
	}

	/**
	 * Only manual mode computes a result. Example with base 200 and value 5: positive side with
	 * tag 1 gives 205, with tag 0 (percent) gives 210; negative side with percent gives 190.
	 */
	private void recalculate() {
		if (!manualEntry)
			return;

		try {
			double value = Double.parseDouble(valueText);
			double productValue = Double.parseDouble(basePriceText); 
			double result = 0;

			if ((Integer) sideButton.getTag() == 1) {
				if ((Integer) directionButton.getTag() == 1)
					result = productValue + value;
				else
					result = productValue + (productValue * value) / 100;
			} else {
				if ((Integer) directionButton.getTag() == 1)
					result = productValue - value;
				else
					result = productValue - (productValue * value) / 100;
			}

			// Uses the default locale's format, so the shown result may use local separators and
			// is display-only.
			NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setMaximumFractionDigits(decimalDigits);
			
			resultView.setText(numberFormat.format(result));

			// setSide right after overwrites the sign button in every case, so the final label
			// depends only on result <= threshold.
			updateSignByThreshold(result, threshold);
			setSide(result <= threshold ? "B" : "A");
		} catch (NumberFormatException e) {
			// When the value is not numeric, the side still follows the base price against the
			// threshold; an empty or unparsable base price leaves it unchanged.
			if (basePriceText.length() != 0)
				try {
					setSide(Double.parseDouble(basePriceText) <= threshold ? "B" : "A");	
				} catch (NumberFormatException error) {}
		}
	}

	/**
	 * A result exactly equal to the threshold leaves the sign unchanged; only a strict crossing
	 * flips it.
	 */
	public void updateSignByThreshold(double result, double threshold) {
		if (signButton == null || signButton.getTag() == null)
			return;
		
		if (result < threshold && (Integer)signButton.getTag() == 1) {
			signButton.setTag(0);
			signButton.setText(negativeLabel);
		}

		if (result > threshold && (Integer)signButton.getTag() == 0) {
			signButton.setTag(1);
			signButton.setText(positiveLabel);
		}
	}

	/**
	 * Each toggle listener flips text and tag together, so tag 1 and 0 always match the
	 * positive/lower and negative/higher labels.
	 */
	private void setupListeners() {
		enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setFieldsEnabled(isChecked);
			}
		});

		sideButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Button button = (Button) view;
				if ((Integer) button.getTag() == 1) {
					button.setText(negativeLabel);
					button.setTag(0);
				} else {
					button.setText(positiveLabel);
					button.setTag(1);
				}

				recalculate();
			}
		});

		// Tag 1 (lower label) means an absolute offset in recalculate, and tag 0 (higher label)
		// means a percentage offset.
		directionButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Button button = (Button) view;
				if ((Integer)button.getTag() == 1) {
					button.setText(higherLabel);
					button.setTag(0);
				} else {
					button.setText(lowerLabel);
					button.setTag(1);
				}

				recalculate();
			}
		});

		valueInput.clearFocus();
		// Keeps valueText current on every edit and recalculates, so the result tracks typing.
		valueInput.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				valueText = s.toString();
				recalculate();
			}
		});

		// Advances the name and code iterators together, restarting each at the end so they wrap
		// in step, then reloads the base price for the new type and rechecks it.
		typeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Button button = (Button) view;
				if (!typeNameIterator.hasNext()) {
					typeNameIterator = typeNames.iterator();
				}
				button.setText(typeNameIterator.next());
				
				if (!typeCodeIterator.hasNext()) {
					typeCodeIterator = typeCodes.iterator();
				}
				button.setTag(typeCodeIterator.next());
				
				updateBasePriceText();
				refreshCondition();
			}
		});

		signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Button button = (Button) arg0;
				// Normal mode cycles through signs, wrapping signIndex to 0 after the last one;
				// manual mode only toggles positive and negative.
				if (!manualEntry) {
					button.setText(signs.get(signIndex).toString());
					button.setTag(signs.get(signIndex));
					
					signIndex++;
					
					if (signIndex == signs.size())
						signIndex = 0;
				} else {
					if ((Integer)button.getTag() == 1) {
						button.setText(negativeLabel);
						button.setTag(0);
					} else {
						button.setText(positiveLabel);
						button.setTag(1);
					}
				}
				
				refreshCondition();
			}
		});

		// basePriceText is updated in both modes, but the result is recalculated only in manual
		// mode.
		basePriceInput.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				basePriceText = s.toString();
				
				if (manualEntry)
					recalculate();
			}
		});

		basePriceInput.clearFocus();
		// Gaining focus sets focusActive; an empty base price clears it again, even right after
		// focus is gained, and each branch rechecks the condition.
		basePriceInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean isFocused) {
				if (isFocused) {
					focusActive = true;
					refreshCondition();
				}
				if (basePriceText.length() == 0) {
					focusActive = false;
					refreshCondition();
				}
			}
		});

		noteInput.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				extraText = s.toString();				
			}
		});
		
		// Asks the open alert activity's panel to remove this row and recolor the rest; nothing
		// happens when no alert activity is set.
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (AppNavigator.alertActivity != null) {
					AppNavigator.alertActivity.alertPanel.removeContactOrCondition(ConditionView.this);
					AppNavigator.alertActivity.alertPanel.updateConditionColors();
				}
			}
		});
	}

	/**
	 * Returns true when the live price has not yet reached the base price in the sign's direction.
	 * Example with base 1.5 and price 1.5: LOWER fails, LOWER_EQUALS passes. showToast is not
	 * read.
	 */
	private boolean checkCondition(double price, boolean showToast, boolean highlight) {
		// For invalid price do not check, just return false
		if (Double.isNaN(price))
			return false;
		
		Sign sign = getSign();
		double basePrice;

		try {
			Double value = AlertEditor.parsePrice(basePriceText); 
			
			if (value == null)
				return false;
			
			basePrice = value;
		} catch (NumberFormatException e) {
			return false;
		}

		// Each case tests the negated comparison, so a NaN base price makes every comparison false
		// and the condition fails.
		switch (sign) {
		case LOWER:
			if (!(price >= basePrice)) {
				if (highlight)
					setPriceHighlight(false);
				
				return false;
			}
			break;
			
		case LOWER_EQUALS:
			if (!(price > basePrice)) {
				if (highlight)
					setPriceHighlight(false);
				
				return false;
			}
			break;

		case GREATER:
			if (!(price <= basePrice)) {
				if (highlight)
					setPriceHighlight(false);
				
				return false;
			}
			break;
			
		case GREATER_EQUALS:
			if (!(price < basePrice)) {
				if (highlight)
					setPriceHighlight(false);
				
				return false;
			}
			break;
			
		default:
			if (highlight)
				setPriceHighlight(false);
			
			return false;
		}	
		
		if (highlight)
			setPriceHighlight(true);
		
		return true;
	}

	/**
	 * Reports whether valueText parses as a double; empty text counts as not numeric.
	 */
	private boolean isValueNumeric() {
		try {
			Double.parseDouble(valueText);
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	/**
	 * In manual mode only a numeric value is required, and price, showToast and highlight are
	 * ignored.
	 */
	public boolean isConditionMet(double price, boolean showToast, boolean highlight) {
		return manualEntry ? isValueNumeric() : checkCondition(price, showToast, highlight);
	}

	@SuppressWarnings("unused")
	private void showToast(String message) {
		Toast.makeText(AppNavigator.appContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * true restores the input's normal style, and false applies the warning background.
	 */
	public void setPriceHighlight(boolean active) {
		if (active)
			basePriceInput.refreshStyle();
		else
			basePriceInput.setBackgroundResource(R.drawable.edit_text_entry_warning);
	}

	public int getTypeCode() {
		return (Integer) typeButton.getTag();
	}
	
	/**
	 * Returns the alert type label only when the selected code appears among the news items;
	 * otherwise returns "".
	 */
	public String getTypeName() {
		int typeCode = (Integer) typeButton.getTag();
		
		CodeMap codeMap = AppContext.getInstance().getSettings().getFieldCodes();
		for (LabeledCode item : AppContext.getInstance().getNewsItems())
			if (item.getCode() == typeCode) 
				return AlertConverter.getAlertTypeLabel(codeMap.toCode((short) typeCode));
		
		return "";
	}
	
	public Sign getSign() {
		return (Sign) signButton.getTag();
	}

	/**
	 * Returns NaN when parsing yields null or throws, so callers must test with Double.isNaN
	 * rather than ==.
	 */
	public double getBasePriceValue() {
		try {
			Double value = AlertEditor.parsePrice(basePriceText);
			
			if (value == null)
				return Double.NaN;
			else
				return value;
			
		} catch (NumberFormatException error) {}
		
		return Double.NaN;
	}

	public String getExtraText() {
		return extraText == null ? "" : extraText;
	}
	
	/**
	 * Sets the button directly, then advances both iterators typeIndex steps together with
	 * wrap-around; an unknown code gives -1, so neither iterator moves.
	 */
	public void selectType(int typeCode) {
		CodeMap codeMap = AppContext.getInstance().getSettings().getFieldCodes();
		typeButton.setText(AlertConverter.getAlertTypeLabel(codeMap.toCode((short) typeCode)));
		typeButton.setTag(typeCode);
		
		int typeIndex = typeCodes.indexOf(typeCode);
		if (typeIndex == typeCodes.lastElement()) {
			typeNameIterator = typeNames.iterator();
			typeCodeIterator = typeCodes.iterator();
		}
		
		for (int i = 0; i < typeIndex; i++) {
			if (!typeNameIterator.hasNext())
				typeNameIterator = typeNames.iterator();
			if (!typeCodeIterator.hasNext())
				typeCodeIterator = typeCodes.iterator();

			typeNameIterator.next();
			typeCodeIterator.next();
		}
	}
	
	/**
	 * A null sign defaults to ">=", and the tag is the Sign parsed from the symbol.
	 */
	public void setSign(String sign) {
		if (sign == null)
			sign = ">=";
		
		signButton.setText(sign);
		signButton.setTag(Sign.fromSymbol(sign));
		
		// Points at the sign after the chosen one. With four signs, choosing index 3 gives 4,
		// which wraps to 0; a sign missing from the list gives -1 + 1 = 0.
		signIndex = signs.indexOf(Sign.fromSymbol(sign)) + 1;
		if (signIndex == signs.size())
			signIndex = 0;
	}

	/**
	 * Despite the name, this writes the base price input, and its watcher then updates
	 * basePriceText.
	 */
	public void setValueText(String value) {
		basePriceInput.setText(value, TextView.BufferType.EDITABLE);
	}
    
	/**
	 * The note's watcher copies this text into extraText.
	 */
	public void setExtraText(String text) {
		noteInput.setText(text); 
	}
	
	/**
	 * Reports the note input's focus, not this view's own focus.
	 */
	@Override
	public boolean isFocused() {
		return noteInput.isFocused();
	}
	
	public void hideHelpView() {
		rootView.findViewById(R.id.condition_item_help_view).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Manual rows never match. Two rows whose base prices both fail to parse also never match,
	 * because NaN == NaN is false.
	 */
	public boolean isSameAs(ConditionView conditionView) {
		if (manualEntry)
			return false;
		
		boolean sameTypes = getTypeCode() == conditionView.getTypeCode();
		boolean sameSigns = getSign().equals(conditionView.getSign());
		boolean sameValues = getBasePriceValue() == conditionView.getBasePriceValue();
		
		return sameValues && sameTypes && sameSigns;
	}
	
	/**
	 * Skips the check when there is no data source or name source.
	 */
	private void refreshCondition() {
		if (dataSource == null || dataSource.getNameSource() == null)
			return;

		try {
			short typeCode = (short) getTypeCode();
			// Parses the current quote text for the selected type as the price and highlights the
			// base price field; an unparsable quote is ignored and the highlight is left
			// unchanged.
			checkCondition(Double.parseDouble(dataSource.getNameSource().getName(typeCode)), false, true);
		} catch (NumberFormatException e) {}
	}
}
