/*
 * Loads the transaction history off the UI thread: the token and date range fixed at construction
 * go to SumUpClient.getTransactions in doInBackground, and the parsed history, or null on any
 * failure, reaches onFinished on the UI thread after onStarted.
 */
package sumup.task;

import android.os.AsyncTask;

import java.util.Date;

import sumup.payment.SumUpClient;
import sumup.payment.SumUpClient.TransactionHistory;

public class TransactionHistoryTask extends AsyncTask<Void, Void, TransactionHistory> {

    public interface TransactionHistoryListener {
        void onStarted();
        void onFinished(TransactionHistory history);
    }

    private final TransactionHistoryListener listener;
    /**
     * The constructor always replaces this empty string; a null or empty token makes the GET go
     * out without an Authorization header.
     */
    private String token = "";
    private final Date startDate;
    private final Date endDate;

    public TransactionHistoryTask(String token, Date startDate, Date endDate, TransactionHistoryListener listener) {
        this.token = token;
        this.startDate = startDate;
        this.endDate = endDate;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    protected TransactionHistory doInBackground(Void... params) {
        SumUpClient client = new SumUpClient();
        TransactionHistory history = client.getTransactions(token, startDate, endDate);
        return history;
    }

    @Override
    protected void onPostExecute(TransactionHistory result) {
        if (listener != null) {
            listener.onFinished(result);
        }
    }

}
