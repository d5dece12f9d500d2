package com.fenvevo.readerlib.model;

/**
 * An error a reader reports through OnCardReaderListener.onError: PinPlusReaderError or
 * ChipSigReaderError.
 */
public interface ReaderError {
}
