/*
 * State list drawable that tints itself with one of two colors: the selected color while the
 * selected state is present, the normal color otherwise.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

public class TintedStateDrawable extends StateListDrawable {
	private int selectedColor;
	private int normalColor;

	public TintedStateDrawable(int normalColor, int selectedColor) {
		this.normalColor = normalColor;
		this.selectedColor = selectedColor;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean isSelected = false;
		for (int state : states) {
			if (state == android.R.attr.state_selected) {
				isSelected = true;
			}
		}
		if (isSelected) {
			// SRC_ATOP keeps the drawable's alpha and paints the color over its visible pixels.
			setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
		} else {
			setColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
		}
		return super.onStateChange(states);
	}
}
