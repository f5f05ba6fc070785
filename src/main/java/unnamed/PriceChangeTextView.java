/*
 * Shows one quote value in a TextView and signals its sign or trend through color. bindValue sets
 * the text, then by backStyle either sets a static inset background chosen by the value's sign (0)
 * or plays a short flash on the cached up or down TransitionDrawable (1, only for dataType 2). The
 * two transitions are built lazily once per view and kept, and currentTransition holds the last
 * one chosen. flashRunnable, posted on the shared main handler, reverses that transition 150 ms
 * after each flash starts. setChangeIndicator instead shows a right-hand compound drawable picked
 * by sign and clears the text.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;

public class PriceChangeTextView extends TextView {

	private TransitionDrawable upTransition;
	private TransitionDrawable downTransition;
	private TransitionDrawable currentTransition;

	public PriceChangeTextView(Context context) {
		super(context);
		// The shared typeface may be absent, in which case the platform default stays.
		if (BaseApplication.regularTypeface != null) {
			this.setTypeface(BaseApplication.regularTypeface);
		}
	}

	public final void setPlainText(String symbolName) {
		this.setText(symbolName);
		// Removes any background left by an earlier bindValue call, such as a flash transition.
		this.setBackgroundDrawable(null);
	}

	/**
	 * Reads the field dataType from source. Positive numbers get the changeUp drawable, negative
	 * ones changeDown, and zero a 20x7 gray bar. A null source or non-numeric text clears the
	 * right drawable.
	 */
	public final void setChangeIndicator(short dataType, NameSource source) {
		Resources res = this.getContext().getResources();
		Drawable d = null;
		if (source != null) {
			String data = source.getName(dataType);
			if (NumberUtils.isNumeric(data)) {
				double num = Double.parseDouble(data);
				if (num > 0) {
					d = res.getDrawable(R.drawable.changeUp);
					// setCompoundDrawables draws nothing for a drawable without bounds, so each
					// branch sets them explicitly.
					d.setBounds(0, 0, 20, 20);
				} else if (num < 0) {
					d = res.getDrawable(R.drawable.changeDown);
					d.setBounds(0, 0, 20, 20);
				} else {
					d = new ColorDrawable(Color.GRAY);
					d.setBounds(0, 0, 20, 7);
				}
			}

		}
		setCompoundDrawables(null, null, d, null);
		setText("");
	}

	/**
	 * Null or empty values show "N/A". With colorCue false the percentage and a trailing space are
	 * appended, so "1.25" and "%" become "1.25% ".
	 */
	public void bindValue(int dataType, CharSequence newValue, boolean colorCue, int backStyle, int trendDirection,
			String percentage) {
		if (newValue != null && !"".equals(newValue)) {
			if (colorCue) {
				setText(newValue);
			} else {
				setText(newValue + percentage + " ");
			}
		} else {
			setText("N/A");
		}

		// Static style: the background follows the sign of newValue through
		// createBackgroundDrawable, and a null value yields a null background.
		if ((backStyle == 0)) {
			Drawable gradientDrawable = this.createBackgroundDrawable(newValue != null ? newValue.toString() : null);
			if (this.getBackground() != gradientDrawable) {
				this.setBackgroundDrawable(gradientDrawable);
			}
		}

		// Flash style applies only to dataType 2. trendDirection 0 picks the down transition and 1
		// the up one. -1 suppresses the flash, and any other value replays whatever transition was
		// chosen last.
		if ((backStyle == 1) && (dataType == 2)) {
			if (upTransition == null) {
				// Colors are read from the quote cache only when a transition is first built, so
				// later changes do not reach transitions already made. An alpha of 90 out of 255
				// makes the flash about 35 percent opaque.
				int color = AppNavigator.getQuoteCache().strokeColor();
				upTransition = this.createTransition(0, Color.argb(90, Color.red(color), Color.green(color),
						Color.blue(color)));
			}
			if (downTransition == null) {
				int color = AppNavigator.getQuoteCache().textColor();
				downTransition = this.createTransition(0, Color.argb(90, Color.red(color), Color.green(color),
						Color.blue(color)));
			}
			switch (trendDirection) {
			case 0:
				currentTransition = (downTransition);
				break;
			case 1:
				currentTransition = (upTransition);
				break;
			default:
				break;
			}
			if ((trendDirection != -1) && (currentTransition != null)) {
				if (currentTransition != this.getBackground()) {
					this.setBackgroundDrawable(currentTransition);
				}
				// Resetting and then starting fades toward the flash color over 150 ms. Removing
				// the pending runnable before reposting keeps a single reversal queued, so rapid
				// updates restart the 150 ms wait instead of stacking reversals.
				currentTransition.resetTransition();
				currentTransition.startTransition(150);
				BaseApplication.mainHandler.removeCallbacks(flashRunnable);
				BaseApplication.mainHandler.postDelayed(flashRunnable, 150L);
			}
		}

		// A dataType 1 bind snaps the current transition back to its first layer, ending any flash
		// in progress.
		if ((backStyle == 1) && (dataType == 1)
				&& (currentTransition != null)) {
			currentTransition.resetTransition();
		}
	}

	/**
	 * The layers are the unchanged color, the flash color, then the unchanged color again. An
	 * unchanged color of 0 is fully transparent.
	 */
	private TransitionDrawable createTransition(int unchangedBackColor, int flashColor) {
		return new TransitionDrawable(new Drawable[] { createColorShape(unchangedBackColor), createColorShape(flashColor),
				createColorShape(unchangedBackColor) });
	}

	/**
	 * Fades the current transition back over 200 ms, so a full flash lasts about 350 ms.
	 */
	Runnable flashRunnable = new Runnable() {
		public void run() {
			if (currentTransition != null) {
				currentTransition.reverseTransition(200);
			}
		}
	};

	private Drawable createColorShape(int color) {
		RectShape shape = new RectShape();
		ShapeDrawable bg = new ShapeDrawable(shape);
		bg.getPaint().setColor(color);
		return bg;
	}

	/**
	 * Strips one trailing "%" and compares zero with the number. "2.5%" gives the stroke-color
	 * inset, "-0.5%" gives the text-color inset, and "0" or unparsable text such as "" gives the
	 * neutral resource. Because Double.compare orders -0.0 below 0.0, "-0" picks the text-color
	 * inset. Insets are 5 dp and doubled on the left: at density 2 that is 20 px on the left and
	 * 10 px elsewhere.
	 */
	public Drawable createBackgroundDrawable(String newValue) {
		if (newValue == null) {
			return null;
		}
		ArrayList<Integer> raiseColorList = new ArrayList<Integer>();
		raiseColorList.add(AppNavigator.getQuoteCache().strokeColor());
		raiseColorList.add(AppNavigator.getQuoteCache().strokeColor());
		ArrayList<Integer> lowerColorList = new ArrayList<Integer>();
		lowerColorList.add(AppNavigator.getQuoteCache().textColor());
		lowerColorList.add(AppNavigator.getQuoteCache().textColor());
		Drawable greenDrawable = createGradient(raiseColorList);
		Drawable blueDrawable = createGradient(lowerColorList);
		Drawable whiteDrawable = getResources().getDrawable(R.drawable.neutralBackground);
		int padding = (int) (5 * BaseApplication.density);
		InsetDrawable greenInset = new InsetDrawable(greenDrawable, padding * 2, padding, padding, padding);
		InsetDrawable redInset = new InsetDrawable(blueDrawable, padding * 2, padding, padding, padding);
		InsetDrawable whiteInset = new InsetDrawable(whiteDrawable, padding * 2, padding, padding, padding);
		try {
			if (newValue.endsWith("%")) {
				newValue = newValue.substring(0, newValue.length() - 1);
			}

			int result = Double.compare(0d, Double.valueOf(newValue));
			if (result < 0) {
				return greenInset;
			}
			if (result > 0) {
				return redInset;
			}
			if (result == 0) {
				return whiteInset;
			}

		} catch (Exception e) {
			return whiteInset;
		}

		return whiteInset;
	}

	/**
	 * Copies the boxed colors into an int array for GradientDrawable. Both callers pass two equal
	 * colors, so the fill is uniform, with 3 dp rounded corners.
	 */
	private static Drawable createGradient(ArrayList<Integer> colorList) {
		int[] ints = new int[colorList.size()];
		for (int i = 0; i < colorList.size(); i++) {
			ints[i] = colorList.get(i);
		}
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, ints);
		drawable.setCornerRadius(3 * BaseApplication.density);

		return drawable;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

	}
}
