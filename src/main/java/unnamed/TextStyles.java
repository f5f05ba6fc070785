/*
 * Static helpers for text styling. One builds a state-dependent color list from a ColorStyle; the
 * others apply the color from AppNavigator.getQuoteCache().padding() and the application's regular
 * or bold typeface to a text view.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.StateSet;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

public class TextStyles {

	public static ColorStateList createColorStateList(ColorStyle style) {
		int color = style.padding();
		int disabledColor = ColorUtils.scaleBrightness(color, -45);
		// The first matching state set wins, so pressed or focused views get the base color even
		// when selected. Selected views get the accent even when disabled.
		return new ColorStateList(
				new int[][] { 
						new int[] { android.R.attr.state_pressed },
						new int[] { android.R.attr.state_focused },
						new int[] { android.R.attr.state_selected },
						new int[] { android.R.attr.state_enabled },
						new int[] { -android.R.attr.state_enabled },
						StateSet.WILD_CARD },
				new int[] { 
						color,
						color,
						style.defaultAccent(),
						color,
						disabledColor,
						color });
	}

	public static void applyDefaultTypeface(TextView view) {
		if (view == null) {
			return;
		}
		view.setTextColor(AppNavigator.getQuoteCache().padding());
		if (BaseApplication.regularTypeface != null) {
			view.setTypeface(BaseApplication.regularTypeface);
		}
	}

	public static void applyBoldTypeface(TextView view) {
		view.setTextColor(AppNavigator.getQuoteCache().padding());
		if (BaseApplication.boldTypeface != null) {
			view.setTypeface(BaseApplication.boldTypeface);
		} else {
			// Falls back to the platform's bold default so the text still reads bold.
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}
}
