package in.lantalor.weltelio.views.flow;

/**
 * Callback for a flow step that reports a status string and can be asked to create an image file.
 */
public interface FlowCallback {

    void onSuccess(String status);

    void createImageFile();
}
