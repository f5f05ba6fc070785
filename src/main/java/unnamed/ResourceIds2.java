/*
 * Groups fixed integer constants by kind in nested classes. In StyleableIds, pairFirst and
 * pairSecond are positions 0 and 1 of pairIds, and sevenFirst to sevenSeventh are positions 0 to 6
 * of sevenIds. sixIds and sixIdsAlt have no index constants.
 */
package unnamed;

public final class ResourceIds2 {
    public static final class LayoutIds {
        public static final int layout = 2130903047;
    }

    public static final class ValueIds {
        public static final int value = 2131492899;
    }

    public static final class StyleableIds {
        public static final int pairFirst = 0;
        public static final int pairSecond = 1;
        public static final int sevenFirst = 0;
        public static final int sevenSecond = 1;
        public static final int sevenThird = 2;
        public static final int sevenFourth = 3;
        public static final int sevenFifth = 4;
        public static final int sevenSixth = 5;
        public static final int sevenSeventh = 6;
        public static final int[] pairIds = {2130903069, 2130903083};
        public static final int[] sevenIds = {16842931, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074, 2130903075};
        public static final int[] sixIds = {2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059};
        public static final int[] sixIdsAlt = {16844082, 16844083, 16844095, 2130903053, 2130903060, 2130903061};
    }
}
