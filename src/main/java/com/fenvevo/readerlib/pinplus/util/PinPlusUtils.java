package com.fenvevo.readerlib.pinplus.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvevo.readerlib.utils.HexUtils;

/**
 * Utils related to PinPlus devices
 */
public class PinPlusUtils {

    /**
     * Length of the firmware version bytes
     */
    public static final int SVPP_SOFTWARE_VERSION_BYTES_LENGTH = 4;

    /**
     * Get firmware version made from {@link #SVPP_SOFTWARE_VERSION_BYTES_LENGTH} bytes as string
     * in the next format: 1, 0, 0 -> "1.0.0"
     */
    public static String getFirmwareVersionAsString(byte[] firmwareBytes) {
        // Null gives an empty string. Every byte of the array is printed, whatever its length,
        // joined by dots, e.g. {1, 0, 0} gives "1.0.0".
        if (firmwareBytes == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < firmwareBytes.length; i++) {
            stringBuilder.append(Utils.unsignedByte(firmwareBytes[i]));
            if (i < firmwareBytes.length - 1) {
                stringBuilder.append(".");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Get firmware version made from {@link #SVPP_SOFTWARE_VERSION_BYTES_LENGTH} bytes as a number
     */
    public static int getFirmwareVersionInteger(byte[] firmwareBytes) {
        // Null gives 0. HexUtils is always passed SVPP_SOFTWARE_VERSION_BYTES_LENGTH as the
        // length, whatever the array length.
        if (firmwareBytes == null) {
            return 0;
        }
        return HexUtils.binaryBsToInt(firmwareBytes, SVPP_SOFTWARE_VERSION_BYTES_LENGTH);
    }


    /**
     * Calculate serial number from random bytes.
     * serialNumber  = Concat(RandomBytes) >> 2.
     *
     * @return 12-digit serial number value as long.
     * @see #getSerialNumberAsString(byte[])
     */
    public static long getSerialNumberAsLong(byte[] randomBytes) {
        // Empty input gives 0, which prints as "000000000000". Null is not checked.
        if (randomBytes.length == 0) {
            return 0;
        }
        // The shift drops the two low bits, e.g. 13 (binary 1101) gives 3. It is an arithmetic
        // shift, so the sign is kept.
        return Long.valueOf(HexUtils.binaryBsToLong(randomBytes)) >> 2;
    }

    /**
     * Calculate serial number from random bytes.
     * serialNumber  = Concat(RandomBytes) >> 2.
     *
     * @return 12-digit serial number as String padded with a leading zeros.
     * @see #getSerialNumberAsLong(byte[])
     */
    public static String getSerialNumberAsString(byte[] randomBytes) {
        // %012d pads to at least 12 digits. Longer values print in full, and negative values keep
        // their minus sign.
        return String.format("%012d", getSerialNumberAsLong(randomBytes));
    }

    /**
     * Plays a short 1 kHz tone to wake up the audio output.
     */
    public static void wakePinPlusAudio() {
        final int sampleRate = 8000;
        final int toneFrequency = 1000; // 1kHz tone

        // At 8000 samples per second, 12000 samples last 1.5 s.
        final int numSamples = 12000; // 1.5 seconds
        final double tone[] = new double[numSamples];

        for (int i = 0; i < numSamples; ++i) {
            // sampleRate / toneFrequency is integer division, giving 8 samples per period. The
            // phase advances by pi/4 per sample, which gives 1000 Hz.
            double rad = 2 * Math.PI * i / (sampleRate / toneFrequency);
            double sin = Math.sin(rad); // -1 - 1
            tone[i] = sin;
        }

        // Each 16-bit sample takes two bytes, low byte first, as ENCODING_PCM_16BIT expects.
        byte[] generatedSound = new byte[2 * numSamples];

        int index = 0;
        for (int i = 0; i < numSamples; ++i) {
            // scale to maximum amplitude
            final short value = (short)(tone[i] * Short.MAX_VALUE);
            // write as byte array
            generatedSound[index++] = (byte)(value & 0x00ff);
            generatedSound[index++] = (byte)((value & 0xff00) >>> 8);
        }

        // In MODE_STATIC the whole buffer is written before play(), and the buffer size in bytes
        // equals generatedSound.length.
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                generatedSound.length, AudioTrack.MODE_STATIC);
        audioTrack.write(generatedSound, 0, generatedSound.length);
        audioTrack.setNotificationMarkerPosition(numSamples);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                track.release();
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }
        });
        audioTrack.play();
    }
}
