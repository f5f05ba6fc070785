package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.veldefen.ui.BaseApplication;

/**
 * Builds the tinted icons and the gradient backgrounds of the current theme.
 */
public final class DrawableUtils {

    private DrawableUtils() {
    }

    /**
     * A fresh copy of the drawable resource painted in the colour, so other users of the resource
     * keep their look.
     */
    public static Drawable createTintedDrawable(int drawableId, int color) {
        return tintDrawable(BaseApplication.resources.getDrawable(drawableId), color);
    }

    /**
     * The drawable resource painted in the colour written as hex text.
     */
    public static Drawable tintDrawable(int drawableId, String colorHex) {
        return createTintedDrawable(drawableId, ColorUtils.parseColor(colorHex));
    }

    /**
     * Paints a mutated copy of the drawable in the colour; its transparent parts stay clear.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /**
     * The drawable resource in the normal colour, and in the selected colour while selected,
     * pressed or focused.
     */
    public static Drawable createStateListDrawable(int drawableId, int normalColor, int selectedColor) {
        StateListDrawable states = new StateListDrawable();
        Drawable selected = createTintedDrawable(drawableId, selectedColor);
        states.addState(new int[] { android.R.attr.state_selected }, selected);
        states.addState(new int[] { android.R.attr.state_pressed }, selected);
        states.addState(new int[] { android.R.attr.state_focused }, selected);
        states.addState(new int[] {}, createTintedDrawable(drawableId, normalColor));
        return states;
    }

    /**
     * A band fading from the theme's state colour into its background, top to bottom, or bottom
     * to top when reversed.
     */
    public static Drawable createAccentGradient(boolean reversed) {
        ColorStyle theme = AppNavigator.getQuoteCache();
        return new GradientDrawable(orientation(reversed),
                new int[] { theme.resolveColorC(), theme.startColor() });
    }

    /**
     * A band fading from the theme's row colour into its background, top to bottom, or bottom to
     * top when reversed.
     */
    public static Drawable createThemeGradient(boolean reversed) {
        ColorStyle theme = AppNavigator.getQuoteCache();
        return new GradientDrawable(orientation(reversed),
                new int[] { theme.grid(), theme.startColor() });
    }

    /**
     * A panel in the style's row colour framed by its separator colour, the raised look of a
     * page or chart set on the background.
     */
    public static Drawable createIconDrawable(ColorStyle style) {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(style.grid());
        panel.setStroke(1, style.inner());
        return panel;
    }

    private static GradientDrawable.Orientation orientation(boolean reversed) {
        return reversed ? GradientDrawable.Orientation.BOTTOM_TOP : GradientDrawable.Orientation.TOP_BOTTOM;
    }
}
