/*
 * Stand-in for the Datecs reader SDK's exception (obfuscated name d.a.a.b): a message and the
 * reader's error code, b().
 */
package d.a.a;

public class b extends Exception {

    private final int mErrorCode;

    public b(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int b() {
        return mErrorCode;
    }
}
