package com.veldefen.core.alerts.component;

/**
 * Holds a sign operator.
 */
public enum Sign {
    LOWER,

    LOWER_EQUALS,

    GREATER,

    GREATER_EQUALS;

    /**
     * Gives the symbol that fromSymbol maps back. GREATER is the fallthrough case.
     */
    @Override
    public String toString() {
        if (this == LOWER) {
            return "<";
        }

        if (this == LOWER_EQUALS) {
            return "<=";
        }

        if (this == GREATER_EQUALS) {
            return ">=";
        }

        return ">";
    }

    /**
     * Gets the Sign which represents the specified symbol.
     *
     * @param symbol the symbol of the Sign to be return.
     * @return the Sign which symbol match the specified one. If no one is found, null value
     * is returned.
     */
    public static Sign fromSymbol(final String symbol) {
        // The match is exact with no trimming. A null symbol throws NullPointerException, and an
        // unknown one returns null.
        if (symbol.equals("<")) {
            return LOWER;
        }

        if (symbol.equals("<=")) {
            return LOWER_EQUALS;
        }

        if (symbol.equals(">")) {
            return GREATER;
        }

        if (symbol.equals(">=")) {
            return GREATER_EQUALS;
        }

        return null;
    }

}
