/*
 * Progress dialog with its own content layout, whose message view is colored from application
 * resources. A message set before onCreate is held and applied once the view exists. The
 * background can be dropped if this is requested before creation. Window attach and detach keep a
 * flag that callers can query.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

public class MessageProgressDialog extends ProgressDialog {

	private TextView messageView;
	private String pendingMessage;
	private boolean attached;
	private boolean hideBackground;

	public MessageProgressDialog(Context context) {
		super(context);
		hideBackground = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.MESSAGE_DIALOG);

		messageView = (TextView) findViewById(R.id.MESSAGE);
		if (messageView != null) {
			messageView.setTextColor(BaseApplication.resources.getColor(R.color.MESSAGE_TEXT));
		}
		if (hideBackground) {
			View background = findViewById(R.id.BACKGROUND);
			background.setBackgroundDrawable(null);
		}
		if (pendingMessage != null && messageView != null) {
			messageView.setText(pendingMessage);
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		if (messageView != null) {
			messageView.setText(message);
		} else {
			// Before onCreate the text view has not been looked up, so the text waits in
			// pendingMessage; only its string form is kept.
			pendingMessage = message.toString();
		}
	}

	public MessageProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}

	public boolean isAttached() {
		return attached;
	}

	public void setHideBackground(boolean hideBackground) {
		// Only read in onCreate, so it must be set before the dialog is first created.
		this.hideBackground = hideBackground;
	}

}
