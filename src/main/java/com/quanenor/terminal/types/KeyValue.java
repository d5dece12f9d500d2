/*
 * A mutable pair of strings, set directly or through the two-argument constructor.
 */
package com.quanenor.terminal.types;

public class KeyValue {
    public String key;
    public String value;
    public KeyValue() {}
    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
