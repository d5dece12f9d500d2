/*
 * Keeps the tag bytes shared by TLV objects, converting them to and from an integer through
 * HexUtils.
 */
package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Arrays;

public abstract class AbstractObject implements TlvObj {
    byte[] _tag = null ;

    public byte[] getTag() {
        return _tag;
    }

    public int getTagAsInteger() {
        return HexUtils.binaryBsToInt(getTag());
    }

    public void setTag(byte[] tagarray) {
        // Copies the array so later edits to the caller's array leave the tag unchanged.
        _tag = tagarray.clone();
    }

    public void setTag(int tagint){
        _tag = HexUtils.intToBinaryBs(tagint);
    }

    @Override
    public String toString() {
        return "AbstractObject{" +
                "_tag=" + Arrays.toString(_tag) +
                '}';
    }
}
