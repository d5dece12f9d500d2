/*
 * Loads one bill's customer data off the UI thread. onPreExecute calls Listener.onStart,
 * doInBackground asks the BillSource for the bill number, and onPostExecute hands the result,
 * which may be null, to Listener.onResult. Both callbacks are skipped when no listener was given.
 */
package com.quanenor.terminal.util.bill;

import android.os.AsyncTask;

import com.quanenor.terminal.types.CustomerBillDataType;

public class BillLoadTask extends AsyncTask<Void, Void, CustomerBillDataType> {

    public interface Listener {
        void onStart();

        void onResult(CustomerBillDataType result);
    }

    private final BillSource source;
    private final String billNumber;
    private final Listener listener;

    public BillLoadTask(BillSource source, String billNumber, Listener listener) {
        this.source = source;
        this.billNumber = billNumber;
        this.listener = listener;
    }

    @Override
    protected CustomerBillDataType doInBackground(Void... voids) {
        // Runs on the background thread, and the value returned here is what onPostExecute
        // receives.
        return source.fetch(billNumber);
    }

    @Override
    protected void onPostExecute(CustomerBillDataType result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }
}
