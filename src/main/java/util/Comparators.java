package util;

import codec.StringCodec;

public final class Comparators {
    private Comparators() {
    }

    /** Compares a hidden string, given as hex, with a plain value. */
    public static boolean areEqual(final String hidden, final String value) {
        return StringCodec.decodeHex(hidden).equals(value);
    }
}
