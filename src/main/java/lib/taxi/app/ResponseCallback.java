package lib.taxi.app;

/**
 * Receives the answer of one driver-service request on the request's own thread.
 */
public interface ResponseCallback<T> {
    void onResponse(T response);
}
