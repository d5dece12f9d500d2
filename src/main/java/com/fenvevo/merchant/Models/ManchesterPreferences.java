package com.fenvevo.merchant.Models;

/**
 * Tuning of the Manchester audio link to a PIN+ reader on the cable: the receive and transmit
 * sample rate dividers and whether voice recognition mode is used.
 */
public class ManchesterPreferences {
    private final int mRxDivider;
    private final int mTxDivider;
    private final boolean mUseVoiceRec;

    public ManchesterPreferences(int rxDivider, int txDivider, boolean useVoiceRec) {
        mRxDivider = rxDivider;
        mTxDivider = txDivider;
        mUseVoiceRec = useVoiceRec;
    }

    public int getRxDivider() {
        return mRxDivider;
    }

    public int getTxDivider() {
        return mTxDivider;
    }

    public boolean isUseVoiceRec() {
        return mUseVoiceRec;
    }
}
