/*
 * Holds a first-in, first-out queue of unsigned byte values, each kept in a Vector as an Integer
 * from 0 to 255. Values enter through the constructors, add, append or prepend and leave from the
 * front through poll. They can also be read by index or copied out with toByteArray.
 */
package com.quanenor.terminal.util;

import java.util.Vector;

public class ByteQueue {
    private final Vector<Integer> bytes = new Vector<>();

    public int byteAt(int index) {
        // Only an empty queue yields 0; on a non-empty queue, an index outside 0..size()-1 lets
        // Vector throw.
        if (bytes.size() <= 0) return 0;

        return bytes.elementAt(index);
    }

    public ByteQueue(){}

    public ByteQueue(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            this.bytes.addElement(new Integer((bytes[i] & 0xff)));
        }
    }

    public ByteQueue(char[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            this.bytes.addElement(new Integer((bytes[i] & 0xff)));
        }
    }

    public int poll() {
        if (bytes.size() > 0) {
            Integer b = bytes.firstElement();
            bytes.removeElementAt(0);
            return (char)b.intValue() & 0xff;
        }
        // -1 marks an empty queue and cannot clash with any stored value, since every stored value
        // is 0..255.
        return -1;
    }

    public void add(int s) {
        bytes.addElement(new Integer((s & 0xff)));
    }

    public void append(ByteQueue other) {
        for (int i = 0; i < other.size(); i++) {
            bytes.addElement(new Integer(other.byteAt(i)));
        }
    }

    public void prepend(ByteQueue other) {
        for (int i = other.size() - 1; i >= 0 ; i--) {
            bytes.insertElementAt(new Integer(other.byteAt(i)), 0);
        }
    }

    public int size() {
        return bytes.size();
    }

    public byte[] toByteArray() {
        byte[] data = new byte[bytes.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(bytes.elementAt(i) & 0xff);
        }
        return data;
    }
}
