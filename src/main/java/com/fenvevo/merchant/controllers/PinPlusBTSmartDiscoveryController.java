package com.fenvevo.merchant.controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.HashSet;
import java.util.Set;

/**
 * Looks for PIN+ readers over Bluetooth Smart. Each device found is posted once on the bus as a
 * ScannedPinPlusBluetoothDevice, for the user to pick one. One scan runs at a time, until
 * abortScan.
 */
public class PinPlusBTSmartDiscoveryController {

    public interface ScanAbortListener {
        void onScanAborted();
    }

    private static ScanCallback sScanCallback;

    private static BluetoothLeScanner getScanner() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }

    /**
     * Stops the running scan, if any, and then tells the listener.
     */
    public static void abortScan(ScanAbortListener scanAbortListener) {
        final BluetoothLeScanner scanner = getScanner();
        if (sScanCallback != null && scanner != null) {
            scanner.stopScan(sScanCallback);
        }
        sScanCallback = null;
        scanAbortListener.onScanAborted();
    }

    /**
     * Replaces a running scan. Without Bluetooth switched on nothing is found.
     */
    public void startScan(final ReaderType readerType) {
        final BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            Log.e("Bluetooth is off, cannot scan for PIN+ readers");
            return;
        }
        if (sScanCallback != null) {
            scanner.stopScan(sScanCallback);
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Set<String> foundAddresses = new HashSet<>();
        sScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BluetoothDevice device = result.getDevice();
                // Unnamed devices cannot be told apart for the user; each address is reported once.
                if (device.getName() == null || !foundAddresses.add(device.getAddress())) {
                    return;
                }
                final ScannedPinPlusBluetoothDevice scanned = new ScannedPinPlusBluetoothDevice(device.getName(), device.getAddress(), readerType);
                // The bus delivers on the main thread only.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CoreState.getBus().post(scanned);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e("Bluetooth Smart scan failed: " + errorCode);
            }
        };
        scanner.startScan(sScanCallback);
    }
}
