/*
 * Holds the settings for reaching a reader as mutable fields that only the nested Builder writes,
 * through chained setters that each return the builder. The builder wraps one instance from the
 * start, and create hands out that same instance, so any setter called later, even after create,
 * changes the object already returned. Fields never set keep Java's defaults: null for the enums
 * and strings, false for the flags and 0 for the divider.
 */
package com.fenvevo.readerlib.model;

/**
 * How to reach a PIN+ reader: the transport, the reader type and, for Bluetooth Smart, the saved
 * device; for cable, the audio settings. Built with {@link Builder}.
 */
public class ReaderParameters {

    private ConnectionMode mConnectionMode;
    private ReaderType mReaderType;
    private String mAddress;
    private String mBluetoothName;
    private boolean mIsWubleReader;
    private boolean mIsPinCSR;
    private boolean mIsPinLite;
    private boolean mUseManchester;
    private int mTxSampleRateDivider;
    private boolean mUseVoiceRecognitionMode;

    /**
     * Private, so a ReaderParameters comes only from Builder; the nested class writes the private
     * fields directly.
     */
    private ReaderParameters() {
    }

    public String getAddress() {
        return mAddress;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    @Override
    public String toString() {
        // Prints every field, including the address and the Bluetooth name, so logging this object
        // writes them out.
        return "ReaderParameters{" +
                "mConnectionMode=" + mConnectionMode +
                ", mReaderType=" + mReaderType +
                ", mAddress='" + mAddress + '\'' +
                ", mBluetoothName='" + mBluetoothName + '\'' +
                ", mIsWubleReader=" + mIsWubleReader +
                ", mIsPinCSR=" + mIsPinCSR +
                ", mIsPinLite=" + mIsPinLite +
                ", mUseManchester=" + mUseManchester +
                ", mTxSampleRateDivider=" + mTxSampleRateDivider +
                ", mUseVoiceRecognitionMode=" + mUseVoiceRecognitionMode +
                '}';
    }

    public static class Builder {

        /**
         * Made together with the builder, so one builder yields exactly one ReaderParameters
         * however often create is called.
         */
        private final ReaderParameters mParameters = new ReaderParameters();

        /**
         * Returns the wrapped object itself, not a copy: two calls give the same reference, and a
         * setter used afterwards changes what was already returned.
         */
        public ReaderParameters create() {
            return mParameters;
        }

        public Builder setAddress(String address) {
            mParameters.mAddress = address;
            return this;
        }

        public Builder setBluetoothName(String bluetoothName) {
            mParameters.mBluetoothName = bluetoothName;
            return this;
        }

        public Builder setConnectionMode(ConnectionMode connectionMode) {
            mParameters.mConnectionMode = connectionMode;
            return this;
        }

        public Builder setIsPinCSR(boolean isPinCSR) {
            mParameters.mIsPinCSR = isPinCSR;
            return this;
        }

        public Builder setIsPinLite(boolean isPinLite) {
            mParameters.mIsPinLite = isPinLite;
            return this;
        }

        public Builder setIsWubleReader(boolean isWubleReader) {
            mParameters.mIsWubleReader = isWubleReader;
            return this;
        }

        public Builder setReaderType(ReaderType readerType) {
            mParameters.mReaderType = readerType;
            return this;
        }

        /**
         * Stored as given, with no range check; if this is never called, the value stays 0.
         */
        public Builder setTxSampleRateDivider(int txSampleRateDivider) {
            mParameters.mTxSampleRateDivider = txSampleRateDivider;
            return this;
        }

        public Builder setUseManchester(boolean useManchester) {
            mParameters.mUseManchester = useManchester;
            return this;
        }

        public Builder setUseVoiceRecognitionMode(boolean useVoiceRecognitionMode) {
            mParameters.mUseVoiceRecognitionMode = useVoiceRecognitionMode;
            return this;
        }
    }
}
