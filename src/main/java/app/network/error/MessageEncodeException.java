package app.network.error;

/**
 * Checked exception with no message or cause; only its type informs.
 */
public class MessageEncodeException extends Exception {
    public MessageEncodeException() {
        super();
    }
}
