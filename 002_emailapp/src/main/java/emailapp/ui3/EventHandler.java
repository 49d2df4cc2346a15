package emailapp.ui3;

/**
 * A view that takes named events (channel strings such as "NEWMAIL_ADD_OVERLAY"); none are sent.
 */
public interface EventHandler {
}
