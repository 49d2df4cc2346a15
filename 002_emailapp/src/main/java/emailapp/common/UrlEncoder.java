package emailapp.common;

/**
 * Builds the parts of the sync addresses: the service path of a service type (the session path is
 * "/email/" + that path) and percent-encoded values for the LocURIs of SyncML items.
 */
public class UrlEncoder {
    /** Service type 0 is the mail service; others have no name and use their number. */
    private static final String[] SERVICE_PATHS = {"mail"};

    public static String toPath(short serviceType) {
        // Negative or unnamed types fall back to their number, e.g. 3 gives "3".
        return serviceType >= 0 && serviceType < SERVICE_PATHS.length ? SERVICE_PATHS[serviceType] : String.valueOf(serviceType);
    }

    /**
     * Letters, digits and "-._~" stay; every other UTF-8 byte becomes %XX, e.g. "a b/c" gives
     * "a%20b%2Fc".
     */
    public String encode(String value) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Bytes of multi-byte UTF-8 characters are negative; without & 0xff, b >> 4 would not
            // index the hex digits.
            int b = bytes[i] & 0xff;
            // Compared as byte values, so only ASCII letters and digits stay unencoded.
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-._~".indexOf(b) >= 0) {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }
}
