/*
 * Dialog that picks one entry from a spinner-style list. The entries are the application's
 * ignored-package names, sorted ignoring case, with "Default" placed first. Touching the spinner
 * opens this dialog with the spinner's current position checked. Choosing an entry updates the
 * spinner, closes the dialog and passes the chosen text to the subclass through onItemSelected.
 * The constructor builds the spinner and adapter, then checks the entry matching checkedItem.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public abstract class ListSpinnerDialog extends CustomDialog {

	/**
	 * Creates the dialog with its spinner and preselects the given item.
	 */
	public ListSpinnerDialog(Activity activity, String checkedItem) {
		super(activity);
		spinner = new HoloSpinner(activity);
		spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		spinner.setMinimumHeight((int) (48 * BaseApplication.density));
		// Replaces the 0 height given to the params above with 48 dp, matching the minimum height.
		spinner.getLayoutParams().height = (int) (48 * BaseApplication.density);

		BaseApplication app = (BaseApplication) activity.getApplication();
		Set<String> data = app.getIgnoredPackages();
		setupSpinner(data, checkedItem, activity);
	}

	private ColoredArrayAdapter packageAdapter;
	private HoloSpinner spinner;

	private void setupSpinner(Set<String> data, String checkedItem, Context ctx) {
		packageAdapter = buildAdapter(data, ctx);
		spinner.setAdapter(packageAdapter);

		spinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A cancelled gesture only clears the pressed state.
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					spinner.setPressed(false);
				}

				// On release the dialog opens with the spinner's current position checked;
				// returning true consumes the event, so the spinner's own touch handling does not
				// run.
				if (event.getAction() == MotionEvent.ACTION_UP) {

					spinner.setPressed(false);

					show();
					setCheckedItem(spinner.getSelectedItemPosition());
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Down is consumed so that the following up event reaches this listener.
					spinner.setPressed(true);
					return true;
				}

				return false;
			}
		});
		setAdapter(packageAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dialog and spinner indexes line up because both use packageAdapter.
				spinner.setSelection(which);
				dismiss();
				CharSequence selection = packageAdapter.getItem(which);
				onItemSelected(selection.toString());
			}
		});

		// Checks the first entry equal to checkedItem ignoring case; with no match, index 0, the
		// "Default" entry, stays checked.
		int i = 0;

		for (int index = 0; index < packageAdapter.getCount(); index++) {
			if (StringUtils.compareIgnoreCase(packageAdapter.getItem(index).toString(), checkedItem) == 0) {
				i = index;
				break;
			}
		}

		setCheckedItem(i);
	}

	protected abstract void onItemSelected(String selectedItem);

	private ColoredArrayAdapter buildAdapter(Set<String> data, Context ctx) {

		List<String> array = new ArrayList<String>(data);

		final Comparator<String> sortByLabel = new Comparator<String>() {

			@Override
			public int compare(String name1, String name2) {
				return compareNames(name1, name2);
			}

			public int compareNames(String name1, String name2) {
				return name1.compareToIgnoreCase(name2);
			}
		};
		Collections.sort(array, sortByLabel);
		// Inserted after sorting so it stays first, whatever the other names are.
		array.add(0, "Default");
		String[] items = new String[array.size()];
		for (int i = 0; i < array.size(); i++) {
			items[i] = array.get(i);
		}

		ColoredArrayAdapter adapter = new ColoredArrayAdapter(ctx, android.R.layout.simple_list_item_single_choice, items);
		return adapter;
	}

}
