/*
 * Lists every study type by label, with a search box that filters the list, and returns the chosen
 * study to the calling screen as a bundle. The label list is built once into a static field and
 * reused by later instances. When started from preferences, a tap returns the study with its
 * default settings at once. Otherwise a dialog shows the study's own settings view; OK pushes
 * pending edits into the study, builds its cached name and returns it with the caller's fragId.
 * The menu key toggles a popup that opens the preferences screen.
 */
package com.veldefen.ui.chart.study;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.achartengine.study.AbstractStudy;

import unnamed.AppNavigator;
import unnamed.AppContext;
import unnamed.AlertListView;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.GridPopup;
import unnamed.PopupMenuItem;
import unnamed.R;

public class StudyActivity extends BaseActivity {

	/**
	 * Kept so a second menu request can close the popup that is already showing.
	 */
	GridPopup verticalMenuPopup;
	private View menuAnchor;

	/**
	 * Static, so the sorted labels are built on the first create and reused by every later
	 * instance in the process.
	 */
	private static List<StudyItem> studyItems = null;
	/**
	 * Holds the last search text that was applied to the adapter's filter.
	 */
	private String filterText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same guard as the lines screen: with no price scale, open the default activity and stop
		// setting up here.
		if (AppContext.getInstance().getPriceScale() == -1) {
			Intent intent = new Intent().setClass(this, getAppInstance().getDefaultActivityClass());
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.studyLayout);

		initActionBarState();

		// When true, a tap returns the study at once without a settings dialog.
		final boolean fromPrefs = getIntent().getBooleanExtra("com.veldefen.from_prefs", false);

		// the colours:
		View content = findViewById(R.id.content);
		content.setBackgroundColor(AppNavigator.getQuoteCache().startColor());

		final EditText search = (EditText)findViewById(R.id.search);
		search.setVisibility(View.VISIBLE);
		View searchDiv = findViewById(R.id.searchDivider);
		// The search divider is fixed at 1dp, scaled by screen density.
		searchDiv.getLayoutParams().height = (int)(1.0f * BaseApplication.density);

		TextView nameHeaderView = (TextView)findViewById(R.id.nameHeader);
		nameHeaderView.setText("");

		View bottomDiv = findViewById(R.id.bottomDivider);

		Drawable bottomBgDrawable = DrawableUtils.createAccentGradient(false);
		bottomDiv.setBackgroundDrawable(bottomBgDrawable);

		menuAnchor = findViewById(R.id.menuAnchor);

		final ListView listView = (ListView)findViewById(R.id.list);

		listView.setCacheColorHint(AppNavigator.getQuoteCache().startColor());

		if (studyItems == null) {
			studyItems = new ArrayList<StudyItem>();

			for (int studyId : AbstractStudy.studyIds) {
				AbstractStudy study = AbstractStudy.createStudyByType(studyId);
				// A study with prefix P and suffix S is labelled "P(S)"; an empty suffix leaves
				// just P.
				if (study.suffix.length() > 0)
					studyItems.add(new StudyItem(studyId, new String(study.prefix + "(" + study.suffix + ")")));
				else
					studyItems.add(new StudyItem(studyId, new String(study.prefix)));
			}

			// sort
			Collections.sort(studyItems);
		}

		// getView is overridden and builds rows in code, so the resource id 0 is never inflated.
		// The adapter's built-in filter matches items by their toString(), which is the label.
		final ArrayAdapter<StudyItem> adapter = new ArrayAdapter<StudyItem>(this, 0, studyItems) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView tv = null;
					if (convertView == null) {
						tv = new TextView(StudyActivity.this);
						tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
								(int) (40.0f * BaseApplication.density)));
						tv.setMinHeight((int) (35.0f * BaseApplication.density));
						tv.setTextColor(AppNavigator.getQuoteCache().padding());
						tv.setGravity(Gravity.CENTER_VERTICAL);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
						tv.setPadding(5, 5, 5, 5);
						tv.setId(android.R.id.text1);
						if (BaseApplication.regularTypeface != null)
							tv.setTypeface(BaseApplication.regularTypeface);
						convertView = tv;
					} else
						tv = (TextView) convertView;
					// getItem reads the adapter's current, possibly filtered data, so the text
					// always matches the visible position.
					StudyItem item = getItem(position);
					tv.setText(item.label);
					return convertView;
				}
			};

		listView.setAdapter(adapter);
		AlertListView.styleSelector(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
									View view,
									int position,
									long id) {
				// The study id comes from the adapter rather than studyItems, so taps stay correct
				// while a filter is active, and each tap creates a new study object.
				final AbstractStudy study = AbstractStudy.createStudyByType(adapter.getItem(position).studyId);

				if (fromPrefs) {
					Intent intent = new Intent();

					intent.putExtra("com.veldefen.chart.STUDY_SERIALIZED", study.toBundle());
					intent.putExtra("fragId", getIntent().getIntExtra("fragId", 0));

					setResult(RESULT_OK, intent);
					StudyActivity.this.finish();
					return;
				}


				CustomDialog dialog = new CustomDialog(StudyActivity.this);
				dialog.setTitle(R.string.studySettingsTitle);

				// The dialog's fields come from the study's own view builder and edit that study.
				final ViewGroup group = study.createView(StudyActivity.this, study, null);

				dialog.setContentViewWithMargins(group, 0, 0, 0, 0);


				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						BaseApplication.resources.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int dx) {
								// commit pending edits of the parameter fields
								ViewGroup gg = (ViewGroup) group.getChildAt(0);
								for (int i = 0; i < gg.getChildCount(); i++) {
									View vv = gg.getChildAt(i);
									if (vv instanceof EditText) {
										EditText ett = (EditText) vv;
										ett.getOnFocusChangeListener().onFocusChange(vv, ett.hasFocus());
									}
								}
								// ready to save name
								int paramNo = 0;
								String params = new String();
								if (study.params != null) {
									for (double d : study.params) {
										if (study.getPrecision(paramNo) == 0)
											params += (int) d + ";";
										else
											params += d + ";";
										++paramNo;
									}
								}
								if (params.length() > 0)
									params = params.substring(0, params.length() - 1);

								// With no params the cached name is just the prefix.
								study.cachedName = study.prefix + params;


								Intent intent = new Intent();
								intent.putExtra("com.veldefen.chart.STUDY_SERIALIZED", study.toBundle());
								intent.putExtra("fragId", getIntent().getIntExtra("fragId", 0));

								setResult(RESULT_OK, intent);
								StudyActivity.this.finish();
							}
						}
				);
				// Cancel only closes the dialog and leaves the list open.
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

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				filterText = editable.toString();
				adapter.getFilter().filter(filterText);
			}
		});

	}

	private void initActionBarState() {
		// As on the lines screen, the action bar gets no menu items.
		setupActionBar(new ArrayList<PopupMenuItem>(0), 14, getString(R.string.toolbarPrimaryAction));
	}

	@Override
	public void goUp(View anchorView) {
		finish();
	}

	/**
	 * Calling this while the popup is showing closes it, so the menu key acts as a toggle.
	 * Otherwise it builds a new popup holding one preferences entry.
	 */
	public void verticalMenu(View anchorView) {
		if (verticalMenuPopup != null && verticalMenuPopup.isShowing()) {
			verticalMenuPopup.dismiss();
			return;
		}
		verticalMenuPopup = new GridPopup(this, anchorView);

		ArrayList<PopupMenuItem> actions = new ArrayList<PopupMenuItem>();
		actions.add(new PopupMenuItem(getResources().getString(R.string.preferences),
				new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(StudyActivity.this, AppPreferences.class);
						startActivity(intent);
						// The preferences screen opens with a custom enter animation and no exit
						// animation for this screen.
						overridePendingTransition(R.anim.enterAnimation, 0);
					}
				}
		));
		verticalMenuPopup.putItems(actions, 0);

		verticalMenuPopup.show();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only handled once menuAnchor has been found in onCreate. A canceled key release is
		// passed on to the base class, and a handled one returns true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_MENU && menuAnchor != null) {
			if ((event.getFlags() & KeyEvent.FLAG_CANCELED) != KeyEvent.FLAG_CANCELED) {
				verticalMenu(menuAnchor);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}


	/**
	 * Pairs a study id with its display label. compareTo casts its argument, so comparing with
	 * anything but a StudyItem throws ClassCastException.
	 */
	static class StudyItem implements Comparable {
		int studyId;
		String label;

		public int compareTo(Object what) { return compareLabel((StudyItem)what); }

		StudyItem(int studyId, String label) {
			this.studyId = studyId;
			this.label = label;
		}

		/**
		 * Returns the label, which the list adapter's filter matches against the search text.
		 */
		public String toString() {
			return label;
		}

		public int compareLabel(StudyItem another) {
			return this.label.compareTo(another.label);
		}

	}

}
