package app.network.error;

/**
 * Declared by readPayload decoders; carries no message or cause.
 */
public class MessageParseException extends Exception {
    public MessageParseException() {
        super();
    }
}
