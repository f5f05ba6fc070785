/*
 * Mutable static sizes shared across the app; spare has no initializer, so it starts at 0.
 */
package unnamed;

public class Dimens {

	public static int chartWidth = 506;
	public static int panelHeight = 400;

	public static int buttonHeight = 190;
	public static int thumbSize = 200;
	public static int iconSize = 100;
	public static int spare;
	public static int maxLength = 2500;
}
