package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloButton;

import java.util.Arrays;

/**
 * Dialog in the application's colors: a title with an optional icon, a message, an optional list
 * or custom view, and up to three buttons (negative, neutral, positive from left to right). A
 * button click calls its listener and closes the dialog. A click on an item set with setItems
 * closes it too; a list set with setAdapter stays open until its listener dismisses it.
 */
public class CustomDialog extends Dialog {

	protected Context context;
	protected ColorStyle theme;
	protected CharSequence title;
	protected CharSequence message;

	private int iconRes;
	private ListAdapter adapter;
	private DialogInterface.OnClickListener itemListener;
	private boolean dismissOnItemClick;
	private int checkedItem = -1;
	private View customView;
	private int[] customMargins;

	// Indexed by -which - 1: BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2), BUTTON_NEUTRAL (-3).
	private final CharSequence[] buttonLabels = new CharSequence[3];
	private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

	private ViewGroup layout;
	private ListView listView;

	public CustomDialog(Context context) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Inflates dialog_base and fills in the title, icon and message. The list, the custom view and
	 * the buttons are added afterwards, so a subclass may return its own layout as long as it has a
	 * content container.
	 */
	protected ViewGroup buildBaseLayout() {
		this.theme = AppNavigator.getQuoteCache();
		LinearLayout base = (LinearLayout) View.inflate(this.context, R.layout.dialog_base, null);
		TextView header = (TextView) base.findViewById(R.id.title);
		TextView body = (TextView) base.findViewById(R.id.message);
		View line = base.findViewById(R.id.title_divider);
		if (this.theme != null) {
			base.setBackgroundColor(this.theme.startColor());
			line.setBackgroundColor(this.theme.defaultAccent());
			header.setTextColor(this.theme.padding());
			body.setTextColor(this.theme.padding());
		}
		header.setTypeface(BaseApplication.regularTypeface != null ? BaseApplication.regularTypeface : Typeface.DEFAULT_BOLD);
		if (BaseApplication.regularTypeface != null) {
			body.setTypeface(BaseApplication.regularTypeface);
		}
		return base;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = buildBaseLayout();
		ViewGroup content = (ViewGroup) layout.findViewById(R.id.content);
		if (adapter != null) {
			listView = new ListView(context);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (itemListener != null) {
						itemListener.onClick(CustomDialog.this, position);
					}
					if (dismissOnItemClick) {
						dismiss();
					}
				}
			});
			content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			applyCheckedItem();
		}
		if (customView != null) {
			// A caller may already have set the view as the window's content; it moves here.
			if (customView.getParent() != null) {
				((ViewGroup) customView.getParent()).removeView(customView);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(customMargins[0], customMargins[1], customMargins[2], customMargins[3]);
			content.addView(customView, params);
		}
		LinearLayout buttonBar = new LinearLayout(context);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		for (final int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
			if (buttonLabels[-which - 1] == null) {
				continue;
			}
			HoloButton button = new HoloButton(context);
			button.setText(buttonLabels[-which - 1]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogInterface.OnClickListener listener = buttonListeners[-which - 1];
					if (listener != null) {
						listener.onClick(CustomDialog.this, which);
					}
					dismiss();
				}
			});
			buttonBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		if (buttonBar.getChildCount() > 0) {
			layout.addView(buttonBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		updateHeader();
		setContentView(layout);
	}

	/**
	 * Shows the title, icon and message now held, hiding the parts that are not set.
	 */
	private void updateHeader() {
		if (layout == null) {
			return;
		}
		TextView header = (TextView) layout.findViewById(R.id.title);
		header.setText(title);
		header.setVisibility(title == null ? View.GONE : View.VISIBLE);
		layout.findViewById(R.id.title_divider).setVisibility(title == null ? View.GONE : View.VISIBLE);
		ImageView icon = (ImageView) layout.findViewById(R.id.icon);
		if (iconRes != 0) {
			icon.setImageResource(iconRes);
		}
		icon.setVisibility(iconRes == 0 || title == null ? View.GONE : View.VISIBLE);
		TextView body = (TextView) layout.findViewById(R.id.message);
		body.setText(message);
		body.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		updateHeader();
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(context.getText(titleId));
	}

	public void setMessage(CharSequence message) {
		this.message = message;
		updateHeader();
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
		updateHeader();
	}

	/**
	 * Sets the button for which (a DialogInterface.BUTTON_* value). A null listener just closes the
	 * dialog.
	 */
	public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
		buttonLabels[-which - 1] = text;
		buttonListeners[-which - 1] = listener;
	}

	public void setButtonFromResource(int which, int textId, DialogInterface.OnClickListener listener) {
		setButton(which, context.getText(textId), listener);
	}

	/**
	 * Lists the adapter's rows. The dialog stays open on a click, so the listener dismisses it.
	 */
	public void setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
		this.adapter = adapter;
		this.itemListener = listener;
		this.dismissOnItemClick = false;
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Lists the labels; a click calls the listener and closes the dialog.
	 */
	public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
		setAdapter(createItemAdapter(items), listener);
		this.dismissOnItemClick = true;
	}

	/**
	 * Replaces the labels set with setItems, keeping the listener.
	 */
	public void updateItems(CharSequence[] items) {
		setAdapter(createItemAdapter(items), itemListener);
		this.dismissOnItemClick = true;
	}

	private ListAdapter createItemAdapter(CharSequence[] items) {
		ColorStyle colors = AppNavigator.getQuoteCache();
		if (colors == null) {
			return new ColoredArrayAdapter(context, android.R.layout.simple_list_item_1, items);
		}
		return new ColoredArrayAdapter(context, android.R.layout.simple_list_item_1, Arrays.asList(items), colors.padding());
	}

	/**
	 * Marks one row of the list as chosen, as in a single-choice list.
	 */
	public void setCheckedItem(int position) {
		this.checkedItem = position;
		applyCheckedItem();
	}

	private void applyCheckedItem() {
		if (listView != null && checkedItem >= 0) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setItemChecked(checkedItem, true);
			listView.setSelection(checkedItem);
		}
	}

	/**
	 * Shows the view below the message, with the given left, top, right and bottom margins.
	 */
	public void setContentViewWithMargins(View view, int left, int top, int right, int bottom) {
		this.customView = view;
		this.customMargins = new int[] {left, top, right, bottom};
	}
}
