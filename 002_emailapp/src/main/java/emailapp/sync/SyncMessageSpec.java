package emailapp.sync;

/**
 * What the sync clients share: the one connection whose worker thread sends their queued messages.
 * The controller opens it on resume and closes it on shutdown.
 */
public class SyncMessageSpec {
    /**
     * Clients given the same spec share this one queue and worker, so their messages go out one at
     * a time.
     */
    public SyncConnection connection = new SyncConnection();
}
