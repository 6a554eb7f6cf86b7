package codec;

import java.util.Locale;

/**
 * STAND-IN. The project's owner rules that the hidden strings are not decoded, so this class
 * holds no key and no mapping: parseHex parses the hex digits for real, and decode gives the
 * bytes back as the same upper-case hex text. Every hidden string reads as its own hex.
 */
public final class StringCodec {
    private StringCodec() {
    }

    public static byte[] parseHex(final String hex) {
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String decode(final byte[] bytes) {
        final StringBuilder text = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            text.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return text.toString();
    }

    public static String decodeHex(final String hex) {
        return decode(parseHex(hex));
    }
}
