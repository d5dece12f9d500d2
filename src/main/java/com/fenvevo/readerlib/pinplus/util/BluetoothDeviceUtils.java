package com.fenvevo.readerlib.pinplus.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Helpers for bonding and pairing with a {@link BluetoothDevice}.
 */
public class BluetoothDeviceUtils {

    /**
     * Create the bond with device
     *
     * @param btDevice {@link BluetoothDevice} to create bond
     * @return true if the pairing procedure has been initiated, false otherwise
     */
    public static boolean createBond(BluetoothDevice btDevice) {
        // From KitKat (API 19) createBond is public API; older releases reach the same hidden
        // method through reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return btDevice.createBond();
        }
        try {
            // Any reflection failure is printed and ends in the false return below, so callers
            // cannot tell a missing method from a refused bond.
            Method createBond = BluetoothDevice.class.getMethod("createBond");
            return (Boolean) createBond.invoke(btDevice);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Find the bluetooth device by address
     *
     * @param macAddress MAC address of device
     * @return found device or null
     * @throws IllegalStateException - if device has not Bluetooth support
     */
    public static BluetoothDevice getBluetoothDeviceByAddress(String macAddress)
            throws IllegalStateException {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null default adapter means the device has no Bluetooth, so this throws instead of
        // returning null, which means "not bonded".
        if (bluetoothAdapter == null) {
            throw new IllegalStateException("Default bluetooth adapter is null. " +
                    "This device doesn't have Bluetooth");
        }

        // Only bonded devices are searched, so a device that has been discovered but not paired
        // yields null. Addresses are compared with exact, case-sensitive equals.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equals(macAddress)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Check if the device with the address is already paired
     *
     * @param macAddress MAC address if device
     * @return true if device is paired, false otherwise
     */
    public static boolean isPairedDevice(String macAddress) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.isEmpty()) {
            return false;
        }

        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equals(macAddress)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Try to remove a bond with device
     *
     * @param btDevice {@link BluetoothDevice} to remove bond
     */
    public static void removeBond(BluetoothDevice btDevice) {
        Method method;
        try {
            // removeBond is always called through reflection, on every API level. Any failure,
            // including a missing method, is only logged, and the caller gets no result.
            method = BluetoothDevice.class.getMethod("removeBond");
            method.invoke(btDevice);
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    /**
     * Set the confirmation to pair with device
     *
     * @param btDevice {@link BluetoothDevice} to confirm
     */
    public static void setPairingConfirmation(BluetoothDevice btDevice) {
        // Same KitKat split as createBond. Confirmation is always sent as true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            btDevice.setPairingConfirmation(true);
            return;
        }
        try {
            Method setPairingConfirmation = BluetoothDevice.class.getMethod(
                    "setPairingConfirmation", boolean.class);
            setPairingConfirmation.invoke(btDevice, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
