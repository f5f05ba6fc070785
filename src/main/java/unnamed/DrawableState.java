/*
 * Read-only holder pairing a drawable with a visibility flag; both start as null and false.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * State of a drawable
 * 
 */
public class DrawableState {

	private Drawable drawable;
	private boolean visible;

	public Drawable getDrawable() {
		return drawable;
	}

	public boolean isVisible() {
		return visible;
	}
}
