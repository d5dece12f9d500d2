/*
 * Models a TLV object with a raw byte value, encoded as tag bytes, a BER length from TlvBERHelper,
 * then the value bytes.
 */
package com.fenvevo.readerlib.utils.tlv;

import java.util.Arrays;

public class PrimitiveObject extends AbstractObject implements TlvObj{
    /**
     * Null means no value; it reads as length 0 and serializes as tag plus a zero length.
     */
    byte[] _val = null;
    public PrimitiveObject(byte[] tag){
        super() ;
        this.setTag(tag);
    }
    public PrimitiveObject(int tag) {
        super() ;
        this.setTag(tag);
    }
    public PrimitiveObject(byte[] tag, byte[] value){
        super() ;
        this.setTag(tag);
        this.setValue(value);
    }
    public PrimitiveObject(int tag, byte[] value) {
        super() ;
        this.setTag(tag);
        this.setValue(value);
    }
    public void setValue(byte[] value) {
        // Stores a copy so later edits to the caller's array do not change the encoded value.
        if (value == null)_val = null;
        else _val = value.clone();
    }
    public boolean isPrimitive() {
        return true;
    }
    public int getObjectLength() { 
        int vlen = getValueLength();
        return _tag.length + vlen + TlvBERHelper.getSerializedLengthLen(vlen);
    }
    public byte[] getValueBytes() {
        // Returns the internal array, not a copy, so edits to it change what serialize writes;
        // null when no value was set.
        return _val;
    }
    public int getValueLength() {
        if (_val != null) return _val.length ;
        return 0 ;
    }
    public byte[] serialize() {
        // Sized by getObjectLength so tag, length field and value bytes fill the buffer exactly.
        byte[] tmp =new byte[ getObjectLength() ];
        int ndx = 0 ;
        for (int i = 0; i < _tag.length; i++) {
            tmp[ndx++] = _tag[i];
        }
        byte[] lp  = TlvBERHelper.serializeLength(getValueLength());
        for (int i = 0; i < lp.length; i++) {
            tmp[ndx++] = lp[i];
        }
        if (_val != null) {
            for (int i = 0; i < _val.length; i++) {
                tmp[ndx++] = _val[i];
            }
        }
        return tmp ;
    }

    @Override
    public String toString() {
        return "PrimitiveObject{" +
                "_val=" + Arrays.toString(_val) +
                '}';
    }
}
