/*
 * Models a TLV object whose value is a list of child objects, encoded as tag bytes, a BER length
 * from TlvBERHelper, then each child's serialized bytes in list order. Lengths are computed
 * recursively: getValueLength sums each child's getObjectLength, and getObjectLength adds the tag
 * and length-field sizes to that sum. The child list stays null until a child or a child
 * collection is first appended, and an object with no children encodes as its tag plus a zero
 * length.
 */
package com.fenvevo.readerlib.utils.tlv;

import java.util.Vector;

public class ConstructedObject extends AbstractObject implements TlvObj{
    /**
     * Null until something is appended; the length, value and serialize methods treat null and
     * empty the same.
     */
    Vector<TlvObj> _vals = null ;
    public ConstructedObject(byte[] tag){
        super() ;
        this.setTag(tag);
    }
    public ConstructedObject(int tag) {
        super() ;
        this.setTag(tag);
    }
    public ConstructedObject(byte[] tag, TlvObj val){
        super() ;
        this.setTag(tag);
        this.appendVal(val);
    }
    public ConstructedObject(byte[] tag, Vector<TlvObj>vals ){
        super() ;
        this.setTag(tag);
        this.appendVals(vals);
    }
    public ConstructedObject(int tag, TlvObj val) {
        super() ;
        this.setTag(tag);
        this.appendVal(val);
    }
    public ConstructedObject(int tag, Vector<TlvObj> vals) {
        super() ;
        this.setTag(tag);
        this.appendVals(vals);
    }
    public ConstructedObject(byte[] tag, TlvObj[] vals){
        super() ;
        this.setTag(tag);
        this.appendVals(vals);
    }
    public ConstructedObject(int tag, TlvObj[] vals) {
        super() ;
        this.setTag(tag);
        this.appendVals(vals);
    }
    public void appendVal(TlvObj aval){
        if (aval == null) return;
        if (_vals == null) _vals = new Vector<TlvObj>() ;
        _vals.add(aval);
    }
    public void appendVals(TlvObj[] avals){
        if (avals == null) return;
        if (_vals == null) _vals = new Vector<TlvObj>(avals.length);
        else if ((_vals.capacity()-(_vals.size()))<avals.length) _vals.ensureCapacity(_vals.size()+avals.length);
        for (int i = 0; i < avals.length; i++) {
            _vals.add(avals[i]);
        }
    }
    public void appendVals(Vector<TlvObj> avals){
        if (avals == null) return;
        if (_vals == null) _vals = new Vector<TlvObj>();
        // Adds the caller's child objects themselves, not copies, so they stay shared with the
        // given Vector.
        _vals.addAll(avals);
    }
    public boolean isPrimitive() {
        return false;
    }
    public void clearVals() {
        if (_vals != null) _vals.clear();
    }
    public int getObjectLength() { 
        int valueLength = getValueLength();
        return _tag.length + valueLength + TlvBERHelper.getSerializedLengthLen(valueLength);
    }
    public byte[] getValueBytes() {
        int valueLength = getValueLength();
        // Returns null rather than an empty array when there are no children.
        if (valueLength == 0) return null; 
        byte[] res = new byte[ valueLength ];
        int ndx = 0;
        for (int i = 0; i < _vals.size(); i++) {
            TlvObj val = _vals.elementAt(i);
            byte[] vbytes = val.serialize();
            for (int j = 0; j < vbytes.length; j++) {
                res[ndx++] = vbytes[j];
            }
        }
        return res;
    }
    public int getValueLength() {
        if (_vals == null || _vals.size() == 0) return 0 ;
        int totallen = 0;
        for (int i = 0; i < _vals.size(); i++) {
            TlvObj val = _vals.elementAt(i);
            totallen += val.getObjectLength();
        }
        return totallen ;
    }
    public byte[] serialize() {
            int valuelen = getValueLength();
            // Sized from the same sums as getObjectLength, so tag, length field and child bytes
            // fill it exactly as long as each child's serialize output matches its
            // getObjectLength.
            byte[] resarray = new byte[ _tag.length + valuelen + TlvBERHelper.getSerializedLengthLen(valuelen) ];
            int ndx = 0;
            for (int i = 0; i < _tag.length; i++) {
                resarray[ndx++] = _tag[i];
            }
            byte[] lbarray = TlvBERHelper.serializeLength(valuelen);
            for (int i = 0; i < lbarray.length; i++) {
                resarray[ndx++] = lbarray[i];
            }
            // The null check lets a childless object still serialize as tag plus a zero length.
            for (int i = 0; _vals != null && i < _vals.size(); i++) {
                TlvObj val = _vals.elementAt(i);
                byte[] vbelem = val.serialize();
                for (int j = 0; j < vbelem.length; j++) {
                    resarray[ndx++] = vbelem[j];
                }
            }

            return resarray ;
        }
    /**
     * Returns the live list, or null when nothing was appended; changes made through it alter
     * later serialization.
     */
    public Vector<TlvObj> getValueVector(){
        return _vals;
    }

    @Override
    public String toString() {
        return "ConstructedObject{" +
                "_vals=" + _vals +
                '}';
    }
}
