/*
 * Declares the operations a screen uses to drive its action bar: text, icon, custom content, popup
 * menu items, display options and home clicks. Callers hold this abstract type, so any concrete
 * action bar view can sit behind it.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.veldefen.ui.actionbar.ActionBarView;

import java.util.List;

public abstract class ActionBarController {

	public static class ActionBarLayoutParams extends FrameLayout.LayoutParams {

		/**
		 * These layout params start with zero width and zero height.
		 */
		protected ActionBarLayoutParams() {
			super(0, 0);
		}
	}

	public abstract void setTitle(CharSequence helpTitle);

	public abstract void setTitleResId(int titleId);

	/**
	 * Size of the title text, in scaled pixels.
	 */
	public abstract void setTitleSize(int size);

	public abstract void setDisplayOptions(int displayOptions);

	public abstract void setCustomView(View customView);

	public abstract void setIcon(Drawable drawable);

	public abstract void clear();

	public abstract void setItems(List<PopupMenuItem> items);

	public abstract void setSubtitle(CharSequence subtitle);

	public abstract void setNavigationMode(int navigationMode);

	public abstract void setActionListener(ActionBarView.HomeClickListener homeClickListener);
}
