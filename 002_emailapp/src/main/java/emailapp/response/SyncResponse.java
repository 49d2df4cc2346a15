package emailapp.response;

import java.util.Hashtable;

import emailapp.lang.Lang;
import emailapp.message.SyncMessageBuilder;
import emailapp.net.SyncRequest;
import emailapp.settings.OptionTable;

/**
 * The reply to a sync message, read as SyncML: the account it answers (SyncHdr Target LocName),
 * the status of the SyncHdr (CmdRef 0), the session timeout (Max-Age of the session cookie) and
 * the Status of each command, which the client records with addStatus.
 */
public class SyncResponse extends SyncRequest {
    /** Seconds, from the Max-Age of the reply's cookie; null when the reply sets none. */
    public String sessionTimeout;
    /** The server accepted the credentials for the whole session (SyncHdr status 212). */
    public boolean rememberCredentials;
    private String accountId = "";
    private short syncStatus;
    private final Hashtable statuses = new Hashtable();

    /**
     * The SyncML is parsed only after a 2xx reply. After a failure accountId stays "" and
     * getSyncStatus returns 0.
     */
    public int execute(SyncMessageBuilder builder) {
        int code = super.execute(builder);
        if (code == 0) {
            this.read();
        }
        return code;
    }

    private void read() {
        String header = getElementText(this.body, "SyncHdr");
        String target = header == null ? null : getElementText(header, "Target");
        String name = target == null ? null : getElementText(target, "LocName");
        this.accountId = name == null ? "" : name;
        // Starts as the HTTP status (e.g. 200), so a reply without a SyncHdr Status keeps that
        // value.
        this.syncStatus = (short) this.httpStatus;
        ResponseParser parser = new ResponseParser();
        // Walks every Status in turn; the SyncHdr's own status is the one whose CmdRef is 0.
        while (nextElement(this.body, parser.offset, "Status", parser)) {
            if ("0".equals(getElementText(parser.element, "CmdRef"))) {
                try {
                    // A Status without Data gives parseInt(null), which throws and yields -1.
                    // Values outside the short range are truncated by the cast.
                    this.syncStatus = (short) Integer.parseInt(getElementText(parser.element, "Data"));
                } catch (NumberFormatException e) {
                    this.syncStatus = -1;
                }
                break;
            }
        }
        // 212 is the SyncML code for authentication accepted for the rest of the session.
        this.rememberCredentials = this.syncStatus == 212;
        // The first "Max-Age=" in any header line wins. Only the digits that follow are kept, so
        // "Max-Age=" with no digits gives "", not null.
        int start = this.headers.indexOf("Max-Age=");
        if (start >= 0) {
            start += 8;
            int end = start;
            while (end < this.headers.length() && Character.isDigit(this.headers.charAt(end))) {
                end++;
            }
            this.sessionTimeout = this.headers.substring(start, end);
        }
    }

    public String getAccountId() {
        return this.accountId;
    }

    /** The reply's HTTP headers, one "Name: value" line each. */
    public String getHeaders() {
        return this.headers;
    }

    public short getSyncStatus() {
        return this.syncStatus;
    }

    public int getHttpStatus() {
        return this.httpStatus;
    }

    public String getBody() {
        return this.body;
    }

    public void addStatus(String cmdRef, short status) {
        if (cmdRef != null) {
            // A null cmdRef is ignored; a repeated cmdRef keeps the last status.
            this.statuses.put(cmdRef, new Short(status));
        }
    }

    /** The status recorded for the command with this CmdID, or -1 when the reply had none. */
    public short getStatus(int cmdId) {
        // Keys are decimal text, so addStatus must be given the CmdID as String.valueOf would
        // write it.
        Short status = (Short) this.statuses.get(String.valueOf(cmdId));
        return status == null ? -1 : status.shortValue();
    }

    /**
     * Finds a path starting with prefix in the header lines: {the header's name, the path up to
     * the next ';', space or line end}. Both are "" when no header holds one. For example the
     * prefix "/email/mail" in "Set-Cookie: OZ=1; Path=/email/mail/s1" gives {"Set-Cookie",
     * "/email/mail/s1"}.
     */
    public static String[] findPath(String prefix, String headers) {
        int start = headers == null ? -1 : headers.indexOf(prefix);
        if (start < 0) {
            return new String[] {"", ""};
        }
        // lastIndexOf gives -1 on the first line, so lineStart becomes 0.
        int lineStart = headers.lastIndexOf('\n', start) + 1;
        int end = start;
        // The path ends at ';', a line break, a carriage return or a space.
        while (end < headers.length() && ";\n\r ".indexOf(headers.charAt(end)) < 0) {
            end++;
        }
        // The name is taken only when the line's first colon comes before the prefix; otherwise it
        // is "".
        int colon = headers.indexOf(':', lineStart);
        return new String[] {colon < 0 || colon > start ? "" : headers.substring(lineStart, colon), headers.substring(start, end)};
    }

    /** The user's text for a status code: the table of OptionTable, else the general failure. */
    public static String statusMessage(short status) {
        // errorCodes and errorTexts are parallel arrays: the text for a code sits at the same
        // index.
        for (int i = 0; i < OptionTable.errorCodes.length; i++) {
            if (OptionTable.errorCodes[i] == status) {
                return Lang.getText(OptionTable.errorTexts[i]);
            }
        }
        return Lang.getString(89);
    }

    /**
     * Finds the next element named tag in body from offset: parser.element gets its content and
     * parser.offset moves past its end tag. Returns false when there is none more.
     */
    public static boolean nextElement(String body, int offset, String tag, ResponseParser parser) {
        if (body == null) {
            return false;
        }
        String open = "<" + tag;
        int start = body.indexOf(open, offset);
        while (start >= 0) {
            int after = start + open.length();
            // '>' must follow the tag name directly. "<Status>" matches, but "<StatusCode>" or
            // "<Status x=...>" is skipped and the search goes on.
            if (after < body.length() && body.charAt(after) == '>') {
                // The content ends at the first "</tag>" after the start tag.
                int end = body.indexOf("</" + tag + ">", after);
                // A start tag without an end tag ends the walk.
                if (end < 0) {
                    return false;
                }
                parser.element = body.substring(after + 1, end);
                // Skips "</", the tag name and ">": for "Data" the offset lands 7 characters after
                // end.
                parser.offset = end + tag.length() + 3;
                return true;
            }
            // A self-closing "<tag/>" counts as found with empty content.
            if (body.startsWith("/>", after)) {
                parser.element = "";
                parser.offset = after + 2;
                return true;
            }
            start = body.indexOf(open, after);
        }
        return false;
    }

    /**
     * The content of the first element named tag inside element, or null. Plain text has the XML
     * escapes undone; content holding elements is returned as it is.
     */
    public static String getElementText(String element, String tag) {
        ResponseParser parser = new ResponseParser();
        if (!nextElement(element, 0, tag, parser)) {
            return null;
        }
        String text = parser.element;
        // Content holding '<' has child elements and is returned raw. Content without '&' needs no
        // decoding.
        if (text.indexOf('<') >= 0 || text.indexOf('&') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                int end = text.indexOf(';', i);
                String entity = end < 0 ? "" : text.substring(i + 1, end);
                if (entity.equals("amp")) {
                    c = '&';
                } else if (entity.equals("lt")) {
                    c = '<';
                } else if (entity.equals("gt")) {
                    c = '>';
                } else if (entity.equals("quot")) {
                    c = '"';
                } else if (entity.equals("apos")) {
                    c = '\'';
                } else {
                    // An unknown entity, or '&' with no ';' after it, is kept as a literal '&' and
                    // the scan goes on from the next character. "a &amp; b" gives "a & b", while
                    // "&nbsp;" stays as it is.
                    end = i;
                }
                i = end;
            }
            out.append(c);
        }
        return out.toString();
    }
}
