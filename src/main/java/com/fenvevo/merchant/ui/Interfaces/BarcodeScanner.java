package com.fenvevo.merchant.ui.Interfaces;

/**
 * A source of scanned barcodes. Results go to the listener while scanning runs.
 */
public interface BarcodeScanner {

    interface Listener {
        /**
         * Results that fail this check are dropped and scanning goes on.
         */
        boolean isValidResult(String result);

        void onResult(String result);
    }

    void setListener(Listener listener);

    void startScanning();

    void stopScanning();
}
