package emailapp.response;

/**
 * Cursor for walking the elements of a SyncML reply with SyncResponse.nextElement: offset is where
 * the next search starts, element the text of the element last found.
 */
public class ResponseParser {
    /**
     * A fresh cursor searches from the start of the body.
     */
    public int offset = 0;
    public String element = null;
}
