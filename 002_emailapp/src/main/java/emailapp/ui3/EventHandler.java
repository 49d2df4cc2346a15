package emailapp.ui3;

/**
 * Receives named events, each a channel string such as "NEWMAIL_ADD_OVERLAY".
 */
public interface EventHandler {
    void splitAddresses(String event);
}
