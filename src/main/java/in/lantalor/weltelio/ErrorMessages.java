package in.lantalor.weltelio;

/**
 * User-facing error texts, passed as the message of ApiException and shown in dialogs.
 */
public final class ErrorMessages {
    public static String networkErrorMessage = "Could not reach the server. Please check your connection and try again.";
    public static String noInternetErrorMessage = "No internet connection. Please connect and try again.";
    public static String serverErrorMessage = "Something went wrong on our side. Please try again later.";
    public static String serverTimedOutMessage = "The server took too long to answer. Please try again.";
    public static String internalServerErrorMessage = "The server could not handle the request. Please try again later.";
    public static String jsonFormatErrorMessage = "The server sent a reply we could not read. Please try again.";
    public static String serverHashMismatchMessage = "The server reply could not be verified. Please try again.";
    public static String genericError = "Something went wrong. Please try again.";

    private ErrorMessages() {
    }
}
