package in.lantalor.weltelio.views.flow;

/**
 * Callback for a fragment whose list the host activity's search text filters.
 */
public interface FlowCallback {

    void applySearch(String query);

    void clearSearch();
}
