package com.quanenor.terminal.types;

/**
 * Mutable string pair; both fields start null.
 */
public class KeyValue2 {
    public String key;
    public String value;
}
