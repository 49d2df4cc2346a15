package emailapp.codec;

/**
 * Base64 (RFC 2045 alphabet, '=' padding, no line breaks) of the "user:secret" credentials the sync
 * client sends in its SyncML header.
 */
public final class Base64Encoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Base64Encoder() {
    }

    /**
     * Every three bytes become four characters; a last group of one or two bytes is padded, e.g.
     * "a:b" gives "YTpi" and "ab" gives "YWI=".
     */
    public static String encode(byte[] data) {
        // Each started group of three bytes takes four characters, e.g. 4 bytes give (4 + 2) / 3 *
        // 4 = 8.
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // The & 0xff keeps a negative byte from sign-extending into the upper bits of the
            // group.
            int group = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                group |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                group |= data[i + 2] & 0xff;
            }
            out.append(ALPHABET.charAt(group >> 18 & 63));
            out.append(ALPHABET.charAt(group >> 12 & 63));
            // A last group of one byte ends in "==", a group of two bytes in one "=".
            out.append(i + 1 < data.length ? ALPHABET.charAt(group >> 6 & 63) : '=');
            out.append(i + 2 < data.length ? ALPHABET.charAt(group & 63) : '=');
        }
        return out.toString();
    }
}
