/*
 * Grades event importance and maps each grade to a string resource for its label and a color
 * resource for its marker.
 */
package com.veldefen.calendar;

import android.content.Context;

import unnamed.R;

public enum Importance {
    HIGH, MEDIUM, LOW, UNDEFINED;

    public String getLabel(Context context) {
        // Resolves the text through getLabelResId, so UNDEFINED gets its own label rather than
        // failing.
        return context.getResources().getString(getLabelResId(this));
    }
    
    /**
     * Only the first character counts, so "High" maps to HIGH. Any other letter, or an empty code,
     * gives UNDEFINED.
     */
    public static Importance fromCode(String code) {
        // The check is case-sensitive: "high" or a blank code yields UNDEFINED.
        char c = code.length() > 0 ? code.charAt(0) : ' ';
        switch (c) {
        case 'L': return LOW;
        case 'M': return MEDIUM;
        case 'H': return HIGH;
        default: return UNDEFINED;
        }
    }

    public static int getLabelResId(Importance importance) {
        switch (importance) {
        case HIGH: return R.string.importance_high;
        case MEDIUM: return R.string.importance_medium;
        case LOW: return R.string.importance_low;
        default: return R.string.importance_undefined;
        }
    }
    
    public static int getIconResId(Importance importance) {
        switch (importance) {
        case HIGH: return R.color.importance_high;
        case MEDIUM: return R.color.importance_medium;
        case LOW: return R.color.importance_low;
        // UNDEFINED has no color, so callers get 0 instead of a resource id.
        default: return 0;
        }
    }
}
