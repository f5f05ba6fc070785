/*
 * Adapts ActionBarController onto one ActionBarView by forwarding each call to a single view
 * method. The mapping is not name-for-name: title calls reach the view's subtitle setters,
 * subtitle calls reach its title setter, and clearing hides the view.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.veldefen.ui.actionbar.ActionBarView;

import java.util.List;

/**
 * Class used to initialize the action bar view.
 */
public class ActionBarViewController extends ActionBarController {

	private final ActionBarView actionBarView;

	/**
	 * Creates the action bar controller. An exception is thrown when the
	 * specified view is null.
	 * 
	 * @param actionBarView
	 */
	public ActionBarViewController(ActionBarView actionBarView) {
		// Rejecting null here lets every forwarding method use the field without a check.
		if (actionBarView == null) {
			throw new NullPointerException("The action bar view cannot be null.");
		}
		this.actionBarView = actionBarView;

	}

	@Override
	public void setCustomView(View customView) {
		actionBarView.setCustomView(customView);
	}

	@Override
	public void setIcon(Drawable icon) {
		actionBarView.setHomeIcon(icon);

	}

	@Override
	public void setTitle(CharSequence title) {
		// Goes to the view's subtitle, not its title; setSubtitle below does the reverse.
		actionBarView.setSubtitle(title);
	}

	@Override
	public void setTitleResId(int title) {
		actionBarView.setSubtitleResource(title);

	}

	@Override
	public void setTitleSize(int size) {
		// The size is passed through unchanged to the view's subtitle text size.
		actionBarView.setSubtitleTextSize(size);
	}

	@Override
	public void setDisplayOptions(int options) {
		actionBarView.setDisplayOptions(options);

	}

	@Override
	public void clear() {
		// Clearing hides the whole view rather than emptying its contents.
		actionBarView.hide();

	}

	@Override
	public void setItems(List<PopupMenuItem> items) {
		actionBarView.setItems(items);
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		actionBarView.setTitle(subtitle);

	}

	@Override
	public void setNavigationMode(int navigationMode) {

		// The navigation mode integer is handed to the view as a title resource id.
		actionBarView.setTitleResource(navigationMode);
	}

	@Override
	public void setActionListener(ActionBarView.HomeClickListener homeClickListener) {
		actionBarView.setHomeClickListener(homeClickListener);

	}

}
