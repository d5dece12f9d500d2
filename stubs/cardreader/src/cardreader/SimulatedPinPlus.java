/*
 * Stand-in for the PIN+ card reader device (the hardware can't be had here), with a test card inserted. It sits on the
 * libpd stand-in's audio line (org.puredata.core.PdBase.setLine), or advertises itself over Bluetooth Smart through
 * Robolectric's Bluetooth shadows (advertise), takes the frames of
 * com.fenvevo.readerlib.pinplus.util.Utils and answers each with one frame: device info (firmware version, serial
 * number's random bytes, born), communication parameters, protected mode (entered and left; its commands must carry the
 * next sequence number), firmware file loading (the file's first four bytes are its version; the file must match its
 * SHA-256 signature, then the reader reports the new version), text display, power off, and the card commands of the
 * back-end stand-in (stubs/cardbackend): card status, wait for card, and in protected mode the card read (BER-TLV: 5A
 * card number, 5F24 expiry YYMMDD, 5F20 holder). No encryption, no PIN.
 */
package cardreader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;

import org.puredata.core.PdBase;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

public class SimulatedPinPlus implements PdBase.Line {
    static final int DEVICE_INFO = 0x0101, SET_COM_PARAMS = 0x0103, ENTER_PROTECTED_MODE = 0x0104, LEAVE_PROTECTED_MODE = 0x0105,
            PREPARE_FILE_LOAD = 0x0106, LOAD_FILE = 0x0107, DISPLAY_TEXT = 0x010B, POWER_OFF = 0x010E,
            CARD_STATUS = 0x0110, WAIT_FOR_CARD = 0x0111, READ_CARD = 0x0120;
    static final int OK = 0x00, NOT_ALLOWED = 0x01, INVALID_SEQUENCE_NUMBER = 0x02, INVALID_COMMAND = 0x03;
    /** The test card: a Visa test number, expiry 31 Dec 2029, holder. */
    static final byte[] CARD = {0x5A, 8, 0x47, 0x61, 0x73, (byte) 0x90, 0x01, 0x01, 0x01, 0x19,
            0x5F, 0x24, 3, 0x29, 0x12, 0x31, 0x5F, 0x20, 9, 'T', 'E', 'S', 'T', ' ', 'C', 'A', 'R', 'D'};

    private byte[] mFirmwareVersion = {1, 0, 1, 0};
    /** Serial number 000005000000 (the random bytes shifted right by two). */
    private final byte[] mSerialRandomBytes = {0x01, 0x31, 0x2D, 0x00};
    private boolean mProtectedMode;
    private int mSequence;
    private int mFileSize = -1;
    private byte[] mFileSignature;
    private final ByteArrayOutputStream mFile = new ByteArrayOutputStream();

    /**
     * @param firmwareVersion the four numbers of the firmware it runs; none for 1.0.1.0
     */
    public SimulatedPinPlus(int... firmwareVersion) {
        for (int i = 0; i < firmwareVersion.length && i < 4; i++) mFirmwareVersion[i] = (byte) firmwareVersion[i];
    }

    /**
     * Switches Bluetooth on and advertises the reader under the name: a scan finds it at the address, and a GATT
     * connection to it finds the frames service the SDK looks for. The frames written there in pieces are answered as
     * on the audio line, each answer notified in pieces of 20 bytes.
     */
    public void advertise(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(PinPlusReaderDevice.BT_SMART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic frames = new BluetoothGattCharacteristic(PinPlusReaderDevice.BT_SMART_FRAMES,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            frames.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(frames);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(frames);
            BluetoothGattCallback app = shadow.getGattCallback();
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                    app.onCharacteristicWrite(g, characteristic, status);
                    written.write(characteristic.getValue(), 0, characteristic.getValue().length);
                    byte[] frame = written.toByteArray();
                    if (frame.length < 3 || frame.length < (frame[2] == 2 ? 4 : 3) + ((frame[0] & 0xFF) << 8 | (frame[1] & 0xFF))) return;
                    written.reset();
                    byte[] answer = exchange(frame);
                    for (int i = 0; answer != null && i < answer.length; i += 20) {
                        byte[] piece = Arrays.copyOfRange(answer, i, Math.min(i + 20, answer.length));
                        characteristic.setValue(piece);
                        app.onCharacteristicChanged(g, characteristic, piece);
                    }
                }
            });
            shadow.notifyConnection(address);
        });
    }

    @Override
    public synchronized byte[] exchange(byte[] frame) {
        boolean protectedFrame = frame.length > 2 && frame[2] == 2;
        int header = protectedFrame ? 4 : 3;
        if (frame.length < header + 2) return null;
        int command = (frame[header] & 0xFF) << 8 | (frame[header + 1] & 0xFF);
        int sequence = protectedFrame ? frame[3] & 0xFF : 0;
        byte[] data = Arrays.copyOfRange(frame, header + 2, frame.length);
        if (command == LEAVE_PROTECTED_MODE || command == POWER_OFF) {
            mProtectedMode = false;
            return answer(protectedFrame, sequence, command, OK, new byte[0]);
        }
        if (protectedFrame != mProtectedMode) return answer(protectedFrame, sequence, command, NOT_ALLOWED, new byte[0]);
        if (protectedFrame) {
            if (sequence != mSequence + 1) return answer(true, sequence, command, INVALID_SEQUENCE_NUMBER, new byte[0]);
            mSequence = sequence;
            return command == READ_CARD ? answer(true, sequence, command, OK, CARD) : answer(true, sequence, command, INVALID_COMMAND, new byte[0]);
        }
        switch (command) {
            case DEVICE_INFO: {
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.write(0xC1);
                info.write(mFirmwareVersion.length);
                info.write(mFirmwareVersion, 0, mFirmwareVersion.length);
                info.write(0xC2);
                info.write(mSerialRandomBytes.length);
                info.write(mSerialRandomBytes, 0, mSerialRandomBytes.length);
                info.write(0xC3);
                info.write(1);
                info.write(1);
                return answer(false, 0, command, OK, info.toByteArray());
            }
            case ENTER_PROTECTED_MODE:
                mProtectedMode = true;
                mSequence = 0;
                return answer(false, 0, command, OK, new byte[0]);
            case PREPARE_FILE_LOAD:
                if (data.length < 4) return answer(false, 0, command, INVALID_COMMAND, new byte[0]);
                mFileSize = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
                mFileSignature = Arrays.copyOfRange(data, 4, data.length);
                mFile.reset();
                return answer(false, 0, command, OK, new byte[0]);
            case LOAD_FILE:
                return loadFile(data);
            case CARD_STATUS:
            case WAIT_FOR_CARD:
                return answer(false, 0, command, OK, new byte[]{1});
            case SET_COM_PARAMS:
            case DISPLAY_TEXT:
                return answer(false, 0, command, OK, new byte[0]);
            default:
                return answer(false, 0, command, INVALID_COMMAND, new byte[0]);
        }
    }

    /** A block of the prepared file; the whole file, when its signature matches, becomes the firmware. */
    private byte[] loadFile(byte[] block) {
        if (mFileSize < 0 || mFile.size() + block.length > mFileSize) return answer(false, 0, LOAD_FILE, NOT_ALLOWED, new byte[0]);
        mFile.write(block, 0, block.length);
        if (mFile.size() == mFileSize) {
            byte[] file = mFile.toByteArray();
            mFileSize = -1;
            try {
                if (file.length < 4 || !Arrays.equals(MessageDigest.getInstance("SHA-256").digest(file), mFileSignature)) {
                    return answer(false, 0, LOAD_FILE, INVALID_COMMAND, new byte[0]);
                }
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            mFirmwareVersion = Arrays.copyOf(file, 4);
        }
        return answer(false, 0, LOAD_FILE, OK, new byte[0]);
    }

    static byte[] answer(boolean protectedFrame, int sequence, int command, int status, byte[] data) {
        int header = protectedFrame ? 4 : 3;
        byte[] frame = new byte[header + 3 + data.length];
        frame[0] = (byte) ((3 + data.length) >> 8);
        frame[1] = (byte) (3 + data.length);
        frame[2] = (byte) (protectedFrame ? 2 : 1);
        if (protectedFrame) frame[3] = (byte) sequence;
        frame[header] = (byte) (command >> 8);
        frame[header + 1] = (byte) command;
        frame[header + 2] = (byte) status;
        System.arraycopy(data, 0, frame, header + 3, data.length);
        return frame;
    }
}
