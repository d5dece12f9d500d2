/*
 * Checked exception that carries no message or cause, only its type.
 */
package app.network.error;

public class UnknownMessageException extends Exception {
    public UnknownMessageException() {
        super();
    }
}
