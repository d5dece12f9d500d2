package com.fenvevo.readerlib.model;

/**
 * The reader a merchant checks out with, as CheckoutPreference derives it from its keywords.
 */
public enum ReaderType {
    CHIPSIG,
    PINPLUS_GMX,
    PINPLUS_AIR,
    MIURA_ADYEN_READER,
    PAX_STONE_READER
}
