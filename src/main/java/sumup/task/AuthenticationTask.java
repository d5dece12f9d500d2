/*
 * Runs the access-token request off the UI thread: onPreExecute notifies onStarted, doInBackground
 * calls SumUpClient.fetchAccessToken, and onPostExecute hands the token to onFinished back on the
 * UI thread.
 */
package sumup.task;

import android.os.AsyncTask;

import sumup.payment.SumUpClient;
import sumup.payment.SumUpClient.AccessToken;

public class AuthenticationTask extends AsyncTask<Void, Void, AccessToken> {

    /**
     * onFinished receives null when authentication failed, so implementations must handle it.
     */
    public interface AuthenticationListener {
        void onStarted();
        void onFinished(AccessToken token);
    }

    private final AuthenticationListener listener;

    public AuthenticationTask(AuthenticationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The listener may be null; the task then still runs but reports nothing.
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    protected AccessToken doInBackground(Void... params) {
        SumUpClient client = new SumUpClient();
        AccessToken token = client.fetchAccessToken();
        return token;
    }

    @Override
    protected void onPostExecute(AccessToken result) {
        if (result != null) {
            String message = "AuthenticationTask: response status = " + result.token;
        }
        if (listener != null) {
            listener.onFinished(result);
        }
    }

}
