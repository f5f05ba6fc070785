/*
 * Shows a list of chart line kinds grouped under header rows and returns the line the user sets up
 * to the calling screen. lineTypes and lineLabelIds are parallel arrays read by list position, so
 * they must keep the same length and order. Tapping a non-header row builds a line object from its
 * type code and opens a dialog whose settings view edits that object. OK puts the object and the
 * caller's fragId into the result and finishes. If the price scale is -1 when the screen is
 * created, the default activity opens instead.
 */
package com.veldefen.ui.chart.line;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.Line;
import org.achartengine.model.LineFibonacci;
import org.achartengine.model.LineHorizontal;

import unnamed.AppNavigator;
import unnamed.AppContext;
import unnamed.AlertListView;
import unnamed.CustomDialog;
import unnamed.FibonacciSettingsView;
import unnamed.PopupMenuItem;
import unnamed.R;

public class LinesActivity extends BaseActivity {

	// negative entries are section headers
	static public int lineTypes[] = {
			-1,
			4,
			5,
			-2,
			6,
			7,
			8,
			9,
			10
	};

	// label string resource for each entry of lineTypes
	static public int lineLabelIds[] = {
			R.string.linesHeader,
			R.string.lineLabel,
			R.string.horizontalLineLabel,
			R.string.fibonacciHeader,
			R.string.fibonacci6Label,
			R.string.fibonacci7Label,
			R.string.fibonacci8Label,
			R.string.fibonacci9Label,
			R.string.fibonacci10Label
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A price scale of -1 sends the user to the default activity; returning right after
		// finish() skips all the setup below.
		if (AppContext.getInstance().getPriceScale() == -1) {
			Intent intent = new Intent().setClass(this, getAppInstance().getDefaultActivityClass());
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.linesLayout);

		// styling
		View content = findViewById(R.id.content);
		// The list's cache colour hint uses the same colour as the background so rows do not flash
		// another colour while scrolling.
		content.setBackgroundColor(AppNavigator.getQuoteCache().startColor());

		ListView listView = (ListView)findViewById(R.id.list);
		listView.setCacheColorHint(AppNavigator.getQuoteCache().startColor());

		BaseAdapter baseAdapter = new BaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are built in code rather than inflated, so both header and normal styling
				// must be set on every call.
				int lineType = lineTypes[position];
				TextView tv = null;
				if (convertView == null) {
					tv = new TextView(LinesActivity.this);
					tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(40.0f * BaseApplication.density)));
					tv.setMinHeight((int)(35.0f * BaseApplication.density));
					tv.setTextColor(AppNavigator.getQuoteCache().padding());
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
					tv.setPadding(5, 5, 5, 5);
					if (BaseApplication.regularTypeface != null)
						tv.setTypeface(BaseApplication.regularTypeface);
					convertView = tv;
				}
				else
					tv = (TextView)convertView;
				// Header rows get the theme's header colours when shadowSpread is non-zero, and a
				// dark divider drawable otherwise.
				if (lineType < 0) {
					if (AppNavigator.getQuoteCache().shadowSpread() != 0) {
						tv.setBackgroundColor(AppNavigator.getQuoteCache().shadowSpread());
						tv.setTextColor(AppNavigator.getQuoteCache().shadowAlpha());
					}
					else
						tv.setBackgroundResource(android.R.drawable.divider_horizontal_dark);
					tv.setMinHeight(0);								// clear on reusing
					tv.getLayoutParams().height = AbsListView.LayoutParams.WRAP_CONTENT;
				}
				else {
					// A recycled header view may arrive here, so its background and text colour
					// are reset to the normal row look.
					tv.setBackgroundResource(0);
					tv.setTextColor(AppNavigator.getQuoteCache().padding());
					tv.setMinHeight((int)(35.0f * BaseApplication.density));		// clear on reusing
					tv.getLayoutParams().height = (int)(40.0f * BaseApplication.density);
				}
				// lineLabelIds must have an entry for every index of lineTypes, or this throws for
				// the last rows.
				tv.setText(lineLabelIds[position]);
				return tv;
			}

			// The id is the line type code, so header rows report negative ids.
			public long getItemId(int position) {
				return lineTypes[position];
			}

			public Object getItem(int position) {
				return lineTypes[position];
			}

			public int getCount() {
				return lineTypes.length;
			}
		};
		listView.setAdapter(baseAdapter);
		AlertListView.styleSelector(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
									View view,
									int position,
									long id) {
				int lineType = lineTypes[position];
				// Header rows are not selectable and do nothing on tap.
				if (lineType < 0)
					return;

				// Type 4 gives a plain Line, 5 a LineHorizontal, and 6 to 10 a LineFibonacci built
				// with that code. For example, position 4 reads lineTypes[4] = 6 and creates
				// LineFibonacci(6). Any other code falls back to a plain Line.
				Line line = null;
				if (lineType == 4)
					line = new Line();
				else if (lineType == 6
						|| lineType == 7
						|| lineType == 8
						|| lineType == 9
						|| lineType == 10)
					line = new LineFibonacci(lineType);
				else if (lineType == 5)
					line = new LineHorizontal();
				else
					line = new Line();

				// A final copy lets the OK listener return the same object the settings view has
				// edited.
				final Line chosen = line;

				CustomDialog dialog = new CustomDialog(LinesActivity.this);
				dialog.setTitle(lineLabelIds[position]);
				// The settings view works on chosen, so the user's edits are stored in the object
				// that OK sends back.
				FibonacciSettingsView fsv = new FibonacciSettingsView(LinesActivity.this, chosen, null);
				View view2 = fsv.buildView();

				dialog.setContentViewWithMargins(view2, 0, 0, 0, 0);

				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						BaseApplication.resources.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int dx) {
								Intent intent = new Intent();
								intent.putExtra("com.veldefen.chart.LINE_SERIALIZED", chosen);
								// The caller's fragId is echoed back, with 0 when none was given,
								// so the caller can tell which part of its screen asked.
								intent.putExtra("fragId", getIntent().getIntExtra("fragId", 0));
								setResult(RESULT_OK, intent);
								LinesActivity.this.finish();
							}
						}
				);
				// Cancel only closes the dialog; the list stays open for another choice.
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						BaseApplication.resources.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int dx) {
							}
						}
				);
				dialog.show();

				// let the dialog take focus and show the soft keyboard
				dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
								WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				);
			}
		});

		loadLineList();
	}

		/**
		 * Sets up the action bar with an empty menu list and the lines title.
		 */
		private void loadLineList() {
			setupActionBar(newEmptyList(), 14, getString(R.string.linesTitle));
		}

		private List<PopupMenuItem> newEmptyList() {
			List<PopupMenuItem> list = new ArrayList<PopupMenuItem>(0);
			return list;
		}

	/**
	 * Going up just closes this screen without setting a result.
	 */
	@Override
	public void goUp(View anchorView) {
		finish();
	}
}
