package com.fenvevo.readerlib.model;

/**
 * The commands a Datecs reader thread takes from its queue.
 */
public enum ReaderCommandType {
    GetCardInfo,
    UpdateFirmware,
    EnterProtectedMode,
    ProcessMessage,
    WaitForCard,
    StopReader
}
