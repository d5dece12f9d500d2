package com.quanenor.terminal.types;

/**
 * A labelled range from and to. The label starts as null.
 */
public class Slot {
    public String label;
    public int from;
    public int to;
    public Slot() {}

}
