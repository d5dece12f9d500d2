/*
 * Decodes BER-TLV bytes into a Vector of TlvObj and searches such vectors by integer tag. parse
 * checks the range, then calls fillVector repeatedly; each call reads one tag, length and value,
 * adds one object and returns the offset after it. Values under a constructed tag are parsed
 * recursively into child objects, others become a PrimitiveObject. Empty input, an offset past the
 * data or a declared length past the array throws PinPlusParseErrorException.
 */
package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.Arrays;
import java.util.Vector;

public class Parser {

    private static final int MAX_LENGTH_VALUE = 10000;

    public static ObjInVector findTagAndPosInVector(Vector<TlvObj> _vobjs, int tag) {
        return findTagAndPosInVector(_vobjs, tag, 0) ;
    }

    public static TlvObj findTagInVector(Vector<TlvObj> _vobjs, int tag) {
        return findTagInVector(_vobjs, tag, 0) ;
    }

    public static int findTagPositionInVector(Vector<TlvObj> _vobjs, int tag) {
        return findTagPositionInVector(_vobjs, tag, 0);
    }

    public static Vector<TlvObj> parse(byte[] input) {
        Vector<TlvObj> res = parse(input,0);
        return res ;
    }

    /**
     * Returns the index just past the parsed object; callers loop until it reaches their end,
     * relying on each call to move it forward.
     */
    static int fillVector(Vector<TlvObj> vobj, byte[] bs, int offset) {

        int ndx = offset;
        byte[] tag = TlvBERHelper.getTag(bs, ndx);

        ndx = ndx + tag.length;
        int length = TlvBERHelper.getLength(bs, ndx);

        // The declared length must fit in the bytes left after the length field, or parsing fails with
        // PinPlusParseErrorException.
        if(length>bs.length-ndx-TlvBERHelper.getLengthFieldLen(bs, ndx)) {
            throw new PinPlusParseErrorException("Length value too high");
        }

        ndx = ndx + TlvBERHelper.getLengthFieldLen(bs, ndx);

        // Stays null for a zero length, which yields a PrimitiveObject with no value or a
        // ConstructedObject with no children.
        byte[] value = null;
        if (length > 0) {
            value= Arrays.copyOfRange(bs, ndx, ndx + length);
        }
        TlvObj obj ;
        if(TlvBERHelper.isConstructed(tag[0])) {
            Vector<TlvObj> cosubtlvs = null ;
            if(value != null) {
                cosubtlvs = new Vector<TlvObj>();
                int jndx = 0 ;
                while (jndx < value.length) {
                    // Offsets here are relative to the copied value, e.g. a 6-byte value holding
                    // two 3-byte children is read at 0 and then at 3.
                    jndx = fillVector(cosubtlvs,value,jndx) ;
                }
            }
            // A null child vector is ignored by appendVals, leaving the object childless.
            obj = new ConstructedObject(tag,cosubtlvs);
        } else {
            obj = new PrimitiveObject(tag,value);
        }

        vobj.add(obj);
        ndx += length;

        return ndx;
    }

    public static Vector<TlvObj> parse(byte[] input, int offset) {

        // An offset equal to the array length passes this check and leads to a zero-length parse
        // that returns an empty Vector.
        if (input == null || input.length == 0 || offset > input.length) {
            throw new PinPlusParseErrorException("no input!");
        } else {
            return parse(input, offset, input.length - offset);
        }
    }

    public static Vector<TlvObj> parse(byte[] input, int offset, int length) {
        if (input == null || input.length == 0 || offset > input.length || (offset + length) > input.length) {
            throw new PinPlusParseErrorException("no input!");
        } else {
            Vector<TlvObj> vobj = new Vector<TlvObj>();
            int ndx = offset;
            int end = offset + length;
            while (ndx < end) {
                ndx = fillVector(vobj, input, ndx);
            }
            return vobj;
        }
    }


    public static ObjInVector findTagAndPosInVector(Vector<TlvObj> _vobjs, int tag, int fromPos) {
        int tpos = findTagPositionInVector(_vobjs, tag, fromPos) ;
        // ObjInVector is an inner class, so this static method needs a new Parser instance to
        // create one.
        if (tpos >= 0) return new Parser().objInVector(_vobjs.elementAt(tpos),tpos) ;
        return null ;
    }

    public static TlvObj findTagInVector(Vector<TlvObj> _vobjs, int tag, int fromPos) {
        int tpos = findTagPositionInVector(_vobjs, tag, fromPos) ;
        if (tpos >= 0) return _vobjs.elementAt(tpos) ;
        return null ;

    }
    /**
     * Returns the first index at or after fromPos whose tag, read as an integer, equals tag, or
     * -1; only the top level is searched, not children.
     */
    public static int findTagPositionInVector(Vector<TlvObj> _vobjs, int tag, int fromPos) {
        int resi = -1 ;
        for (int i = fromPos; i<_vobjs.size(); i++) {
            if (_vobjs.elementAt(i).getTagAsInteger() == tag) {
                resi = i;
                break;
            }
        }
        return resi ;
    }

    protected ObjInVector objInVector(TlvObj obj, int pos) {
        return new ObjInVector(obj,pos);
    }

    /**
     * Pairs a found object with its index in the searched vector.
     */
    public class ObjInVector {
        TlvObj _obj = null ;
        int _pos = -1 ;

        ObjInVector(TlvObj o, int p){
            _obj = o ;
            _pos = p ;
        }
        public TlvObj getObj(){
            return _obj;
        }
        public int getPos() {
            return _pos;
        }

    }
}
