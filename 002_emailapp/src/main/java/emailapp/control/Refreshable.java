package emailapp.control;

/**
 * A view that Settings tells when its data changed, so it rebuilds on its next refresh.
 */
public interface Refreshable {
    /**
     * Only tells the view to rebuild; the rebuild waits for the view's next refresh.
     */
    void requestRefresh();
}
