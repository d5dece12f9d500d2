package com.fenvevo.readerlib.utils.tlv;

/**
 * A BER-TLV element: PrimitiveObject holds bytes, ConstructedObject holds other elements.
 */
public interface TlvObj {

    /**
     * Tag, length field and value together.
     */
    int getObjectLength();

    int getTagAsInteger();

    byte[] getValueBytes();

    byte[] serialize();
}
