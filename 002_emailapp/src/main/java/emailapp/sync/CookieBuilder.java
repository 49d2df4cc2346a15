package emailapp.sync;

/**
 * Builds the cookie the sync client sends with every request: one named cookie whose value is the
 * prefix followed by the values, in order, separated by ':' (a null value leaves its place empty).
 */
public final class CookieBuilder {
    private CookieBuilder() {
    }

    /**
     * For example ("ozdata", "OZ=", "Max-Age=", {"a", null, "c"}, false) gives "ozdata=OZ=a::c".
     */
    public static String build(String name, String prefix, String maxAge, String[] values, boolean expire) {
        StringBuffer cookie = new StringBuffer(name).append('=').append(prefix);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                cookie.append(':');
            }
            // A null still gets its ':' separator, so every value keeps its position. An empty
            // array gives just name=prefix.
            if (values[i] != null) {
                cookie.append(values[i]);
            }
        }
        return cookie.toString();
    }
}
