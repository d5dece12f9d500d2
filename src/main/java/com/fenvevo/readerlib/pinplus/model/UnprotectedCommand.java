package com.fenvevo.readerlib.pinplus.model;

import android.util.Base64;

/**
 * A command the server hands over for the PIN+ reader to run outside protected mode, tagged with
 * the step of the checkout it belongs to. The PIN+ device sends the command of a step's type when
 * that step comes.
 */
public class UnprotectedCommand {

    public enum Type {
        CardStatus,
        WaitForCard,
        DisplayTextInsertCard,
        DisplayTextPleaseWait,
        InitTransaction
    }

    private final Type mType;
    private final String mCommand;
    private final int mTimeout;

    /**
     * @param command the whole command frame, Base64
     * @param timeout how long the reader may take to answer, in ms
     */
    public UnprotectedCommand(Type type, String command, int timeout) {
        mType = type;
        mCommand = command;
        mTimeout = timeout;
    }

    public byte[] getCommandBytes() {
        return Base64.decode(mCommand, Base64.NO_WRAP);
    }

    public int getTimeout() {
        return mTimeout;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "UnprotectedCommand{" +
                "mType=" + mType +
                ", mCommand='" + mCommand + '\'' +
                ", mTimeout=" + mTimeout +
                '}';
    }
}
