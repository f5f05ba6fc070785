package unnamed;

import android.content.Context;
import android.text.InputFilter;
import android.view.WindowManager;
import android.widget.EditText;

import com.veldefen.ui.BaseApplication;

/**
 * Dialog with a single line of text input below its title. The buttons read the input through
 * getText(). The soft keyboard opens with the dialog.
 */
public class InputDialog extends CustomDialog {

	private final EditText input;

	public InputDialog(Context context) {
		super(context);
		input = new EditText(context);
		input.setSingleLine(true);
		if (BaseApplication.regularTypeface != null) {
			input.setTypeface(BaseApplication.regularTypeface);
		}
		int margin = (int) (8 * BaseApplication.density);
		setContentViewWithMargins(input, margin, margin, margin, margin);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Sets the input and puts the cursor at its end.
	 */
	public void setText(CharSequence text) {
		input.setText(text);
		input.setSelection(input.getText().length());
	}

	public String getText() {
		return input.getText().toString();
	}

	public void setHint(CharSequence hint) {
		input.setHint(hint);
	}

	public void setFilters(InputFilter[] filters) {
		input.setFilters(filters);
	}
}
