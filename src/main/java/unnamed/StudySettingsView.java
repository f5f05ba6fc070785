/*
 * Builds a scrolling settings form for one chart study: a delete icon and title, then a label,
 * seek bar and number field for each parameter, a label and color swatch for each series color,
 * and an optional option spinner. All widgets go into one RelativeLayout with consecutive ids
 * starting at 2, so each row's layout rules can point at the ids of the widgets built just before
 * it. Every listener writes straight into the study's params, colors or option and then calls
 * refreshStudy, which recomputes the study on the chart under the draw thread's holder lock and
 * wakes that thread. With no preference, the delete icon is hidden and the quote cache supplies
 * text and background colors.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.prefs.StudyPreference;
import com.veldefen.ui.views.HoloEditText;
import com.veldefen.ui.views.HoloSpinner;
import com.veldefen.ui.views.RoundedRectView;

import java.util.Vector;

import org.achartengine.study.AbstractStudy;

public class StudySettingsView {

	/**
	 * When null, the form stands outside a preference list: the delete icon is hidden and colors
	 * come from the quote cache.
	 */
	StudyPreference preference;
	/**
	 * When null, refreshStudy does nothing and seek bar ranges are not fitted to the chart's
	 * visible range.
	 */
	ChartView controller;
	AbstractStudy study;
	Context context;
	/**
	 * Holds only the name labels of parameter rows; buildView widens each to the widest of them.
	 */
	Vector<TextView> labelViews = new Vector<TextView>();

	public StudySettingsView(Context context, AbstractStudy study, StudyPreference preference, ChartView controller) {
		this.context = context;
		this.study = study;
		this.preference = preference;
		this.controller = controller;
	}

	public ScrollView buildView() {
		// Cleared so a rebuild does not keep labels from views built earlier.
		labelViews.clear();

		ScrollView scrollView = new ScrollView(context);
		if (preference == null) {
			scrollView.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		}
		RelativeLayout relativeLayout = new RelativeLayout(context);
		{
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (256 * BaseApplication.density),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeLayout.setLayoutParams(params);
			scrollView.addView(relativeLayout);
		}
		// Ids run 2 for the delete icon and 3 for the title, then three per parameter row and two
		// per color row, so a rule such as id - 1 always names a widget built just before.
		int id = 2;

		{
			ImageView areaList = new ImageView(context);
			RelativeLayout.LayoutParams nameLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			nameLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			nameLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			areaList.setLayoutParams(nameLp);
			areaList.setBackgroundResource(R.drawable.deleteIcon);

			areaList.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			areaList.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no preference the icon is hidden, so this guard only matters if the
					// view is shown anyway.
					if (preference != null) {
						preference.category.removePreference(preference);
					}
				}
			});
			areaList.setId(id++);
			if (preference == null) {
				areaList.setVisibility(View.GONE);
			}
			relativeLayout.addView(areaList);
		}
		{
			TextView nameLabel = new TextView(context);
			if (BaseApplication.regularTypeface != null) {
				nameLabel.setTypeface(BaseApplication.regularTypeface);
			}
			RelativeLayout.LayoutParams nameLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			nameLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nameLp.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
			nameLp.topMargin = (int) (15 * BaseApplication.density);
			nameLabel.setLayoutParams(nameLp);
			// The title reads the prefix alone, or "prefix (suffix)" when the suffix is not empty.
			if (study.suffix.length() > 0) {
				nameLabel.setText(study.prefix + " (" + study.suffix + ")");
			} else {
				nameLabel.setText(study.prefix);
			}
			nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// id is not advanced here; addInputRow pre-increments, so the first parameter label
			// gets id 4.
			nameLabel.setId(id);
			if (preference == null) {
				nameLabel.setTextColor(AppNavigator.getQuoteCache().padding());
			}
			relativeLayout.addView(nameLabel);
		}

		if (study != null && study.names != null) {
			for (int i = 0; i < study.names.length; i++) {
				// Starting from 3, the first row gets label 4, seek bar 5 and editor 6 and returns
				// 6; each later row continues from the editor id returned.
				id = addInputRow(context, relativeLayout, id, i);
			}
		}
		for (int i = 0; i < study.colors.length; i++) {
			// id + 1 starts each color row past the last used id; after editor 6 the label gets 7
			// and the swatch 8, which is returned.
			id = addColorRow(context, relativeLayout, id + 1, i);
		}

		// set all same width
		int maxWidth = 0;
		int width;
		for (TextView textView : labelViews) {
			// Unspecified specs give each label its natural width, so after all take the largest,
			// the seek bars beside them start in one column.
			textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			width = textView.getMeasuredWidth();
			if (maxWidth < width) {
				maxWidth = width;
			}
			if (BaseApplication.regularTypeface != null) {
				textView.setTypeface(BaseApplication.regularTypeface);
			}
		}
		for (TextView textView : labelViews) {
			textView.setMinWidth(maxWidth);
		}

		// Placed below the last used id, the spinner row sits under the final color row, or under
		// the last parameter row if there are no colors.
		addSpinnerRow(context, relativeLayout, id);
		int padding = (int) (12 * BaseApplication.density);
		scrollView.setPadding(0, 0, padding, padding);
		return scrollView;
	}

	/**
	 * Adds a label at id and a swatch at id + 1 and returns id + 1. For the first row, id - 2 and
	 * id - 1 are the last seek bar and editor (or the delete icon and title when there are no
	 * parameters); for later rows they are the previous label and swatch, so labels stack in one
	 * column and swatches in another.
	 */
	protected int addColorRow(final Context context, final RelativeLayout layout, final int id, final int index) {
		{
			TextView colorLabel = new TextView(context);
			if (BaseApplication.regularTypeface != null) {
				colorLabel.setTypeface(BaseApplication.regularTypeface);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_LEFT, id - 2);
			lp.addRule(RelativeLayout.BELOW, id - 1);

			// Only the first label gets margins; later labels align left with it and so share its
			// indent.
			if (index == 0) {
				lp.leftMargin = (int) (12 * BaseApplication.density);
				lp.topMargin = (int) (5 * BaseApplication.density);
			}
			colorLabel.setGravity(Gravity.CENTER_VERTICAL);
			colorLabel.setLayoutParams(lp);
			// seriesNames is read with the same index as colors, so it needs at least as many
			// entries.
			colorLabel.setText(study.seriesNames[index]);
			colorLabel.setId(id);
			if (preference == null) {
				colorLabel.setTextColor(AppNavigator.getQuoteCache().padding());
			}
			layout.addView(colorLabel);
		}

		{
			final RoundedRectView rect = new RoundedRectView(context);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					(int) (32 * BaseApplication.density), (int) (32 * BaseApplication.density));
			lp2.addRule(RelativeLayout.ALIGN_RIGHT, id - 1);
			lp2.addRule(RelativeLayout.ALIGN_TOP, id);
			lp2.bottomMargin = (int) (3 * BaseApplication.density);
			lp2.topMargin = (int) (3 * BaseApplication.density);

			rect.setLayoutParams(lp2);
			rect.setFillColor(study.colors[index]);
			final RoundedRectView colorview = rect;
			rect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The picker opens on the color stored now, which reflects earlier picks
					// rather than the build-time color.
					int intialColor = study.colors[index];
					final ColorPickerDialog dialog = new ColorPickerDialog(context, intialColor,
							new ColorPickerDialog.ColorPickerListener() {

								@Override
								public void onColorSelected(ColorPickerDialog dialog, int color) {
									colorview.setFillColor(color);
									// Storing into the study's array keeps the choice for the next
									// recompute and the next build.
									study.colors[index] = color;
									refreshStudy(controller);
								}

								@Override
								public void onCancel(ColorPickerDialog dialog) {

								}
							});
					dialog.show();
				}
			});
			rect.setId(id + 1);
			layout.addView(rect);
		}
		return id + 1;
	}

	/**
	 * Adds a name label at id + 1, a seek bar at id + 2 and a value editor at id + 3 and returns
	 * id + 3; the label sits below id, the title or the previous row's editor.
	 */
	protected int addInputRow(Context context, RelativeLayout layout, int id, int index) {

		layout.addView(createNameLabel(context, ++id, index));
		SeekBar seekBar = createSeekBar(context, ++id, index);
		layout.addView(seekBar);
		// value editor
		{
			HoloEditText valueEditor = createValueEditor(context, ++id, index);
			layout.addView(valueEditor);
			linkSeekBarAndEditor(seekBar, valueEditor);
		}
		return id;
	}

	/**
	 * Drags update params and the editor, typing only flags out-of-range text, and focus change or
	 * an editor action clamps the typed value, stores it and moves the thumb. Each listener reads
	 * the parameter index from the seek bar's tag.
	 */
	private void linkSeekBarAndEditor(final SeekBar seekBar, final HoloEditText editor) {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar chartPaddingSeekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar chartPaddingSeekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar chartPaddingSeekBar, int value, boolean fromUser) {
				double progressD = value;
				double progressD2 = value;

				int index = (Integer) seekBar.getTag();
				int precision = study.getPrecision(index);
				boolean isLogScale = isLogScale(index);
				// set some value if progress exceed seekBar max value
				int newMax = 0;
				int oldMax;

				if (isLogScale) {
					// A MACD study's bars hold the raw value, so no decimal scaling applies.
					precision = 0;
				}
				// oldMax is the full allowed range in progress units, e.g. maxValues 50 with
				// precision 1 gives 500.
				oldMax = (int) study.maxValues[index];
				if (precision != 0) {
					double d = oldMax * Math.pow(10, precision);
					oldMax = (int) d;
				}
				int max = chartPaddingSeekBar.getMax();
				int maxRange = max * 7 / 8;
				// When the bar was narrowed and the user drags past 7/8 of it, the bar widens to
				// the full range; e.g. max 30 of 100: progress 27 exceeds 26, so the max becomes
				// 100.
				if (max != oldMax && fromUser) {

					if ((int) progressD > maxRange) {
						newMax = oldMax;
						chartPaddingSeekBar.setMax(newMax);
					}
				}
				// Progress holds value × 10^precision; with precision 1, progress 125 means 12.5.
				if (precision == 0) {
					progressD2 = progressD;
				} else {
					progressD2 = progressD / Math.pow(10, precision);
				}

				// The real value is held between precisionValues and maxValues, e.g. 130.0 with
				// maxValues 100 becomes 100.
				if (progressD2 > study.maxValues[index]) {
					progressD2 = study.maxValues[index];
				} else if (progressD2 < study.precisionValues[index]) {
					progressD2 = study.precisionValues[index];
				}

				// The raw progress is checked against the same bounds; it is only stored when
				// precision is 0, where it equals the real value.
				if (progressD > study.maxValues[index]) {
					progressD = study.maxValues[index];
				} else if (progressD < study.precisionValues[index]) {
					progressD = study.precisionValues[index];
				}
				if (study.params[index] > study.maxValues[index]) {
					study.params[index] = study.maxValues[index];
				}

				// after raising the max only move the thumb, otherwise store the user's value
				if (newMax != 0) {
					if (precision == 0) {
						progressD = progressD2;
					} else {
						progressD = progressD2 * Math.pow(10, precision);
					}
					chartPaddingSeekBar.setProgress((int) progressD);
				} else {
					// setProgress calls from code arrive with fromUser false and leave params and
					// the editor untouched.
					if (fromUser) {
						if (precision == 0) {
							study.params[index] = progressD;
						} else {
							study.params[index] = progressD2;
						}

						// Setting the text runs afterTextChanged, which updates the editor's error
						// background.
						editor.setText(precision == 0 ? Integer.toString((int) progressD) : String.valueOf(progressD2));

					}
				}
				// Runs on every progress change, including ones made from code, so the chart
				// follows each thumb move.
				refreshStudy(controller);

			}
		});

		editor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable input) {
				try {
					String newText = input.toString();
					int index = (Integer) seekBar.getTag();
					double newValue;
					if (newText.length() > 0) {
						newValue = Double.parseDouble(newText);
					} else {
						newValue = 0;
					}

					// Only the background changes here; params are written on focus change or
					// editor action. Empty text counts as 0, and text that fails to parse lands in
					// the catch with the background unchanged.
					if (newValue > study.maxValues[index] || newValue < study.precisionValues[index]) {
						editor.setBackgroundResource(R.drawable.editTextErrorBackground);
					} else {
						editor.setBackgroundResource(R.drawable.editTextBackground);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// edit text for on focus change listener
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					// Runs when focus is gained as well as lost, so entering the field also
					// re-applies its text.
					String newText = ((EditText) v).getText().toString();
					int index = (Integer) seekBar.getTag();
					double newValue;
					if (newText.length() == 0) {
						newValue = 0;
					} else {
						newValue = Double.parseDouble(newText);
					}
					study.params[index] = newValue;
					int precision = study.getPrecision(index);

					if (newValue > study.maxValues[index]) {
						study.params[index] = study.maxValues[index];
					}
					if (newValue < study.precisionValues[index]) {
						study.params[index] = study.precisionValues[index];
					}
					if (study.params[index] > study.maxValues[index]) {
						study.params[index] = study.maxValues[index];
					}
					// The editor is rewritten only when clamping changed the value, e.g. typing
					// 150 with maxValues 100 shows 100.0.
					if (study.params[index] != newValue) {
						editor.setText(String.valueOf(study.params[index]));
					}
					boolean isLogScale = isLogScale(index);
					// The bar's max is not changed here, so a value above the current max leaves
					// the thumb at the bar's end.
					if (precision == 0 || isLogScale) {
						// If this changes the progress, onProgressChanged runs with fromUser false
						// and refreshes again.
						seekBar.setProgress((int) study.params[index]);
					} else {
						seekBar.setProgress((int) (study.params[index] * Math.pow(10, precision)));
					}
					refreshStudy(controller);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					String newText = ((EditText) v).getText().toString();
					int index = (Integer) seekBar.getTag();
					double newValue;
					// Empty text stores 0, which the lower-bound check below then raises to
					// precisionValues.
					newValue = newText.length() == 0 ? 0 : Double.parseDouble(newText);
					study.params[index] = newValue;
					int precision = study.getPrecision(index);

					if (newValue > study.maxValues[index]) {
						study.params[index] = study.maxValues[index];
					}
					if (newValue < study.precisionValues[index]) {
						study.params[index] = study.precisionValues[index];
					}

					if (study.params[index] > study.maxValues[index]) {
						study.params[index] = study.maxValues[index];
					}

					if (study.params[index] != newValue) {
						editor.setText(String.valueOf(study.params[index]));
					}

					{
						// adjust the seekbar max to the entered value
						int oldMax = (int) study.maxValues[index];
						// Without a chart the max is cut to the first tenth of maxValues above the
						// typed value, e.g. maxValues 100 and 23 give 30; a value at or above
						// maxValues keeps the full max.
						if (controller == null) {
							for (int i = 1; i <= 10; i++) {
								if (newValue < oldMax * i / 10) {
									oldMax = oldMax * i / 10;
									break;
								}
							}
						} else {
							MainChart chart = (MainChart) controller.getChart();
							// With a chart the max is the visible range width, e.g. 50 for 10..60,
							// widened to the next tenth of maxValues above the value when the
							// value exceeds it, and capped at maxValues.
							int defaultWidth = chart.range.maxVisible - chart.range.minVisible;
							int max;
							if (defaultWidth < study.params[index]) {
								for (int i = 1; i <= 10; i++) {
									if (study.params[index] < oldMax * i / 10) {
										defaultWidth = oldMax * i / 10;
										break;
									}
								}
							}
							max = Math.min(oldMax, defaultWidth);
							oldMax = max;
						}

						// Scaling to progress units comes after the range choice, e.g. 30 with
						// precision 2 gives a max of 3000.
						if (precision != 0 && !isLogScale(index)) {
							double d = oldMax * Math.pow(10, precision);
							oldMax = (int) d;
						}
						int max = oldMax;
						seekBar.setMax(max);
					}
					{

						boolean isLogScale = isLogScale(index);
						if (precision == 0 || isLogScale) {
							seekBar.setProgress((int) study.params[index]);
						} else {
							seekBar.setProgress((int) (study.params[index] * Math.pow(10, precision)));
						}
						refreshStudy(controller);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning false leaves the keyboard's default handling of the action in place.
				return false;
			}
		});
	}

	protected HoloEditText createValueEditor(Context context, int id, int index) {
		int precision = study.getPrecision(index);
		HoloEditText valueEditor = new HoloEditText(context);
		if (BaseApplication.regularTypeface != null) {
			valueEditor.setTypeface(BaseApplication.regularTypeface);
		}
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_BOTTOM, id - 1);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		valueEditor.setTextColor(Color.WHITE);
		// Decimal input is allowed only where study.hasPrecision(index) is true; otherwise only whole
		// numbers can be typed.
		valueEditor.setInputType(study.hasPrecision(index) ? InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
		valueEditor.setLayoutParams(lp2);
		// Whole-number parameters show without a decimal part, e.g. 14.0 shows as 14.
		valueEditor.setText(precision == 0 ? Integer.toString((int) study.params[index]) : String
				.valueOf(study.params[index]));
		valueEditor.setEms(3);
		valueEditor.setSingleLine();
		valueEditor.setId(id);
		if (preference == null) {
			valueEditor.setTextColor(AppNavigator.getQuoteCache().padding());
		} else {
			// The same background that afterTextChanged restores once the text is back in range.
			valueEditor.setBackgroundResource(R.drawable.editTextBackground);
		}
		return valueEditor;
	}

	protected TextView createNameLabel(Context context, int id, int index) {
		TextView label = new TextView(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The label aligns left with its row's seek bar at id + 1 and sits below the widget at id
		// - 1.
		lp.addRule(RelativeLayout.ALIGN_LEFT, id + 1);
		lp.leftMargin = (int) (12 * BaseApplication.density);
		lp.addRule(RelativeLayout.BELOW, id - 1);

		label.setLayoutParams(lp);
		label.setMaxEms(10);
		label.setText(study.names[index]);
		label.setId(id);
		if (preference == null) {
			label.setTextColor(AppNavigator.getQuoteCache().padding());
		}
		labelViews.add(label);
		return label;
	}

	protected SeekBar createSeekBar(Context context, int id, int index) {
		final int precision = study.getPrecision(index);
		boolean isLogScale = isLogScale(index);

		SeekBar seekBar = new SeekBar(context);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.LEFT_OF, id + 1);
		lp2.addRule(RelativeLayout.BELOW, id - 1);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		seekBar.setLayoutParams(lp2);
		seekBar.setPadding((int) (15 * BaseApplication.density), 0, 0, 0);
		// Without a chart the max shrinks to the first tenth of maxValues above the current value,
		// e.g. 100 and 23 give 30; integer math multiplies before dividing. onProgressChanged
		// widens it again past 7/8.
		int max = (int) study.maxValues[index];
		int current = (int) study.params[index];
		{
			if (controller == null) {
				for (int i = 1; i <= 10; i++) {
					if (current < max * i / 10) {
						max = max * i / 10;
						break;
					}
				}
			} else {
				// With a chart, max 200, visible width 50 and value 30 give 50; value 120 exceeds
				// the width, which becomes 140, so the max is 140.
				MainChart chart = (MainChart) controller.getChart();
				int defaultWidth = chart.range.maxVisible - chart.range.minVisible;
				if (defaultWidth < current) {
					for (int i = 1; i <= 10; i++) {
						if (current < max * i / 10) {
							defaultWidth = max * i / 10;
							break;
						}
					}
				}
				max = Math.min(max, defaultWidth);
			}

		}

		// MACD bars use raw values; others scale by 10^precision, e.g. max 50 with precision 2
		// becomes 5000.
		if (isLogScale) {

			seekBar.setMax(max);
			seekBar.setProgress((int) study.params[index]);

		} else {
			if (precision != 0) {
				double result = max * Math.pow(10, precision);
				max = (int) result;
			}
			seekBar.setMax(max);
			seekBar.setProgress(precision == 0 ? (int) study.params[index] : (int) (study.params[index]
					* Math.pow(10, precision)));
		}

		seekBar.setProgressDrawable(BaseApplication.resources.getDrawable(R.drawable.seekBarProgress));
		seekBar.setThumb(BaseApplication.resources.getDrawable(R.drawable.seekBarThumb));
		// The tag carries the parameter index that every listener in linkSeekBarAndEditor reads
		// back.
		seekBar.setTag(index);
		seekBar.setId(id);
		return seekBar;
	}

	/**
	 * The spinner never opens its own drop-down: its touch listener takes down and up events and
	 * shows a CustomDialog built on the same adapter.
	 */
	protected HoloSpinner createSpinner(Context context, int id) {
		final String[] items = study.option.labels;
		final HoloSpinner spinner = new HoloSpinner(context);
		final CustomDialog dialog = new CustomDialog(context);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
				android.R.layout.simple_list_item_single_choice, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view;
				// getView serves both the spinner face and the dialog list, told apart by whether
				// the dialog is showing: the face uses the right-aligned spinnerItem layout, the
				// dialog a single-choice row in the dialog text color.
				if (!dialog.isShowing()) {
					view = ((LayoutInflater) (getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.spinnerItem, parent, false);
					TextView textView = (TextView) view;
					textView.setText(getItem(position));
					if (BaseApplication.regularTypeface != null) {
						textView.setTypeface(BaseApplication.regularTypeface);
					}
					if (preference == null) {
						textView.setTextColor(AppNavigator.getQuoteCache().padding());
					} else {
						textView.setTypeface(Typeface.DEFAULT);
					}
					textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				} else {
					view = ((LayoutInflater) (getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
					TextView textView = (TextView) (view.findViewById(android.R.id.text1));
					textView.setText(getItem(position));
					textView.setTextColor(BaseApplication.resources.getColor(R.color.dialogItemText));
					if (BaseApplication.regularTypeface != null) {
						textView.setTypeface(BaseApplication.regularTypeface);
					}
				}

				return view;
			}

		};
		dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// setSelection fires onItemSelected, which stores the choice in study.option and
				// refreshes the chart.
				spinner.setSelection(which);
			}
		});
		dialog.setCheckedItem(spinner.getSelectedItemPosition());
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions map to option ids through option.ids, so labels and ids must be in the
				// same order.
				study.option.selectId(study.option.ids[position]);
				refreshStudy(controller);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		spinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A cancelled touch clears the pressed state without opening the dialog.
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					spinner.setPressed(false);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					spinner.setPressed(false);
					// The checked row is set on every open, so the dialog marks the current
					// selection.
					dialog.setCheckedItem(spinner.getSelectedItemPosition());
					dialog.show();
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					spinner.setPressed(true);
					return true;
				}
				return false;
			}
		});
		spinner.setId(id);
		// The spinner starts on the option's current id.
		spinner.setSelection(study.option.indexOfId());
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The spinner sits level with its label at id - 1 and to its right.
		lp2.addRule(RelativeLayout.ALIGN_TOP, id - 1);
		lp2.addRule(RelativeLayout.RIGHT_OF, id - 1);
		spinner.setLayoutParams(lp2);
		return spinner;
	}

	/**
	 * Adds the option label at id + 1 below id and the spinner at id + 2, returning id + 2; with
	 * no option it adds nothing and returns id.
	 */
	private int addSpinnerRow(Context context, RelativeLayout relativeLayout, int id) {
		if (study.option == null) {
			return id;
		} else {
			TextView spinnerNameLabel = new TextView(context);
			if (BaseApplication.regularTypeface != null) {
				spinnerNameLabel.setTypeface(BaseApplication.regularTypeface);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			lp.addRule(RelativeLayout.BELOW, id);
			lp.leftMargin = (int) (12 * BaseApplication.density);
			spinnerNameLabel.setGravity(Gravity.CENTER_VERTICAL);
			spinnerNameLabel.setLayoutParams(lp);
			spinnerNameLabel.setText(study.option.name);
			spinnerNameLabel.setId(id + 1);
			if (preference == null) {
				spinnerNameLabel.setTextColor(AppNavigator.getQuoteCache().padding());
			}
			id++;
			relativeLayout.addView(spinnerNameLabel);
		}
		relativeLayout.addView(createSpinner(context, ++id));
		return id;
	}

	private void refreshStudy(final ChartView controller2) {
		// With no chart there is nothing to recompute.
		if (controller2 == null) {
			return;
		}
		// The recompute holds the draw thread's holder lock, so it never runs alongside other code
		// synchronized on that holder; the draw thread is woken after the lock is released.
		synchronized (controller2.drawThread.holder) {
			((MainChart) controller2.getChart()).studyManager.recomputeStudy(study);
		}
		controller2.notifyDrawThread();
	}

	public boolean isLogScale(int index) {
		// index is not used: every parameter of a MacdStudy counts as log scale, and no parameter
		// of any other study does.
		return study instanceof MacdStudy ? true : false;
	}
}
